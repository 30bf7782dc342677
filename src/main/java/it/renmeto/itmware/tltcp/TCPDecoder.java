/*
 * Callback the I/O thread invokes once a peer's message is complete.
 */
package it.renmeto.itmware.tltcp;

import it.renmeto.itmware.Peer;

public interface TCPDecoder {
	
	public void onMessageComplete (Peer p);
}

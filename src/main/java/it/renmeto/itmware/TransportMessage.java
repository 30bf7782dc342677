/*
 * Pooled holder for one incoming message: content holds length payload bytes, and release returns
 * the object to its owning transport for reuse.
 */
package it.renmeto.itmware;

import it.renmeto.utility.Time;

public class TransportMessage {
    private ITransport owner;
    public String cookie, messageType, tid, parameters;
    public Time timestamp;
	public byte[] content = new byte[Definitions.DEFAULT_MESSGAGE_SIZE];
	public int length;
	public Peer peer;

	public TransportMessage(ITransport owner) {
		this.owner = owner;
	}

	public void release() {
		owner.releaseMessage(this);
	}
}

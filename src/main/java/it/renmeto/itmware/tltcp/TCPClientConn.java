/*
 * Opens one outbound TCP connection to the configured server and port on its own thread, and hands
 * it to the observer as a new Peer. config must be called before run or syncConnect. syncConnect
 * starts run on a new thread, waits up to the given timeout, and closes the channel if the
 * connected flag is still false.
 */
package it.renmeto.itmware.tltcp;

import it.renmeto.itmware.ITransportObserver;
import it.renmeto.itmware.Peer;
import it.renmeto.itmware.TransportLayer;
import it.renmeto.utility.ChunkPool;
import it.renmeto.utility.ITLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;

public class TCPClientConn extends TCPService {

	private String server						= null;
	private int port;
	boolean closing								= false;
	boolean connected							= false;
	
	public TCPClientConn (ChunkPool chunkPool,
						  SocketChannel schannel, 
						  TransportLayer transport,
						  ITransportObserver observer) {
		super (chunkPool, schannel, transport, observer);
	}
	
	@Override
	public String getSrcName () {
		return "TCPcl";
	}

	public void config (String server, int port) {
		this.server = server;
		this.port = port;
	}
	
	public void close () {
		ITLogger.info (this, "[:close] Closing client connection.");
		try {
			// Set before the channel is closed, so run stays silent about the I/O and address
			// errors this close causes.
			closing = true;
			schannel.close ();
		} catch (IOException e) {
			ITLogger.error (this, "[:close] Cannot close socket.", e);
		}
	}
	
	public void run () {
		connected = false;
		try {
			ITLogger.info (this, "Trying connection to " + server + ":" + Integer.toString (port));
			schannel.connect (new InetSocketAddress (server, port));
			schannel.finishConnect ();
			connected = true;
			// Non-blocking mode is switched on only after connect, so connect blocks in this
			// thread. The channel must be non-blocking before a selector can register it.
			schannel.configureBlocking (false);
			ITLogger.info (this, "Connection to " + server + ":" + Integer.toString (port) + " complete.");			
			TCPData tds = new TCPData (mChunkPool, schannel);
			Peer p = new Peer (tds);
			p.setTransport (transport);
			// A false from onConnect refuses the connection: the channel is closed and the peer's
			// links are cleared.
			if (!observer.onConnect (p)) {
				schannel.close ();
				p.setTransport (null);
				p.setSession (null);
				p.transportData = null;
			}
		} catch (ClosedChannelException e) {
			// A close from syncConnect while connect is blocked surfaces as
			// AsynchronousCloseException, a ClosedChannelException subclass, so it lands here.
			ITLogger.error (this, "Timeout in connection to " + server + ":" + Integer.toString (port));
			observer.onConnectError (e);
		} catch (IOException e) {
			if (!closing) {
				ITLogger.error (this, "During connection to server " + server + ":" + Integer.toString (port) + 
									" - " + e.toString ());
				observer.onConnectError (e);
			}
		} catch (UnresolvedAddressException e) {
			if (!closing) {
				ITLogger.error (this, "During connection to server " + server + ":" + Integer.toString (port) + 
									" - " + e.toString ());
				observer.onConnectError (e);
			}
		}
		ITLogger.info (this, "[:run] Terminating...");
	}
				
	boolean syncConnect (int timeout) {
		Thread t = new Thread (this);
		ITLogger.info (this, "[:syncConnect] Starting connection with" + this.server + ":" + port);
		t.start ();
		try {
			try {
				// The timeout is in milliseconds, and 0 waits until run ends.
				t.join (timeout);
			} catch (InterruptedException e) {
				schannel.close ();
				return connected;
			}
			// Closing a channel that is still connecting makes the blocked connect in run fail,
			// which ends that thread.
			if (!connected) {
				schannel.close ();
			}
		} catch (IOException e) {
			ITLogger.warn (this, "[:syncConnect] Can't close channel", e);
		}
		return connected;
	}
}

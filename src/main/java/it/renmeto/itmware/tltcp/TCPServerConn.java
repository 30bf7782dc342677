/*
 * Accepts incoming TCP connections on a listening channel in a loop, turning each accepted channel
 * into a Peer offered to the observer. Each accepted channel is made non-blocking with keep-alive
 * and no-delay before it is wrapped. Calling close ends the loop through the exception it causes
 * in accept.
 */
package it.renmeto.itmware.tltcp;

import it.renmeto.itmware.ITransportObserver;
import it.renmeto.itmware.Peer;
import it.renmeto.itmware.TransportLayer;
import it.renmeto.utility.ChunkPool;
import it.renmeto.utility.ITLogger;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class TCPServerConn extends TCPService {

	ServerSocketChannel ssocket;
	public TCPServerConn (ChunkPool chunkPool, 
						  ServerSocketChannel schannel, 
						  TransportLayer transport,
						  ITransportObserver observer) {
		// It has no connection channel of its own; it accepts on ssocket.
		super (chunkPool, null, transport, observer);		
		this.ssocket = schannel;
	
	}
	
	@Override
	public String getSrcName () {
		return "TCPsr";
	}

	public void close () {
		try {
			ssocket.close ();
		} catch (IOException e) {
			ITLogger.error (this, "[:close]", e);
		}
	}
	
	public void run () {
		SocketChannel sc;
		Socket s;
		
		// Loops until the thread is interrupted, or until an I/O error in accept, including the
		// AsynchronousCloseException a close causes, breaks out.
		while (!Thread.interrupted ()) {
			try {
				sc = ssocket.accept ();
				s = sc.socket ();
				ITLogger.info (this, "[:run] Accepting connection from " + s.getInetAddress ().toString ());
				try {
					// A SocketException from the option setters is caught first and only logged,
					// keeping the connection. Other I/O errors, from configureBlocking, drop it.
					sc.configureBlocking (false);
					s.setKeepAlive (true);
					s.setTcpNoDelay (true);
				} catch (SocketException e) {
					ITLogger.warn (this, "[:run] Cannot set client options in incoming socket " + s.getInetAddress ().toString (), e);
				} catch (IOException e) {
					ITLogger.warn (this, "[:run] Cannot configure blocking mode, ignoring channel - ", e);
					try {
						s.close ();
					} catch (IOException f) {
						ITLogger.error (this, "[:run] Cannot dispose a non-configurable socket", f);
					}
					continue;
				}
				TCPData tds = new TCPData (mChunkPool, sc);
				Peer p = new Peer (tds);
				p.setTransport (transport);
				// A refusal from the observer closes the socket.
				if (!observer.onConnect (p)) {
					try {
						s.close ();
					} catch (IOException f) {
						ITLogger.warn (this, "[:run] Cannot close discarded socket: ", f);
					}
				}
			} catch (AsynchronousCloseException e) {
				ITLogger.warn (this, "[:run] Requested closure of listening channel.");
				break;
			} catch (IOException e) {
				ITLogger.warn (this, "[:run] Error while accepting:", e);
				break;
			}									
		}
		ITLogger.info (this, "[:run] Terminating...");
	}		
}

package it.renmeto.itmware;

import java.io.IOException;

/**
 * Interface for transport observer
 * 
 */
public interface ITransportObserver {

	/**
	 * Notifies the observer that a new connection has been received or initiated by this transport.
	 * @param peer
	 * @return true if the connection is accepted, false otherwise.
	 */
	public boolean onConnect(Peer peer);
	
	/**
	 * Notifies the observer that the transport was unable to open the requested connection.
	 * @param e
	 */
	public void onConnectError(Exception e);

	/**
	 * Notified by transport layer to the ITMware Layer of the disconnection of this peer.
	 * @param peer
	 */
	public void onDisconnect(Peer peer, IOException e);
	
	/**
	 * Notifies the reception of a message to the ITMware Layer
	 * from the transport layer.
	 * @param tm
	 */
	public void onMessageIncoming(TransportMessage tm);
	
	/**
	 * Notifies that sending to the peer has completed.
	 * @param peer
	 */
	public void onSendComplete(Peer peer);



}

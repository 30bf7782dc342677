package it.renmeto.itmware;

/**
 * Interface for session events observer.
 */
public interface ISessionObserver extends IClientSessionObserver {

	/**
	 * Asks for a serialized status map.
	 * @param peer
	 */
	void onGetStatus(Peer peer);
	
	/**
	 * This informs the layer of a heart beat timeout.
	 * @param peer
	 */
	void onHeartbeatTimeout(Peer peer);

	/**
	 * On login, called to get a login result.
	 * @param peer
	 * @param userId
	 * @param password
	 * @return
	 */
	String onLogin(Peer peer, String userId, String password);

	/**
	 * Called by session when a disconnect request has been issued by client.
	 * @param peer
	 */
	void onLogout(Peer peer);

	/**
	 * Acknowledge.
	 * 
	 * @param peer
	 * @param tid
	 * @param success
	 * @param reason
	 */
	void onAck(Peer peer, String tid, boolean success,
			String reason);

	/**
	 * Called by SL to send load status values.
	 * 
	 * @param peer
	 * @param clients
	 * @param totalTopics
	 * @param clientTopics
	 * @param loadIndex
	 */
	void onLoadStatus(Peer peer, int clients, int totalTopics, int clientTopics,
			int loadIndex);

	/**
	 * Tells to the handler that a new peer has been connected. A "false" result will cause immediate drop of the connection.
	 * 
	 * @param peer
	 */
	boolean onPeerConnected(Peer peer);

}

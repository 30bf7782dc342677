/*
 * Declares callbacks a session layer raises to its observer for subscriptions, requests, updates,
 * replies and status changes.
 */
package it.renmeto.itmware;

import it.renmeto.utility.TagSet;
import it.renmeto.utility.TagValueMap;

/**
 * Interface for client session events observer.
 */
public interface IClientSessionObserver {

	String onSubscribe(Peer peer, int updatemode,
			String id, TagSet tags);
	
	String onRequest(Peer peer, String id, String prefix, String action,
			TagValueMap tags);

	String onUpdateRequest(Peer peer, String requestId, TagValueMap tags);

	String onCloseRequest(Peer peer, String requestId);
	
	void onUpdate(Peer peer, String transactionId, TagValueMap data);

	void onReply(Peer peer, String transactionId, TagValueMap data,
			boolean noMore);

	/**
	 * ClientSessionLayer passes SLDictionary STATUS_ codes here; on a failed connect the peer is a
	 * new Peer with null transport data.
	 */
	void onStatus(Peer peer, int statusType, String description);
	
}

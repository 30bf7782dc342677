/*
 * Serves peers for the server side of the session layer. Each connecting peer gets a unique
 * six-character cookie and is tracked in a map keyed by it; login, logout, alive and server-mode
 * messages are answered with ACKs; peers whose last heartbeat is too old are dropped. onConnect
 * must run first because it creates the peer's SessionData, which every other handler reads. The
 * closed flag in SessionData ensures logout, disconnect and timeout handling end a session only
 * once.
 */
package it.renmeto.itmware;

import it.renmeto.utility.ChunkedBuffer;
import it.renmeto.utility.ITLogger;
import it.renmeto.utility.TagValueMap;
import it.renmeto.utility.Time;
import it.renmeto.utility.Value;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public class ServerSessionLayer extends SessionLayer {
	// Constants
	final static public int IDLE_TIME = 1000; // 1 sec
	final static public int CLIENT_TIMEOUT = 0x7530; // 30 sec, in milliseconds

	/**
	 * Maps cookie to peer; it is filled by onConnect, emptied by logout, disconnect and the
	 * periodic check, and every access happens under synchronized(this).
	 */
	private HashMap<String, Peer> m_servedPeers = new HashMap<String, Peer>();

	public ServerSessionLayer() {
		super();
	}

	public ServerSessionLayer(ISessionObserver observer) {
		super(observer);
	}

	@Override
	public void onLogin(Peer peer, String tid, TagValueMap msg, Time msgTimestamp) {
		String username, password, reason;
		Value tmp1, tmp2;
		tmp1 = msg.get(SLDictionary.T_USERNAME);
		tmp2 = msg.get(SLDictionary.T_PASSWORD);
		// Both fields must be present and hold string values (type 0)
		if ((tmp1 == null) || (tmp1.getType() != Value.STRING) || 
				(tmp2 == null) || (tmp2.getType() != Value.STRING)) {
			ITLogger.warn(this, "Invalid login message from peer " + peer.getID());
			sendACK(peer, tid, false, "Malformed login message", true);
			return;
		}
		username = tmp1.getStringValue();
		password = tmp2.getStringValue();

		// Check if encrypted
		if (username.length() > 0) {
			// A leading 0x21 marks encrypted credentials; CreateLoginKey turns the message
			// timestamp into one key that decrypts both fields.
			if (username.charAt(0) == 0x21 /* !*/) {
				long loginKey = CreateLoginKey(msgTimestamp);
				username = DecryptString(username, loginKey);
				password = DecryptString(password, loginKey);
			}
		}
		// A non-null string from the observer is the refusal reason and goes back in a failed ACK;
		// null means the login is accepted.
		reason = observer.onLogin(peer, username, password);
		if (reason != null) {
			sendACK(peer, tid, false, reason, true);
			return;
		}
		sendACK(peer, tid, true, "Success", true);
	}
	@Override
	public void onLogout(Peer peer, String tid) {
		observer.onLogout(peer);
		// Setting closed here lets onDisconnect skip a second observer.onLogout when the transport
		// closes this peer.
		peer.sessionData.closed = true;
		synchronized (this) {
			m_servedPeers.remove(peer.sessionData.m_sCookie);

		}
		sendACK(peer, tid, true, "OK", true);
		ITransport transport = peer.getTransport();
		if (transport != null)
			transport.closePeer(peer);
	}	
	@Override
	public void onAlive(Peer peer, String tid) {
		// Refreshing m_lastHB is what keeps onPeriodicCallback from timing this peer out.
		peer.sessionData.m_lastHB.setCurrentTime();
		sendACK(peer, tid, true, "Success", true);
	}
	@Override
	void onSetServerMode(Peer peer, String tid, TagValueMap msg) {
		sendACK(peer, tid, false, "Currently not implemented", true);
	}	
	@Override
	public boolean onConnect(final Peer peer) {
		String cookie;
		peer.setSession(this);
		while (true) {
			// Generate session cookie and check if it already issued
			cookie = Long.toString(System.currentTimeMillis() ^ random.nextLong(), Character.MAX_RADIX);
			// Cookie is 6 characters long, upper case
			cookie = cookie.substring(1, 7).toUpperCase();
			synchronized (this) {
				if (!m_servedPeers.containsKey(cookie))
					break;
			}
		}
		peer.sessionData = new SessionData(cookie);
		peer.m_cbMessages = new ChunkedBuffer(this.slOutChunkPool);
		peer.sessionData.m_lastHB.setCurrentTime();
		ITLogger.info(this, "Serving peer " + peer.getID() + " with cookie " + cookie);
		// The peer enters m_servedPeers only if the observer accepts it; on refusal false is
		// returned and no heartbeat check ever covers the peer.
		if (observer.onPeerConnected(peer)) {
			synchronized (this) {
				m_servedPeers.put(cookie, peer);
			}
			return true;
		} else {
			ITLogger.warn(this, "Application refused to serve peer " + peer.getID() + " with cookie " + cookie);
			return false;
		}
	}
	@Override
	public void onConnectError(Exception e) {

	}
	@Override
	public void onDisconnect(Peer peer, IOException e) {
		if (e == null)
			ITLogger.info(this, "Peer " + peer.getID() + " disconnected.");
		else
			ITLogger.warn(this, "Peer " + peer.getID() + " closed with error: " + e.toString());
		if (!peer.sessionData.closed) {
			peer.sessionData.closed = true;
			// Disconnection not notified by a SLDictionary.M_LOGOUT.
			observer.onLogout(peer);
			synchronized (this) {
				m_servedPeers.remove(peer.sessionData.m_sCookie);
			}
		}
	}

	private String DecryptString(String sIn, long loginKey) {
		String sRet = sIn;
		int nMsgLen, nCryptedLen;

		nMsgLen = sIn.length();
		// The encrypted form is 0x21, 0x7E, Base64 text, 0x7E, 0x21. Any other input, or a decoded
		// payload of 64 characters or fewer, is returned unchanged.
		if ((nMsgLen > 4) && (sIn.charAt(0) == 0x21) && (sIn.charAt(1) == 0x7E) 
				&& (sIn.charAt(nMsgLen-2) == 0x7E) && (sIn.charAt(nMsgLen-1) == 0x21)) {
			String s = sIn.substring(2, nMsgLen-2);
			Base64 b = new Base64();
			s = new String(b.decode(s.getBytes()), StandardCharsets.ISO_8859_1);
			if (s.length() > 64) {
				// ISO-8859-1 maps each decoded byte to one char. Dropping 32 chars from each end
				// leaves the part to decrypt, so 100 decoded chars leave 36.
				s = s.substring(32, s.length()-32);
				nCryptedLen = s.length();
				byte[] data = EncDecFunction(s, loginKey);
				sRet = new String(data, 0, nCryptedLen, StandardCharsets.ISO_8859_1);
			}
		}
		return sRet;
	}

	@Override
	protected void onPeriodicCallback(InputHandler inputHandler) {

		boolean timedOut = false;
		LinkedList<Peer> toClose = new LinkedList<Peer>();

		synchronized (this) {
			// Check which peer is closed and disconnected
			Iterator<Map.Entry<String, Peer>> it = m_servedPeers.entrySet().iterator();
			while (it.hasNext()) {
				Peer peer = it.next().getValue();
				SessionData sessionData = peer.sessionData;
				// Closed sessions are removed without notice. Open ones whose heartbeat is more
				// than CLIENT_TIMEOUT / 1000 = 30 whole seconds old are removed and queued: 31
				// seconds times out, 30 does not.
				if (sessionData.closed) {
					//Closed
					it.remove();
				} else {
					// Check heartbeat misses
					if (Time.CurrentTime().toSeconds() - sessionData.m_lastHB.toSeconds() > CLIENT_TIMEOUT / 1000) {
						timedOut = true;
						it.remove();
						toClose.add(peer);
					}
				}
			}
		}
		// The observer and transport calls run outside the lock. closed is set first so that a
		// later onDisconnect for the peer does not also report a logout.
		if (timedOut) {
			for (Peer peer : toClose) {
				peer.sessionData.closed = true;
				observer.onHeartbeatTimeout(peer);
				transport.closePeer(peer);
			}
			toClose.clear();
		}
	}
}

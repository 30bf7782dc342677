package it.renmeto.itmware;

import it.renmeto.utility.ChunkedBuffer;
import it.renmeto.utility.ConfigManager;
import it.renmeto.utility.ITLogger;
import it.renmeto.utility.TagSet;
import it.renmeto.utility.TagValueMap;
import it.renmeto.utility.Time;
import it.renmeto.utility.Value;
import it.renmeto.utility.value.BaseValue;
import it.renmeto.utility.value.IntValue;

import java.io.IOException;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;

/**
 * Session layer for ITMware client connections.
 * 
 */
public class ClientSessionLayer extends SessionLayer {
	/**
	 * Login parameters
	 */
	private String userId, password;

	/**
	 * Internal handler for login request transaction id.
	 */
	private String login_ack;

	/**
	 * Heart Beat management: next send time (msec) and interval (seconds)
	 */
	private long hbSendTime = 0, hbInterval = 0;

	/**
	 * Connection status flag
	 */
	private int cstatus = 0;

	// status values
	private final int st_off = 0;
	private final int st_connected = 2;
	private final int st_logged_in = 3;
	private final int st_fail = 4;

	/**
	 * Current connection error: needed for status reporting.
	 */
	private final int st_error = 6;

	private final int st_loggin_in = 7;

	public static final int IDLE_TIME = 3000;
	public static final int LOGIN_IDLE = 10000;

	// status variables

	Peer m_peer = null;

	/**
	 * Objects' constructors
	 */
	public ClientSessionLayer() {
		super();
		cstatus = st_off;
	}

	public ClientSessionLayer(ISessionObserver observer) {
		super(observer);
		cstatus = st_off;
	}

	/**
	 * Heart-Beat handling
	 */
	protected void SendHeartBeat(Peer peer) {
		if (hbInterval > 0) {
			synchronized (peer) {
				peer.hbTimeOut = System.currentTimeMillis() + hbInterval * 1000;
				peer.hbTid = sendMessage(peer, "A", null);
			}
		}
	}

	/**
	 * We check heart-beat before the message handling cycle.
	 */
	@Override
	protected void onPeriodicCallback(InputHandler ih) {
		if (m_peer == null) {
			return; // Connection lost
		}
		if (hbSendTime > 0) { // Check heartbeat sending
			if (hbSendTime < System.currentTimeMillis()) { // Time to send
				SendHeartBeat(m_peer);
				hbSendTime += hbInterval * 950; /* 0.95 of the interval, in msec */
			}
		}
	}

	///////////////////////////////////////////////////////////////////////
	// CONFIGURATION MANAGEMENT
	///////////////////////////////////////////////////////////////////////

	@Override
	public void Configure(String section) throws SLException {
		super.Configure(section);

		try {
			userId = ConfigManager.getStringProperty(section, "UserID");
			if (userId == null) {
				m_logger.info("Defaulting Client Session layer USERID to \"\"");
			} else {
				m_logger.info("Setting Client Session layer USERID to "
						+ userId);
			}
			password = ConfigManager.getStringProperty(section, "Password");
			if (password == null) {
				m_logger.info("Defaulting Client Session layer PASSWORD to \"\"");
			} else {
				m_logger.info("Setting Client Session layer PASSWORD");
			}
			String hb = ConfigManager.getStringProperty(section, "HeartBeat");
			if (hb == null || hb.equalsIgnoreCase("off") || hb.equals("0")) {
				m_logger.info("Disabling Heart Beat control");
			} else {
				hbInterval = Long.parseLong(hb);
				if (hbInterval == 0) {
					m_logger.info("Disabling Heart Beat control");
				} else {
					m_logger.info("Heart Beat control interval set to " + hbInterval
							+ " seconds.");
				}
			}
		} catch (Exception e) {
			throw new SLException(
					"Problem in accessing session configuration: "
							+ e.getMessage());
		}
	}

	///////////////////////////////////////////////////////////////////////
	// ITransport LAYER CALLBACK INTERFACE
	// (Passive SL: all server-only operations return an error)
	///////////////////////////////////////////////////////////////////////

	/**
	 * Heart beats are only answered with an ACK.
	 */
	@Override
	public void onAlive(Peer peer, String transactionId) {
		sendACK(peer, transactionId, false, "This is a client", true);
	}

	/**
	 * We don't accept Login requests.
	 */
	@Override
	public void onLogin(Peer peer, String transactionId, TagValueMap tags,
			Time time) {
		sendACK(peer, transactionId, false, "This is a client", true);
	}

	@Override
	public void onLogout(Peer peer, String transactionId) {
		sendACK(peer, transactionId, false, "This is a client", true);
	}

	/**
	 * This tells the server that we are a client: we refuse.
	 */
	@Override
	void onSetServerMode(Peer peer, String transactionId,
			TagValueMap tags) {
		sendACK(peer, transactionId, false, "This is a client", true);
	}

	///////////////////////////////////////////////////////////////////////
	// ITransportObserver
	///////////////////////////////////////////////////////////////////////

	/**
	 * Notify of connection.
	 * 
	 * @return true if the SL accepts the peer, false if it refuses it.
	 */
	@Override
	public boolean onConnect(Peer peer) {
		ITLogger.info(this, "[:onConnect] Connection succesful, trying to login as " +
				userId);

		assert m_peer == null;
		peer.sessionData = new SessionData(null);
		peer.m_cbMessages = new ChunkedBuffer(slOutChunkPool);
		peer.setSession(this);
		m_peer = peer;
		cstatus = st_connected;
		try {
			login(userId, password);
		} catch (SLException e) {
			ITLogger.error(this, "[:onConnect] Login message coulnd't be sent: " +
					e);
			m_peer = null;
			return false;
		}
		return true;
	}

	///////////////////////////////////////////////////////////////////////
	// Client commands
	///////////////////////////////////////////////////////////////////////

	public String Subscribe(String id, int messageMode, TagSet tags) {
		assert m_peer != null;
		return Subscribe(m_peer, id, messageMode, tags);
	}

	public String Request(String id, String prefix, String action,
			TagValueMap tags) {
		assert m_peer != null;
		return Request(m_peer, id, prefix, action, tags);
	}

	public String UpdateRequest(String id, TagValueMap tags) {
		assert m_peer != null;
		return UpdateRequest(m_peer, id, tags);
	}

	public String CloseRequest(String id) {
		assert m_peer != null;
		return CloseRequest(m_peer, id);
	}

	@Override
	public void onConnectError(Exception e) {
		cstatus = st_fail;
		Peer dummy = new Peer(null);
		dummy.setSession(this);
		observer.onStatus(dummy, SLDictionary.STATUS_FAIL,
				"Falied to connect: " + e.toString());
	}

	@Override
	public void onDisconnect(Peer peer, IOException e) {
		if (e != null) {
			cstatus = st_error;
			observer.onStatus(m_peer, SLDictionary.STATUS_DISCONNECT,
					"Remote server disconnected with error: " + e.toString());
		} else {
			cstatus = st_off;
			observer.onStatus(m_peer, SLDictionary.STATUS_DISCONNECT,
					"Remote server disconnected");
		}
		// No more heartbeats to it, and a later connection may take its place
		m_peer = null;
	}

	/**
	 * Client-initiated login request.
	 * 
	 * @param userId
	 * @param password
	 * @return
	 * @throws SLException
	 */
	public boolean login(String userId, String password) throws SLException {
		Peer peer = m_peer;
		if (peer == null) {
			throw new SLException("Layer still not connected.");
		}

		// Encrypt for login
		Time t = new Time();
		t.setCurrentTime();
		long loginKey = CreateLoginKey(t);
		String u = EncryptString(userId, loginKey);
		String p = EncryptString(password, loginKey);
		// Send encrypted through login message
		TagValueMap tags = new TagValueMap();
		tags.put(SLDictionary.T_USERNAME, BaseValue.value(u));
		tags.put(SLDictionary.T_PASSWORD, BaseValue.value(p));
		if (hbInterval > 0) {
			tags.put(SLDictionary.T_HEARTBEAT, new IntValue((int) hbInterval));
		}
		cstatus = st_loggin_in;
		login_ack = sendMessage(peer, "I", tags, null, t);
		return true;
	}

	@Override
	void onAck(Peer peer, String transactionId, TagValueMap tags) {
		// Handle login ACK (if login was pending)
		if (cstatus == st_loggin_in && transactionId.equals(login_ack)) {
			Value ack_result = tags.get(SLDictionary.T_ACK);
			if (ack_result != null
					&& ack_result.getType() == Value.BOOL
					&& ack_result.getBooleanValue()) {
				cstatus = st_logged_in;
				observer.onStatus(peer, SLDictionary.STATUS_CONNECT, "Connected");
				// Start timing heart beat
				if (hbInterval > 0) {
					synchronized (peer) {
						hbSendTime = hbInterval * 950; /* 0.95 of the interval, in msec */
					}
					hbSendTime += System.currentTimeMillis();
				}
			} else { // Login refused, maybe wrong user or server busy
				Value reasonValue = tags
						.get(SLDictionary.T_ACK_REASON);
				String reason = "(reason unknown)";
				if (reasonValue != null
						&& reasonValue.getType() == Value.STRING) {
					reason = reasonValue.getStringValue();
				}
				cstatus = st_fail;
				observer.onStatus(peer, SLDictionary.STATUS_LOGIN_FAIL,
						"Login failed: " + reason);
			}
		} else {
			super.onAck(peer, transactionId, tags);
		}
	}

	/**
	 * Encrypt (and encode) a string.
	 */
	private String EncryptString(String str, long key) {
		int l = str == null ? 0 : str.length();
		if (l == 0) {
			return "";
		}

		byte[] b64;
		byte[] enc = EncDecFunction(str, key);

		byte[] app = new byte[64 + l];
		new Random(Time.CurrentTime().get64()).nextBytes(app);
		for (int i = 0; i < enc.length; i++) {
			app[i + 32] = enc[i];
		}

		Base64 b = new Base64();
		b64 = b.encode(app);

		return "!~" + new String(b64) + "~!";
	}

}

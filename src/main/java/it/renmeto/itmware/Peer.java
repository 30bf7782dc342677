package it.renmeto.itmware;

import it.renmeto.utility.ChunkedBuffer;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A peer represents a connection opened with a Transport,
 * holding separate references for transport and session.
 * 
 */
public class Peer implements Comparable<Object> {
	
	/**
	 * The peer Id counter and the peer Id.
	 */
	private static AtomicInteger lastID;
	private int ID;

	/**
	 * A message buffer.
	 */
	public ChunkedBuffer m_cbMessages;
	
	/**
	 * This points to transport-dependant data. 
	 */
	public TransportData transportData;

	/**
	 * This points to session-dependant data. E.g. cookie and session
	 * status info
	 */
	public SessionData sessionData;
	
	/**
	 * This points to user-defined data.
	 */
	public Object userData;

	/**
	 * A peer object points to a session.
	 */
	private SessionLayer session;

	/**
	 * A peer object points to a transport.
	 */
	private ITransport transport;

	/**
	 * Heart-beat control data: time of next time-out, and id of heart-beat
	 * transaction in course.
	 */
	public long hbTimeOut = 0L;
	public String hbTid = null;
	
	// Static constructor
	static {
		lastID = new AtomicInteger(0);
	}

	public Peer(TransportData tData) {
		setID();
		transportData = tData;
	}

	public boolean isFake() {
		return transportData == null ? true : false;
	}

	/**
	 * The peer is calling for a message send.
	 */
	public void readyForWrite() {
		transport.readyForWrite(this);
	}

	public void setTransport(ITransport transport) {
		this.transport = transport;
		transport.register(this);
	}

	public ITransport getTransport() {
		return transport;
	}

	public void setSession(SessionLayer session) {
		this.session = session;
	}

	public SessionLayer getSession() {
		return session;
	}

	public int getID() {
		return this.ID;
	}
	
	private void setID() {
		this.ID = lastID.incrementAndGet();
	}

	public String getCookie() {
		if (this.sessionData == null) {
			return null;
		}
		if (this.sessionData.m_sCookie == null) {
			return null;
		}
		return this.sessionData.m_sCookie;
	}

	public String getSafeCookie() {
		if (this.sessionData == null) {
			return "(none)";
		}
		if (this.sessionData.m_sCookie == null) {
			return "(none)";
		}
		return this.sessionData.m_sCookie;
	}

	/**
	 * Close the peer connection.
	 */
	public void close() {
		if (sessionData != null) {
			assert this.session != null;
			sessionData.closed = true;
		}
		transport.closePeer(this);
	}

	/**
	 * Interface comparable, reversed: bigger values before.
	 */
	@Override
	public int compareTo(Object o) {
		return ((Peer) o).getID() - this.getID();
	}

}

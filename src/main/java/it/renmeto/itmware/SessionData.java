package it.renmeto.itmware;

import it.renmeto.utility.Time;

/**
 * Data element for session management
 *
 */
public class SessionData {
	String m_sCookie;
	long m_nTid;
	public boolean closed; // Indicate when session is terminated	 
	Time m_lastHB;
	
	public SessionData(String sCookie) {
		closed = false;
		m_sCookie = sCookie;
		m_lastHB = new Time();
		m_nTid = 0;
	}
	
	/**
	 * Return the next transaction ID for this session
	 * @return String containing transaction ID
	 */
	synchronized public String tickTid() {
		String sTid = "" + m_nTid;
		m_nTid++;
		return sTid;
	}
}

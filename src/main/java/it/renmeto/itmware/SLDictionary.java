/*
 * Defines the shared vocabulary of the session-layer protocol as interface constants: framing
 * bytes, short string codes for message types, numeric field tags built with Tag.makeTag, session
 * status codes and request types. Handlers such as ServerSessionLayer look fields up by these
 * tags, for example T_USERNAME and T_PASSWORD in a login message. Status and request codes are
 * plain ints, so nothing here rejects a value outside the listed ones.
 */
package it.renmeto.itmware;

import it.renmeto.utility.Tag;

public interface SLDictionary {
	static final public byte SOH = 0x01;
	static final public byte STX = 0x02;

	// Global header items
	public byte PH_TIMESTAMP = 0x10;

	static final public String M_LOGIN = "I";
	static final public String M_LOGOUT = "O";

	static final public String M_ACK = "K";
	static final public String M_ALIVE = "A";

	static final public String M_SET_SRV_MODE = "S";	

	/**
	 * The I.x codes are two-part dotted strings; M_LOGIN is the single string "I", which differs
	 * from all of them when codes are compared as whole strings.
	 */
	static final public String M_IS_SUBSCRIBE = "I.S";
	static final public String M_IS_REQUEST = "I.R";
	static final public String M_IS_GET_STATUS = "I.G";
	static final public String M_IS_ACK = "I.K";
	static final public String M_IS_UPDATE = "I.U";
	static final public String M_IS_REPLY = "I.P";
	static final public String M_IS_STATUS = "I.T";
	
	// Global fields
	static final public int T_MESSAGE_TYPE = Tag.makeTag(34);
	/**
	 * Tag numbers within a group are not contiguous (10, 34, 35 and 52 for the global fields), so
	 * a new field needs a number that no tag in this interface uses, including the reserved ones.
	 */
	static final public int T_COOKIE = Tag.makeTag(10);
	static final public int T_TID = Tag.makeTag(35);
	static final public int T_TIMESTAMP = Tag.makeTag(52);
	
	// Login and alive
	static final public int T_USERNAME = Tag.makeTag(12);
	static final public int T_PASSWORD = Tag.makeTag(13);
	static final public int T_HEARTBEAT = Tag.makeTag(16);
	
	// ACK
	static final public int T_ACK = Tag.makeTag(11); // true/false
	static final public int T_ACK_REASON = Tag.makeTag(36);
	
	// Admin
	static final public int T_SERVER_MODE = Tag.makeTag(47);
	static final public int T_CHANGE_MODE = Tag.makeTag(48);
	
	// ITSnapWare and load balancing
	static final public int T_TOPIC = Tag.makeTag(2100);
	static final public int T_REQUEST_TYPE = Tag.makeTag(2101);
	static final public int T_ID = Tag.makeTag(2102);
	// Field 2103 reserved
	static final public int T_TAGS = Tag.makeTag(2104);
	
	static final public int T_REQUEST = Tag.makeTag(2110);
	static final public int T_PARAMETERS = Tag.makeTag(2111);
	static final public int T_LAST = Tag.makeTag(2112);
	
	// Load balancer specific
	static final public int T_CLIENTS = Tag.makeTag(2120);
	static final public int T_TOT_TOPICS = Tag.makeTag(2121);
	static final public int T_CLI_TOPICS = Tag.makeTag(2122);
	// Field 2123 reserved
	static final public int T_LOAD_INDEX = Tag.makeTag(2124);
	
	/**
	 * Possible session status
	 *
	 */
	static final public int
		STATUS_FAIL = 0x0000,
		STATUS_LOGIN_FAIL = 0x0001,
		STATUS_CONNECT = 0x0002,
		STATUS_DISCONNECT = 0x0003,
		STATUS_RECONNECT = 0x0004,
		STATUS_HOTWARN = 0x0005,
		STATUS_HOTUNWARN = 0x0006;

	/**
	 * Possible request types 
	 *
	 */
	static class ReqType {
		/**
		 * REQ_SNAP_REF equals REQ_SNAPSHOT | REQ_REFRESH (1 | 2 = 3), and REQ_FORGET takes the
		 * next power of two, 4; keep that relation if any value changes.
		 */
		public static final int
			NO_REQ = 0,
			REQ_SNAPSHOT = 1,
			REQ_REFRESH = 2,
			REQ_SNAP_REF = 3,
			REQ_FORGET = 4;
	}
}

package it.renmeto.etis.monitor;

/**
 * Tracking entity for custom messages.
 */
class UpdateMsg extends Update {

	/**
	 * The original "Message" event level.
	 */
	int m_level;
	
	/**
	 * The actual message published.
	 */
	String m_message;
	
	/**
	 * Constructor.
	 * 
	 * @param origin (MonitorObject, not null) the originating object.
	 * @param level (int) the event level
	 * @param message (String, not null) the message text.
	 */
	UpdateMsg(MonitorObject origin, int level, String message) {
		super(Update.TYPE_MSG, origin);
		m_level = level;
		m_message = message;
	}
	
}

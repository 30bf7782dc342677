package it.renmeto.etis.monitor;

/**
 * Tracking entity for status changes.
 */
class UpdateStatus extends Update {

	/**
	 * Entity status to be published
	 */
	int m_status;
	
	/**
	 * Constructor
	 * 
	 * @param origin (MonitorObject, not null) the originating object.
	 * @param status (int) the current entity status.
	 */
	UpdateStatus(MonitorObject origin, int status) {
		super(Update.TYPE_STATUS, origin);
		m_status = status;
	}
}

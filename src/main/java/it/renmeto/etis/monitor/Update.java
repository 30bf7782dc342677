package it.renmeto.etis.monitor;

/**
 * Base class for entity recording.
 * 
 * The usage of this base entity allows to store in an ordered way 
 * any type of publish operation.
 */
class Update {

	/**
	 * Property update entity type.
	 */
	final static int TYPE_PROPVALUE = 0x01;
	
	/**
	 * Property unit change entity type.
	 */
	final static int TYPE_PROPUNIT = 0x02;
	
	/**
	 * Notification message entity type.
	 */
	final static int TYPE_MSG = 0x03;
	
	/**
	 * Status update entity type.
	 */
	final static int TYPE_STATUS = 0x4;
	
	
	//
	// Operation parameters
	
	/**
	 * Any new update is marked with the originating MonitorObject.
	 */
	MonitorObject m_origin;
	
	/**
	 * Any new update is marked with the "publishing" object's message type.
	 */
	int m_type;
	
	/**
	 * Any new update is marked with a timestamp.
	 */
	long m_pub_time;
	
	/**
	 * Initializes the class with the basic publishing information.
	 * 
	 * @param type (int) the update type
	 * @param origin (MonitorObject, not null) the originating publisher entity
	 */
	Update(int type, MonitorObject origin) {
		m_origin = origin;
		m_type = type;
		m_pub_time = System.currentTimeMillis();
	}
	
}

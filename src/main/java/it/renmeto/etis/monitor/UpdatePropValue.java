package it.renmeto.etis.monitor;

import it.renmeto.utility.Value;

/**
 * Tracking entity for property value updates.
 */
class UpdatePropValue extends Update {

	/**
	 * The tag identifying the property.
	 */
	String m_label;
	
	/**
	 * The property Value.
	 */
	Value m_value;
	
	/**
	 * Constructor.
	 * 
	 * @param origin (MonitorObject, not null) the originating object.
	 * @param label (String, not null) the property tag.
	 * @param value (Value, not null) the property value.
	 */
	UpdatePropValue(MonitorObject origin, String label, Value value) {
		super(Update.TYPE_PROPVALUE, origin);
		m_label = label;
		m_value = value;
	}
}

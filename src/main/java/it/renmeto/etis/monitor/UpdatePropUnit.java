package it.renmeto.etis.monitor;

/**
 * Tracking entity for property Unit changes.
 */
class UpdatePropUnit extends Update {

	/**
	 * The original tag (use to reference the specific property).
	 */
	String m_label;
	
	/**
	 * The new property unit.
	 */
	String m_unit;
	
	/**
	 * Constructor
	 * @param origin (MonitorObject, not null) the originating object.
	 * @param label (String, not null) the property tag.
	 * @param unit (String) the new unit.
	 */
	UpdatePropUnit(MonitorObject origin, String label, String unit) {
		super(Update.TYPE_PROPUNIT, origin);
		m_label = label;
		m_unit = unit;
	}
}

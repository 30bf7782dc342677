package it.renmeto.etis.monitor;

import it.renmeto.utility.Value;
import it.renmeto.utility.value.BaseValue;

/**
 * The basic element of a property-per-entity status tree.
 */
public class Property {	
	/**
	 * Property name.
	 */
	String m_name;
	
	/**
	 * Property value.
	 */
	Value m_value;
	/**
	 * Value Unit that best represents it.
	 */
	String m_unit;
	
	/**
	 * Value-updated flag.
	 */
	boolean m_bValueUpdated;

	/**
	 * Unit-updated flag.
	 */
	boolean m_bUnitUpdated;
	
	
	/**
	 * Constructor
	 * @param name (String) the tag
	 * @param value (Value) the initial value
	 * @param unit (String) the initial unit
	 */
	Property(String name, Value value, String unit) {
		m_name = name;
		m_value = value;
		m_unit = unit;
		
		m_bValueUpdated = m_value != null;
		m_bUnitUpdated = m_unit != null;
	}
	
	/**
	 * Constructor
	 * Same as the base one, but m_unit is left empty.
	 * @param name (String) the tag
	 * @param value (Value) the initial value
	 */
	Property(String name, Value value) {
		this(name, value, null);
	}
	
	void setValue(Value value) {
		m_bValueUpdated = true;
		m_value = value;
	}
	
	void setUnit(String unit) {
		m_bUnitUpdated = true;
		m_unit = unit;
	}
	
	public String getName() {
		if (m_name != null) {
			return m_name;
		} else {
			return "";
		}
	}
	
	public String getUnit() {
		return m_unit;
	}
	
	public Value getValue() {
		if (m_value == null) {
			m_value = BaseValue.value();
		}
		return m_value;
	}
}

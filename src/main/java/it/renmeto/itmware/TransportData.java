package it.renmeto.itmware;

/**
 * Transport-specific destination data.
 * 
 */
public abstract class TransportData {
	/** Get a human printable destination description. */
	public abstract String getDescription();
}

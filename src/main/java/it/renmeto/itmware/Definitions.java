/*
 * Holds shared integer constants for message, fragment and header sizes plus a default connection
 * timeout.
 */
package it.renmeto.itmware;

/**
 * DIS Definitions class
 * 
 */
public class Definitions {

	/**
	 * Buffer sizes
	 */
	public static final int DEFAULT_MESSGAGE_SIZE = 3000;
	public static final int FRAGMENT_SIZE = 1500;
	public static final int DEFAULT_FRAGMENT_INIT_COUNT = 128;
	public static final int DEFAULT_CONN_TO = 10000;
	
	public static final int TCP_HEADER_SIZE  = 32;

}

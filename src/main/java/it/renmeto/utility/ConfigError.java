/*
 * Exception with a gravity level, warn or error, that Configuration uses to decide whether a
 * failed line is only reported or stops processing.
 */
package it.renmeto.utility;

public class ConfigError extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public static final int warn=0;
	public static final int error=1;
	
	/**
	 * Only the (int, String) constructor sets a level other than error.
	 */
	public int gravity=error;

	public ConfigError() {
		super();
	}

	public ConfigError(String s) {
		super(s);
	}

	public ConfigError(int gravity, String s) {
		super(s);
		this.gravity=gravity;
	}

	public ConfigError(String message, Throwable cause) {
		super(message, cause);
	}

	public ConfigError(Throwable cause) {
		super(cause);
	}

}

/*
 * Checked exception with a message; only this package can construct it.
 */
package it.renmeto.utility;

public class TVMCodingException extends Exception {
	static final long serialVersionUID = -100054734L;

	TVMCodingException(String message) {
		super(message);
	}
};

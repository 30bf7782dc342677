package it.renmeto.itmware;

/**
 * Session Layer exception, raised by the session layer 
 *
 */
public class SLException extends Exception {
	private static final long serialVersionUID = 0;
	private String errorCode;
	private Exception linkedException;
	/**
	 * 
	 * @param reason	A description of the cause of the exception.
	 */
	public SLException(String reason) {
		super(reason);
		errorCode = null;
		linkedException = null;
	}

	/**
	 * 
	 * @param reason	A description of the cause of the exception.
	 * @param errorCode An application code for this exception.
	 */
	public SLException(String reason, String errorCode) {
		super(reason);
		this.errorCode = errorCode;
		linkedException = null;
	}

	/**
	 * 
	 * @param reason	A description of the cause of the exception.
	 * @param errorCode An application code for this exception.
	 * @param linkedException	Another exception that caused this.
	 */
	public SLException(String reason, String errorCode, Exception linkedException) {
		super(reason);
		this.errorCode = errorCode;
		this.linkedException = linkedException;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public Exception getLinkedException() {
		return linkedException;
	}

	public synchronized void setLinkedException(Exception linkedException) {
		this.linkedException = linkedException;
	}
}

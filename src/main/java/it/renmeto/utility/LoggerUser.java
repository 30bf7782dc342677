package it.renmeto.utility;

/**
 * Interface for a user of the ITLogger
 */
public interface LoggerUser {
	/** 
	 * Set the system logger to be used
	 * @param theLogger the theLogger to set
	 */
	public void setLogger(ITLogger theLogger);

	/** 
	 * Returns the current system logger used from the object
	 * @return the theLogger
	 */
	public ITLogger getLogger();
	
	/** 
	 * Returns a string identifying the source of the logging.
	 * Can't use getClass().getName() because many objects share the same class.
	 */
	public String getSrcName();
}

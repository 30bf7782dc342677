package it.renmeto.utility;

import java.net.URL;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Convenient Wrapper class over Log4J logging facility.
 * No population of this class is needed to have logging done: call the initDefault method and all loggers of this kind will rely on the application logger.
 * On application start (normally static main() function) call the ITLogger.initDefault method:
 * ITLogger.initDefault() will be sufficient if you only need console output (please see normal log4j documentation if you want to configure it further)
 * Warning: Calling initDefault after starting object creation can give unexpected results.
 * 
 * 
 * Notes: To start log4j logging call ITLogger.initDefault():
 * <code>ITLogger.initDefault();</code>
 * Then you can use one of the default log methods:
 * Example code:
 * ITLogger.getApplicationLogger().debug("FirstLoggedClass", "Logging something");
 * ITLogger.getApplicationLogger().error("FirstLoggedClass", "Got error", theException); 
 */
public class ITLogger {
	/**
	 * Numeric level codes that callers pass to wouldLog. getLevel reports FATAL (0) when the log4j
	 * logger has no level of its own.
	 */
	public final static int	FATAL		= 0x00;
	public final static int	WARNING		= 0x01;
	public final static int	USER		= 0x02;
	public final static int	LOWLEVEL	= 0x03;
	public final static int	VERBOSE		= 0x04;

	/**
	 * Holds the instance of the default logger, if present.
	 * It's private and can only accessed via synchronized function.
	 */
	private static ITLogger	theLogger	= null;

	/** Change-me: here is set the default logger name in the configuration file. */
	private static final String DEFAULT_LOGGER_NAME = "etis";

	/**
	 * Initializes the default logger.
	 * This is thread safe, if this logger has not yet been initialized. 
	 */
	public static synchronized void initDefault() {
		// A second call only logs a warning through the previous instance and then replaces it.
		// Any log4j configuration applied earlier stays in effect.
		if (theLogger != null) {
			theLogger.warning("Double initialization of the default logger.");
		}
		// The no-argument constructor configures log4j with BasicConfigurator, so output goes to
		// the console through the root logger.
		theLogger = new ITLogger();
	}

	/**
	 * Initializes the default logger.
	 * This is thread safe, if this logger has not yet been initialized.
	 * @param strConfigurationFile can be both a .xml or a .properties file.
	 * The default logger name is "etis".
	 */
	public static synchronized void initDefault(String strConfigurationFile) {
		// Same as the two-argument form with the logger name "etis".
		initDefault(strConfigurationFile, DEFAULT_LOGGER_NAME);
	}

	/**
	 * Initializes the default logger.
	 * This is thread safe, if this logger has not yet been initialized.
	 * @param strConfigurationFile can be both a .xml or a .properties file.
	 * @param strLoggerName the name of the logger.
	 */
	public static synchronized void initDefault(String strConfigurationFile, String strLoggerName) {
		if (theLogger != null) {
			theLogger.warning("Double initialization of the default logger.");
		}
		// The constructor applies the file to log4j's global configuration before this instance
		// becomes the default.
		theLogger = new ITLogger(strConfigurationFile, strLoggerName);
	}

	/**
	 * Initializes the default logger.
	 * This is thread safe, if this logger has not yet been initialized.
	 */
	public static synchronized void initDefault(URL url) {
		if (theLogger != null) {
			theLogger.warning("Double initialization of the default logger.");
		}
		// The URL form always binds to the "etis" logger name; no other name can be chosen here.
		theLogger = new ITLogger(url);
	}

	/**
	 * Returns the default loggger (initialized with initDefault method).
	 * <p>Sometimes a Logger is not initialized because this instance of the app doesn't call the static initDefault() function.
	 * In this case the function creates a new ITLogger and throws an exception reporting the error.
	 * @return ITLogger instance
	 */
	public static synchronized ITLogger getApplicationLogger() {
		// Creates a console-configured logger when no initDefault call came first. The exception
		// is thrown and caught on the spot only to print a stack trace that shows the calling
		// code. Because theLogger is set before the throw, the warning appears on the first such
		// call only.
		try {
			if (theLogger == null) {
				theLogger = new ITLogger();
				// InitException is an inner class and needs an enclosing instance, so theLogger
				// must exist before this line.
				throw theLogger.new InitException(
						"Application global logger not initialized\nPlease, call ETISLogger.initDefault before this.");
			}
		} catch (InitException e) {
			System.err.println("WARNING: ===========================================");
			e.printStackTrace();
			System.err.println("END:     ===========================================");
		}
		// Never returns null: it returns either the initialized instance or the one just created.
		return theLogger;
	}

	/**
	 * Initializes the logging with the default log parameters.
	 */
	private ITLogger() {
		// Initialization: configure the Logger with default parameters
		BasicConfigurator.configure();
		// Binds to "etis", so any settings log4j already holds for that name also apply here.
		logger = Logger.getLogger(DEFAULT_LOGGER_NAME);
	}

	/**
	 * If the filename ends with ".xml": 
	 * It reads the config file assuming to be in XML format and initialize the log4j properties. 
	 * Otherwise assumes the config file is a properties file.
	 * 
	 * The default logger name is "etis".
	 * @param strConfigurationFile the path and filename for the input configuration file.
	 */
	public ITLogger(String strConfigurationFile) {
		this(strConfigurationFile, DEFAULT_LOGGER_NAME);
	}

	/**
	 * If the filename ends with ".xml": 
	 * It reads the config file assuming to be in XML format and initialize the log4j properties. 
	 * Otherwise assumes the config file is a properties file.
	 * 
	 * @param strConfigurationFile the path and filename for the input configuration file.
	 * @param strLoggerName the name of the logger. Is used inside the config file as logger identification name.
	 */
	public ITLogger(String strConfigurationFile, String strLoggerName) {
		// Initialize itself via a log4j configuration file
		if ((strConfigurationFile != null) && (strConfigurationFile.endsWith(".xml"))) {
			// The choice rests on a case-sensitive ".xml" suffix, so "log4j.XML" is read as a
			// properties file. With a null path no configuration is applied and log4j keeps its
			// current setup.
			DOMConfigurator.configure(strConfigurationFile);
		} else if (strConfigurationFile != null) {
			PropertyConfigurator.configure(strConfigurationFile);
		}
		// A null name falls back to "etis".
		logger = Logger.getLogger((strLoggerName != null) ? strLoggerName : DEFAULT_LOGGER_NAME);
		// Logged at debug level, so this line shows only when the configuration enables debug for
		// this logger.
		debug(
				"Logger",
				"Logger initialized! Debug level is "
						+ ((logger.isDebugEnabled()) ? "enabled" : "disabled"));
	}

	/**
	 * If the file name ends with ".xml": 
	 * It reads the config file assuming to be in XML format and initialize the log4j properties. 
	 * Otherwise assumes the config file is a properties file.
	 * 
	 * @param url the location of the input configuration file.
	 */
	public ITLogger(URL url) {
		// Initialize itself via a log4j configuration file
		if ((url != null) && (url.getFile().endsWith(".xml"))) {
			// getFile() includes any query string, so "conf/log4j.xml?v=1" does not end with
			// ".xml" and is read as properties.
			DOMConfigurator.configure(url);
		} else if (url != null) {
			PropertyConfigurator.configure(url);
		}

		// Always the default name, whatever the configuration at the URL defines.
		logger = Logger.getLogger(DEFAULT_LOGGER_NAME);
		debug(
				"Logger",
				"Logger initialized! Debug level is "
						+ ((logger.isDebugEnabled()) ? "enabled" : "disabled"));
	}

	/** 
	 * The log4j logger
	 */
	private Logger	logger;

	/** 
	 * Check if debug level log is enabled
	 * @return true if enabled
	 */
	public synchronized boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	/**
	 * Debug log 
	 * <p>Equivalent call: <code>ITLogger.getApplicationLogger().debug("TAG", "Logging.");</code>
	 * @param user the logging source object implementing the LoggerUser interface
	 * @param strMessage the string message
	 * @param t the exception, or other throwable or null
	 */
	public static void debug(LoggerUser user, String strMessage, Throwable t) {
		// The static LoggerUser forms use the user's own ITLogger when it has one. Otherwise they
		// fall back to the application logger, which may be created on the spot. user must not be
		// null. The message is prefixed with getSrcName() and a space: source "Reader1" and
		// message "open" give "Reader1 open".
		if (user.getLogger() != null) {
			user.getLogger().logger.debug(user.getSrcName() + " " + strMessage, t);
		} else {
			getApplicationLogger().logger.debug(user.getSrcName() + " " + strMessage, t);
		}
	}

	/**
	 * Debug log 
	 * <p>Equivalent call: <code>ITLogger.getApplicationLogger().debug("TAG", "Logging.");</code>
	 * @param user the instance of the LoggerUser object
	 * @param strMessage the string message
	 */
	public static void debug(LoggerUser user, String strMessage) {
		if (user.getLogger() != null) {
			user.getLogger().logger.debug(user.getSrcName() + " " + strMessage);
		} else {
			getApplicationLogger().logger.debug(user.getSrcName() + " " + strMessage);
		}
	}

	/**
	 * Info log 
	 * <p>Equivalent call: <code>ITLogger.getApplicationLogger().info("TAG", "Logging.");</code>
	 * @param user the logging source object implementing the LoggerUser interface
	 * @param strMessage the string message
	 * @param t the exception, or other throwable or null
	 */
	public static void info(LoggerUser user, String strMessage, Throwable t) {
		if (user.getLogger() != null) {
			user.getLogger().logger.info(user.getSrcName() + " " + strMessage, t);
		} else {
			getApplicationLogger().logger.info(user.getSrcName() + " " + strMessage, t);
		}
	}

	/**
	 * Info log 
	 * <p>Equivalent call: <code>ITLogger.getApplicationLogger().info("TAG", "Logging.");</code>
	 * @param user the logging source object implementing the LoggerUser interface
	 * @param strMessage the string message
	 */
	public static void info(LoggerUser user, String strMessage) {
		if (user.getLogger() != null) {
			user.getLogger().logger.info(user.getSrcName() + " " + strMessage);
		} else {
			getApplicationLogger().logger.info(user.getSrcName() + " " + strMessage);
		}
	}

	/**
	 * Warn log 
	 * <p>Equivalent call: <code>ITLogger.getApplicationLogger().warn("TAG", "Logging.");</code>
	 * @param user the logging source object implementing the LoggerUser interface
	 * @param strMessage the string message
	 * @param t the exception, or other throwable or null
	 */
	public static void warn(LoggerUser user, String strMessage, Throwable t) {
		if (user.getLogger() != null) {
			user.getLogger().logger.warn(user.getSrcName() + " " + strMessage, t);
		} else {
			getApplicationLogger().logger.warn(user.getSrcName() + " " + strMessage, t);
		}
	}

	/**
	 * Warn log 
	 * <p>Equivalent call: <code>ITLogger.getApplicationLogger().warn("TAG", "Logging.");</code>
	 * @param user the logging source object implementing the LoggerUser interface
	 * @param strMessage the string message
	 */
	public static void warn(LoggerUser user, String strMessage) {
		if (user.getLogger() != null) {
			user.getLogger().logger.warn(user.getSrcName() + " " + strMessage);
		} else {
			getApplicationLogger().logger.warn(user.getSrcName() + " " + strMessage);
		}
	}

	/**
	 * Error log 
	 * <p>Equivalent call: <code>ITLogger.getApplicationLogger().error("TAG", "Logging.");</code>
	 * @param user the logging source object implementing the LoggerUser interface
	 * @param strMessage the string message
	 * @param t the exception, or other throwable or null
	 */
	public static void error(LoggerUser user, String strMessage, Throwable t) {
		if (user.getLogger() != null) {
			user.getLogger().logger.error(user.getSrcName() + " " + strMessage, t);
		} else {
			getApplicationLogger().logger.error(user.getSrcName() + " " + strMessage, t);
		}
	}

	/**
	 * Error log 
	 * <p>Equivalent call: <code>ITLogger.getApplicationLogger().error("TAG", "Logging.");</code>
	 * @param user the logging source object implementing the LoggerUser interface
	 * @param strMessage the string message
	 */
	public static void error(LoggerUser user, String strMessage) {
		if (user.getLogger() != null) {
			user.getLogger().logger.error(user.getSrcName() + " " + strMessage);
		} else {
			getApplicationLogger().logger.error(user.getSrcName() + " " + strMessage);
		}
	}

	/**
	 * Fatal log 
	 * <p>Equivalent call: <code>ITLogger.getApplicationLogger().fatal("TAG", "Logging.");</code>
	 * @param user the logging source object implementing the LoggerUser interface
	 * @param strMessage the string message
	 * @param t the exception, or other throwable or null
	 */
	public static void fatal(LoggerUser user, String strMessage, Throwable t) {
		if (user.getLogger() != null) {
			user.getLogger().logger.fatal(user.getSrcName() + " " + strMessage, t);
		} else {
			getApplicationLogger().logger.fatal(user.getSrcName() + " " + strMessage, t);
		}
	}

	/**
	 * Fatal log 
	 * <p>Equivalent call: <code>ITLogger.getApplicationLogger().fatal("TAG", "Logging.");</code>
	 * @param user the logging source object implementing the LoggerUser interface
	 * @param strMessage the string message
	 */
	public static void fatal(LoggerUser user, String strMessage) {
		if (user.getLogger() != null) {
			user.getLogger().logger.fatal(user.getSrcName() + " " + strMessage);
		} else {
			// Goes through the instance fatal(String), which ends in the same log4j fatal call as
			// the other branches.
			getApplicationLogger().fatal(user.getSrcName() + " " + strMessage);
		}
	}

	/**
	 * Debug log 
	 * @param strLoggerTag the tag to attach to every logged line: use to identify the logged subcomponent
	 * @param strMessage the string message
	 */
	public void debug(String strLoggerTag, String strMessage) {
		// The tag and the message are joined with one space; a null tag appears as "null".
		logger.debug(strLoggerTag + " " + strMessage);
	}

	/**
	 * Debug log 
	 * @param strMessage the string message
	 */
	public void debug(String strMessage) {
		logger.debug(strMessage);
	}

	/**
	 * Debug log 
	 * @param strLoggerTag the tag to attach to every logged line: use to identify 
	 * the logged subcomponent
	 * @param strMessage the string message
	 * @param t the exception, or other throwable or null
	 */
	public void debug(String strLoggerTag, String strMessage, Throwable t) {
		logger.debug(strLoggerTag + " " + strMessage, t);
	}

	/**
	 * Info log 
	 * @param strLoggerTag the tag to attach to every logged line: use to identify 
	 * the logged subcomponent
	 * @param strMessage the string message
	 */
	public void info(String strLoggerTag, String strMessage) {
		logger.info(strLoggerTag + " " + strMessage);
	}

	/**
	 * Info log 
	 * @param strMessage the string message
	 */
	public void info(String strMessage) {
		logger.info(strMessage);
	}

	/**
	 * Info log 
	 * @param strLoggerTag the tag to attach to every logged line: use to identify 
	 * the logged subcomponent
	 * @param strMessage the string message
	 * @param t the exception, or other throwable or null
	 */
	public void info(String strLoggerTag, String strMessage, Throwable t) {
		logger.info(strLoggerTag + " " + strMessage, t);
	}

	/**
	 * Warn log 
	 * @param strLoggerTag the tag to attach to every logged line: 
	 * use to identify the logged subcomponent
	 * @param strMessage the string message
	 */
	public void warn(String strLoggerTag, String strMessage) {
		logger.warn(strLoggerTag + " " + strMessage);
	}

	/**
	 * Warn log 
	 * @param strMessage the string message
	 */
	public void warn(String strMessage) {
		logger.warn(strMessage);
	}

	/**
	 * Warn log 
	 * @param strLoggerTag the tag to attach to every logged line: 
	 * use to identify the logged subcomponent
	 * @param strMessage the string message
	 * @param t the exception, or other throwable or null
	 */
	public void warn(String strLoggerTag, String strMessage, Throwable t) {
		logger.warn(strLoggerTag + " " + strMessage, t);
	}

	/**
	 * Warning log 
	 * @param strLoggerTag the tag to attach to every logged line: 
	 * use to identify the logged subcomponent
	 * @param strMessage the string message
	 */
	public void warning(String strLoggerTag, String strMessage) {
		// warning and warn are interchangeable; both log at log4j WARN.
		logger.warn(strLoggerTag + " " + strMessage);
	}

	/**
	 * Warning log 
	 * @param strMessage the string message
	 */
	public void warning(String strMessage) {
		logger.warn(strMessage);
	}

	/**
	 * Warning log 
	 * @param strLoggerTag the tag to attach to every logged line: 
	 * use to identify the logged subcomponent
	 * @param strMessage the string message
	 * @param t the exception, or other throwable or null
	 */
	public void warning(String strLoggerTag, String strMessage, Throwable t) {
		logger.warn(strLoggerTag + " " + strMessage, t);
	}

	/**
	 * Error log 
	 * @param strLoggerTag the tag to attach to every logged line: 
	 * use to identify the logged subcomponent
	 * @param strMessage the string message
	 */
	public void error(String strLoggerTag, String strMessage) {
		logger.error(strLoggerTag + " " + strMessage);
	}

	/**
	 * Error log 
	 * @param strMessage the string message
	 */
	public void error(String strMessage) {
		logger.error(strMessage);
	}

	/**
	 * Error log 
	 * @param strLoggerTag the tag to attach to every logged line: 
	 * use to identify the logged subcomponent
	 * @param strMessage the string message
	 * @param t the exception, or other throwable or null
	 */
	public void error(String strLoggerTag, String strMessage, Throwable t) {
		logger.error(strLoggerTag + " " + strMessage, t);
	}

	/**
	 * Fatal error log 
	 * @param strLoggerTag the tag to attach to every logged line: use to identify 
	 * the logged subcomponent
	 * @param strMessage the string message
	 */
	public void fatal(String strLoggerTag, String strMessage) {
		logger.fatal(strLoggerTag + " " + strMessage);
	}

	/**
	 * Fatal error log 
	 * @param strMessage the string message
	 */
	public void fatal(String strMessage) {
		logger.fatal(strMessage);
	}

	/**
	 * Fatal error log 
	 * @param strLoggerTag the tag to attach to every logged line: use to identify 
	 * the logged subcomponent
	 * @param strMessage the string message
	 * @param t the exception, or other throwable or null
	 */
	public void fatal(String strLoggerTag, String strMessage, Throwable t) {
		logger.fatal(strLoggerTag + " " + strMessage, t);
	}

	/**
	 * error log 
	 * @param message the object to log.
	 * @param t the exception to log, including its stack trace. Pass null to not log an exception.
	 */
	public void error(Object message, Throwable t) {
		// The Object forms pass the message to log4j unchanged, with no tag prefix. log4j renders
		// it when the event is written.
		logger.error(message, t);
	}

	/**
	 * fatal error log 
	 * @param message the object to log.
	 * @param t the exception to log, including its stack trace. Pass null to not log an exception.
	 */
	public void fatal(Object message, Throwable t) {
		logger.fatal(message, t);
	}

	/**
	 * info log 
	 * @param message the object to log.
	 * @param t the exception to log, including its stack trace. Pass null to not log an exception.
	 */
	public void info(Object message, Throwable t) {
		logger.info(message, t);
	}

	/**
	 * Check if INFO log level is enabled
	 * @return  true if enabled
	 */
	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	/**
	 * warn log 
	 * @param message the object to log.
	 * @param t the exception to log, including its stack trace. Pass null to not log an exception.
	 */
	public void warn(Object message, Throwable t) {
		logger.warn(message, t);
	}

	/**
	 * returns the a reference to the log4j logger
	 * @return Logger instance
	 */
	public synchronized Logger getLogger() {
		// Returns the shared log4j logger. Level or appender changes made on it affect every user
		// of the same logger name.
		return logger;
	}

	/**
	 * Returns the level of the currently set Logger
	 * @return int
	 */
	public int getLevel() {
		// log4j's getLevel() gives only a level set directly on this logger, and null when the
		// level is inherited from a parent.
		Level level = logger.getLevel();
		if (level == null) {
			return FATAL;
		}

		// Otherwise log4j's level is told as one of the codes above.
		if (level.toInt() <= Level.TRACE_INT) {
			return VERBOSE;
		}
		if (level.toInt() <= Level.DEBUG_INT) {
			return LOWLEVEL;
		}
		if (level.toInt() <= Level.INFO_INT) {
			return USER;
		}
		if (level.toInt() <= Level.WARN_INT) {
			return WARNING;
		}
		return FATAL;
	}

	/**
	 * Utility exception for logging initialization errors. 
	 * Used to trap and report warnings when logging is requested before initializing it. 
	 */
	public class InitException extends Exception {
		private static final long	serialVersionUID	= 6680828255512038001L;

		/**
		 * Constructs an initialization warning exception
		 * @param message the warning message
		 */
		InitException(String message) {
			super(message);
		}
	}

	/**
	 * Returns true if a log at level iLevel would be performed
	 * This is useful when the message to be logged is computed and the compute passes are not trivial
	 * @param iLevel the minimum log level to perform comparison.
	 * @return true if iLevel is not greater than the current logger level; false if the logger has no level set
	 */
	public boolean wouldLog(int iLevel) {
		// An inherited level yields false here, even when log4j would write the message.
		Level level = logger.getLevel();
		if (level == null) {
			return false;
		}
		// iLevel is compared with the code that getLevel gives for the level.
		return (iLevel <= getLevel());
	}
}

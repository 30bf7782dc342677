package it.renmeto.etis.monitor;

import it.renmeto.utility.ITLogger;
import it.renmeto.utility.LoggerUser;
import it.renmeto.utility.Value;

import java.util.TreeMap;

/**
 * A Monitored Object implementation.
 * 
 * This class provides the facility to publish status, messages and property data to a Monitor instance.
 * An optional parent MonitorObject reference, a command handler and a batch publisher can be attached.
 */
public class MonitorObject implements LoggerUser
{
	//
	// Pre-defined status constants.
	//
	public static final int NONE = 0;
	public static final int OFF    = 1;
	public static final int INIT = 2;
	public static final int ON = 3;
	public static final int FAIL = 4;
	public static final int STALE = 5;
	
	//
	// Standard commands.
	// These values are bit-wise aggregated to denote the set of pre-defined commands.
	//
	public static final int CMD_VIEW_LOG = 0x01;
	public static final int CMD_SET_LOG_LEVEL = 0x02;
	public static final int CMD_CLEAR_LOG = 0x04;
		
	/**
	 * The referenced Monitor instance.
	 */
	private Monitor m_monitor = null;
	
	/**
	 * Monitored object's standard logger.
	 */
	private ITLogger m_logger;
	
	/**
	 * The parent MonitorObject reference.
	 */
	private MonitorObject m_realParent;
	
	/**
	 * The handler in charge of processing commands received by the Monitoring system.
	 */
	private MOCHandler m_commandHandler;
	
	/**
	 * The possible publisher which accumulates published messages.
	 */
	private MOBatchPublisher m_batchPublisher;	
	
	
	/**
	 * identifier string for the Monitor object
	 */
	String m_sID;
	
	/**
	 * class identifier for the monitor object
	 */
	String m_sClass;
	
	/**
	 * version identifier string for the monitor object
	 */
	String m_sVersion;
	
	/**
	 * current module status
	 * (initialized to zero)
	 */
	int m_status;
	
	/**
	 * a list of commands.
	 * Each key represents the command Key tag, while
	 * each entry is an array with two elements:
	 * first one is the command name to be displayed,
	 * second one the optional command description.
	 */
	TreeMap<String, String[]> m_commandMap;
	
	/**
	 * set of all properties and theirs values
	 */
	TreeMap<String,Property> m_propertyMap;
	
	
	
	/**
	 * Public constructor
	 *
	 * @param sID (String, not null) the Monitor object identifier
	 * @param sClass (String, not null) the Monitor object class identifier
	 * @param sVersion (String, not null) the Monitor object version identifier
	 */
	public MonitorObject(String sID, String sClass, String sVersion)
	{
		m_sID = sID;
		m_sClass = sClass;
		m_sVersion = sVersion;
		
		m_logger = ITLogger.getApplicationLogger();
		
		// Properties start empty; commands stay unset unless given
		m_propertyMap = new TreeMap<String,Property>();
	}

	/**
	 * Public constructor with parent reference auto-set.
	 *
	 * The parent reference can't be changed afterwards.
	 * 
	 * @param sID (String, not null) the Monitor object identifier
	 * @param sClass (String, not null) the Monitor object class identifier
	 * @param sVersion (String, not null) the Monitor object version identifier
	 * @param realParent (MonitorObject) a reference to the real parent.
	 */
	public MonitorObject(String sID, String sClass, String sVersion, MonitorObject realParent)
	{
		this(sID, sClass, sVersion);
		m_realParent = realParent;
	}
	
	
	/**
	 * Public constructor with commands
	 *
	 * @param sID (String, not null) the Monitor object identifier
	 * @param sClass (String, not null) the Monitor object class identifier
	 * @param sVersion (String, not null) the Monitor object version identifier
	 * @param commands (TreeMap<String, String[]>) a map of commands (and related descriptions)
	 */
	public MonitorObject(String sID, String sClass, String sVersion, TreeMap<String, String[]> commands)
	{
		this(sID, sClass, sVersion);
		m_commandMap =  commands;
	}
	
	
	/**
	 * Public constructor with parent reference and commands.
	 *
	 * @param sID (String, not null) the Monitor object identifier
	 * @param sClass (String, not null) the Monitor object class identifier
	 * @param sVersion (String, not null) the Monitor object version identifier
	 * @param realParent (MonitorObject) a reference to the real parent.
	 * @param commands (TreeMap<String, String[]>) a map of commands (and related descriptions)
	 */
	public MonitorObject(String sID, String sClass, String sVersion, MonitorObject realParent, TreeMap<String, String[]> commands)
	{
		this(sID, sClass, sVersion, realParent);
		m_commandMap =  commands;
	}
	
	
	
	/**
	 * Sets the module's main logger reference, whom all standard messages will be written to.
	 * A null logger disables local logging in SayLog.
	 */
	@Override
	public synchronized void setLogger(ITLogger logger) {
		m_logger = logger;
	}
	
	/**
	 * Subscribes the (only) command handler for this module.
	 * @param cmdh (MOCHandler) the handler receiving the commands.
	 */
	public synchronized void subscribeCommandHander(MOCHandler cmdh) {
		m_commandHandler = cmdh;
	}
	
	/**
	 * The incoming command handler. 
	 * 
	 * @param command (String, not null)
	 * @param argument (String, not null)
	 * @return the command result, or an error result if no handler has subscribed
	 */
	public CommandResult onCommand(String command, String argument) {
		MOCHandler cmdh = m_commandHandler;
		if(cmdh == null) 
		{
			return new CommandResult(false, "Error: no command handler has subscribed.");
		}
		return cmdh.onCommand(command, argument);
	}
	
	public synchronized MOCHandler getCommandHander() {
		return m_commandHandler;
	}
	
	public synchronized void subscribeBatchPublisher(MOBatchPublisher bp) {
		m_batchPublisher = bp;
	}

	public synchronized MOBatchPublisher getBatchPublisher() {
		return m_batchPublisher; 
	}
	
	
	/**
	 * Check if we are registered
	 * @return true if a Monitor is set
	 */
	synchronized boolean isRegistered()
	{
		return m_monitor != null;
	}
	
	/**
	 * Public getter for the parent Monitored Object.
	 * @return (MonitorObject) the real parent for this instance (null if none).
	 */
	public synchronized MonitorObject getParent()
	{
		return m_realParent;
	}

	
	/**
	 * Registers the Monitored Object with a Monitor instance.
	 *
	 * Normally use Register() instead.
	 *
	 * @param monitor (Monitor) the Monitor reference to publish to
	 * @return (String) the registered identifier (same as the one get from the constructor), null only if monitor param is null
	 */
	public String Register(Monitor monitor)
	{
		if(monitor == null)
			return null;
		monitor.Register(this);
		synchronized(this) {
			m_monitor = monitor;
		}
		
		return m_sID;
	}


	/**
	 * Registers the Monitored Object with the application default Monitor.
	 *
	 * @return (String) the registered identifier
	 */
	public String Register()
	{
		return Register(Monitor.getAppDefault());
	}
	
	/**
	 * UnRegister the entity from the Monitoring instance.
	 */
	public void Unregister() {
		
		Monitor monitor= null;
		synchronized (this) {
			if(m_monitor == null) {
				return;
			}
			monitor = m_monitor;
			m_monitor = null;
		}
		monitor.Unregister(this);
	}
	
	/**
	 * Getters for internal properties.
	 * @return (String) the property value
	 */
	public synchronized String GetModuleID()
	{
		return m_sID;
	}
	
	public synchronized String GetModuleClass()
	{
		return m_sClass;
	}
	
	public synchronized String GetModuleVersion()
	{
		return m_sVersion;
	}

	
	/**
	 * Signal the I'm alive tick from the module to the Monitor instance.
	 */
	public void Alive(int aliveMsecs)
	{
		Monitor monitor;
		synchronized(this) {
			monitor = m_monitor;
		}
		if(monitor != null)
			monitor.Alive(this, aliveMsecs);
	}

	/**
	 * Set current module status.
	 *
	 * @param status (int) the status value
	 */
	public void SetStatus(int status)
	{
		m_status = status;
		
		Monitor monitor;
		synchronized(this) {
			monitor = m_monitor;
		}
		if(monitor != null)
			monitor.SetStatus(this, status);
	}

	public int GetStatus() {
		return m_status;
	}
	
	/**
	 * Signal a message from the module to the Monitor.
	 *
	 * @param level (int) the message level
	 * @param message (String, not null) the textual message
	 */
	public void Say(int level, String message)
	{
		Monitor monitor;
		synchronized(this) {
			monitor = m_monitor;
		}
		if(monitor != null)
			monitor.Say(this, level, message);
	}


	/**
	 * Signal a message from the module to the Monitor.
	 * Same as Say() but also records to the local standard Logger (if available).
	 *
	 * @param level (int) the message level
	 * @param method (String) the logging source method
	 * @param message (String, not null) the textual message
	 */
	public void SayLog(int level, String method, String message)
	{
		ITLogger logger = m_logger;
		if(logger != null) {
			switch(level) {
				case ITLogger.FATAL: logger.fatal(method, message); break;
				case ITLogger.WARNING: logger.warn(method, message); break;
				case ITLogger.USER: logger.info(method, message); break;
				case ITLogger.LOWLEVEL:
				case ITLogger.VERBOSE: logger.debug(method, message); break;
				default: break;
			}
		}
		Monitor monitor;
		synchronized(this) {
			monitor = m_monitor;
		}
		if(monitor != null)
			monitor.Say(this, level, message);
	}

	/**
	 * Declares a property.
	 *
	 * @param name (String, not null) the parameter name
	 * @param unit (String, not null) the parameter units
	 */
	public void Declare(String name, String unit)
	{
		Monitor monitor;
		synchronized(this) {
			m_propertyMap.put(name, 
					new Property(name, null, unit));
			monitor = m_monitor;
		}
		if(monitor != null)
			monitor.Declare(this, name, unit);
	}

	/**
	 * Publish property and its value to the Monitor.
	 * 
	 * @param name (String, not null) the property name
	 * @param value (Value, not null) the property value
	 * @param unit (String) the property unit, null if no specified.
	 */
	public void Publish(String name, Value value, String unit)
	{
		// Composite property assembly (update and add), under the same lock as Declare
		synchronized(this) {
			Property p = m_propertyMap.get(name);
			if (p == null) {
				p = new Property(name, value, unit);
				m_propertyMap.put(name, p);
			} else {
				p.m_value = value;
				// a null unit leaves the current unit unchanged
				if(unit != null) {
					p.m_unit = unit;
				}
			}
		}
		
		Monitor monitor;
		synchronized(this) {
			monitor = m_monitor;
		}
		if(monitor != null)
			monitor.Publish(this, name, value, unit);
	}

	/**
	 * Publish property to the Monitor together with its value. The property unit isn't changed or set.
	 *
	 * @param name (String, not null) the property name
	 * @param value (Value, not null) the property value
	 */
	public void Publish(String name, Value value)
	{
		Monitor monitor;
		synchronized(this) {
			Property p = m_propertyMap.get(name);
			if (p == null) {
				m_propertyMap.put(name, new Property(name, value, null));
			} else {
				p.m_value = value;
			}
			monitor = m_monitor;
		}
		if(monitor != null)
			monitor.Publish(this, name, value);
	}
	
	/**
	 * Gets the property list for this Monitored object.
	 * Note: property editing should be performed through Declare() and Publish() methods;
	 * 
	 * @return (TreeMap<String,Property>) the list of properties ordered by name.
	 */
	public TreeMap<String,Property> getProperties()
	{
		return m_propertyMap;
	}
	
	/**
	 * Gets the command list for this Monitored object.
	 * 
	 * */
	public TreeMap<String, String[]>getCommands() {
		return m_commandMap;
	}

	@Override
	public ITLogger getLogger() {
		return m_logger;
	}
	
	/**
	 * Source name for this logger user.
	 * 
	 * @return (String) the source name
	 */
	@Override
	public String getSrcName() {
		return "MonOB";
	}
}

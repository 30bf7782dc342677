package it.renmeto.etis.monitor;

import it.renmeto.utility.Value;

/**
 * Interface definition class for the Monitor observer.
 *
 * This interface is implemented by the external module
 * who accesses the monitoring infrastructure.
 */
public interface MonitorObserver
{
	/**
	 * Called when a Monitored Object has been added to the Monitor.
	 *
	 * @param mo (MonitorObject, not null) the unique MonitorObject instance
	 */
	void OnObjectAdded(MonitorObject mo);

	/**
	 * Called when a Monitored Object has been removed from the Monitor.
	 *
	 * @param mo (MonitorObject, not null) the unique MonitorObject instance
	 */
	void OnObjectRemoved(MonitorObject mo);

	/**
	 * Called when a Monitored Object has sent a new status.
	 *
	 * @param mo (MonitorObject, not null) the unique MonitorObject instance
	 * @param status (int) the new status.
	 */
	void OnObjectStatus(MonitorObject mo, int status);
	
	/**
	 * Called when a Monitored Object has submitted an update of one of its properties.
	 *
	 * @param mo (MonitorObject, not null) the unique MonitorObject instance
	 * @param name (String, not null) the tag of the property to be set
	 * @param value (Value, not null) the new value
	 * @param unit (String) the new unit
	 */
	public void OnObjectData(MonitorObject mo, String name, Value value, String unit);
	
	/**
	 * Called when a Monitored Object has emitted a new message
	 *
	 * @param mo (MonitorObject, not null) the unique MonitorObject instance
	 * @param level (int) the message logging level.
	 * @param message (String, not null) the actual message
	 */
	void OnObjectMessage(MonitorObject mo, int level, String message);
}

package it.renmeto.etis.monitor;

import it.renmeto.utility.ITLogger;
import it.renmeto.utility.LoggerUser;
import it.renmeto.utility.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.TreeSet;

/***************************************************************************
 *  Module and application monitor infrastructure.
 ***************************************************************************/
public class Monitor extends Thread implements LoggerUser
{
    /**
     * Period of the run() wake-up tick and of batched property delivery.
     */
    private static long                      PUBLISH_TO_MSECS = 1000;
    private static final String              SRC              = "Monitor";

    private String                           m_appVersion;
    private String                           m_appClass;
    private String                           m_appName;

    private LinkedList<MonitorObserver>      m_observers;
    private TreeMap<String, MonitorObject>   m_monitor_objects;
    private TreeMap<String, MOPing>          m_mo_pings;

    private LinkedList<Update>       m_updates;

    protected ITLogger m_logger = ITLogger.getApplicationLogger();
    @Override
    public synchronized void setLogger(ITLogger logger)
    {
        m_logger = logger;
    }

    /**
     * This constructor does not start the thread. Calling start() is up to the owner of the
     * instance.
     */
    Monitor()
    {
        m_monitor_objects = new TreeMap<String, MonitorObject>();
        m_mo_pings = new TreeMap<String, MOPing>();
        m_updates = new LinkedList<Update>();
        m_observers = new LinkedList<MonitorObserver>();
    }

    private static Monitor TheMonitor = null;
    /**
     * Replaces any existing default unconditionally. Objects registered with the earlier instance
     * stay with it.
     */
    public static synchronized void initAppDefault()
    {
        TheMonitor = new Monitor();
    }

    /**
     * Retrieve the default application monitor.
     *
     * The application should use this function to obtain the default monitor.
     *
     * @return the {@link Monitor} used by the application
     */
    public static synchronized Monitor getAppDefault()
    {
        if(TheMonitor == null)
            TheMonitor = new Monitor();
        return TheMonitor;
    }

    /**
     * Set the application identification informations.
     *
     * @param applicationName  The application name
     * @param applicationClass The application class
     * @param applicationVersion   The application version
     */
    public synchronized void SetApplicationName(String applicationName, String applicationClass, String applicationVersion)
    {
        m_appName = applicationName;
        m_appClass = applicationClass;
        m_appVersion = applicationVersion;
    }

    /**
     * Retrieve application name
     *
     * @return application name or null if not set
     */
    public synchronized String GetApplicationName()
    {
        return m_appName;
    }

    /**
     * Retrieve application class
     *
     * @return application class or null if not defined or not set
     */
    public synchronized String GetApplicationClass()
    {
        return m_appClass;
    }

    /**
     * Retrieve application version
     *
     * @return application version or null if not defined or not set
     */
    public synchronized String GetApplicationVersion()
    {
        return m_appVersion;
    }

    /**
     * Attach a monitor observer
     *
     * @param observer The monitor observer which should start receiving events
     */
    public synchronized void AttachObserver(MonitorObserver observer)
    {
        m_observers.add(observer);
        m_logger.debug(SRC, "Attached observer " + observer.toString());
    }

    /**
     * Detach a monitor observer
     *
     * @param observer The monitor observer which is to be detached
     */
    public synchronized void DetachObserver(MonitorObserver observer)
    {
        m_observers.remove(observer);
        m_logger.debug(SRC, "Detached observer " + observer.toString());
    }

    /**
     *  Register a monitor object.
     *
     * Invoked <b>by MonitorObject instances</b> to register itself.
     *
     * @param object   The monitor object instance
     * @return the id assigned to the module, or null on error
     */
    synchronized String Register(MonitorObject object)
    {
        // Ids starting with "#" are hidden. They are registered, but observers are never told of
        // them, status ignores them, and their Say, Declare, Publish and SetStatus calls are
        // dropped.
        String strMID = object.m_sID;

        // A child of a hidden parent becomes hidden too. For example, parent "#core" with child
        // "disk" is registered as "# disk".
        if(object.getParent() != null && object.getParent().m_sID.substring(0, 1).equals("#") && !strMID.substring(0, 1).equals("#"))
            strMID = "# " + strMID;

        MonitorObject u = m_monitor_objects.get(strMID);
        if(u != null)
        {
            // If another object holds the id, "(2)", "(3)" and so on are appended until a free id
            // is found. Registering the same object twice is refused.
            if(u != object)
            {
                // Append an index to the id until it is unique
                String baseMID = strMID;
                int idx = 2;
                do
                {
                    strMID = baseMID + "(" + idx + ")";
                    u = m_monitor_objects.get(strMID);
                    idx++;
                }
                while(u != null);
            }
            else
            {
                m_logger.error("SRC", "Module " + strMID + " already subscribed.");
                return null;
            }
        }

        // validate parentship.
        MonitorObject p_obj = object.getParent();
        if(p_obj != null)
        {
            // The parent must be registered under its current m_sID, which Register may already
            // have renamed.
            u = m_monitor_objects.get(p_obj.m_sID);
            // check parent validity
            if(u == null)
            {
                m_logger.error("SRC", "Monitor object " + object.m_sID + " provided invalid or unregistered parent (" + p_obj.m_sID + ")");
                return null;
            }

            // check recursive parenthood
            TreeMap<String, Object> m = new TreeMap<String, Object>();
            while(p_obj != null)
            {
                if(m.get(p_obj.m_sID) != null)
                {
                    m_logger.error("SRC", "Monitor object " + object.m_sID + " provided recursive parentship (" + p_obj.m_sID + ")");
                    return null;
                }

                m.put(p_obj.m_sID, null);
                p_obj= p_obj.getParent();
            }
        }

        // register the object.
        m_logger.info(Monitor.class.getSimpleName(), "Registering module " + object.m_sID + " (with id" + strMID  + ")");
        // The object keeps the id it was stored under, so Unregister and the checks for hidden
        // objects use the registered key.
        object.m_sID = strMID;
        m_monitor_objects.put(strMID, object);

        if(!strMID.substring(0, 1).equals("#"))
        {
            // Notify the observers.
            for(MonitorObserver o : m_observers)
                o.OnObjectAdded(object);
        }

        return strMID;
    }

    /**
     * Unregister a monitor object.
     *
     * Invoked <b>by MonitorObject instances</b> to unregister itself.
     *
     * @param object   The monitor object instance
     */
    synchronized void Unregister(MonitorObject object)
    {
        // Removes by the object's current id, so the object must still hold the id Register
        // assigned. Its alive watch ends with it.
        m_monitor_objects.remove(object.m_sID);
        for(Iterator<MOPing> ip = m_mo_pings.values().iterator(); ip.hasNext();)
        {
            if(ip.next().m_origin == object)
                ip.remove();
        }
        if(!object.m_sID.substring(0, 1).equals("#"))
        {
            // Notify the observers.
            for(MonitorObserver o : m_observers)
                o.OnObjectRemoved(object);
        }
    }

    /**
     * Execute a command on a monitor object.
     *
     * This command is used to control local or remote application objects in
     * a generic and module-independent way.<br>
     * <br>
     * The function uses the registered module object command handler to
     * perform the requested {@code command}.
     * <br>
     * <br>
     * The command may return a result text string for feedback to the
     * originator.
     *
     * @param strMonObjID Monitor object unique ID to receive the command
     * @param strCommand Command type code
     * @param strCommandData Command-specific data
     *
     * @return the {@link CommandResult} from the object command handler, or
     * 'target module not found' and unsuccess if the destination module
     * {@code strMonObjID} was not found.
     */
    public CommandResult ExecCommand(String strMonObjID, String strCommand, String strCommandData)
    {
        MonitorObject mon_obj;
        synchronized(this)
        {
            // Only the lookup holds the lock. The handler runs outside it, so a slow handler does
            // not stall run() or other callers.
            mon_obj = m_monitor_objects.get(strMonObjID);
            if(mon_obj == null)
                return new CommandResult(false, "Target module not found: " + strMonObjID);
        }

        m_logger.debug("Executing command " + strCommand + " on object " + strMonObjID);
        CommandResult result = mon_obj.onCommand(strCommand, strCommandData);
        m_logger.debug("Execution of command " + strCommand + " on object " + strMonObjID + " complete.");
        return result;
    }

    /**
     * Get the application status as a function of the status of the collected
     * monitor objects.<br>
     * <br>
     * This function returns the most severe of the statuses collected from the
     * monitor objects registered with the application (hidden objects
     * excluded).<br>
     * <br>
     * <i>Example: if one of the monitor objects that are part of the
     * application experience a FAULT condition, the application will
     * return a FAULT status, even if all the other objects are in OK status.<br>
     * In the same example, if all objects were in OK status, the application
     * would be status OK</i>
     *
     * @return the current application status
     */
    public synchronized int GetApplicationStatus()
    {
        // Severity order: FAIL returns at once, then STALE, then INIT, then ON, then OFF. For
        // example, statuses {OFF,ON,INIT} give INIT, and any FAIL gives FAIL. With no visible
        // objects the result is NONE. Other codes are ignored.
        int status = MonitorObject.NONE;
        for(MonitorObject u : m_monitor_objects.values())
        {
            if(u.m_sID.substring(0, 1).equals("#"))
                continue;

            if(u.m_status == MonitorObject.FAIL)
            {
                status = MonitorObject.FAIL;
                break;
            }
            else if(u.m_status == MonitorObject.STALE)
                status = MonitorObject.STALE;
            else if(u.m_status == MonitorObject.INIT)
            {
                if(status != MonitorObject.STALE)
                    status = MonitorObject.INIT;
            }
            else if(u.m_status == MonitorObject.ON)
            {
                if(status != MonitorObject.INIT && status != MonitorObject.STALE)
                    status = MonitorObject.ON;
            }
            else if(u.m_status == MonitorObject.OFF)
            {
                if(status != MonitorObject.INIT && status != MonitorObject.STALE && status != MonitorObject.ON)
                    status = MonitorObject.OFF;
            }
        }
        return status;
    }

    /**
     * Retrieve a monitor object with a given ID
     *
     * @param strMonObjID The monitor object ID
     * @return The monitor object instance or null if not found
     */
    public synchronized MonitorObject getMonitorObject(String strMonObjID)
    {
        return m_monitor_objects.get(strMonObjID);
    }

    /**
     * Post a message from a monitor object.
     *
     * @param object Monitor object originating the message
     * @param level Message priority
     * @param message Message text
     */
    synchronized void Say(MonitorObject object, int level, String message)
    {
        if(object.m_sID.substring(0, 1).equals("#"))
            return;

        UpdateMsg c = new UpdateMsg(object, level, message);

        // Other updates are pushed at the front, so m_updates runs newest-first and run() delivers
        // the latest entry for each key. Messages all go out, so they are queued at the back, in
        // the order they were said.
        m_updates.addLast(c);
        m_logger.debug(SRC, "Say from " + object.m_sID + ": " + message);
        // Wakes run() so messages go out without waiting for the tick.
        this.notifyAll();
    }

    /**
     * Declare a property reading unit or label
     *
     * @param object Monitor object originating the message
     * @param strLabel Property label
     * @param strUnit Reading unit or label text
     */
    synchronized void Declare(MonitorObject object, String strLabel, String strUnit)
    {
        if(object.m_sID.substring(0, 1).equals("#"))
            return;

        UpdatePropUnit cu = new UpdatePropUnit(object, strLabel, strUnit);
        m_logger.debug(SRC, "Declare from " + object.m_sID + ": " + strLabel + " " + strUnit);

        m_updates.addFirst(cu);
        this.notifyAll();
    }

    /**
     * Publish a property
     *
     * @param object Monitor object originating the message
     * @param strLabel Property label
     * @param propValue Property value
     */
    synchronized void Publish(MonitorObject object, String strLabel, Value propValue)
    {
        if(object.m_sID.substring(0, 1).equals("#"))
            return;

        // Values are dropped while no observer is attached. Messages, units and status are queued
        // anyway.
        if(m_observers.isEmpty())
            return;

        UpdatePropValue cu = new UpdatePropValue(object, strLabel, propValue);
        m_logger.debug(SRC, "Publish from " + object.m_sID + ": " + strLabel + "=" + propValue.toString());

        m_updates.addFirst(cu);
        this.notifyAll();
    }

    /**
     * Publish a property and the reading unit or label.
     *
     * Equivalent to calling {@link #Publish Publish} and {@link #Declare Declare}.
     *
     * @param object Monitor object originating the message
     * @param strLabel Property label
     * @param propValue Property value
     * @param strUnit Reading unit or label text
     */
    synchronized void Publish(MonitorObject object, String strLabel, Value propValue, String strUnit)
    {
        if(object.m_sID.substring(0, 1).equals("#"))
            return;

        if(m_observers.isEmpty())
            return;

        UpdatePropValue cu = new UpdatePropValue(object, strLabel, propValue);
        UpdatePropUnit cuu = new UpdatePropUnit(object, strLabel, strUnit);
        m_logger.debug(SRC, "Publish from " + object.m_sID + ": " + strLabel + "=" + propValue.toString() + " " + strUnit);

        m_updates.addFirst(cu);
        // The unit ends up ahead of the value, so observers get the unit first when both are
        // delivered in the same pass.
        m_updates.addFirst(cuu);
        this.notifyAll();
    }

    /**
     * Timed alive notification from a monitor object.
     *
     * @param object Monitor object originating the message
     * @param lAliveMsecs The time (in milliseconds) from the current time
     *                      before which another alive must happen or the
     *                      monitor object will be considered failed
     */
    synchronized void Alive(MonitorObject object, long lAliveMsecs)
    {
        // The deadline is keyed by the calling thread's name, not by the object. A later Alive
        // from the same thread replaces the earlier entry, even for another object. This method
        // has no check for hidden objects.
        m_logger.debug(SRC, "Alive from " + object.m_sID + ": " + lAliveMsecs);
        // A value of 0 stops watching the thread. Otherwise, for example, 5000 at time 1,000,000
        // sets the deadline to 1,005,000.
        if(lAliveMsecs == 0)
            m_mo_pings.remove(Thread.currentThread().getName());
        else
        {
            long l = lAliveMsecs + System.currentTimeMillis();
            m_mo_pings.put(Thread.currentThread().getName(), new MOPing(object, l));
        }
    }

    /**
     * Primitive cause/state notification from a monitor object.
     *
     * @param object Monitor object originating the message
     * @param iStatus Primitive status code
     */
    synchronized void SetStatus(MonitorObject object, int iStatus)
    {
        if(object.m_sID.substring(0, 1).equals("#"))
            return;

        UpdateStatus s = new UpdateStatus(object, iStatus);

        m_updates.addFirst(s);
        m_logger.debug(SRC, "Set status from " + object.m_sID + ": " + iStatus);
        this.notifyAll();
    }

    @Override
    public void run()
    {
        long now = System.currentTimeMillis();

        long publish_at = now + PUBLISH_TO_MSECS;
        long wake_at = now + PUBLISH_TO_MSECS;

        TreeSet<String> updlist = new TreeSet<String>();

        while(true)
        {
            synchronized(this)
            {
                now = System.currentTimeMillis();
                // Waits until the earlier of publish_at and wake_at. A notifyAll from an update
                // method ends the wait early.
                long to_wait = publish_at - now;
                if(to_wait > wake_at - now)
                    to_wait = wake_at - now;

                if(to_wait > 0)
                {
                    try
                    {
                        wait(to_wait);
                    }
                    catch(InterruptedException e)
                    {
                        // The owner stops the monitor by interrupting it
                        return;
                    }
                }

                now = System.currentTimeMillis();

                if(now >= wake_at)
                {
                    wake_at = now + PUBLISH_TO_MSECS;
                    // Once per period, the batch publishers of visible objects publish their
                    // values, which go out with the other updates of this period.
                    for(MonitorObject o : m_monitor_objects.values())
                    {
                        MOBatchPublisher bp = o.getBatchPublisher();
                        if(bp != null && !o.m_sID.substring(0, 1).equals("#"))
                            bp.OnBatchPublish();
                    }
                }

                // A watched object in status ON that misses its deadline moves to STALE, and back
                // to ON once its deadline is renewed. Other statuses are left alone. SetStatus queues at
                // the front, so the change is delivered later in this same pass.
                for(MOPing p : m_mo_pings.values())
                {
                    if(p.m_pingOut < now)
                    {
                        if(p.m_origin.m_status == MonitorObject.ON)
                        {
                            p.m_origin.m_status = MonitorObject.STALE;
                            SetStatus(p.m_origin, MonitorObject.STALE);
                        }
                    }
                    else if(p.m_origin.m_status == MonitorObject.STALE)
                    {
                        p.m_origin.m_status = MonitorObject.ON;
                        SetStatus(p.m_origin, MonitorObject.ON);
                    }
                }

                boolean notify_now = false;
                // Messages and status go out on every pass. Units and values wait until publish_at
                // is reached. Because the list runs newest-first, older duplicates of a key are
                // removed without being delivered.
                for(Iterator<Update> iu = m_updates.iterator(); iu.hasNext();)
                {
                    Update u = iu.next();
                    switch(u.m_type)
                    {
                        case Update.TYPE_MSG:
                            NotifyUpdMessage((UpdateMsg) u);
                            iu.remove();
                            break;
                        case Update.TYPE_PROPUNIT:
                            if(now >= publish_at)
                            {
                                UpdatePropUnit que = (UpdatePropUnit) u;
                                String strFind = u.m_origin.GetModuleID() + "/*UNIT*/" + que.m_label;
                                if(!updlist.contains(strFind))
                                {
                                    NotifyUpdUnit(que);
                                    updlist.add(strFind);
                                    notify_now = true;
                                }
                                iu.remove();
                            }
                            break;
                        case Update.TYPE_PROPVALUE:
                            if(now >= publish_at)
                            {
                                UpdatePropValue que = (UpdatePropValue) u;
                                String strFind = u.m_origin.GetModuleID() + "/*PROP*/" + que.m_label;
                                if(!updlist.contains(strFind))
                                {
                                    NotifyUpdValue(que);
                                    updlist.add(strFind);
                                    notify_now = true;
                                }
                                iu.remove();
                            }
                            break;
                        case Update.TYPE_STATUS:
                            if(!updlist.contains(u.m_origin.GetModuleID() + "/*STATUS"))
                            {
                                NotifyUpdStatus((UpdateStatus) u);
                                updlist.add(u.m_origin.GetModuleID() + "/*STATUS");
                            }
                            iu.remove();
                            break;
                    }
                }

                // publish_at moves forward only on a pass that delivered no unit or value. After a
                // delivery the next pass skips the wait and flushes anything queued meanwhile.
                if(notify_now == false)
                {
                    if(now >= publish_at)
                        publish_at = now + PUBLISH_TO_MSECS;
                }

                // Duplicates are merged only within one pass.
                updlist.clear();
            }
        }
    }

    /**
     * The Notify methods run from run() while it holds the lock. An observer that blocks here
     * stalls every synchronized monitor call.
     */
    private synchronized void NotifyUpdMessage(UpdateMsg msg)
    {
        for(MonitorObserver i : m_observers)
            i.OnObjectMessage(msg.m_origin, msg.m_level, msg.m_message);
    }

    private synchronized void NotifyUpdStatus(UpdateStatus status)
    {
        for(MonitorObserver i : m_observers)
            i.OnObjectStatus(status.m_origin, status.m_status);
    }

    private synchronized void NotifyUpdUnit(UpdatePropUnit unit)
    {
        for(MonitorObserver i : m_observers)
            i.OnObjectData(unit.m_origin, unit.m_label, null, unit.m_unit);
    }

    private synchronized void NotifyUpdValue(UpdatePropValue value)
    {
        for(MonitorObserver i : m_observers)
            i.OnObjectData(value.m_origin, value.m_label, value.m_value, null);
    }

    /**
     * Get all current monitor objects registered with the application
     *
     * @return a {@link Collection} of all monitor objects currently attached to the application
     */
    public synchronized Collection<MonitorObject> getCurrentObjects()
    {
        // A copy, so callers can walk it while objects register or unregister.
        return new ArrayList<MonitorObject>(m_monitor_objects.values());
    }

    @Override
    public ITLogger getLogger()
    {
        return m_logger;
    }

    @Override
    public String getSrcName()
    {
        return SRC;
    }
}

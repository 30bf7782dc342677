/*
 * Bridges the application's Monitor to a session layer so remote clients can watch modules and run
 * their commands. init reads the configuration, builds a server or client session layer, and fills
 * the registry in m_appdata.mData: one application topic that lists modules by index, plus one
 * topic per module holding its properties, commands and last log message. Monitor callbacks update
 * that registry and push the changed tags to clients whose exact or wildcard subscriptions cover
 * them. Session callbacks register clients and queue snapshot requests and commands. The worker
 * thread started by startUp serves the snapshots while holding the object lock, and runs the
 * commands outside it. Calls must come in the order init, startUp, shutdown.
 */
package it.renmeto.etis.itstdmon;

import it.renmeto.etis.ETISException;
import it.renmeto.etis.monitor.CommandResult;
import it.renmeto.etis.monitor.Monitor;
import it.renmeto.etis.monitor.MonitorObject;
import it.renmeto.etis.monitor.MonitorObserver;
import it.renmeto.etis.monitor.Property;
import it.renmeto.itmware.ClientSessionLayer;
import it.renmeto.itmware.ISessionObserver;
import it.renmeto.itmware.Peer;
import it.renmeto.itmware.SLDictionary;
import it.renmeto.itmware.SLException;
import it.renmeto.itmware.ServerSessionLayer;
import it.renmeto.itmware.SessionLayer;
import it.renmeto.itmware.TLException;
import it.renmeto.utility.ConfigManager;
import it.renmeto.utility.ISDictionary;
import it.renmeto.utility.ITLogger;
import it.renmeto.utility.LoggerUser;
import it.renmeto.utility.Tag;
import it.renmeto.utility.TagSet;
import it.renmeto.utility.TagSetIterator;
import it.renmeto.utility.TagValueIterator;
import it.renmeto.utility.TagValueMap;
import it.renmeto.utility.Time;
import it.renmeto.utility.Topic;
import it.renmeto.utility.Value;
import it.renmeto.utility.value.BaseValue;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Implementation of the session <-> monitor bridge. The bridge is based on the IT Mware ISession API.
 * Currently supports a single session only.
 */
public class ITStdMon implements ISessionObserver, LoggerUser, MonitorObserver, Runnable
{
	/**
	 * Longest wait, in ms, of one worker pass; work queued without a notify is picked up at most
	 * this late.
	 */
	static final private int LOOP_TIMEOUT=250;
	/**
	 * Volatile because shutdown writes it on one thread and the worker loop reads it on another.
	 */
	private volatile boolean m_shouldClose;
	/**
	 * Filled by init; m_sHostIp and m_hostAddress are set only when a host name was resolved.
	 */
	public String m_sHostName=null,m_sHostIp=null; // Local host name information
	public InetAddress m_hostAddress;
	public String  m_sGroup=null;
	private ITLogger m_logger=ITLogger.getApplicationLogger();
	
	private Monitor m_monitor;
	/**
	 * Set by init and nulled by shutdown; startUp uses null here to refuse a start after shutdown
	 * or without init.
	 */
	private SessionLayer m_slayer;
	private String m_mode;
	/**
	 * Registry shared by the monitor callbacks, snapshots and refreshes: topic to tag/value map,
	 * plus module name to ModuleData.
	 */
	private AppData m_appdata=new AppData();
	/**
	 * Logged-in peers, guarded by their own lock instead of this one; ProcessRefresh copies the
	 * set before sending.
	 */
	private TreeSet<Peer> m_clients=new TreeSet<Peer>();
	/**
	 * Snapshot requests queued by PerformSubscription and drained in order by the worker; guarded
	 * by this.
	 */
	private LinkedList<SubscriptionData> m_lPendingSnaps=new LinkedList<SubscriptionData>();
	/**
	 * Commands queued by onRequest; the worker takes them under this and runs them without the
	 * lock.
	 */
	private LinkedList<CommandData> m_lCommands=new LinkedList<CommandData>();
	
	private Thread m_thread;
	
	public static final String SRC = "ITStdMon";
	
	public ITStdMon() 
	{
		m_slayer=null;		
	}
	
	
	//List of constant tags which should never be snapshot
	private static TagSet m_noSnapTags=new TagSet();
	/**
	 * These per-message log fields are always sent blank in snapshots, so clients get them only as
	 * refreshes.
	 */
	static
	{
		m_noSnapTags.add(ISDictionary.T_LAST_LOG);
		m_noSnapTags.add(ISDictionary.T_LAST_LEVEL);
		m_noSnapTags.add(ISDictionary.T_LAST_TIMESTAMP);
	}

	//List of tag with index, when a snap is requested to a base tag, all the indexed tags are returned
	private static TagSet m_indexedTags=new TagSet();
	/**
	 * Base tags whose values are stored per index; a snapshot asking for the base tag alone gets
	 * every indexed entry.
	 */
	static
	{
		m_indexedTags.add(ISDictionary.T_MODULE_TOPIC);
		m_indexedTags.add(ISDictionary.T_MODULE_NAME);
		m_indexedTags.add(ISDictionary.T_MODULE_CLASS);
		m_indexedTags.add(ISDictionary.T_MODULE_VERSION);
		m_indexedTags.add(ISDictionary.T_MODULE_STATUS);
		m_indexedTags.add(ISDictionary.T_PROPERTY_NUM);
		m_indexedTags.add(ISDictionary.T_PROPERTY_NAME);
		m_indexedTags.add(ISDictionary.T_PROPERTY_VALUE);
		m_indexedTags.add(ISDictionary.T_PROPERTY_UNIT);
		m_indexedTags.add(ISDictionary.T_COMMAND_NUM);
		m_indexedTags.add(ISDictionary.T_COMMAND_NAME);
		m_indexedTags.add(ISDictionary.T_COMMAND_HAS_PARAM);
		m_indexedTags.add(ISDictionary.T_COMMAND_FIXED_PARAMS);		
	}
	
	/**
	 * Must run before startUp. It throws ETISException when no Monitor is running, the host can't
	 * be resolved, the Session or Mode key is missing, or the session layer fails to configure.
	 * The observer is attached only at the end, so callbacks never see a half-built registry.
	 */
	public synchronized void init(String section) throws ETISException
	{
		// Initialize standard monitor class
		m_sHostName=null; // Make sure we don't have a valid host name
		m_logger.info(SRC,"Starting up standard monitor...");
		m_monitor=Monitor.getAppDefault();
		if (m_monitor==null)
		{
			m_logger.info(SRC,"Monitor currently not running; init failed ");
			throw new ETISException ("ISM005F\tMonitor not running, init failed");
		}	
		// Resolve the local host name and address
		try
		{
			InetAddress localhost = InetAddress.getLocalHost();
			{
				m_sHostName = localhost.getHostName();
				if (m_sHostName != null) {
					m_sHostIp = localhost.getHostAddress();
					m_hostAddress = localhost;
				}
			}			
		}
		catch (UnknownHostException ex)
		{
			ETISException ex2=new ETISException("ISM005F\tFailed to get network intefaces: " +ex.getMessage());
			m_logger.fatal(SRC, ex2);
			throw ex2;		
		}
		if (m_sHostName==null)
		{
			// Got no usable interface; abort init
			ETISException ex=new ETISException("ISM005F\tCannot retrieve local host name, cannot initialize Standard Monitor");
			m_logger.fatal(SRC,ex);
			throw ex;
		}
		 
		try
		{
			// Group is optional: any failure leaves m_sGroup null, and the application then gets
			// an empty T_GROUP value.
			m_sGroup=ConfigManager.getStringProperty(section, "Group").toString();
		}
		catch (Exception ex)
		{/* Optional parameter */}
		
		String se=null;
		boolean bServer=false;
		try
		{
			// Session names a second section, which holds the session layer's Mode and its other
			// settings.
			se=ConfigManager.getStringProperty(section,"Session");	
		}
		catch (Exception ex)
		{
			String err="Check your 'Session' key in '"+section+"' section: "+ex.toString();
			m_logger.error(SRC,err);
			throw new ETISException(err);
		}
		try
		{
			m_mode=ConfigManager.getStringProperty(se,"Mode");
			// Any Mode except "Server" (case ignored) selects the client session layer.
			bServer=m_mode.equalsIgnoreCase("Server");
		}
		catch (Exception ex)
		{
			String err="Check your 'Session' key in '"+section+"' section: "+ex.toString();
			m_logger.error(SRC,err);
			throw new ETISException(err);
		}
		
		try
		{
			if (bServer)
				m_slayer=new ServerSessionLayer(this);
			else
				m_slayer=new ClientSessionLayer(this);
			// An SLException from construction or Configure is logged and rethrown as an
			// ETISException.
			m_slayer.Configure(se);
		}
		catch (SLException ex)
		{
			m_logger.error(SRC,"Error loading session layer.");
			throw new ETISException("Error loading ETIS publisher : "+ex.toString());
		}
		
		// genId is given the group and host here, before m_topic and m_fake_pid are first read
		// below.
		m_appdata.genId(m_sGroup,m_sHostName);
		
		// Build the application and module data used for snapshots
		TagValueMap mAppData=new TagValueMap();
		// The application topic map holds the app identity, plus one set of module entries for
		// each module index.
		m_appdata.mData.put(m_appdata.m_topic,mAppData);
		mAppData.put(ISDictionary.T_NAME,BaseValue.value(m_monitor.GetApplicationName()));
		mAppData.put(ISDictionary.T_CLASS,BaseValue.value(m_monitor.GetApplicationClass()));
		mAppData.put(ISDictionary.T_VERSION,BaseValue.value(m_monitor.GetApplicationVersion()));
		mAppData.put(ISDictionary.T_STATUS,BaseValue.value(m_monitor.GetApplicationStatus()));
		mAppData.put(ISDictionary.T_HOST_NAME,BaseValue.value(m_sHostName));
		mAppData.put(ISDictionary.T_HOST_IP,BaseValue.value(m_sHostIp));
		mAppData.put(ISDictionary.T_AVAILABLE,BaseValue.value(true));
		if (m_sGroup!=null)
			mAppData.put(ISDictionary.T_GROUP,BaseValue.value(m_sGroup));
		else
			mAppData.put(ISDictionary.T_GROUP,BaseValue.value());		
		mAppData.put(ISDictionary.T_APP_PID,BaseValue.value(m_appdata.m_fake_pid));
		
		Collection<MonitorObject> objects=m_monitor.getCurrentObjects();		
		Iterator<MonitorObject> itObj=objects.iterator();
		// Modules are numbered from 1 in iteration order, and the number is ORed into the base
		// tag. For example, the second module's name goes under T_MODULE_NAME | 2. m_idx keeps
		// that number for later updates.
		int iModuleNum=0;
		while (itObj.hasNext())
		{
			++iModuleNum;
			MonitorObject o=itObj.next();
			ModuleData obj=new ModuleData(o.GetModuleID());
			obj.BuildModuleTopic(m_appdata);
			m_appdata.m_modules.put(obj.m_name, obj);
			// AppData data
			obj.m_idx=iModuleNum;
			mAppData.put(ISDictionary.T_MODULE_TOPIC | iModuleNum,BaseValue.value(obj.m_topic));	
			mAppData.put(ISDictionary.T_MODULE_NAME | iModuleNum,BaseValue.value(o.GetModuleID()));
			mAppData.put(ISDictionary.T_MODULE_CLASS | iModuleNum,BaseValue.value(o.GetModuleClass()));
			mAppData.put(ISDictionary.T_MODULE_VERSION | iModuleNum,BaseValue.value(o.GetModuleVersion()));
			mAppData.put(ISDictionary.T_MODULE_STATUS | iModuleNum,BaseValue.value(o.GetStatus()));
			// ModuleObject data
			TagValueMap mModuleData=new TagValueMap(); 
			m_appdata.mData.put(obj.m_topic,mModuleData);
			mModuleData.put(ISDictionary.T_NAME, BaseValue.value(obj.m_name));
			mModuleData.put(ISDictionary.T_CLASS, BaseValue.value(o.GetModuleClass()));
			mModuleData.put(ISDictionary.T_VERSION, BaseValue.value(o.GetModuleVersion()));
			mModuleData.put(ISDictionary.T_AVAILABLE, BaseValue.value(true));
			// Additional entries not initially snapshot
			mModuleData.put(ISDictionary.T_LAST_LOG, BaseValue.value());
			mModuleData.put(ISDictionary.T_LAST_LEVEL, BaseValue.value());
			mModuleData.put(ISDictionary.T_LAST_TIMESTAMP, BaseValue.value());
			m_appdata.mData.put(obj.m_topic,mModuleData);
			// Properties
			TreeMap<String,Property> properties=o.getProperties();
			Iterator<Property> propIter=properties.values().iterator();
			int iPropertyNum=0;
			while (propIter.hasNext())
			{
				++iPropertyNum;
				Property p=propIter.next();
				mModuleData.put(ISDictionary.T_PROPERTY_NAME | iPropertyNum, BaseValue.value(p.getName()));
				mModuleData.put(ISDictionary.T_PROPERTY_VALUE | iPropertyNum, p.getValue());
				mModuleData.put(ISDictionary.T_PROPERTY_UNIT | iPropertyNum, BaseValue.value(p.getUnit()));
				// Maps each property name to its slot index, so OnObjectData can update the right
				// indexed tags.
				obj.m_propertyIds.put(p.getName(),new Integer(iPropertyNum));
				
			}
			// Holds the highest index used; three properties fill slots 1 to 3 and set
			// T_PROPERTY_NUM to 3.
			mModuleData.put(ISDictionary.T_PROPERTY_NUM, BaseValue.value(iPropertyNum));
			
			// Commands
			TreeMap<String,String[]> commands=o.getCommands();
			// A module with no command map is treated as having none, so T_COMMAND_NUM becomes 0.
			if (commands==null)
				commands=new TreeMap<String,String[]>();
			Iterator<String> cmdIter=commands.keySet().iterator();
			int iCommandNum=0;
			while (cmdIter.hasNext())
			{
				++iCommandNum;
				String sName=cmdIter.next();
				mModuleData.put(ISDictionary.T_COMMAND_NAME | iCommandNum, BaseValue.value(sName));
				
				String[] args =  commands.get(sName);
				// Null args marks a command without parameters; otherwise the fixed parameter list
				// is published too.
				if (args == null) {
					mModuleData.put (ISDictionary.T_COMMAND_HAS_PARAM | iCommandNum, BaseValue.value (false));
				}
				else {
					mModuleData.put (ISDictionary.T_COMMAND_HAS_PARAM | iCommandNum, BaseValue.value (true));
					mModuleData.put (ISDictionary.T_COMMAND_FIXED_PARAMS | iCommandNum, BaseValue.value (args));
				}
			}
			mModuleData.put(ISDictionary.T_COMMAND_NUM, BaseValue.value(iCommandNum));
		}
		mAppData.put(ISDictionary.T_MODULE_NUM,BaseValue.value(iModuleNum));
		// Second pass to add parents
		itObj=objects.iterator();
		// A second pass is needed because a parent may come after its child in iteration order.
		// Every ModuleData must exist before parent topics can be looked up.
		while (itObj.hasNext())
		{
			MonitorObject o=itObj.next();
			ModuleData obj=m_appdata.m_modules.get(o.GetModuleID());
			MonitorObject parent=o.getParent();				
			if (parent!=null)
			{
				ModuleData pobj=m_appdata.m_modules.get(parent.GetModuleID());
				// Reached only when a parent is not among the monitor's current objects.
				if (pobj==null)
					throw new ETISException("Impossible, missing parent object data when just added.");
				obj.m_parentTopic=pobj.m_topic;
				// Register parent in app & module data
				mAppData.put(ISDictionary.T_MODULE_PARENT | obj.m_idx,BaseValue.value(obj.m_parentTopic));
				// Add the parent pointer to the object data
				TagValueMap mo=m_appdata.mData.get(obj.m_topic);
				mo.put(ISDictionary.T_PARENT, BaseValue.value(pobj.m_topic));
			}
			else
			{
				mAppData.put(ISDictionary.T_MODULE_PARENT | obj.m_idx,BaseValue.value());
				// Add the parent pointer to the object data
				TagValueMap mo=m_appdata.mData.get(obj.m_topic);
				mo.put(ISDictionary.T_PARENT, BaseValue.value());
			}		
		}
		// Attach observer to be notified on hot changes
		m_monitor.AttachObserver(this);
		
	}
	
	/**
	 * Starts the session layer first and then the worker thread. It throws if a thread is already
	 * running, or if there is no session layer because init was never run or shutdown has already
	 * run.
	 */
	public void startUp() throws ETISException, SLException, TLException 
	{
		if (m_thread!=null)
			throw new ETISException("Already running."); 
		if (m_slayer!=null)
		{			
			m_slayer.startUp();
			// Cleared before the thread starts, so run sees the current value.
			m_shouldClose=false;
			m_thread=new Thread(this);
			m_thread.start();
		}
		else 
			throw new ETISException("Already terminated.");		
	}	
	
	/**
	 * The worker is joined before the session layer is shut down and nulled, because
	 * ProcessCommand calls m_slayer.Reply on the worker thread. Without the join, a reply could
	 * race the shutdown. The loop leaves within about LOOP_TIMEOUT, since each wait times out.
	 */
	public void shutdown() throws TLException 
	{
		synchronized (m_thread)
		{
			m_shouldClose=true;
			// Can be in a long sleep
			m_thread.notify();
		}
		try
		{
			m_thread.join();
			m_thread=null;
		}
		catch (InterruptedException ex)
		{			
		}
		m_slayer.shutdown();
		m_slayer=null;
	}

	// MonitorObserver
	
	/*
	 * Added, removed and status changes of the monitor objects are published
	 * as refreshes of the affected topics to the subscribed clients.
	 */
	public synchronized void OnObjectAdded(MonitorObject o)
	{
		// Registers the module under a new index, then sends two refreshes. The first carries the
		// new index's entries on the application topic, the second every tag of the new module's
		// topic. Only clients with a matching exact or wildcard subscription receive them.
		ModuleData m=new ModuleData(o.GetModuleID());
		m.BuildModuleTopic(m_appdata);
		TreeMap<String,ModuleData> modulesData=m_appdata.m_modules;
		MonitorObject parent=o.getParent();
		m_appdata.m_modules.put(m.m_name, m);
		// The index after the highest given, as a removed module keeps its index, blanked
		m.m_idx=m_appdata.mData.get(m_appdata.m_topic).get(ISDictionary.T_MODULE_NUM).getIntValue()+1;
		if (parent!=null)
		{
			ModuleData pm=modulesData.get(parent.GetModuleID());
			// If the parent is not registered, m_parentTopic stays unset.
			if (pm!=null)
				m.m_parentTopic = pm.m_topic;
		}
		// Update the registry (needed to get snapshots)
		TreeMap<String,TagValueMap> data=m_appdata.mData;
		TagValueMap map=data.get(m_appdata.m_topic);
		map.put(ISDictionary.T_MODULE_TOPIC | m.m_idx,BaseValue.value(m.m_topic));	
		map.put(ISDictionary.T_MODULE_NAME | m.m_idx,BaseValue.value(m.m_name));
		map.put(ISDictionary.T_MODULE_CLASS | m.m_idx,BaseValue.value(o.GetModuleClass()));
		map.put(ISDictionary.T_MODULE_VERSION | m.m_idx,BaseValue.value(o.GetModuleVersion()));
		map.put(ISDictionary.T_MODULE_STATUS | m.m_idx,BaseValue.value(o.GetStatus()));
		map.put(ISDictionary.T_MODULE_PARENT | m.m_idx,BaseValue.value(m.m_parentTopic));
		// After this, T_MODULE_NUM is the highest index handed out, not the number of live
		// modules.
		map.put(ISDictionary.T_MODULE_NUM,BaseValue.value(m.m_idx));
		
		TagValueMap mo=new TagValueMap();
		data.put(m.m_topic, mo);
		mo.put(ISDictionary.T_NAME, BaseValue.value(m.m_name));
		mo.put(ISDictionary.T_PARENT, BaseValue.value(m.m_parentTopic));
		mo.put(ISDictionary.T_CLASS, BaseValue.value(o.GetModuleClass()));
		mo.put(ISDictionary.T_VERSION, BaseValue.value(o.GetModuleVersion()));
		mo.put(ISDictionary.T_AVAILABLE, BaseValue.value(true));
		mo.put(ISDictionary.T_LAST_LOG, BaseValue.value());
		mo.put(ISDictionary.T_LAST_LEVEL, BaseValue.value());
		mo.put(ISDictionary.T_LAST_TIMESTAMP, BaseValue.value());
		
		TreeMap<String,String[]> commands=o.getCommands();
		// Properties are not registered here; OnObjectData appends them as values arrive, starting
		// at index 1.
		int cmdNum=0;
		if (commands!=null)
		{
			Iterator<String> iterator = commands.keySet().iterator();
			while (iterator.hasNext())
			{				
				++cmdNum;
				String sName=iterator.next();
				mo.put(ISDictionary.T_COMMAND_NAME | cmdNum, BaseValue.value(sName));
				String[] args =  commands.get(sName);
				if (args == null) {
					mo.put (ISDictionary.T_COMMAND_HAS_PARAM | cmdNum, BaseValue.value (false));
				}
				else {
					mo.put (ISDictionary.T_COMMAND_HAS_PARAM | cmdNum, BaseValue.value (true));
					mo.put (ISDictionary.T_COMMAND_FIXED_PARAMS | cmdNum, BaseValue.value (args));
				}				
			}
		}
			
		mo.put(ISDictionary.T_COMMAND_NUM, BaseValue.value(cmdNum));
		
		TagSet changes=new TagSet();
		changes.add(ISDictionary.T_MODULE_TOPIC | m.m_idx);
		changes.add(ISDictionary.T_MODULE_NAME | m.m_idx);
		changes.add(ISDictionary.T_MODULE_CLASS | m.m_idx);
		changes.add(ISDictionary.T_MODULE_VERSION | m.m_idx);
		changes.add(ISDictionary.T_MODULE_STATUS | m.m_idx);
		changes.add(ISDictionary.T_MODULE_PARENT | m.m_idx);				
		ProcessRefresh(m_appdata.m_topic,changes);				
		changes.clear();
		
		changes.add(ISDictionary.T_NAME);
		changes.add(ISDictionary.T_PARENT);
		changes.add(ISDictionary.T_CLASS);
		changes.add(ISDictionary.T_VERSION);
		changes.add(ISDictionary.T_AVAILABLE);
		changes.add(ISDictionary.T_LAST_LOG);
		changes.add(ISDictionary.T_LAST_LEVEL);
		changes.add(ISDictionary.T_LAST_TIMESTAMP);
		// Indices 1 to cmdNum match the ones assigned in the loop above.
		for (int i=1; i<=cmdNum; i++)
		{
			changes.add(ISDictionary.T_COMMAND_NAME | i);
			changes.add(ISDictionary.T_COMMAND_HAS_PARAM | i);
			changes.add(ISDictionary.T_COMMAND_FIXED_PARAMS | i);
		}
		changes.add(ISDictionary.T_COMMAND_NUM);
		ProcessRefresh(m.m_topic,changes);		
	}
	
	/**
	 * Expects the module to be registered. It first marks the module unavailable and refreshes its
	 * topic while the data still exists, because ProcessRefresh reads values from the registry.
	 * Then it reparents the children, drops the module topic, blanks the module's slot on the
	 * application topic and refreshes that topic.
	 */
	public synchronized void OnObjectRemoved(MonitorObject o)
	{
		ModuleData m=m_appdata.m_modules.get(o.GetModuleID());
		m_appdata.m_modules.remove(o.GetModuleID());
		String topic=m.m_topic;
		TagSet changes=new TagSet();

		TagValueMap mom=m_appdata.mData.get(m_appdata.m_topic);
		TagValueMap mo=m_appdata.mData.get(m.m_topic);
		TagSet moduleChanges=new TagSet();
				
		mo.put(ISDictionary.T_AVAILABLE, BaseValue.value(false));
		moduleChanges.add(ISDictionary.T_AVAILABLE);
		ProcessRefresh(topic,moduleChanges);

		// Reparent the children of the removed module to its own parent
		Iterator<ModuleData> iterator=m_appdata.m_modules.values().iterator();
		moduleChanges.clear();
		moduleChanges.add(ISDictionary.T_PARENT);

		Value v;
		while (iterator.hasNext())
		{
			ModuleData child=iterator.next();
			// If A is the parent of B and B of C, removing B makes A the parent of C. Removing a
			// root module leaves its children with no parent.
			if (child.m_parentTopic!=null && child.m_parentTopic.equals(m.m_topic))
			{
				TagValueMap cmo=m_appdata.mData.get(child.m_topic);				
				child.m_parentTopic = m.m_parentTopic;
				
				if (child.m_parentTopic!=null)
				{
					mom.put(ISDictionary.T_MODULE_PARENT | child.m_idx,BaseValue.value(child.m_parentTopic));
					cmo.put(ISDictionary.T_PARENT, BaseValue.value(child.m_parentTopic));
				}
				else
				{
					mom.put(ISDictionary.T_MODULE_PARENT | child.m_idx,BaseValue.value());
					cmo.put(ISDictionary.T_PARENT, BaseValue.value());
				}
				ProcessRefresh(child.m_topic, moduleChanges);
				changes.add(ISDictionary.T_MODULE_PARENT | child.m_idx);
			}
		}
		//Now delete the whole object data
		m_appdata.mData.remove(topic);
		
		// The index slot is kept but blanked, so later modules get fresh indices. Class, version
		// and parent entries of the slot are left as they were.
		mom.put(ISDictionary.T_MODULE_TOPIC | m.m_idx, BaseValue.value());
		mom.put(ISDictionary.T_MODULE_NAME | m.m_idx, BaseValue.value());
		mom.put(ISDictionary.T_MODULE_STATUS | m.m_idx, BaseValue.value());
		changes.add(ISDictionary.T_MODULE_TOPIC | m.m_idx);
		changes.add(ISDictionary.T_MODULE_NAME | m.m_idx);
		changes.add(ISDictionary.T_MODULE_STATUS | m.m_idx);
		changes.add(ISDictionary.T_AVAILABLE);
		changes.add(ISDictionary.T_MODULE_NUM);
		
		// Get updated status
		int status=m_monitor.GetApplicationStatus();
		// The application status is read again from the monitor and published only when it differs
		// from the stored value.
		v=mom.get(ISDictionary.T_STATUS);
		if (v.getIntValue()!=status)
		{
			mom.put(ISDictionary.T_STATUS, BaseValue.value(status));
			changes.add(ISDictionary.T_STATUS);
		}
		ProcessRefresh(m_appdata.m_topic,changes);		
	}

	
	/**
	 * Unknown modules are ignored. The new status goes to the module's T_STATUS first, then to its
	 * status slot on the application topic. The application status is also refreshed when the
	 * monitor's overall status changed. Each topic gets its own refresh.
	 */
	public synchronized void OnObjectStatus(MonitorObject o,int iNewStatus)
	{
		ModuleData m=m_appdata.m_modules.get(o.GetModuleID());
		if (m==null)
			return;
		String topic=m.m_topic;
		TagValueMap mo=m_appdata.mData.get(topic);
		mo.put(ISDictionary.T_STATUS, BaseValue.value(o.GetStatus()));
		TagSet changes=new TagSet();
		changes.add(ISDictionary.T_STATUS);
		ProcessRefresh(topic,changes);
		
		changes.clear();
		// Update the module status in the application data, and the global status if it changed
		mo=m_appdata.mData.get(m_appdata.m_topic);
		mo.put(ISDictionary.T_MODULE_STATUS | m.m_idx, BaseValue.value(o.GetStatus()));
		changes.add(ISDictionary.T_MODULE_STATUS | m.m_idx);
		Value v=mo.get(ISDictionary.T_STATUS);
		if (v.getIntValue()!=m_monitor.GetApplicationStatus())
		{
			mo.put(ISDictionary.T_STATUS, BaseValue.value(m_monitor.GetApplicationStatus()));
			changes.add(ISDictionary.T_STATUS);
		}
		ProcessRefresh(m_appdata.m_topic,changes);
	}
	
	/**
	 * A property name seen for the first time is appended at count+1. For example, a module with 2
	 * properties that receives "temp" gets slot 3, and name, value, unit and T_PROPERTY_NUM are
	 * all refreshed. For a known name, a value or unit is written and refreshed only when it is
	 * non-null and not the same object as the stored one.
	 */
	public synchronized void OnObjectData(MonitorObject o,String name,Value value,String unit)
	{
		ModuleData m=m_appdata.m_modules.get(o.GetModuleID());
		if (m==null)
			return;
		String topic=m.m_topic;
		TagSet changes=new TagSet();

		TagValueMap mo=m_appdata.mData.get(topic);
		// Returns without a refresh when the module has no map in the registry.
		if (mo==null)
			return;
		Integer ix=m.m_propertyIds.get(name);
		if (ix==null)
		{
			// New property: append it with the next index
			ix=new Integer(m.m_propertyIds.size()+1);
			m.m_propertyIds.put(name, ix);
			mo.put(ISDictionary.T_PROPERTY_NUM,BaseValue.value(ix.intValue()));
			mo.put(ISDictionary.T_PROPERTY_NAME | ix,BaseValue.value(name));
			if (value==null)
				value=BaseValue.value();	
			mo.put(ISDictionary.T_PROPERTY_VALUE | ix, value);
			if (unit==null)
				mo.put(ISDictionary.T_PROPERTY_UNIT | ix, BaseValue.value());
			else
				mo.put(ISDictionary.T_PROPERTY_UNIT | ix, BaseValue.value(unit));
			changes.add(ISDictionary.T_PROPERTY_NUM);
			changes.add(ISDictionary.T_PROPERTY_NAME | ix);
			changes.add(ISDictionary.T_PROPERTY_VALUE | ix);
			changes.add(ISDictionary.T_PROPERTY_UNIT | ix);
		}
		else
		{
			Value v=mo.get(ISDictionary.T_PROPERTY_VALUE | ix.intValue());
			if (value!=null && v!=value)						
			{
				mo.put(ISDictionary.T_PROPERTY_VALUE | ix.intValue(), value);
				changes.add(ISDictionary.T_PROPERTY_VALUE | ix.intValue());
			}
			String s=mo.get(ISDictionary.T_PROPERTY_UNIT | ix.intValue()).getStringValue();
			if (unit!=null && s!=unit)
			{
				mo.put(ISDictionary.T_PROPERTY_UNIT | ix.intValue(),BaseValue.value(unit));
				changes.add(ISDictionary.T_PROPERTY_UNIT | ix.intValue());
			}
		}
		// An empty change set sends nothing, since ProcessRefresh skips clients whose refresh map
		// is empty.
		ProcessRefresh(topic,changes);
	}
		
	/**
	 * Stores the message, its level and the current time as the module's last log. These tags are
	 * in m_noSnapTags, so they reach clients only through this refresh.
	 */
	public synchronized void OnObjectMessage(MonitorObject o,int iLevel,String sMessage)
	{		
		ModuleData m=m_appdata.m_modules.get(o.GetModuleID());
		if (m==null)
			return;
		String topic=m.m_topic;
		TagValueMap mo=m_appdata.mData.get(topic);
		
		// Update the registry, so it has latest message in the snapshot data
		mo.put(ISDictionary.T_LAST_TIMESTAMP, BaseValue.value(Time.CurrentTime()));
		mo.put(ISDictionary.T_LAST_LOG, BaseValue.value(sMessage));
		mo.put(ISDictionary.T_LAST_LEVEL, BaseValue.value(iLevel));
		
		TagSet changes=new TagSet();
		changes.add(ISDictionary.T_LAST_TIMESTAMP);
		changes.add(ISDictionary.T_LAST_LOG);
		changes.add(ISDictionary.T_LAST_LEVEL);

		ProcessRefresh(topic,changes);
	}

	// Thread
	
	public void run() 
	{		
		// m_shouldClose is cleared by startUp, so a shutdown that comes first is kept
		while (!m_shouldClose)
		// Wait a certain amount of time, then serve pending snapshots and commands
		{
			// Each pass waits up to LOOP_TIMEOUT, or until PerformSubscription or onRequest calls
			// notify. It then drains every pending snapshot in FIFO order while still holding the
			// lock, so the queue can't change during the drain.
			SubscriptionData sub;
			synchronized (this)
			{				
				try 
				{
					wait(LOOP_TIMEOUT);
				} 
				catch (InterruptedException ex) 
				{
					// An interrupted wait skips the pass and goes back to check m_shouldClose.
					continue;
				}
				while (m_lPendingSnaps.size()!=0)
				{
					sub=m_lPendingSnaps.get(0);
					m_lPendingSnaps.remove(0);
					ProcessSnapshot(sub.m_peer,sub.m_topic,sub.m_tags,sub.m_refresh);
				}
			}
			// Now try to process pending commands (without mutexes locked)			
			LinkedList<CommandData> lcmds;
			synchronized (this)
			{
				// Copying and clearing under the lock, then running the commands outside it, keeps
				// ExecCommand from blocking the monitor callbacks and session requests. Commands
				// queued meanwhile wait for the next pass.
				lcmds=(LinkedList<CommandData>)m_lCommands.clone();
				m_lCommands.clear();				
			}
			while (!lcmds.isEmpty())
			{
				CommandData cd=lcmds.get(0);
				lcmds.remove(0);
				ProcessCommand(cd);
			}
			
			
		}		
	}
	
	/**
	 * For each client, an exact active subscription for the topic is looked up first. If there is
	 * none, the first wildcard the topic matches is used. Each client gets one Update holding only
	 * the changed tags its tag set covers.
	 */
	public void ProcessRefresh(String topic, TagSet tsTags,boolean bForce)
	{
		String schk;
		TagValueMap mo=m_appdata.mData.get(topic);
		// A copy, as clients log in and out on other threads
		Peer[] clients;
		synchronized (m_clients)
		{
			// Taking a copy lets Update run without holding m_clients.
			clients=m_clients.toArray(new Peer[0]);
		}
		for (Peer p:clients)
		{
			ClientData cd=(ClientData)p.userData;
			TagSet aciveSubs=cd.m_activeSubs.get(topic);
			if (aciveSubs==null)
			{	// Try wildcards
				Topic t1=new Topic(topic);
				Iterator<String> it2=cd.m_wildSubs.keySet().iterator();
				Topic wt;
				while (it2.hasNext())
				{
					schk=it2.next();
					wt=new Topic(schk);
					if (t1.matches(wt))
					{
						aciveSubs=cd.m_wildSubs.get(schk);
						// The first matching wildcard in key order wins, even if others also
						// match.
						break;
					}
				}
				if (aciveSubs!=null)
					cd.m_activeSubs.put(topic, aciveSubs);
			}
			if (aciveSubs==null)
				continue; // Not aware
			
			TagValueMap refreshData=new TagValueMap();
			TagSetIterator it=tsTags.iterator();
			while(it.hasNext())
			{				
				int tmp=it.next();
				//when all tags are required we send everything. if aciveSubs=ALL_TAGS => aciveSubs.contains(tmp)=true
				//otherwise all tags (aLL_TAGS) will never be notified.
				if (!aciveSubs.isAllTags() && !aciveSubs.contains(tmp))
					//check if the wildcard tag is contained for eventual indexed tags (not for wildcard tags)
					if (Tag.getIndex(tmp)==0 || !aciveSubs.contains(Tag.makeTag(Tag.getTag(tmp))))
						continue;
				Value v=mo.get(tmp);
				// Tags with no stored value are sent as empty values instead of being dropped.
				if (v==null)
					v = BaseValue.value();					
				refreshData.put(tmp, v);
			}
			if (refreshData.size()!=0)
				m_slayer.Update(p, topic, refreshData); 
		}
	}
	
	public void ProcessRefresh(String sTopic, TagSet tsTags)
	{
		ProcessRefresh(sTopic,tsTags,false);
	}
	
	/**
	 * Called by the worker while it holds the lock. It sends one Update with the requested values.
	 * When bSubscribe (the queued refresh flag) is set, it then records the tag set as an active
	 * subscription, so later refreshes reach the peer.
	 */
	public void ProcessSnapshot(Peer peer,String sTopic,TagSet tagset,boolean bSubscribe)
	{
		TagValueMap mo=m_appdata.mData.get(sTopic);
		TagValueMap snapshotData=new TagValueMap();
		// The module was removed while its snapshot was pending
		if (mo==null)
			return;
		// An all-tags request copies the whole topic map, then blanks the log tags.
		if (tagset.isAllTags())
		{
			snapshotData.putAll(mo);
			// Can't snap log messages
			TagSetIterator iterator = m_noSnapTags.iterator();
			while(iterator.hasNext()){
				snapshotData.put(iterator.next(), BaseValue.value());
			}
		}
		else
		{			
			TagSetIterator it=tagset.iterator();
			int base;
			Value v;
			while (it.hasNext())
			{
				base=it.next();
				// Tags whose base is T_NULL are skipped.
				if (Tag.getTag(base)==ISDictionary.T_NULL)
					continue;
				if (m_noSnapTags.contains(base))
				{
					snapshotData.put(base,BaseValue.value());
					continue;
				}
				v=mo.get(base);
				if (v!=null)
					snapshotData.put(base,v);
				else
				{					
					boolean bFound=false;
					// Pick up all indexed tags automatically, if not already added
					if (m_indexedTags.contains(base))
					{
						// Scans every stored tag and keeps those whose rebuilt base equals the
						// requested one. A request for T_PROPERTY_NAME returns T_PROPERTY_NAME | 1
						// through | n.
						TagValueIterator vit=mo.getIterator();
						int itmp;
						while (vit.hasNext())
						{
							itmp=vit.next();
							if (Tag.makeTag(Tag.getTag(itmp))!=base)
								continue;
							{
								v=mo.get(itmp);
								snapshotData.put(itmp,v);
								bFound=true;
							}
						}
					}
					// Requested tags that are not found are answered with an empty value, so the
					// client gets a value for each tag it asked for.
					if (!bFound)
						snapshotData.put(base,BaseValue.value());
				}
			}
		}
		m_slayer.Update(peer, sTopic, snapshotData);
		// Tags are merged into an existing active subscription for the topic, or stored as a new
		// copy.
		if (bSubscribe)
		{
			ClientData cd=(ClientData)peer.userData;
			if (cd!=null)
			{
				// Check current subscriptions
				TagSet cs=cd.m_activeSubs.get(sTopic);
				if (cs!=null)
					cs.addAll(tagset);
				else
					cd.m_activeSubs.put(sTopic,new TagSet(tagset));
			}
		}		
	}
	
	public void ProcessSnapshot(Peer peer,String sTopic,TagSet tagset)
	{
		ProcessSnapshot(peer,sTopic,tagset,false);
	}
	
	/**
	 * Returns null on success or an error text. A wildcard is recorded in m_wildSubs and then
	 * applied to each existing matching topic; the first error stops the loop. For a plain topic
	 * with a snapshot requested, the request merges into a pending one for the same peer and
	 * topic, or is queued with a notify to the worker.
	 */
	private synchronized String PerformSubscription(ClientData client,String sTopic,boolean bSubscribeSnap,boolean bRefresh,TagSet tagset)
	{
		Topic t;
		Iterator<String> it;
		t=new Topic(sTopic);
		// Check topic validity
		if (t.isWildcard())
		{
			// Wildcard, add in case missing
			TagSet cs=client.m_wildSubs.get(sTopic);
			if (cs==null)
				client.m_wildSubs.put(sTopic,new TagSet(tagset));
			else
				cs.addAll(tagset);		
			// Now pick up all topic that matched the subscription
			it=m_appdata.mData.keySet().iterator();
			Topic tf;			
			while (it.hasNext())
			{
				String topic=it.next();
				tf=new Topic(topic);
				if (tf.matches(t))
				{
					String s;
					if ((s=PerformSubscription(client,topic,bSubscribeSnap,bRefresh,tagset))!=null)
						return s;
				}
			}
		}
		else
		{
			// Simple topic, subscribe adding to current snapshot request for it (if any), or adding it.
			// A refresh alone takes no snapshot, and is only registered among the active subscriptions.
			boolean bFound=!bSubscribeSnap;
			Iterator<SubscriptionData> iterator=m_lPendingSnaps.iterator();
			SubscriptionData sd;
			while (!bFound && iterator.hasNext())
			{				
				sd=iterator.next();
				if (sd.m_peer!=client.m_peer || !sTopic.equals(sd.m_topic))
					continue;
				if (bRefresh)
					sd.m_refresh=true;
				sd.m_tags.addAll(tagset);
				bFound=true;
				break;
			}
			if (!bFound)
			{
				// Topics missing from the registry get an error and nothing is queued.
				if (m_appdata.mData.get(sTopic)!=null)
				{
					sd=new SubscriptionData(client.m_peer,sTopic);
					sd.m_tags.addAll(tagset);
					sd.m_refresh=bRefresh;
					m_lPendingSnaps.add(sd);
					notify(); // Wakeup thread (will wait time, then perform real data snapshot)
					return null;
				}
				else
					return "Required module "+sTopic+" not found.";
			}
			// Already pending: also register it among the active subscriptions
			TagSet cs=client.m_activeSubs.get(sTopic);
			// Reached for a request without a snapshot, or for a snapshot merged into a pending
			// one. Both register the tags as active at once.
			if (cs!=null)
			{
				cs.addAll(tagset);
				return null;
			}
			if (m_appdata.mData.get(sTopic)!=null)
			{
				client.m_activeSubs.put(sTopic,new TagSet(tagset));
				return null;
			}
			return "Required module "+sTopic+" not found.";
		}
		return null;
	}
	
	/**
	 * For a plain topic, tags are removed from the pending snapshot, which is dropped once empty,
	 * and from the active subscription. The error is returned only when neither had an entry. A
	 * wildcard must be recorded, or the request fails. Each matching topic is then unsubscribed,
	 * and the first one with no subscription stops the loop with its error.
	 */
	private synchronized String PerformUnsubscription(ClientData client,String sTopic,TagSet tagset)
	{
		Topic t;
		TagSet cs;		
		t=new Topic(sTopic);
		// Check topic validity
		if (!t.isWildcard())
		{
			// Simple topic, unsubscribe and remove from pending if any
			boolean bFound=false;
			Iterator<SubscriptionData> iterator=m_lPendingSnaps.iterator();
			SubscriptionData sd;
			while (iterator.hasNext())
			{				
				sd=iterator.next();
				if (sd.m_peer!=client.m_peer || !sTopic.equals(sd.m_topic))
					continue;
				bFound=true;
				sd.m_tags.removeAll(tagset);
				if (sd.m_tags.isNoTags())
					iterator.remove();
				break;
			}
			cs=client.m_activeSubs.get(sTopic);
			if (cs!=null)
			{
				bFound=true;
				cs.removeAll(tagset);
				if (cs.isNoTags())
					// No subscriptions left, remove!
					client.m_activeSubs.remove(sTopic);
			}
			return bFound ? null : "No matching subscription";
		}
		else
		{			
			cs=client.m_wildSubs.get(sTopic);
			if (cs==null)
				return "Subscription not found";
			cs.removeAll(tagset);
			if (cs.isNoTags())
				client.m_wildSubs.remove(sTopic);
			// Now unsubscribe all matching topics
			Iterator<String> iterator=m_appdata.mData.keySet().iterator();
			String topic;
			Topic tf;
			String s;
			while (iterator.hasNext())
			{
				topic=iterator.next();
				tf=new Topic(topic);
				if (tf.matches(t))
					// Unregister this topic
				{
					if ((s=PerformUnsubscription(client, topic, tagset))
							!=null)
						return s;
				}
			}
		}
		return null;
	}
	
	/**
	 * Runs on the worker thread without the lock. It executes the command through the Monitor and
	 * replies to the original request id with the success flag and the result description.
	 */
	void ProcessCommand(CommandData cd)
	{
		CommandResult cr;
		cr=m_monitor.ExecCommand(cd.m_sModuleID, cd.m_sCommand, cd.m_sParam);
		TagValueMap data=new TagValueMap();
		data.put(ISDictionary.T_COMMAND_RESULT,BaseValue.value(cr.success()));
		data.put(ISDictionary.T_COMMAND_RETURN, BaseValue.value(cr.description()));		

		m_logger.info(SRC,"Replying to command "+cd.m_sModuleID+"::"+cd.m_sCommand+"("+cd.m_sParam+")");
		
		m_slayer.Reply(cd.m_peer, cd.m_sRequestID, data, true);
	}

	/********** LoggerUser and ISessionObserver methods ***********************************************/
	
	public ITLogger getLogger() 
	{
		return m_logger;
	}

	public String getSrcName() 
	{
		return "ITMon";
	}

	public void setLogger(ITLogger m_logger)
	{
		this.m_logger = m_logger;
	}

	/**
	 * The handlers from here to onCloseRequest ignore their events; the last two return null.
	 */
	public void onAck(Peer peer, String sReqId, boolean success, String message)
	{
	}

	public void onGetStatus(Peer peer)
	{
	}

	public void onHeartbeatTimeout(Peer peer)
	{
	}

	public void onLoadStatus(Peer peer, int clients, int totalTopics, int clientTopics, int loadIndex) 
	{
	}

	public void onReply(Peer peer, String sReqId, TagValueMap data,boolean last) 
	{
	}

	public void onUpdate(Peer peer, String topic, TagValueMap data) 
	{
	}

	public String onUpdateRequest(Peer peer, String requestId, TagValueMap data)
	{
		return null;
	}

	public String onCloseRequest(Peer peer, String requestId) 
	{
		return null;
	}

	/**
	 * Every login is accepted. A fresh ClientData replaces any earlier one on the peer, which
	 * drops its previous subscriptions.
	 */
	public String onLogin(Peer peer, String user, String password) 
	{
		peer.userData=new ClientData(peer);
		synchronized (m_clients)
		{
			m_clients.add(peer);
		}
		return null;
	}

	/**
	 * Takes the two locks one after the other, never nested. It removes the peer's queued
	 * snapshots; queued commands are left in the queue.
	 */
	public void onLogout(Peer peer) 
	{
		synchronized (m_clients)
		{
			m_clients.remove(peer);
		}
		synchronized (this)
		{
			Iterator<SubscriptionData> iterator=m_lPendingSnaps.iterator();
			while (iterator.hasNext())
			{
				if (iterator.next().m_peer==peer)
					iterator.remove();
			}
		}
	}

	public String onRequest(Peer peer, String type, String sReqId,
			String sTopic, TagValueMap params)
	{		
		// The cookie is used only in the log line.
		String sSender=peer.getCookie();
		m_logger.info(SRC,"Receiving request id="+sReqId+" for topic "+sTopic+":"+type+" from client "+sSender);
		
		Value v;
        // Only MON.COMMAND is handled; any other type falls through to the final block, which
        // returns an error.
        if (type.equals("MON.COMMAND"))
        {
        	v=params.get(ISDictionary.T_COMMAND);
        	if (v==null)
        	{
        		String serr="Request without command.";
        		m_logger.warn(SRC,serr);
				return serr;
        	}
        	String sCommand=v.getStringValue();

        	ModuleData md=null;
        	
        	synchronized (this)
			{	
	        
		        	// Commands for the application topic are refused; a module is found by a
		        	// linear scan of the module topics.
		        	if (sTopic.equals(m_appdata.m_topic))
		        	{
		        		String serr="Can't accept commands for application topic.";
						m_logger.warn(SRC,serr);
						return serr;
		        	}
		        	
		        	Iterator<ModuleData> iterator=m_appdata.m_modules.values().iterator();
		        	
					while (iterator.hasNext())
					{
						md=iterator.next();
						if (md.m_topic.equals(sTopic))
						{
							break;
						}
						// md is reset on each mismatch, so it is null when no module matches.
						md=null;
					}
			}	
				
        	if (md==null)
			{
				String serr="Can't find module topic "+sTopic;
				m_logger.warn(SRC,serr);
				return serr;
			}
			
			// Good, lookup the monitor to check object availability
			if (m_monitor.getMonitorObject(md.m_name)==null)
			{
				// The detailed text goes to the log, while the client gets a shorter message.
				String serr="Monitor has no object with id "+md.m_name+" which should match our topic "+md.m_topic;
				m_logger.warn(SRC,serr);
				return "Monitor has no object with given id";
			}
							
			v=params.get(ISDictionary.T_COMMAND_PARAM);
			// A missing parameter is passed on as an empty string.
			String sParam=v!=null ? v.getStringValue() : "";
						
			synchronized (this) 
			{
				// The request id and peer are stored so ProcessCommand can answer this request
				// later. The null returned here comes before that reply.
				m_lCommands.add(new CommandData(md.m_name, sCommand, sParam, peer, sReqId));
				notify();
			}
			return null;
		}
        {
        	String serr="Request unrecognized: "+type;
			m_logger.warn(SRC,"Received request "+type+" (can accept only "+"MON.COMMAND"+")");
			return serr;
        }
	}

	/**
	 * A connect registers the peer the same way onLogin does, a disconnect runs onLogout, and
	 * other codes are ignored.
	 */
	public void onStatus(Peer peer, int code, String description) 
	{		
		// Handle session states
		if (code==SLDictionary.STATUS_CONNECT)
		{
			peer.userData=new ClientData(peer);
			synchronized (m_clients)
			{
				m_clients.add(peer);
			}
		}
		else if (code==SLDictionary.STATUS_DISCONNECT)
			onLogout(peer);
	}

	@Override
	public String onSubscribe(Peer peer, int op, String sTopic, TagSet tagset)
	{
		// ClientData is attached by onLogin or by a connect status.
		ClientData cd=(ClientData) peer.userData;
		if (cd==null)
			return "Unregistered client";
		
		if (op==ISDictionary.ReqType.REQ_FORGET)
		{
			return PerformUnsubscription(cd, sTopic, tagset);
		}
		else
		{
			// REQ_SNAPSHOT queues a snapshot only, REQ_REFRESH registers an active subscription
			// only, and REQ_SNAP_REF queues a snapshot that then subscribes. Any other op except
			// REQ_FORGET passes false twice and still registers an active subscription.
			return PerformSubscription(cd, sTopic,
					op==ISDictionary.ReqType.REQ_SNAPSHOT || op==ISDictionary.ReqType.REQ_SNAP_REF,
					op==ISDictionary.ReqType.REQ_REFRESH || op==ISDictionary.ReqType.REQ_SNAP_REF, tagset);
		}
	}

	@Override
	public boolean onPeerConnected(Peer peer) {
		// Every connecting peer is accepted.
		return true;
	}
	
}

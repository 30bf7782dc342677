package it.renmeto.itmware.connector;

import it.renmeto.itmware.IClientSessionObserver;
import it.renmeto.itmware.ISessionObserver;
import it.renmeto.itmware.Peer;
import it.renmeto.itmware.SLDictionary;
import it.renmeto.itmware.SLException;
import it.renmeto.itmware.SessionLayer;
import it.renmeto.utility.ConfigManager;
import it.renmeto.utility.ITLogger;
import it.renmeto.utility.LoggerUser;
import it.renmeto.utility.TagSet;
import it.renmeto.utility.TagValueMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *      Generic "connector" to a set of servers.
 *						Allows a client to maintain
 *						connectivity with the configured
 *						servers.
 *
 */

public class Connector implements   ISessionObserver,
                            LoggerUser
{
	/**
	 * A pointer to the logger object in use.
	 */
	private ITLogger m_logger;
    /**
     * The engine in use by this connector
     */
    private Engine engine;

    /**
     * Configured servers, keyed by their configuration section name.
     */
    Map<String,ServerStatus> servers;
    /**
     * The current observer of this connector.
     */
    IClientSessionObserver observer;

    /**
     * Set in configuration, if this field is true the connector works in 'hot' backup -
     * all servers are immediately contacted
     */
    private boolean isHot = false;
    /**
     * Configuration key indicating whether the user wants hot or cold backup
     */
    private final String BKUP_KEY = "HotBackup"; // set to true for hot backup

    /**
     * Configuration key for identifying a server (multi-server configurations)
     */
    private final String SERVER_KEY = "Server";



    /**
     * Connector status: connection failed
     */
    public final int st_fail = 2;

    /**
     * Connector status: connection has been closed.
     */
    public final int st_connfailed = 3;

    /**
     * Constructor: creates a connector over a specific observer.
     * @param observer The IClientSessionObserver
     * which will receive the feedback.
     */
    public Connector(IClientSessionObserver observer)
    {
        // Callbacks that the connector does not handle itself are forwarded to this observer. The
        // server map starts empty and is filled by Configure.
        this.observer = observer;
        servers = new HashMap<String,ServerStatus>();
    }

    /**
	 * Initializes ourselves based on the configuration sections
	 * in use.
	 * @param section A string representing the configuration in use.
	 * @return True if successful, false otherwise.
	 */
	public boolean Configure (String section)
	{
		// Configure must run before startUp, because startUp reads isHot to choose the engine
		// type.
		try
		{
            // Check hot or cold backup...
            isHot = ConfigManager.getBooleanProperty(section, BKUP_KEY);

            String mons_key[] = null;
            ITLogger.info(this, "Cannot initialize Connector - no servers");

            // Each Server value names another configuration section. That name is both the session
            // layer's configuration and the map key, so a duplicated name keeps only the last
            // entry.
            mons_key = ConfigManager.getStringProperties(section, SERVER_KEY);
            if(mons_key == null || mons_key.length == 0) {
                ITLogger.error(this, "Cannot initialize Connector - no servers");
                return false;
            }
            for(int ii = 0; ii < mons_key.length; ii++) {
                // This connector observes the layer, so its session callbacks come back here. The
                // ServerStatus is attached only after Configure succeeds, so a failing section
                // never enters the map.
                HotClientSessionLayer sl = new HotClientSessionLayer(this, null);
                try {
                    sl.Configure (mons_key[ii]);
                    sl.sstatus = new ServerStatus(mons_key[ii], sl);
                    servers.put(mons_key[ii], sl.sstatus);
                }catch (SLException e){
                    ITLogger.warn(this, "Cannot initialize session layer " +
                            mons_key[ii] + ": " + e.toString ());
                }
            }
            // Reached only when every listed section failed to configure.
            if(servers.size() == 0) {
                ITLogger.error(this, "No valid server sections found.");
                return false;
            }
			return true;
		}catch (Exception x)
		{
			ITLogger.error(this,"Fatal configuration error: " + x.toString ());
			return false;
		}
	}

    public String onLogin(Peer peer, String user, String pass){
        return null; // IGNORED
    }

    public void onLogout(Peer peer){
        // IGNORED
    }

	public void onAck(Peer peer, String key, boolean ok, String reason)
    {
        // IGNORED
	}

    public void onGetStatus(Peer peer)
    {
        // IGNORED
    }

    /**
     * A missed heartbeat is handled exactly like a disconnection (session status 3).
     */
    public void onHeartbeatTimeout(Peer peer)
    {
        engine.postEvent(Engine.evt_off, peer);
    }

    /**
     * Only loadIndex is kept, as the load factor. HotEngine.electMaster prefers the lowest value.
     */
    public void onLoadStatus(Peer peer, int clients,
                            int totalTopics, int clientTopics, int loadIndex)
    {
        ServerStatus sstatus;
        // Taking the servers lock keeps this write from interleaving with the engine thread, which
        // reads loadStatus under the same lock.
        synchronized (servers) {
            sstatus = findServer(peer.getSession());
            if(sstatus != null) {
                sstatus.loadStatus = loadIndex;
                ITLogger.info(this, "Received load factor from server " + sstatus.name +
                              ": " + loadIndex);
            }
        }
    }

    public String onCloseRequest(Peer peer, String conv)
    {
		return observer.onCloseRequest (peer, conv);
    }

	public void onReply(Peer peer, String code,
								TagValueMap vals, boolean final_reply)
	{
		observer.onReply (peer, code, vals, final_reply);
	}

    public String onRequest(Peer peer, String conv,
							String code, String logdata, TagValueMap vals)
    {
		return observer.onRequest (peer, conv, code, logdata, vals);
    }

	/**
	 * Maps session status to engine event: 0 to fail, 1 to login failure, 2 to on, 3 to off. Any
	 * other value is dropped. Events are queued, so the work runs on the engine thread rather than
	 * the session layer's.
	 */
	public void onStatus(Peer peer, int status, String reason)
    {
        // Translate session layer statuses into engine events
        switch(status) {
            case SLDictionary.STATUS_FAIL:
                engine.postEvent(Engine.evt_fail, peer);
                break;
            case SLDictionary.STATUS_LOGIN_FAIL:
                engine.postEvent(Engine.evt_login_fail, peer);
                break;
            case SLDictionary.STATUS_CONNECT:
                engine.postEvent(Engine.evt_on, peer);
                break;
            case SLDictionary.STATUS_DISCONNECT:
                engine.postEvent(Engine.evt_off, peer);
                break;

        }
	}

	public String onSubscribe(Peer peer, int sub_mode, String matter, TagSet request)
    {
		return observer.onSubscribe (peer, sub_mode, matter, request);
    }

    public void onUpdate(Peer peer, String what, TagValueMap values)
    {
		observer.onUpdate (peer, what, values);
    }

    public String onUpdateRequest(Peer peer, String what, TagValueMap values)
    {
		return observer.onUpdateRequest(peer, what, values);
    }

    public boolean onPeerConnected(Peer sess)
    {
        return true;
    }

	public ITLogger getLogger()
	{
		return m_logger;
	}

	public String getSrcName()
	{
		return "CNTr";
	}

	public void setLogger(ITLogger log)
	{
		m_logger =  log;
	}

	/**
	 * Matches by identity on the session layer. Returns null when no entry holds that layer, for
	 * example after the server was removed or its layer was rebuilt.
	 */
	public ServerStatus findServer(SessionLayer sl)
    {
        synchronized(servers) {
            for(Iterator<ServerStatus> ii = servers.values().iterator(); ii.hasNext(); ){
                ServerStatus sstatus = ii.next();
                if(sl == sstatus.sLayer) {
                    return sstatus;
                }
            }
        }
        return null;
	}

    /**
     * Starts up this connector.
     */
	public void startUp()
    {
        // The backup mode is fixed here, from the value read by Configure.
        engine = isHot ? new HotEngine(this) : new WarmEngine(this);
        engine.start();

	}

    /**
     * Shutdown this connector.
     */
    public synchronized void shutdown()
    {
		// Requires a prior startUp. Stop blocks until the engine thread has finished and shut its
		// servers down.
		assert(engine != null);
        engine.stop();
    }

    /**
     * Subscribe to the service implemented by this connector.
     * @param conv
     * @param type_subscr
     * @param request
     * @return Null if successful; an error string otherwise.
     */
    public String Subscribe(String conv,
							int type_subscr,
							TagSet request)
    {
		// The engine also records the subscription so it can be replayed on later (re)connections.
		return engine.Subscribe (conv, type_subscr, request);

    }

    /**
     * Issue a request query to the current server.
     * @param conv
     * @param kind Defines the kind of query.
     * @param code  The name of the query "function".
     * @param vals The actual values associated with the query function.
     * @return The number associated with this request query.
     */
    public String Request(String conv, String kind, String code, TagValueMap vals)
    {
		// Requires an elected master with a live session layer.
		return engine.master.sLayer.Request (conv, kind, code, vals);
    }

    /**
     * Issue an update request to the current server.
     * @param code  The name of the query "function".
     * @param vals The actual values associated with the query function.
     * @return A non-null String in case of failure.
     */
    public String UpdateRequest(String code, TagValueMap vals)
    {
		return engine.master.sLayer.UpdateRequest (code, vals);
    }

    /**
     * Closes a request query to the current server.
     * @param conv
     */
    public void CloseRequest(java.lang.String conv)
    {
		 engine.master.sLayer.CloseRequest(conv);
    }

}

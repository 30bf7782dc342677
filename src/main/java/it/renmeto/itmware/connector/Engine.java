package it.renmeto.itmware.connector;

import it.renmeto.itmware.ClientSessionLayer;
import it.renmeto.itmware.SLDictionary;
import it.renmeto.itmware.SLException;
import it.renmeto.itmware.TLException;
import it.renmeto.utility.ITLogger;
import it.renmeto.utility.TagSet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/*
    This class is a simple forward-only state machine. Subclasses must
    implement necessary methods.

 */
abstract class Engine implements Runnable
{
 /* event types */
        public static final int evt_on          = 1;
        /**
         * Codes 1 to 4 come from translated session statuses; codes from 100 up are internal to
         * the engine.
         */
        public static final int evt_off         = 2;
        public static final int evt_fail        = 3;
        public static final int evt_login_fail  = 4;
        public static final int evt_stop        = 100;
        public static final int evt_recdone     = 101;

/* member variables */
    protected Connector owner;
    protected Thread th;
    private Map<String,TagSet> subscriptions;
    /**
     * Separates the first connection (status 2 to the observer) from every later one (status 4).
     */
    boolean m_bConnected = false;

/**
     * What is currently the master server -- - note that there has to be
     * a method for promoting the "slave" servers into master.
     */
    protected ServerStatus master;
    /**
     * The events list is also the monitor used by postEvent and getEvent.
     */
    private LinkedList<Event> events;
    protected boolean working = true;

/* methods */
    /**
     * Creates an (empty) connector not linked to anything.
     */
    public Engine(Connector owner){
        this.owner = owner;
        master = null;
        events = new LinkedList<Event> ();
        subscriptions = new HashMap<String,TagSet>();

    }

    /**
     * Finaly starts this engine.
     * @return True if successful; false otherwise.
     */
    synchronized public boolean start(){
        // The engine can be started only once at a time. th is cleared again at the end of run.
        if(th != null) {
            return false;
        }
        th = new Thread(this);
        th.start();
        return true;
    }

    public boolean stop(){
        if(th == null) {
            return false;
        }
        // Stop is queued behind any events already posted, so those are handled first. An
        // interrupted join returns true without waiting any longer.
        postEvent(evt_stop);
        // wait for this thread to exit
        try {
            th.join();
        }catch (InterruptedException x){} // swallow...
        return true;
    }


    /**
     * Post a simple event with a null data.
     * @param type One of the evt_* constants.
     */
    protected void postEvent(int type){
        postEvent(type, null);
    }


    /**
     * Post an event to owned by this engine
     * @param type One of the evt_* constants.
     * @param data Extra data, specific for this request.
     */
    protected void postEvent(int type, Object data){
        // notify wakes the single engine thread blocked in getEvent.
        synchronized (events) {
            events.add(new Event(type, data));
            events.notify ();
        }
    }

    /**
     * Scans the current subscriptions list and
     * updates the state of the given ClientSession.
     * Does not lock the servers list; we assume that my actions
     * get proper synchronization.
     */
    protected void redoSubscriptions(ClientSessionLayer sl)
    {
        // Replays every recorded subscription on the given layer with mode 3. Callers in HotEngine
        // already hold the servers lock.
        synchronized (subscriptions)
        {
            String key;
            TagSet value;
            Iterator<String> ii;

            for(ii = subscriptions.keySet().iterator(); ii.hasNext(); )
            {
                key = ii.next();
                value = subscriptions.get(key);
                sl.Subscribe(key, SLDictionary.ReqType.REQ_SNAP_REF, value);
            }
        }
    }

    /**
     * Subscribe to the service implemented by this engine.
     * @param conv
     * @param type_subscr
     * @param request
     * @return Null if successful; an error string otherwise.
     */
    public abstract String Subscribe(String conv,
                            int type_subscr,
                            TagSet request);


    /**
     * Gets the next event.
     * @param desiredTimeout An interval, in millisecond, for which we
     *                      will wait for an event. A timeout of zero
     *                      is interpreted to mean "do not wait, return
     *                      null if no events". A timeout of
     *                      -1 means "wait indefinitely".
     * @return A pointer to the Event (which has been removed from the
     *      event list, if successful. Null if no matching event is found.
     */
    protected Event getEvent(int desiredTimeout){
        // A timeout of 0 returns null at once when the queue is empty; a negative timeout waits
        // until an event is posted.
        synchronized (events){
            if(events.size() != 0)
                return events.removeFirst ();
            if(desiredTimeout == 0)
                return null;
            try {
                if(desiredTimeout < 0)
                    events.wait ();
                else
                    events.wait (desiredTimeout);
            }catch (InterruptedException x){
                return null;
            }
            // Null when the wait ended with no event posted
            return events.pollFirst ();
        }
    }

    protected void recordSubscription(String conv,
                            int type_subscr,
                            TagSet request){
        TagSet original_request;
        // Save current subscription
        if(type_subscr != SLDictionary.ReqType.REQ_SNAPSHOT) {
            synchronized (subscriptions) {

                original_request = subscriptions.get (conv);
                if(original_request != null) {
                    // We manually implement add, edit and delete operations
                    if(type_subscr == SLDictionary.ReqType.REQ_FORGET) {
                        // When the last tag is removed, the whole conv entry is dropped.
                        original_request.removeAll (request);
                        // If there are no more tags, remove the subscription
                        if(original_request.isNoTags ())
                            subscriptions.remove (conv);
                    }else {
                        original_request.addAll (request);
                    }
                }else if(type_subscr != SLDictionary.ReqType.REQ_FORGET) {
                    // Probably the subscription has just been created - anyway, just
                    // copy it...
                    subscriptions.put (conv, request);
                }
            }
        }
    }



    /**
     * Handles a reconnector termination with a failure
     * @param x
     * @param sl
     */
    public void onReconnectorError(SLException x, ServerStatus sl){
        // Runs on the reconnector thread. The server is dropped for good, and onReconnectorDone is
        // still posted afterwards.
        ITLogger.warn (owner, "Cannot initialize session " + sl.name +
                    " - SLException: " + x.toString ());
        synchronized (owner.servers) {
            owner.servers.remove (sl.name);
        }
    }

    /**
     * Handles a onReconnectorEror with a failure
     * @param x
     * @param sl
     */
    public void onReconnectorError(TLException x, ServerStatus sl)
    {
        ITLogger.error (owner,
                "Cannot initialize session " + sl.name +
                    "- TLException: " + x.toString ());
        synchronized (owner.servers) {
            owner.servers.remove (sl.name);
        }
    }

    /**
     * Handles a Reconnector termination with a success.
     * @param reconnector
     */
    public void onReconnectorDone(Reconnector reconnector){
        // Queued so that the join on the finished thread happens on the engine thread.
        postEvent(evt_recdone, reconnector);
    }


    /**
     * Subclasses must initialize themselves in this method
     */
    public abstract void init();


    /**
     * Subclasses must terminate themselves in this method.
     */
    public abstract void onStopping();


    /**
     * Subclasses must handle an event in this method
     * @param evt
     */
    public abstract void onEvent(Event evt);


    /* implementation of the "Runnable" interface */
    public void run(){
        // If init clears working, the loop never runs and shutdown follows at once.
        working = true;
        init ();
        // Now we wait for events continuously.
        while (working) {
            Event evt = getEvent (-1);
            if(evt == null)
                continue;
            // Do something.
            switch (evt.type)
            {
                // Events still queued after stop are discarded.
                case evt_stop:
                    // We must kill all the pending Reconnector objects
                    working = false;
                    break;
                case evt_recdone:
                    // We handle the termination of the reconnector
                    Reconnector recon = (Reconnector) evt.data;
                    try {
                        // The reconnector posts this event as its last step, so the join returns
                        // promptly.
                        recon.join ();
                    }catch (InterruptedException x){
                        working = false;
                    }
                    break;
                default:
                    onEvent(evt);
            }
        }
        // Kill remaining reconnectors... They are joined once the servers and server locks are
        // released, as a reconnector takes them itself before it ends.
        LinkedList<Reconnector> recons = new LinkedList<Reconnector> ();
        synchronized (owner.servers) {
            Iterator<ServerStatus> ii;

            for(ii = owner.servers.values ().iterator (); ii.hasNext (); ) {
                ServerStatus sstat = ii.next ();
                Reconnector recon = sstat.recon;
                synchronized (sstat) {
                    if(recon != null) {
                        recons.add (recon);
                    }
                    sstat.recon = null;
                }
            }
        }
        for(Reconnector recon : recons) {
            try {
                synchronized (recon) {
                    recon.notify ();
                }
                recon.join ();
            }catch (InterruptedException x){
                // ignore
            }
        }
        // th is cleared last, so start can succeed again only after full shutdown.
        onStopping ();
        th = null;
    }





}

package it.renmeto.itmware.connector;

import it.renmeto.itmware.Peer;
import it.renmeto.itmware.SLDictionary;
import it.renmeto.itmware.SLException;
import it.renmeto.itmware.TLException;
import it.renmeto.utility.ITLogger;
import it.renmeto.utility.TagSet;

import java.util.Iterator;

/**
 * An engine which tries to connect to every server
 * immediately.
 */
class HotEngine extends Engine
{
    /**
     * The LoadStatusAsker which periodically queries each server looking for
     * load status.
     */
    LoadStatusAsker sasker;

    /**
     * The asker thread runs from construction, even before init. onStopping ends it.
     */
    public HotEngine(Connector owner)
    {
        super(owner);
        sasker = new LoadStatusAsker(owner);
        sasker.start ();

    }

    /**
     * Initialize this engine.
     */
    public void init()
    {
        ServerStatus sstatus;
        // Initialize all servers. Ensure that we have at least one
        // after the initialization
        if(owner.servers.size () == 0)
        {
            ITLogger.error (owner, "Cannot initialize Connector - no servers");
            working = false;
            return;
        }
        synchronized (owner.servers)
        {
            Iterator<ServerStatus> ii = owner.servers.values ().iterator ();
            // Every server is started at once. The master is picked by the first evt_on, not here.
            master = null;
            while (ii.hasNext ())
            {
                sstatus = ii.next ();
                try
                {
                    sstatus.sLayer.startUp ();
                }catch (SLException e){
                    ITLogger.error (owner, "Cannot re-initialize the session layer " + sstatus.name +
                                        ": " + e.toString ());
                    // Removing through the iterator keeps the iteration valid. The failed server
                    // is not retried.
                    ii.remove ();
                }catch (TLException e){
                    ITLogger.error (owner, "Cannot re-start the session layer " + sstatus.name +
                                        ": " + e.toString ());
                    ii.remove ();
                }
            }
            if(owner.servers.size () == 0) {
                working = false;
                ITLogger.error (owner, "No server have been initialized - exiting.");
            }
        }
    }

    /**
     * Terminate this engine.
     */
    public void onStopping()
    {
        ServerStatus sstatus;

        synchronized (owner.servers)
        {
            for(Iterator<ServerStatus> ii = owner.servers.values ().iterator ();
                ii.hasNext () ; ){
                sstatus = ii.next ();
                // Servers still connecting, or rebuilt by a Reconnector, are shut down too.
                if(sstatus.sLayer != null){
                    sstatus.sLayer.shutdown ();
                    sstatus.sLayer = null;
                    sstatus.peer = null;
                }
            }
        }
        synchronized (sasker) {
            sasker.terminate ();
        }
        try
        {
            sasker.join ();
        }catch (InterruptedException x){
            // ignore
        }
    }

    /**
     * Subscribe to the service implemented by this connector.
     * @param conv
     * @param type_subscr
     * @param request
     * @return Null if successful; an error string otherwise.
     */
    public String Subscribe(String conv, int type_subscr, TagSet request)
    {
        // Recorded before the master check, so a subscription made while no master exists is
        // replayed when a server connects.
        recordSubscription(conv, type_subscr, request);
        if(master == null)
        {
            ITLogger.error (owner, "Not ready for subscription.");
            return "Not ready for subscription.";
        }
        master.sLayer.Subscribe (conv, type_subscr, request);
        // Send a subscription to every server which is NOT the current
        // one.
        synchronized(owner.servers)
        {
            for(Iterator<ServerStatus> ii = owner.servers.values ().iterator ();
                ii.hasNext () ; )
            {
                ServerStatus sstatus = ii.next ();
                // If the server is currently unlinked, no way to
                // send it a subscription; hope for the proper subscriptions
                // when it will reconnect.
                if(sstatus != master && sstatus.peer != null)
                {
                    sstatus.sLayer.Subscribe (conv, type_subscr, request);
                }
            }
        }
        // Finally return
        return null;
    }


    /**
     * Handles an event.
     * @param evt
     */
    public void onEvent(Event evt)
    {
        // The whole event is handled under the servers lock, so the asker and load updates wait
        // until it finishes.
        synchronized(owner.servers)
        {
            switch (evt.type) {
                case evt_off:
                {
                    Peer sess = (Peer) evt.data;
                    // Assumes every session was built as a HotClientSessionLayer with sstatus set.
                    HotClientSessionLayer sl = (HotClientSessionLayer) sess.getSession ();
                    ServerStatus sstatus = sl.sstatus;
                    if(sstatus == master){ // Master disconnected
                        ITLogger.warn (owner, "Disconnected from master: " + sstatus.name);
                        // Start a new Reconnector for this one.
                        owner.observer.onStatus (master.peer, SLDictionary.STATUS_DISCONNECT, "Disconnected from master: " + sstatus.name);
                        // Restarting first clears this server's peer, so electMaster cannot pick
                        // it again.
                        restartServer(sstatus);

                        // Now elect a new master.
                        electMaster ();

                    } else { // Slave disconnected
                        sstatus.peer = null;
                        ITLogger.info (owner, "Disconnected from slave: " + sstatus.name);
                        // Stop, Start the subsequent Session layer for this server
                        restartServer(sstatus);
                    }
                    break;
                }

                case evt_fail:
                {
                    Peer sess = (Peer) evt.data;
                    HotClientSessionLayer sl = (HotClientSessionLayer) sess.getSession ();
                    ServerStatus sstatus = sl.sstatus;
                    ITLogger.info (owner, "Failed to connect to: " + sstatus.name + " ... retrying in a while");
                    // The master is unchanged; this server is retried after the Reconnector delay.
                    restartServer(sstatus);
                    break;
                }

                case evt_on:
                {
                    // Handle Connected Peers: keepe track of the status of servers and
                    // assign the master and slave roles.

                    Peer sess = (Peer) evt.data;
                    HotClientSessionLayer sl = (HotClientSessionLayer) sess.getSession ();
                    ServerStatus sstatus = sl.sstatus;

                    assert (sstatus != null);
                    sstatus.peer = sess;
                    // The first server to connect becomes master, and later ones become slaves. If
                    // no master could be elected, the next server to connect takes the role and
                    // the observer receives status 4.
                    if(master == null) {
                        master = sstatus;
                        ITLogger.info (owner, "Connected with: " +
                            master.name + " (" + master.peer.getSafeCookie () + ") as Master.");
                        master.sLayer.SetServerMode (sess, true);
                        if(!m_bConnected) {
                            owner.observer.onStatus (master.peer,
                                        SLDictionary.STATUS_CONNECT, "Connected to " + master.name);
                            m_bConnected = true;
                        } else  {
                            owner.observer.onStatus (master.peer,
                                        SLDictionary.STATUS_RECONNECT, "Reconnected to " + master.name);
                        }
                    }else{
                        ITLogger.info (owner, "Connected with: " +
                                            sstatus.name + " (" +
                                            sstatus.peer.getSafeCookie () + ") as Slave.");
                        sstatus.sLayer.SetServerMode (sess, false);
                    }
                    // Redo subscriptions for this peer, so it can work as server
                    redoSubscriptions( sstatus.sLayer);
                    break;
                }

                case evt_login_fail:
                {
                    // Handle the case in which a login has failed, but
                    // a connection has been established.
                    // In this case we remove this server and forget about it.
                    Peer sess = (Peer) evt.data;
                    HotClientSessionLayer sl = (HotClientSessionLayer) sess.getSession ();
                    ServerStatus sstatus = sl.sstatus;
                    owner.observer.onStatus (sess, SLDictionary.STATUS_LOGIN_FAIL,
                                            "Login failed on server " + sstatus.name + "; -- disabling.");
                    // The server is removed permanently; no Reconnector is started for it.
                    removeServer(sstatus);

                    if(working && master == null) // if it was the last server ....
                        electMaster ();
                    break;
                }

            }
        }
    }

    /**
     * Elects a new master.
     */
    private void electMaster()
    {
        // Picks the connected server with the lowest loadStatus, with ties going to the first in
        // map order. Servers that never reported stay at 0.0, so one at 0.0 beats one reporting 5.
        synchronized (owner.servers) {
            ServerStatus tempSstatus = null;

            for(Iterator<ServerStatus> ll = owner.servers.values ().iterator (); ll.hasNext ();) {
                ServerStatus sstatus = ll.next ();
                if(sstatus.peer != null &&
                    (tempSstatus == null || sstatus.loadStatus < tempSstatus.loadStatus)) {
                    tempSstatus = sstatus;
                }
            }
            if(tempSstatus == null) {
                ITLogger.warn (owner, "No slave currently available to become master");
                master = null;
            } else {
                ITLogger.info (owner, "Promoting slave " + tempSstatus.name +
                                " into master.");
                tempSstatus.sLayer.SetServerMode (tempSstatus.peer, true);
                master = tempSstatus;
            }
        }
    }

    /**
     * Permanently removes a server.
     * @param sstatus
     */
    private void removeServer(ServerStatus sstatus)
    {
        // After this, sLayer and peer are null, and the server is no longer in the map.
        sstatus.sLayer.shutdown ();
        sstatus.sLayer = null;
        sstatus.peer = null;
        synchronized (owner.servers) {
            owner.servers.remove (sstatus.name);
        }
    }

    /**
     * Initialize a new Reconnector for a server.
     * @param sstatus
     */
    private void restartServer(ServerStatus sstatus)
    {
        // The old layer is shut down now. The Reconnector builds a fresh one after its delay.
        sstatus.sLayer.shutdown ();
        sstatus.sLayer = null;
        sstatus.peer = null;

        // Reinitialize that
        synchronized(sstatus) {
            // At most one Reconnector per server. Locking sstatus shares the monitor that
            // Reconnector uses while it rebuilds the layer.
            assert(sstatus.recon == null);
            Reconnector recon = new Reconnector(this, sstatus);
            sstatus.recon = recon;
            recon.start ();
        }
    }
}

/*
 * Keeps one live server connection at a time. init picks a configured server at random and starts
 * its session layer. onEvent, called from the engine thread, answers connect, disconnect, failure
 * and login-failure events by telling the connector's observer and moving to another server. The
 * rotor iterator over owner.servers stays positioned just past master, so rotateMaster and
 * removeMaster continue round the server map from the current master. Subscriptions are recorded
 * so they can be replayed when a later connection is made.
 */
package it.renmeto.itmware.connector;

import it.renmeto.itmware.ClientSessionLayer;
import it.renmeto.itmware.Peer;
import it.renmeto.itmware.SLDictionary;
import it.renmeto.itmware.SLException;
import it.renmeto.itmware.TLException;
import it.renmeto.utility.ITLogger;
import it.renmeto.utility.TagSet;

import java.util.Iterator;
import java.util.Random;

/**
 * An engine which tries to connect to just a single server
 */
class WarmEngine extends Engine
{
    /**
     * Enumerates the backups during an "advance"
     */
    protected Iterator<ServerStatus> rotor;

    public WarmEngine(Connector owner)
    {
        super(owner);
    }

    public void init()
    {
        // The rotor is left positioned just past the chosen master, so a later rotation starts
        // from the following server.
        rotor = owner.servers.values ().iterator ();
        master = null;
        try
        {
            if(rotor.hasNext ())
            {
                // Select a single server at random
                Random rr = new Random ();
                // idx is between 0 and size-1, and the loop takes idx+1 servers. For example, with
                // 3 servers and idx 1, it takes two servers and master becomes the second. Because
                // idx is below size, the rotor never runs out before idx goes negative.
                int idx = rr.nextInt (owner.servers.size ());
                while  (idx >= 0 && rotor.hasNext ())
                {
                    idx--;
                    master = rotor.next ();
                }
                ITLogger.info (owner, "Starting warm engine on " + master.name);
                // If startUp throws SLException or TLException, working is cleared, so the run
                // loop exits without waiting for events.
                master.sLayer.startUp ();
            }
            else
            {
                ITLogger.error (owner, "Cannot initialize Connector - no servers");
                working = false;
                return;
            }
        }catch (SLException x){
            ITLogger.error (owner, "Cannot initialize Connector - SLException: " + x.toString ());
            working = false;
        }catch (TLException x){
            ITLogger.error (owner, "Cannot initialize Connector - TLException: " + x.toString ());
            working = false;
        }
    }

    public void onStopping()
    {
        // master is still null if init found no servers, and rotateMaster sets it to null when
        // interrupted.
        if(master != null && master.sLayer != null)
            master.sLayer.shutdown ();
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
        // Recording happens before sending, so redoSubscriptions can replay this request after a
        // reconnection.
        recordSubscription(conv, type_subscr, request);
        master.sLayer.Subscribe (conv, type_subscr, request);
        return null;
    }

    /**
     * Handles an event.
     * @param evt
     */
    public void onEvent(Event evt)
    {
        Peer sess;

        switch (evt.type) {
            case evt_on:
            {
                // We store the Peer information in the ServerStatus object.
                master.peer = (Peer) evt.data;

                ITLogger.info (owner, "Connected with: " +
                                        master.name + " (" + master.peer.getSafeCookie() + ")");
                // Only the first connection reports CONNECT. Later connections come on a session
                // layer rebuilt by rotateMaster, so they report RECONNECT and replay every
                // recorded subscription.
                if(!m_bConnected) {
                    owner.observer.onStatus (master.peer, SLDictionary.STATUS_CONNECT, "Connected to " + master.name);
                    m_bConnected = true;
                } else  {
                    owner.observer.onStatus (master.peer, SLDictionary.STATUS_RECONNECT, "Reconnected to " + master.name);
                    // resend all subscriptions!!!!
                    redoSubscriptions(master.sLayer);
                }
                break;
            }

            case evt_off:
            {
                sess = (Peer) evt.data;
                ITLogger.info (owner, "Disconnected from: " +
                                                master.name + " (" + sess.getSafeCookie() + ")");
                // The observer receives the disconnected peer before the engine moves on to
                // another server.
                owner.observer.onStatus (sess, SLDictionary.STATUS_DISCONNECT, "Disconnected from " + master.name);

                rotateMaster ();
                break;
            }

            case evt_fail:
            {
                // A failed connection attempt is not reported to the observer; the engine only
                // tries the next server.
                rotateMaster ();
                break;
            }

            case evt_login_fail:
            {
                sess = (Peer) evt.data;
                owner.observer.onStatus (sess, SLDictionary.STATUS_LOGIN_FAIL, "Login failed on server " + master.name + "; -- disabling.");
                // removeMaster drops the server and picks a new master. rotateMaster then shuts
                // that master's layer down, rebuilds it and advances the rotor again.
                removeMaster ();
                if(working)
                    rotateMaster ();
             }

        }
    }

    /**
     * Rotate this master - select next candidate, initialize
     * a connection, kill the current.
     *
     * As this function might fail to connect,
     * it is just a simpler way to simulate a master fault.
     */
    void rotateMaster()
    {
        synchronized (owner.servers) {
            do
            {
                // Each pass shuts the current layer down and replaces it with a freshly configured
                // one. If configuring fails, the server is removed from the map and the rotor
                // restarts from the beginning.
                master.peer = null;
                /**
                 * Either the connection was closed remotely or we decided to close it for
                 * some other reason, i.e. a missed heartbeat
                 */
                master.sLayer.shutdown ();
                try
                {
                    master.sLayer = new ClientSessionLayer(owner);
                    ITLogger.debug (owner, "Reconfiguring connection " + master.name);

                    master.sLayer.Configure (master.name);
                }catch (SLException x){
                    ITLogger.error (owner, "Cannot re-initialize the session layer " + master.name +
                                        ": " + x.toString ());
                    owner.servers.remove (master.name);
                    rotor = owner.servers.values ().iterator ();
                }
                // The rotor wraps around: with servers A, B, C and the rotor past C, a new
                // iterator makes A the next candidate. An empty map stops the engine.
                if(rotor.hasNext () == false) {
                    rotor = owner.servers.values ().iterator ();
                    if(rotor.hasNext () == false)
                    {
                        ITLogger.error (owner, "All servers now invalid; terminating.");
                        working = false;
                        return;
                    }
                }
                master = rotor.next ();
                try
                {
                    // The one-second pause runs while owner.servers is locked. An interrupt clears
                    // master and stops the engine.
                    Thread.sleep (1000);
                    ITLogger.debug (owner, "Trying to connect with " + master.name);
                    // A successful startUp leaves the loop. An SLException or TLException logs the
                    // error and repeats the loop with the next server.
                    master.sLayer.startUp ();
                    // If we are here, all was OK.
                    break;

                }catch (InterruptedException x){
                    master = null;
                    working = false;
                    return;
                }catch (SLException x){
                    ITLogger.error (owner, "Cannot initialize Connector - SLException: " + x.toString ());
                }catch (TLException x){
                    ITLogger.error (owner, "Cannot initialize Connector - TLException: " + x.toString ());
                }
            }while(true);
        }
    }

    /**
     * Remove a server from the list.
     * Auxiliary function for rotateMaster, i.e.
     */
    void removeMaster()
    {
        synchronized (owner.servers) {
            // The rotor skips the element after master, or restarts from the beginning when
            // already exhausted, before master's entry is removed.
            if(rotor.hasNext () == false) {
                rotor = owner.servers.values ().iterator ();
            }else {
                rotor.next ();
            }

            owner.servers.remove (master.name);

            if(!rotor.hasNext ())
            {
                ITLogger.error (owner, "All servers now invalid; terminating.");
                working = false;
                return;
            }
            master = rotor.next ();
            // When the new master is the last element, the rotor is reset so the next rotation
            // wraps to the first server.
            if(!rotor.hasNext ())
            {
                rotor = owner.servers.values ().iterator ();
            }
        }
    }

}

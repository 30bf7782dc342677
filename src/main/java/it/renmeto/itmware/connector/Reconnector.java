package it.renmeto.itmware.connector;

import it.renmeto.itmware.SLException;
import it.renmeto.itmware.TLException;

/**
 * This "thread" is activated whenever a server cannot be accessed for
 * any reason.
 */
 class Reconnector extends Thread{
    private ServerStatus slToConnect = null;
    private Engine owner;

    /**
     * How much do we wait before trying to reconnect again
     */
    private final static int idle_time = 1000; // amount of time between attempts

    /**
     * Initialize a reconnector
     * @param owner
     * @param slToConnect
     */
    Reconnector(Engine owner, ServerStatus slToConnect){
        this.slToConnect = slToConnect;
        this.owner = owner;
    }

    public void run(){
        try {
            synchronized(this) {
                // Waits 1000 ms before reconnecting; the engine's notify at shutdown shortens the
                // wait.
                wait(idle_time);
            }
            // Start again this server
            synchronized (slToConnect) {
                slToConnect.recon = null;
                slToConnect.sLayer = new HotClientSessionLayer(owner.owner, slToConnect);
                // A failure here goes to onReconnectorError, which removes the server for good.
                slToConnect.sLayer.Configure (slToConnect.name);
                slToConnect.sLayer.startUp ();
            }
        }catch(SLException x){
            owner.onReconnectorError(x, slToConnect);
        }catch (TLException x){
            owner.onReconnectorError(x, slToConnect);
        }catch (InterruptedException x){
            // The thread has been stopped for an external reason
            // Set the reconnector pointer to null
            synchronized (slToConnect) {
                slToConnect.recon = null;
            }
        }

        // Whatever happened, signal active termination to the owner.
        owner.onReconnectorDone(this);
    }
}

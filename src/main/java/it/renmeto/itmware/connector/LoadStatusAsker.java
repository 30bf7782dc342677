package it.renmeto.itmware.connector;

import java.util.Iterator;

/**
 * This thread simply loops indefinitely sending GETSTATUS requests
 * to each server.
 */
 class LoadStatusAsker extends Thread
{

    Connector owner;
    boolean working = true;

    /**
     * How often do we ask for the status
     */
    private static final int asker_timeout = 15000;

    /**
     * The flag is set and the thread notified under the same lock as the wait, so the asker wakes
     * at once and sees working false.
     */
    public synchronized void terminate()
    {
        working = false;
        notify ();
    }

    LoadStatusAsker(Connector owner){
        this.owner = owner;
    }
    public void run()
    {
        // working starts true at construction, so a terminate made before run is kept
        try
        {
            while(working){
                synchronized (this) {
                    // The first query waits 15000 ms. terminate cuts the wait short, and the flag
                    // is rechecked under the lock.
                    wait (asker_timeout);
                    if(working == false)
                        return;
                }
                synchronized (owner.servers){
                    ServerStatus sstatus;

                    for(Iterator<ServerStatus> ii = owner.servers.values ().iterator ();
                        ii.hasNext () ; )
                    {
                        sstatus = ii.next ();
                        // Skips servers that are being restarted (null layer or peer) and peers
                        // reporting isFake.
                        if(sstatus.sLayer != null && sstatus.peer != null &&
                            sstatus.peer.isFake () == false)
                        {
                            sstatus.sLayer.SendGetStatus (sstatus.peer);
                        }
                    }
                }

            }
        }catch (InterruptedException x){
            // IGNORED
        }
    }
}

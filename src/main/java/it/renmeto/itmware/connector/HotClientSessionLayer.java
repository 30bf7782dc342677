package it.renmeto.itmware.connector;

import it.renmeto.itmware.ClientSessionLayer;
import it.renmeto.itmware.ISessionObserver;

/**
 * It's, indeed, a ClientSessionLayer which keeps a pointer back
 * to it's "owner" ServerStatus
 */
class HotClientSessionLayer extends ClientSessionLayer
{
    // Complementary pointer.

    ServerStatus sstatus = null;

    /**
     * sstatus may be null here; Connector.Configure sets it once the ServerStatus exists.
     * HotEngine relies on it to map a Peer back to its server.
     */
    public HotClientSessionLayer(ISessionObserver o, ServerStatus sstatus)
    {
        super(o);
        this.sstatus = sstatus;
    }

}

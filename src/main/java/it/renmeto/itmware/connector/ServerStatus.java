package it.renmeto.itmware.connector;

import it.renmeto.itmware.ClientSessionLayer;
import it.renmeto.itmware.Peer;

/**
 * Status information related to one server.
 */
class ServerStatus
{
    /**
     * Name of this Session Layer.
     */
    String name;

    /**
     * The session layer assocaited with this server.
     */
    ClientSessionLayer sLayer;

    /**
     * The current peer, in case of a server is connected.
     */
    Peer peer = null;

    /**
     * Last load status received on this object.
     */
    double loadStatus;

    /**
     * Pointer to the Reconnector object which might work to
     * have this server connected.
     */
    Reconnector recon = null;

    /**
     * name is both the configuration section and the key in Connector.servers. sLayer and peer are
     * null while a server is being restarted. loadStatus starts at 0.0, which ranks as the lowest
     * load until a report arrives.
     */
    ServerStatus(String name, ClientSessionLayer sl)
    {
        sLayer = sl;
        this.name = name;
        loadStatus = 0.0;
    }
}

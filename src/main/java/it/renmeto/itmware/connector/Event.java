package it.renmeto.itmware.connector;

/**
 * Event blocks
 */
  class Event
{
    /**
     * Event type: one of the constants defined in the "evt_*" section
     */
    public int type;

    /**
     * Extra data: usualy a Peer.
     */
    public Object data;

    /**
     * data is a Peer for session events, the Reconnector for evt_recdone, and null for evt_stop.
     */
    Event (int type, Object data)
    {
        this.type = type;
        this.data = data;
    }

}

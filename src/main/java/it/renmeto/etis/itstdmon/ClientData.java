package it.renmeto.etis.itstdmon;

import it.renmeto.itmware.Peer;
import it.renmeto.utility.TagSet;

import java.util.TreeMap;

/**
 * Per-client state: the peer, its exact-topic subscriptions and its wildcard requests, each keyed
 * by topic with that client's own tags.
 */
class ClientData
{
    Peer m_peer;
    TreeMap<String, TagSet> m_activeSubs;  // list of subscribed topics, with client tags (per topic)
    TreeMap<String, TagSet> m_wildSubs;   // list of wildcard subscription requests from the client (with client-specific tags)

    ClientData(Peer peer)
    {
        m_peer = peer;
        m_activeSubs = new TreeMap<String, TagSet>();
        m_wildSubs = new TreeMap<String, TagSet>();
    }
}

/*
 * Records one peer's subscription to a topic, starting with an empty tag set and m_refresh false.
 */
package it.renmeto.etis.itstdmon;

import it.renmeto.itmware.Peer;
import it.renmeto.utility.TagSet;

class SubscriptionData
{
    Peer m_peer;
    String m_topic;
    TagSet m_tags;
    boolean m_refresh;

    SubscriptionData(Peer peer, String topic)
    {
        m_peer = peer;
        m_topic = topic;
        m_tags = new TagSet();
    }
}

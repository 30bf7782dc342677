/*
 * Holds a monitored application's generated id, group and topic, plus maps of its modules and of
 * tag-value data checked by module topic generation.
 */
package it.renmeto.etis.itstdmon;

import it.renmeto.utility.TagValueMap;

import java.util.Random;
import java.util.TreeMap;

class AppData
{
    static final String        TOPIC_PREFIX    = "MON";
    static final String        TOPIC_POSTFIX   = "APP";

    String                     m_id;
    String                     m_topic;
    String                     m_group;

    long                       m_fake_pid      = 0;

    TreeMap<String, ModuleData>     m_modules;
    TreeMap<String, TagValueMap>    mData;

    AppData()
    {
        m_id = null;
        m_topic = null;
        m_group = null;
        mData = new TreeMap<String, TagValueMap>();
        m_modules = new TreeMap<String, ModuleData>();
    }

    AppData(String group, String appName)
    {
        genId(group, appName);
    }

    void genId(String group, String appName)
    {
        // Generate an unique application name
        m_fake_pid = (new Random(System.currentTimeMillis()).nextInt() & 0x7fffffff);
        m_id = appName + "." + String.valueOf(m_fake_pid);
        m_group = group;
        // For appName srv, number 42 and group G1: id srv.42, topic MON.G1.srv.42.APP; with no
        // group, MON.srv.42.APP.
        if(group != null)
            m_topic = TOPIC_PREFIX + "." + group + "." + m_id + "." + TOPIC_POSTFIX;
        else
            m_topic = TOPIC_PREFIX + "." + m_id + "." + TOPIC_POSTFIX;
    }
}

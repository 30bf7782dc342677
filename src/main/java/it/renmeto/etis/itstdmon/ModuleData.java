package it.renmeto.etis.itstdmon;

import java.util.TreeMap;

class ModuleData
{
    private static int    MOD_LEN       = 11;
    private static String TOPIC_PREFIX  = "MON";
    private static String TOPIC_SUFFIX  = "MOD";

    String        m_name;       // module name

    String        m_sID;        // generated module id
    String        m_topic;      // generated module topic
    String        m_parentTopic;
    int           m_idx;

    TreeMap<String,Integer>   m_propertyIds;    // Property locator -> idx map

    ModuleData(String name)
    {
        m_name = name;
        m_propertyIds = new TreeMap<String,Integer>();
    }

    /**
     * Builds the id from at most the first MOD_LEN characters of the name, upper-cased, with every
     * non-letter/digit turned into "_". For example, "disk-monitor.1" gives "DISK_MONITO" and
     * "MON.<app id>.DISK_MONITO.MOD".
     */
    void BuildModuleTopic(AppData data)
    {
        String tmp = m_name.length() > MOD_LEN? m_name.substring(0, MOD_LEN): m_name;
        tmp = tmp.toUpperCase();
        String idTmp = "";
        for(int i = 0; i < tmp.length(); i++)
        {
            char ch = tmp.charAt(i);
            if(!Character.isLetterOrDigit(ch))
                idTmp += "_";
            else
                idTmp += ch;
        }

        // Make sure that no module is already registered with the same
        // topic and generate an unique topic in case of duplicate id
        int iDup = 0;
        // The first try has no suffix. Later tries append "_1", "_2", and so on, until the topic
        // is not a key of data.mData.
        do
        {
            tmp = idTmp;
            if(iDup > 0)
                tmp += "_" + String.valueOf(iDup);

            m_sID = tmp;
            m_topic = TOPIC_PREFIX + "." + data.m_id + "." + m_sID + "." + TOPIC_SUFFIX;
            if(data.m_group != null)
                m_topic = TOPIC_PREFIX + "." + data.m_group + "." + data.m_id + "." + m_sID + "." + TOPIC_SUFFIX;
            else
                m_topic = TOPIC_PREFIX + "." + data.m_id + "." + m_sID + "." + TOPIC_SUFFIX;
            iDup++;
        }
        while(data.mData.containsKey(m_topic));
    }
}

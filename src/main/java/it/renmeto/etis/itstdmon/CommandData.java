/*
 * Bundles a command for a module with its parameter, the requesting peer and a request id, all set
 * by the constructor.
 */
package it.renmeto.etis.itstdmon;

import it.renmeto.itmware.Peer;

public class CommandData
{
    String m_sModuleID;
    String m_sCommand;
    String m_sParam;
    String m_sRequestID;
    Peer m_peer;

    CommandData(String strModuleID, String command, String param, Peer peer, String reqid)
    {
        m_sModuleID = strModuleID;
        m_sCommand = command;
        m_sParam = param;
        m_peer = peer;
        m_sRequestID = reqid;
    }
}

/*
 * Pairs a monitor object with the absolute millisecond deadline for its next alive.
 */
package it.renmeto.etis.monitor;

class MOPing
{
    MonitorObject m_origin;
    long m_pingOut;

    MOPing(MonitorObject origin, long out)
    {
        m_origin = origin;
        m_pingOut = out;
    }
}

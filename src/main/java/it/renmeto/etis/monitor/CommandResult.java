package it.renmeto.etis.monitor;

/***************************************************************************
 *  Monitor object command handler result.
 ***************************************************************************/
public class CommandResult
{
    private boolean m_result;
    private String  m_description;

    /**
     * Constructor
     *
     * @param result                true if command executed successfully
     * @param description           command result description
     */
    public CommandResult(boolean result, String description)
    {
        m_result = result;
        m_description = description;
    }

    /**
     * Get execution result.
     *
     * @return true when command completed successfully.
     */
    public boolean success()
    {
        return m_result;
    }

    /**
     * Get result description
     *
     * @return Command result description
     */
    public String description()
    {
        return m_description;
    }
}

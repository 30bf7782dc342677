/*
 * Implemented to run a named command with its parameter, reporting success and a description as a
 * CommandResult.
 */
package it.renmeto.etis.monitor;

/***************************************************************************
 *  Monitor object command callback handler
 ***************************************************************************/
public interface MOCHandler
{
    public CommandResult onCommand(String command, String param);
}

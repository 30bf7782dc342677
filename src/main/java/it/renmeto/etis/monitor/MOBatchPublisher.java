package it.renmeto.etis.monitor;

/**
 * Batch property publisher callback interface.  A monitored application may
 * register an instance of this interface in order to be notified when
 * properties which have been setup for periodic publication must be
 * published.<br>
 * <br>
 * The callback interface implementation has to extract the values to be
 * published from its internal data.
 */
public interface MOBatchPublisher
{
    /**
     * Receives no values. The implementation reads its own data and publishes from inside this
     * call.
     */
    public void OnBatchPublish();
}

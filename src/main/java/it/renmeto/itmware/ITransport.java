package it.renmeto.itmware;

/**
 * Interface for a ITMware transport layer.
 * 
 */
public interface ITransport {

	public void register(Peer peer);
	
	public void readyForRead(Peer peer);
	
	public void readyForWrite(Peer peer);
	
	public void closePeer(Peer peer);
	
	public void releaseMessage(TransportMessage tm);
	
}

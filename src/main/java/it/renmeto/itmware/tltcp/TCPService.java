/*
 * Shared base for the TCP accept and connect tasks. It holds the channel, observer, transport and
 * chunk pool they use to build peers, and requires a close that stops the task.
 */
package it.renmeto.itmware.tltcp;

import it.renmeto.itmware.ITransportObserver;
import it.renmeto.itmware.TransportLayer;
import it.renmeto.utility.ChunkPool;
import it.renmeto.utility.ITLogger;
import it.renmeto.utility.LoggerUser;

import java.nio.channels.SocketChannel;

public abstract class TCPService implements LoggerUser, Runnable {
	
	
	protected SocketChannel schannel;
	protected ITransportObserver observer;
	protected ITLogger m_logger			= null;
	protected TransportLayer transport;
	
	protected ChunkPool mChunkPool;
	
	
	/**
	 * schannel may be null, as the listening subclass passes.
	 */
	TCPService (ChunkPool chunkPool, 
			 	SocketChannel schannel, 
			 	TransportLayer transport,
			 	ITransportObserver observer) {
		this.schannel = schannel;
		this.observer = observer;
		this.transport = transport;
		this.mChunkPool = chunkPool;
	}
	
	public ITLogger getLogger () {
		return m_logger;
	}

	public void setLogger (ITLogger itl) {
		m_logger = itl;
	}

	abstract public void close ();
}

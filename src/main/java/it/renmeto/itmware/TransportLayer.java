package it.renmeto.itmware;

import it.renmeto.utility.ChunkPool;
import it.renmeto.utility.ITLogger;
import it.renmeto.utility.LoggerUser;

import java.util.LinkedList;

/**
 * This abstract class defines the methods required by a generic transport layer
 * in the itMware stack.
 * 
 */
public abstract class TransportLayer implements ITransport, LoggerUser {
    public static final int mode_NONE = 0;
    public static final int mode_SERVER = 1;
    public static final int mode_CLIENT = 2;

    /**
     * The current TL mode. Must be set during session setup (i.e. outgoing or
     * incoming connections).
     */
    protected int transport_mode = mode_NONE;
    /** A session observer needs to be associated right after creation! */
    protected ITransportObserver observer = null;
    /**
     * Fragmenting chunk pool. A reference is kept to ensure that fragment size
     * is set accordingly.
     */
    protected ChunkPool fragPool = null;
    protected ITLogger m_logger = null;

    public TransportLayer() {
        fillPool();
    }

    public TransportLayer(ChunkPool fragPool) {
        this.fragPool = fragPool;
        fillPool();
    }

    public TransportLayer(ChunkPool fragPool, ITransportObserver observer) {
        this.observer = observer;
        this.fragPool = fragPool;
        fillPool();
    }
    
    private LinkedList<TransportMessage> messagePool = new LinkedList<TransportMessage>();

    private void fillPool() {
    	for(int i=0;i<MAX_MSG_POOL_SIZE;i++) {
    		TransportMessage m = new TransportMessage(this);
    		messagePool.addFirst(m);
    	}
    }

    /** Set the listener associated to this TL instance. */
    public void setObserver(ITransportObserver observer) {
        this.observer = observer;
    }

    @Override
    public void setLogger(ITLogger l) {
        this.m_logger = l;
    }

    @Override
    public ITLogger getLogger() {
        return m_logger;
    }

    /**
     * Loads the transport layer having the given class
     * 
     * @param className Canonical name of the class to be loaded.
     */
    public static TransportLayer load(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        Class<?> cl = Class.forName(className);
        return (TransportLayer) cl.newInstance();
    }
    
    /**
     * Initialize the transport and configure it according to the given parameters.
     */
    public boolean initialize(ChunkPool fragPool, ITransportObserver observer, ITLogger logger, String config) throws TLException {
    	this.fragPool = fragPool;
    	this.observer = observer;
    	this.m_logger = logger;
    	return initialize(config);
    }

    abstract public boolean initialize(String config) throws TLException;
    abstract public void close() throws TLException;
    abstract public void open() throws TLException;

    /**
     * Forces the TransportLayer to reopen. After a successful
     * completion of this method, a new transport has been opened. If the
     * method has generated an exception, the TL is not in a known and usable
     * state.
     */
    abstract public void reopen() throws TLException;
    
    /**
     * Returns the currently operating connection mode.
     */
    public int getMode() { return transport_mode; }

	protected TransportMessage allocateMessage() {
		return allocateMessage(null);
	}

	private static final int MAX_MSG_POOL_SIZE = 256;
	
	/**
	 * Allocate a new message to be used. A call to releaseMessage
	 * must by all means follow this method in order to
	 * keep the memory area sane (at the expense of processing power, of course.)
	 */
	protected TransportMessage allocateMessage(Peer peer) {
		TransportMessage result;
		int waitCount = 0;
		
		try {
			synchronized(messagePool) {
				while(messagePool.isEmpty()) {
					waitCount++;
					messagePool.wait();
				}
				result = messagePool.removeFirst();
				result.peer = peer;
			}
		} catch (InterruptedException e) {
			ITLogger.error(this, "Wait interrupted while waiting for space on the transport layer message pool.");
			return null;
		}
		if(waitCount > 0) {
			ITLogger.debug(this, "Hitting transport message pool limit of " + MAX_MSG_POOL_SIZE + " messages " + waitCount + " times.");
		}
		return result;
	}

	/**
	 * Release a message allocated with allocateMessage back to the
	 * message pool.
	 */
	public void releaseMessage(TransportMessage msg) {
		msg.peer = null;
		if(msg.content.length > Definitions.DEFAULT_MESSGAGE_SIZE) {
			msg.content = new byte[Definitions.DEFAULT_MESSGAGE_SIZE];
		}
		synchronized(messagePool) {
			messagePool.addFirst(msg);
			messagePool.notify();
		}
	}
}

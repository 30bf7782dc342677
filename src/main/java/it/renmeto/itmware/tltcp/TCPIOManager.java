/*
 * Runs one selector thread that moves framed messages between peers' socket channels and their
 * chunked buffers. Other threads call register, readyForRead and readyForWrite, which only change
 * TCPData.selectOps, queue the peer and wake the selector. The loop in run drains that queue and
 * applies registrations and interest changes on the selector thread. Each ready key is served by
 * first writing any pending outbound message, prefixed by a header from prepareHeader, then
 * reading and splitting incoming bytes into chunks, with the decoder called once per complete
 * message. I/O failures cancel the key and report the peer to onDisconnect.
 */
package it.renmeto.itmware.tltcp;

import it.renmeto.itmware.ITransportObserver;
import it.renmeto.itmware.Peer;
import it.renmeto.itmware.SLDictionary;
import it.renmeto.utility.Chunk;
import it.renmeto.utility.ChunkPool;
import it.renmeto.utility.ChunkedBuffer;
import it.renmeto.utility.Gmt;
import it.renmeto.utility.ITLogger;
import it.renmeto.utility.LoggerUser;
import it.renmeto.utility.Time;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;


class TCPIOManager extends Thread implements LoggerUser {
	
	Selector selector;
	ITLogger m_logger;
	/**
	 * Set by terminate from another thread; run checks it after every select.
	 */
	boolean bTerminate			= false;
	ITransportObserver observer;
	ChunkPool chunkPool;
	/**
	 * Scratch space for building headers, used only by prepareHeader and writeOnPeer on the
	 * selector thread, and cleared after each copy.
	 */
	ByteBuffer sendBuffer;
	TCPDecoder decoder;
	/**
	 * Peers whose registration or interest set changed; any thread may add to it, but only run
	 * drains it.
	 */
	private ConcurrentLinkedQueue<Peer>  updatedPeers; 
	
	TCPIOManager (TCPDecoder tdc,
			ITransportObserver observer,
			ITLogger logger,
			ChunkPool chunkPool) {
		m_logger = logger;
		this.observer = observer;
		this.chunkPool = chunkPool;
		this.decoder = tdc;
		try {
			selector = Selector.open ();
		} catch (IOException e) {
			ITLogger.fatal (this, "[:TCPIOManager] Cannot create selector", e);
		}
		sendBuffer = ByteBuffer.allocateDirect (1500); 
		updatedPeers = new ConcurrentLinkedQueue<Peer> ();
	}
	
	/**
	 * A null selectKey tells run to register the channel for reading, with the peer attached,
	 * rather than update an existing key.
	 */
	public void register (Peer p) {
		TCPData data = (TCPData) p.transportData;
		data.selectOps = SelectionKey.OP_READ;
		data.selectKey = null;
		updatedPeers.add (p);
		selector.wakeup ();
			
	}
	
	/**
	 * The bit test avoids queueing the peer again when reading is already requested. The change
	 * takes effect when run drains the queue.
	 */
	public void readyForRead (Peer p) {
		TCPData data = (TCPData) p.transportData;
		
		if ((data.selectOps & SelectionKey.OP_READ) != SelectionKey.OP_READ) {
			data.selectOps |= SelectionKey.OP_READ;
			updatedPeers.add (p);
			selector.wakeup ();
		}
	}
	
	public void readyForWrite (Peer p) {
		TCPData data = (TCPData) p.transportData;
		
		// Locks the peer, as run and writeOnPeer do, so adding OP_WRITE cannot interleave with
		// their check of pending messages and the clearing of the bit.
		synchronized (p) {
			if ((data.selectOps & SelectionKey.OP_WRITE) != SelectionKey.OP_WRITE) {
				data.selectOps |= SelectionKey.OP_WRITE;
				updatedPeers.add (p);
				selector.wakeup ();
			}
		}
	}
	
	private void unreadyForWrite (Peer p) {
		TCPData data = (TCPData) p.transportData;
		
		synchronized (p) {
			// Called only from writeOnPeer on the selector thread, so it sets the key's interest
			// directly. It tests the key's current ops, not selectOps, before clearing.
			if ((data.selectKey.interestOps () & SelectionKey.OP_WRITE) != 0) {
				data.selectOps &= ~SelectionKey.OP_WRITE;
				data.selectKey.interestOps (data.selectOps);
			}
		}
	}
	public ITLogger getLogger () {
		return m_logger;
	}

	public String getSrcName () {
		return "TCPIO";
	}
	
	public void setLogger (ITLogger itl) {
		m_logger = itl;
	}
	
	public void terminate () {
		ITLogger.info (this, "[:terminate] Sending termination request.");
		bTerminate = true;
		// The wakeup makes a blocked select return so the loop sees the flag.
		selector.wakeup ();
	}

	@SuppressWarnings ("rawtypes")
	public void run () {
		int sel;
		Peer curPeer;
		
		ITLogger.info (this, "[:run] Started.");
		while (!bTerminate) {
		
			try {
				// Returns on ready keys or on wakeup; after a wakeup sel can be 0 while the queue
				// holds work.
				sel = selector.select ();
			} catch (IOException e) {
				ITLogger.error (this, "[:run] Cautgh I/O Error while selecting", e);
				break;
			}
			
			// First, we'll process all the outstanding peers wishing to be added 
			// to the list.
			if (bTerminate)
				break;
			curPeer = updatedPeers.poll ();
			while (curPeer != null) {
				TCPData tds = (TCPData) curPeer.transportData;				
				// A null key means the peer came through register and has no key yet. The peer is
				// attached so that ready keys lead back to it.
				if (tds.selectKey == null) {
					try {
						tds.selectKey = tds.schannel.register (selector,
								tds.selectOps,
								curPeer);
					} catch (ClosedChannelException e) {
						ITLogger.error (this, "[:run] Cannot register rules " + tds.selectOps + " for peer " + curPeer.getID ());
					}
				} else {
					try {
						// Drops OP_WRITE when neither a partly written message nor a ready one is
						// pending, so an idle writable socket does not keep waking select.
						synchronized (curPeer) {
							if (tds.writeBuffer == null && !curPeer.m_cbMessages.hasMessageReady ()) {
								tds.selectOps = tds.selectOps & ~SelectionKey.OP_WRITE;							
							}
						}
						tds.selectKey.interestOps (tds.selectOps); 
					} catch (CancelledKeyException e) {
						// Key already cancelled; nothing to update
					}
				}
				curPeer = updatedPeers.poll ();
			}			
			// With no ready keys, this round served only queued updates.
			if (sel == 0)
				continue;
			Set selected = selector.selectedKeys ();
			Iterator it = selected.iterator ();
			
			while (it.hasNext ()) {
				SelectionKey key = (SelectionKey) it.next ();
				if (key.attachment () == null) {
					ITLogger.error (this, "[:run] Selected a key without associated peer. " + key.toString ());
					continue;
				}
				if (!key.isValid ()) {
					observer.onDisconnect ((Peer) key.attachment (), null);
					continue;
				}
				try {
					servePeer (key,	(Peer) key.attachment ());
				} catch (CancelledKeyException e) {
					// The peer was closed by another thread while served
					observer.onDisconnect ((Peer) key.attachment (), null);
				}
			}
			
			// The selector does not remove handled keys from its selected set, so without this
			// clear they would be served again in the next round.
			selected.clear ();
		}
		ITLogger.info (this, "[:run] Terminating.");
		try {
			selector.close ();
		} catch (IOException e) {
			ITLogger.warn (this, "[:run] Cautgh I/O Error while closing the selector", e);
		}
	}
	
	private void servePeer (SelectionKey k, Peer p) {
		
		// Writing goes first. Reading is skipped once the session is marked closed, which a failed
		// write does.
		if  (k.isWritable ()) {			
			writeOnPeer (k, p);
		}
		if (p.sessionData != null)
			if (!p.sessionData.closed)
				if (k.isReadable ()) {
					readOnPeer (k, p);
				}
	}
	
	private void writeOnPeer (SelectionKey k, Peer p) {
		ChunkedBuffer cb;
		TCPData tcpData = (TCPData) p.transportData;
		int written, headerSize;
		boolean terminate = false;
		long ctot;
		
		cb = p.m_cbMessages;
		
		// With no message in progress, the buffer rotates to the next ready message and wraps it.
		// The wrapper stays in writeBuffer until it is fully sent.
		if (tcpData.writeBuffer == null) {
			cb.rotateDataBuffer ();
			tcpData.writeBuffer = ByteBuffer.wrap (cb.getDataBuffer (), 0, cb.getDataBufferLength ());
		}
		assert (tcpData.writeBuffer.remaining () > 0);
		ByteBuffer buf = tcpData.writeBuffer;
		// Original message is at buf
		ITLogger.debug (this, "[:writeOnPeer] Writing data from peer " + p.getID () + ":" + buf.remaining () + " bytes starting from " + buf.position ());
		
		// The header is built once per message, sized from the whole body, since none of it has
		// been written yet.
		if (tcpData.headerBuffer == null) {
			prepareHeader (p);
			sendBuffer.flip ();
			// Kept with the peer until all of it is written, as sendBuffer serves every peer
			tcpData.headerBuffer = ByteBuffer.allocate (sendBuffer.remaining ()).put (sendBuffer);
			tcpData.headerBuffer.flip ();
			sendBuffer.clear ();
		}
		if (tcpData.headerBuffer.hasRemaining ()) {
			headerSize = tcpData.headerBuffer.remaining ();
			ctot = 0;
			while (ctot < headerSize) {
				try {
					written = (int) tcpData.schannel.write (tcpData.headerBuffer);
				} catch (IOException e) {
					ITLogger.warn (this, "[:writeOnPeer] Cautgh I/O Error while writing the header for a message on peer " + p.getID(), e);
					k.cancel ();
					terminate = true;
					try {
						tcpData.socket.close ();
					} catch (IOException f) {
						ITLogger.warn (this, "[:writeOnPeer] Error while closing peer " + p.getID () + " after send error", f);
					}
					observer.onDisconnect (p, e);
					break;
				}
				// The socket's send buffer is full: return and resume on the next writable event,
				// with headerBuffer keeping its position.
				if (written <= 0) {
					return;
				}	
				ctot += written;
			}
			// After a failed header write the message is dropped: state is reset and the buffer is
			// told the message is consumed.
			if (terminate) {
				p.sessionData.closed = true;				
				tcpData.writeBuffer = null;
				tcpData.headerBuffer = null;
				cb.messageConsumed ();
				return;
			}
		}
			
		try {
			// A single write; if it is partial, buf keeps its position and the rest goes out on a
			// later writable event.
			written = tcpData.schannel.write (buf);
		} catch (IOException e) {
			ITLogger.warn (this, "[:writeOnPeer] Cautgh I/O Error while writing on peer " + p.getID(), e);
			k.cancel ();
			terminate = true;
			try {
				tcpData.socket.close ();
			} catch (IOException f) {
				ITLogger.warn (this, "[:writeOnPeer] Error while closing peer " + p.getID () + " after send error", f);
			}
			observer.onDisconnect (p, e);
			p.sessionData.closed = true;				
			tcpData.writeBuffer = null;
			tcpData.headerBuffer = null;
			cb.messageConsumed ();
			return;
		}
		ITLogger.debug (this, "[:writeOnPeer] Wrote " + written + " to peer" + p.getID ());
		if (written <= 0) {
			return;
		}
		// With the whole message sent, OP_WRITE is removed under the peer lock only when nothing
		// else waits, then the per-message state is reset.
		if (buf.remaining () == 0) {
			synchronized (p) {
				if (!cb.hasMessageReady ()) {
					unreadyForWrite (p);
				}
			}
			tcpData.sentmsg++;
			observer.onSendComplete (p); 
			cb.messageConsumed ();
			tcpData.writeBuffer = null;
			tcpData.headerBuffer = null;
		}
	}
	
	/**
	 * Appends the header for the current writeBuffer to sendBuffer: SOH, the timestamp tag and
	 * time bytes, STX, the body length as four little-endian bytes, then its bitwise complement
	 * the same way. For 300 bytes (0x12C) the length bytes are 2C 01 00 00 and the complement
	 * bytes are D3 FE FF FF. parseHeader accepts a header only when both agree.
	 */
	private void prepareHeader (Peer p) {
		Time t;
		int length;
		int nlength;
		
		length = ((TCPData) p.transportData).writeBuffer.remaining ();		
		sendBuffer.put (SLDictionary.SOH);
		sendBuffer.put (SLDictionary.PH_TIMESTAMP);
		t = new Time (Gmt.getGMTTime ());
		byte [] pubTime = t.toBytes ();
		sendBuffer.put (pubTime);
		sendBuffer.put (SLDictionary.STX);
		sendBuffer.put ((byte) length);
		sendBuffer.put ((byte) (length >> 8));
		sendBuffer.put ((byte) (length >> 16));
		sendBuffer.put ((byte) (length >> 24));
		nlength = ~length;
		sendBuffer.put ((byte) (nlength));
		sendBuffer.put ((byte) (nlength >> 8));
		sendBuffer.put ((byte) (nlength >> 16));
		sendBuffer.put ((byte) (nlength >> 24));
	}
		
	/**
	 * Reads once into the peer's readBuffer, then walks it as a state machine on
	 * TCPData.waitingFor: zero means a header is sought, otherwise body bytes fill chunks until
	 * waitingFor bytes are in. Every chunk goes into the peer's inputBuffer, and the decoder is
	 * called after each last fragment, so one read can complete several messages.
	 */
	private void readOnPeer (SelectionKey k, Peer p) {
		int readAtOnce;
		int readCount;
		ByteBuffer buf;
		TCPData tds = (TCPData) p.transportData;		
		boolean bRead;
		Chunk curChunk;
		ChunkedBuffer cb = ((TCPData) p.transportData).inputBuffer;
		readCount = 0;
		
		try {
			ITLogger.debug (this, "[:readOnPeer] Reading data from peer " + p.getID ());
			buf = tds.readBuffer;
			// Reading resumes at the current position, after any bytes kept from the previous
			// call, and may fill up to capacity.
			buf.limit (buf.capacity ());
			readAtOnce = (int) tds.schannel.read (buf);
			ITLogger.debug (this, "[:readOnPeer] Read " + readAtOnce + " bytes from peer " + p.getID ());
			// A read of -1 means the stream has ended.
			if (readAtOnce < 0) {
				// Ok, other side cleanly closed the connection
				ITLogger.info (this, "[:readOnPeer] Peer " + p.getID () + " cleanly closed the connection.");
				observer.onDisconnect (p, null);
				k.cancel ();
				return;
			}
			buf.flip ();
			while (buf.remaining () > 0) {
				// Coordinates a message reception
				if (tds.waitingFor == 0) {
					ITLogger.debug (this, "[:readOnPeer] Trying to parse the header of peer " + p.getID ());
					// parseHeader rewinds the buffer and stops just after the length complement,
					// so that position marks the header's end.
					bRead = tds.parseHeader ();
					if (bRead) {
						ITLogger.debug (this, "[:readOnPeer] Header parsed from peer " + p.getID () + "; expecting " + tds.waitingFor + " bytes.");
						tds.receivedCount = 0;
						curChunk = chunkPool.allocChunk ();
						// Everything from the buffer start through the header, including bytes
						// before STX, becomes a first chunk that is not the last fragment. Compact
						// and flip then leave the remaining body bytes at index 0.
						curChunk.size = buf.position ();
						curChunk.isLastFragment = false;
						buf.rewind ();
						buf.get (curChunk.data, 0, curChunk.size);
						cb.addChunk (curChunk);
						buf.compact ();
						buf.flip ();
					} else {
						// Moving position to limit makes the next read append after the partial
						// header bytes instead of overwriting them.
						ITLogger.debug (this, "[:readOnPeer] Not enough data to parse header from peer " + p.getID ());
						// No, the header was not available -- terminate this iteration
						// After updating the counters...
						buf.position (buf.limit ());
						// A full buffer with no header in it is dropped, so that reading goes on
						if (buf.limit () == buf.capacity ())
							buf.clear ();
						assert (buf.position () < buf.capacity ());
						break;
					}
				} else {
					curChunk = chunkPool.allocChunk ();
					// Example: with waitingFor 300, receivedCount 200 and 150 bytes buffered, the
					// sum is 350, so a 100-byte last chunk is taken and 50 bytes stay compacted at
					// the start for the next header.
					int toReceive = tds.receivedCount + buf.remaining ();
					if (toReceive >= tds.waitingFor) {
						// We have the complete message, terminate.
						curChunk.size = tds.waitingFor - tds.receivedCount;
						curChunk.isLastFragment = true;
						buf.get (curChunk.data, 0, curChunk.size);
						buf.compact ();
						buf.flip ();
						// Zero makes the loop look for the next header in the leftover bytes.
						tds.waitingFor = 0;
						readCount ++;
						cb.addChunk (curChunk);
						decoder.onMessageComplete (p);
					} else {
						// We only have some data
						tds.receivedCount = toReceive;
						// Partial body: all buffered bytes become one chunk and the buffer is
						// cleared, since none of them belong to a later message.
						curChunk.size = buf.remaining ();
						curChunk.isLastFragment = false;
						buf.get (curChunk.data, 0, curChunk.size);
						buf.clear ();
						cb.addChunk (curChunk);
						break;
					}
				}
			}
			ITLogger.debug (this, "[:readOnPeer] Leaving after having parsed " + readCount + " messages, with " + buf.remaining () + " bytes remaining in the buffer." );
		} catch (ClosedByInterruptException e) {
			// An interrupt, or a close from another thread, ends the peer without an exception
			// passed to the observer.
			ITLogger.info (this, "[:readOnPeer] Thread interrutped while reading on peer " + p.getID ());
			k.cancel ();
			observer.onDisconnect (p, null);
		} catch (AsynchronousCloseException e) {
			ITLogger.info (this, "[:readOnPeer] Channel closed while reading on peer " + p.getID ());
			k.cancel ();
			observer.onDisconnect (p, null);
		} catch (IOException e1) {
			// Other I/O errors also close the socket and pass the exception on.
			ITLogger.warn (this, "[:readOnPeer] Cautgh I/O Error while reading on peer " + p.getID(), e1);
			k.cancel ();
			try {
				tds.socket.close ();
			} catch (IOException e) {
				ITLogger.warn (this, "[:readOnPeer] Error while closing peer " + p.getID () + " after read error", e);
			}
			observer.onDisconnect (p, e1);
		}
	}

}

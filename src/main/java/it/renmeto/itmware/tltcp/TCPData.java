package it.renmeto.itmware.tltcp;

import it.renmeto.itmware.Definitions;
import it.renmeto.itmware.SLDictionary;
import it.renmeto.itmware.TransportData;
import it.renmeto.utility.ChunkPool;
import it.renmeto.utility.ChunkedBuffer;
import it.renmeto.utility.LittleEndian;

import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class TCPData extends TransportData {
	
	public Socket 			socket; 
	public SocketChannel 	schannel; 
	public SelectionKey 	selectKey	= null; 
	
	ChunkedBuffer 	inputBuffer;
	
	public int waitingFor				= 0;		// Expected length of the incoming message
	public int receivedCount			= 0;		// Number of bytes already received.
	public int headerSize				= 0;		// Size of a header
	public int sentmsg					= 0;		// Sent messages
	public int messageType				= 0;		// Type of the incoming message
	public ByteBuffer readBuffer; 					// Parameters for reading
	public ByteBuffer writeBuffer		= null;		// Parameters for writing
	public ByteBuffer headerBuffer		= null;		// Header of the message being written
	public int selectOps				= 0;		// Select Operations expected by the socket
	byte [] bufPubTime					= new byte [8];
													
	TCPData (ChunkPool cp, SocketChannel schannel) {
		this.schannel = schannel;
		this.socket = schannel.socket ();
		this.readBuffer = ByteBuffer.allocateDirect (Definitions.FRAGMENT_SIZE);
		this.inputBuffer = new ChunkedBuffer (cp);
	}
	
	public String getDescription () {
		return socket.getInetAddress ().toString ();
	}
	
	public boolean parseHeader () {
		boolean bParsed = false;
		byte cur;
		int length, nlength;
		
		readBuffer.rewind ();
		
		while (!bParsed) {
			try {								
				do {
					if (!readBuffer.hasRemaining ())
						return false;
					readBuffer.mark ();
					cur = readBuffer.get ();
				} while (cur != SLDictionary.STX);
				
				if (cur != SLDictionary.STX) {
					readBuffer.reset ();
					cur = readBuffer.get ();
					readBuffer.mark ();
					cur = readBuffer.get ();
					continue; // Try next
				}
				length = LittleEndian.makeInt (readBuffer.get (), readBuffer.get (), 
											   readBuffer.get (), readBuffer.get ());
				nlength = LittleEndian.makeInt (readBuffer.get (), readBuffer.get (), 
											    readBuffer.get (), readBuffer.get ());
				nlength = ~nlength;
				if (length == nlength) {
					waitingFor = length & 0x7fffffff;
					return true;
				}
				// Past the false marker only: the next byte may be the real one
				readBuffer.reset ();
				cur = readBuffer.get ();
				continue;
			// Not enough data for a complete header
			} catch (BufferUnderflowException e) {
				break;
			}
		}
		return bParsed;
	}
	
}

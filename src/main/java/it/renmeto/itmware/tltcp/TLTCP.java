/*
 * Turns a TCP connection into a message transport: initialize reads a config section and sets the
 * layer up as server or client, open starts an I/O manager thread and a connection service thread,
 * and close stops both. Received bytes arrive through the TCPDecoder callback onMessageComplete,
 * which finds the SOH byte, collects optional parameters up to STX, checks a length header, and
 * splits the frame into one or more packages, decompressing them with LZO1X when flagged. Each
 * package is bounds-checked by isWellFormed and turned into a TransportMessage by
 * processSingleMessage, then handed to the observer. strBuffer and timestampBuffer are reused by
 * every decode call without locking, and initialize or a configAs method must run before open.
 */
package it.renmeto.itmware.tltcp;

import it.renmeto.itmware.ITransportObserver;
import it.renmeto.itmware.Peer;
import it.renmeto.itmware.SLDictionary;
import it.renmeto.itmware.TLException;
import it.renmeto.itmware.TransportLayer;
import it.renmeto.itmware.TransportMessage;
import it.renmeto.utility.ChunkPool;
import it.renmeto.utility.ChunkedBuffer;
import it.renmeto.utility.ConfigManager;
import it.renmeto.utility.ITLogger;
import it.renmeto.utility.LittleEndian;
import it.renmeto.utility.StringBufferNoSync;
import it.renmeto.utility.Time;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.lzo.Int;
import org.lzo.Lzo1xDecompressor;

/**
 * Realize the TCP Transport Layer
 */
public class TLTCP extends TransportLayer implements TCPDecoder {
      // Public Data
   //--------------------------------------------------------------------------------
      public static final int BINARY_PROTOCOL=1;
      public static final int ASCII_PROTOCOL =2;
   // Private Data
   //--------------------------------------------------------------------------------
      private TCPService connService;                 // Connection Service
      /**
       * Non-null exactly between a successful open and the next close; open and close use it to
       * tell whether the layer is running.
       */
      private Thread connTh;               //Connection Thread
      /**
       * Created in open and cleared in close; register, readyForRead and readyForWrite forward to
       * it, so they need the layer to be open.
       */
      private TCPIOManager iomanager;                  // Manager I/O
      /**
       * One decompressor instance serves every compressed multi-package frame.
       */
      private final Lzo1xDecompressor decompressor = new Lzo1xDecompressor();
      /**
       * A pool of its own (1024, 64) handed to the server or client connection, separate from the
       * pool passed to the superclass.
       */
      private ChunkPool mChunkPool;                  // data pool manager
      /**
       * Remembered by initialize so that reopen can run the same configuration again.
       */
      private String sCfgSection;
      /**
       * Scratch buffer for the parameter string and the three header fields; each use ends with
       * clean() so the next field starts empty.
       */
      StringBufferNoSync strBuffer;   // Internal Buffer
      /**
       * Eight-byte scratch for the timestamp, filled before Time.fromBytes reads it.
       */
      byte[] timestampBuffer;       // Internal timestamp buffer.
   // Constructor
   //--------------------------------------------------------------------------------
      public TLTCP() {
         // Passes a null pool and null observer to the superclass.
         super(null, null);
         connService=null;
         strBuffer=new StringBufferNoSync();
         timestampBuffer=new byte[8];
         connTh=null;
         mChunkPool = new ChunkPool(1024, 64);
      }
      public TLTCP(ChunkPool bufPool, ITransportObserver observer) {
         super(bufPool, observer);
         connService=null;
         strBuffer=new StringBufferNoSync();
         timestampBuffer=new byte[8];
         connTh=null;
         mChunkPool = new ChunkPool(1024, 64);
      }
   // Overloaded Methods
   //--------------------------------------------------------------------------------
      @Override
         public String getSrcName() { return "TLTCP"; }
   // Public Methods
   //--------------------------------------------------------------------------------
      /**
       * Initialize the transport layer acting as server
       *
       * @param port Listening port
       * @param sEncryption Encryption method (null or empty = no encryption)
       *
       * @return true once the server connection service is configured
       */
      public boolean configAsServer(int port, String sEncryption) throws TLException {
         ServerSocketChannel servconnSock;
         // The mode is set before the socket work, so it is already mode_SERVER if opening or
         // binding throws.
         transport_mode=mode_SERVER;
         TCPServerConn servConn=null;
         try {
            // Encryption method detection...
            if((sEncryption != null) && (sEncryption.length() != 0)) {
               // Try SSL support
               if(sEncryption.equalsIgnoreCase("SSL"))
                  throw new TLException("SSL support is TODO");
               else
                  throw new TLException("Unknown encryption method: '"+sEncryption+"'."+
                        " Only SSL is currently supported!");
            } else {
               // Plain server socket
               servconnSock=ServerSocketChannel.open();
               // Bind the listener port
               servconnSock.socket().bind(new InetSocketAddress(port));
               // Only the no-encryption branch reaches here; any non-empty encryption value throws
               // before a socket is opened.
               ITLogger.info(this,"[:initialize] Using plain server socket");
            }
         } catch(SocketException ex) {
            ITLogger.fatal(this,"Cannot initialize TLTCP: "+ex.getMessage());
            throw new TLException("Cannot initialize TLTCP: "+ex.toString());
         } catch(IOException ioex) {
            ITLogger.fatal(this,"Cannot initialize TLTCP: "+ioex.getMessage());
            throw new TLException("Cannot initialize TLTCP: "+ioex.toString());
         }
         // The connection service wraps the bound listening channel and reports to this layer as
         // its decoder.
         servConn=new TCPServerConn(this.mChunkPool, servconnSock,this, this.observer);
         servConn.setLogger(getLogger());
         connService=servConn;
         transport_mode=mode_SERVER;
         ITLogger.info(this, "TCP transport layer initialized in SERVER mode...");
         return true;
      }

      /**
       * Configure Transport Layer acting as client
       *
       * @param servAddress Server Address
       * @param port Listening port
       * @param sEncryption Encryption method (null or empty = no encryption)
       *
       * @return true once the client connection service is configured
       */
      public boolean configAsClient(String servAddress, int port,
            String sEncryption) throws TLException {
         SocketChannel connChannel;
         TCPClientConn connToServ;
         try {
            // Encryption method detection...
            if((sEncryption != null) && (sEncryption.length() != 0)) {
               // Support for SSL
               if(sEncryption.equalsIgnoreCase("SSL"))
                  throw new TLException("SSL support is TODO");
               else
                  throw new TLException("Unknown encryption method: '"+sEncryption+"'."+
                        " Only SSL is currently supported!");
            } else {
               // Plain client socket
               connChannel = SocketChannel.open();
               // Nagle and keep-alive are set on the socket before the connection object is built.
               ITLogger.info(this,"Opening plain client socket " + 
                     servAddress + ':' + port);
               // Disable Nagle; packet will be sent as soon as possible
               connChannel.socket().setTcpNoDelay(true);
               // Send keep-alive messages to detect broken connections
               connChannel.socket().setKeepAlive(true);
            }
         }
         catch(SocketException ex) {
            ITLogger.warn(this,"Cannot initialize TLTCP: "+ex.getMessage());
            throw new TLException("Cannot initialize TLTCP: "+ex.toString());
         }catch(IOException ioex) {
            ITLogger.fatal(this,"Cannot initialize TLTCP: "+ioex.getMessage());
            throw new TLException("Cannot initialize TLTCP: "+ioex.toString());
         }
         // TCP Client Connection instantiated
         connToServ=new TCPClientConn(this.mChunkPool, connChannel, this, this.observer);
         connToServ.setLogger(getLogger());
         // Configure the server address the client uses
         connToServ.config(servAddress,port);
         // The client connection only takes over as connService once config has received the
         // address and port.
         this.connService=connToServ;
         transport_mode=mode_CLIENT;
         ITLogger.info(this, "TCP transport layer initialized in CLIENT mode...");
         return true;
      }

      // Initalize the Transport Layer
      //-------------------------------------------------------------------------
      @Override
         public boolean initialize(String sCfgSection) throws TLException {
            String sConnStr= null;
            String sEncryption= null;
            this.sCfgSection=sCfgSection;
            // Read Configuration source
            try {
               // A missing Connection property becomes a TLException naming the section and key.
               sConnStr=ConfigManager.getStringProperty(sCfgSection, "Connection");
            } catch(Exception ex) {
               throw new TLException("Check your property "+sCfgSection+"/"+"Connection");
            }
            try {
               // Encryption is optional; when it cannot be read the layer falls back to a plain
               // socket.
               sEncryption=ConfigManager.getStringProperty(sCfgSection, "Encryption");
            } catch(Exception ex) {
               sEncryption=null;
               ITLogger.info(this,"[:initialize] Property "+sCfgSection+"/"+"Encryption"+
                     " not setted: using plain socket");
            }
            // No colon means the whole value is a port and the layer listens, so "9000" gives a
            // server on port 9000. Otherwise the text before the first colon is the address and
            // the rest the port, so "host:9000" gives a client. A non-numeric port makes
            // Integer.parseInt throw NumberFormatException, which is not wrapped in TLException.
            if(sConnStr.indexOf(":")==-1) {
               // Acting as server
               if (!configAsServer(Integer.parseInt(sConnStr),sEncryption)) {
                  return false;
               }
            } else {
               // Acting as client
               if (!configAsClient(sConnStr.substring(0,sConnStr.indexOf(":")),
                        Integer.parseInt(sConnStr.substring(sConnStr.indexOf(":")+1)),sEncryption))
                  return false;
            }
            // Reached only after a configAs method has returned true.
            return true;
         }

      /**
       * Open the transport for writing & reading.
       *
       * @exception TLException thrown when you open the transport layer without any configuration run before
       */
      @Override
         public void open() throws TLException {
            // open needs a prior initialize or configAs call, which sets transport_mode.
            if (transport_mode == mode_NONE)
               throw new TLException("TLTCP not initialized at open() call");
            /*
             * Startup IO Manager thead
             */
            if (connTh == null) {
               ITLogger.info(this, "[:open] Starting TLTCP...");
               // The I/O manager is started before the connection service thread, so the peer
               // calls forwarded to it have a target.
               iomanager = new TCPIOManager(this, this.observer, m_logger, this.fragPool);
               iomanager.start();
               ITLogger.debug(this, "[:open] Starting connection service...");
               // connService is used as a Runnable and runs on its own thread.
               connTh = new Thread(connService);
               connTh.start();
            } else {
               // A second open while running only logs; threads are not restarted.
               ITLogger.warn(this,"[:open] Re-called, but already started...");
            }
         }
      @Override
         public void reopen() throws TLException {
            // Relies on sCfgSection from an earlier initialize and rebuilds the connection service
            // before opening again.
            initialize(sCfgSection);
            open();
         }
      /**
       * Close the transport layer
       */
      @Override
         public void close() throws TLException {
            if (connTh != null) {
               ITLogger.info(this,"[:close] Closing TCP Transport layer...");
               // Stops in this order: close the service, interrupt its thread, ask the I/O manager
               // to terminate, then wait for both threads.
               connService.close();
               try {
                  connTh.interrupt();
                  iomanager.terminate();
                  connTh.join();
                  // When close runs on the I/O manager's own thread, joining it would wait
                  // forever, so that join is skipped.
                  if(iomanager.getId()!=Thread.currentThread().getId())
                     iomanager.join();
               } catch (InterruptedException ie) {
                  ITLogger.warn(this,"Interrupted while waiting for clean termination...");
               }
               // Clearing both references lets a later open start fresh threads.
               connTh=null;
               iomanager=null;
            } else {
               ITLogger.warn(this,"[:close] Called, but currently not open...");
            }
         }
      /**
       * Wake up execution on selector on readable message request
       *
       * @param peerToRead Peer to be Readed
       */
      @Override
         public void readyForRead(Peer peerToRead) {
            // Hands the peer to the I/O manager's selector handling.
            iomanager.readyForRead(peerToRead);
         }

      /**
       * Wake up execution on selector on writeable message request
       *
       * @param peerToWrite Peer to be Written
       */
      @Override
         public void readyForWrite(Peer peerToWrite) {
            // Same forwarding as readyForRead, for write interest.
            iomanager.readyForWrite(peerToWrite);
         }

      /**
       * Request registration of a peer on selector
       *
       * @param peerToReg Peer to be registered
       */
      @Override
         public void register(Peer peerToReg) {
            // Registration is done by the I/O manager, not here.
            iomanager.register(peerToReg);
         }


      /**
       * Request to close the specified Peer
       *
       * @param closedPeer Peer to be closed
       */
      @Override
         public void closePeer(Peer closedPeer) {
            // Expects the peer's transportData to be a TCPData. A failing close is only logged,
            // and the peer is left as it is.
            TCPData pData=((TCPData)(closedPeer.transportData));
            try {
               pData.schannel.close();
            } catch (IOException ex) {
               ITLogger.warn(this,"[:closePeer] Cannot close peer "+closedPeer.getID()+" on explicit request.");
            }
         }

      /**
       * Callback on a decoded message
       *
       * @param decodedPeer Peer that receives the message
       */
      @Override
         public void onMessageComplete(Peer decodedPeer) {
            // i scans buff and len is the number of valid bytes in the current message.
            int i,len;
            m_logger.debug("[:onMessageComplete] decoding from peer " + decodedPeer.getID());
            String sParameters = null;
            // Each peer has its own chunked input buffer, read through the peer's TCPData.
            ChunkedBuffer inputBuffer = ((TCPData )(decodedPeer.transportData)).inputBuffer;

            byte[] buff;

            try {
               // The buffered chunks are rotated so that the message can be read from one array,
               // buff, with len valid bytes.
               inputBuffer.rotateDataBuffer();
               len = inputBuffer.getDataBufferLength();
               buff = inputBuffer.getDataBuffer();
               i = 0;
            }
            catch(ArrayIndexOutOfBoundsException ex) {
               // It's better to treat this exception to avoid a thread death
               ITLogger.warn(this,"[:onMessageComplete] "+ex.toString());
               // Returning here leaves the input buffer unconsumed.
               return;
            } catch(java.lang.ExceptionInInitializerError ex) {
               ITLogger.warn(this,"[:onMessageComplete] "+ex.toString());
               return;
            }
            /*
             * Ok. Data has been received. Look for the SOH (0x01) byte that starts the frame.
             */
            for(;i<len;i++)
               if (buff[i]==SLDictionary.SOH)
                  break;
            // With no SOH anywhere the whole buffered message is dropped.
            if(i==len) {
               m_logger.warn("[:onMessageComplete] Received invalid message (SOH missing)");
               // We discard  the message and read the next bytes
               inputBuffer.messageConsumed();
               return;
            }
            // Steps past SOH so parameter collection starts on the next byte.
            i++;
            // The loop repeats only when a STX byte turns out not to start a valid header and is
            // kept as a parameter byte.
            while (true) {
               // Get the parameters string if present, up to the STX (0x02) byte
               for(;(i<len && buff[i]!=SLDictionary.STX);i++)
                  strBuffer.append(buff[i]);

               // Without STX no header can be found, so the collected parameters and the buffer
               // are both discarded.
               if (i == len) {
                  m_logger.warn("[:onMessageComplete] Received invalid message (STX missing)");
                  strBuffer.clean();
                  inputBuffer.messageConsumed();
                  return;
               }
               // Saved so that scanning can go back to this STX if the header check fails.
               int startBufIndex = i;
               i++;
               // The header needs 8 bytes after STX: a 4-byte length and a 4-byte check.
               if (len - i < 8) {
                  m_logger.warn("[:onMessageComplete] Received invalid message (header truncated)");
                  strBuffer.clean();
                  inputBuffer.messageConsumed();
                  return;
               }
               // Length followed by its bitwise complement as a check
               int messageLen = LittleEndian.makeInt(buff[i++],buff[i++],buff[i++],buff[i++]);
               // The check must equal the bitwise complement of the length: a length of 10
               // (0x0000000A) needs a check of 0xFFFFFFF5, which is -11.
               int messageLenCheck=LittleEndian.makeInt(buff[i++],buff[i++],buff[i++],buff[i++]);
               // On a mismatch, i returns to the STX, the STX is appended to the parameters, and
               // the search for the next STX continues.
               if (messageLenCheck != ~messageLen) {
                  // Not a valid header: the STX byte belongs to the parameters
                  i = startBufIndex; strBuffer.append(buff[i++]); continue;
               }

               // sParameters stays null when nothing came between SOH and STX.
               if(strBuffer.length() != 0) {
                  sParameters= strBuffer.toString();
                  strBuffer.clean();
               }
               // The top bit of the length flags a frame that holds several packages; the low 31
               // bits are its size.
               boolean isMultipackage = (messageLen & 0x80000000) != 0;
               if (isMultipackage) {
                  m_logger.debug("[:onMessageComplete] Decoding multiple message.");
                  // A multi-package frame needs one more 4-byte word after the length check.
                  if (len - i < 4) {
                     m_logger.warn("[:onMessageComplete] Received invalid message (package header truncated)");
                     inputBuffer.messageConsumed();
                     return;
                  }
                  // The top bit of this word marks compression, and the low 31 bits give the
                  // uncompressed size. Without that bit, the same word is the first package's
                  // length.
                  int packageHeader = LittleEndian.makeInt(buff[i++],buff[i++],buff[i++],buff[i++]);
                  boolean isCompressed = (packageHeader & 0x80000000) != 0;

                  if(isCompressed) {
                     // A header of 0x80000400, for example, means compressed data with an
                     // uncompressed size of 1024.
                     int ucompsize = packageHeader & 0x7fffffff;
                     m_logger.debug("[:onMessageComplete] Decompressing message originally long " + ucompsize);
                     // LZO1X gives at most 256 bytes for each compressed byte
                     if (ucompsize > (long) (len - i) * 256) {
                        m_logger.warn("[:onMessageComplete] Received invalid message (uncompressed size exceeds what the data can hold)");
                        inputBuffer.messageConsumed();
                        return;
                     }
                     byte[] uncompressed = new byte[ucompsize];
                     final Int uncompressedSize = new Int();
                     // Everything from i to the end of the received data is treated as the
                     // compressed stream.
                     int err = decompressor.decompress(buff, i, len - i, uncompressed, 0, uncompressedSize);
                     if(err != 0) {
                        ITLogger.error(this, "TLC009W\t[:onMessageComplete]\t"+
                              "Error decompressing stream messages. Err code: "+err);
                        inputBuffer.messageConsumed();
                        return;
                     }
                     // The decompressed size must match the declared size exactly, or the frame is
                     // dropped.
                     if (ucompsize != uncompressedSize.intValue()) {
                        ITLogger.error(this, "TLC010W\t[:onMessageComplete]\t"+
                              "Error decompressing stream messages. Uncompressed buffer size: "+
                              uncompressedSize.intValue()+" expected size:"+ucompsize);
                        inputBuffer.messageConsumed();
                        return;
                     }
                     // From here the loop walks packages in the decompressed array, from 0 to its
                     // full size.
                     buff = uncompressed;
                     messageLen = ucompsize;
                     i = 0;
                  } else {
                     // The header just read is the first package length
                     i -= 4;
                     if ((messageLen & 0x7fffffff) > len - i) {
                        m_logger.warn("[:onMessageComplete] Received invalid message (length exceeds data)");
                        inputBuffer.messageConsumed();
                        return;
                     }
                     messageLen = (messageLen & 0x7fffffff) + i;
                  }

                  int packageLength;
                  // Each package is a 4-byte length followed by its body. A bad length stops the
                  // loop, but packages already processed have been delivered.
                  for(; i < messageLen; i+=packageLength) {
                     if (messageLen - i < 4) {
                        m_logger.warn("[:onMessageComplete] Received invalid message (package length truncated)");
                        break;
                     }
                     packageLength = LittleEndian.makeInt(buff[i++],buff[i++],buff[i++],buff[i++]);
                     if (packageLength < 0 || packageLength > messageLen - i) {
                        m_logger.warn("[:onMessageComplete] Received invalid message (package length exceeds data)");
                        break;
                     }
                     processSingleMessage(decodedPeer, buff, sParameters, i, packageLength);
                  }
               } else {
                  // A negative length or one longer than the remaining data rejects a
                  // single-package frame.
                  if (messageLen < 0 || messageLen > len - i) {
                     m_logger.warn("[:onMessageComplete] Received invalid message (length exceeds data)");
                     inputBuffer.messageConsumed();
                     return;
                  }
                  processSingleMessage(decodedPeer, buff, sParameters, i, messageLen);
               }
               // Every successful path consumes the whole buffered message, including any bytes
               // after the frame.
               inputBuffer.messageConsumed();
               return;
            }
         }

      /**
       * Package layout: three fields, each a length byte followed by that many bytes (cookie, tid,
       * messageType), then an 8-byte timestamp; the rest is content.
       */
      private void processSingleMessage(Peer decodedPeer, byte[] buff, String sParameters, int startIndex, int length) {
         TransportMessage incoming;
         int i, len;
         // isWellFormed runs first, so the reads below stay inside the package.
         if (!isWellFormed(buff, startIndex, length)) {
            m_logger.warn("[:processSingleMessage] Received invalid message (fields exceed length)");
            return;
         }
         // The rest of the message is valid. We can start to decode the data
         i = startIndex;
         len = length;
         incoming = allocateMessage();
         incoming.peer=decodedPeer;
         // Other Basic infos, each one prefixed by its length byte
         short cookieLen = (short) buff[i++];
         len--;
         for (int k = 0; k < cookieLen; k++) {
            // Each byte becomes one char directly, with no charset decoding.
            strBuffer.append((char) buff[i++]);
            len--;
         }
         incoming.cookie=strBuffer.toString();
         strBuffer.clean();
         short tidLen = (short) buff[i++];
         len--;
         for (int k = 0; k < tidLen; k++) {
            strBuffer.append((char) buff[i++]);
            len--;
         }
         incoming.tid=strBuffer.toString();
         strBuffer.clean();
         short typeLen = (short) buff[i++];
         len--;
         for (int k = 0; k < typeLen; k++) {
            strBuffer.append((char) buff[i++]);
            len--;
         }
         incoming.messageType=strBuffer.toString();
         strBuffer.clean();
         // Compute Message timestamp
         System.arraycopy(buff,i,timestampBuffer,0,8);
         incoming.timestamp=new Time();
         incoming.timestamp.fromBytes(timestampBuffer);
         i+=8;
         len-=8;
         // Return the parameters
         incoming.parameters=sParameters;
         // len has been reduced by every header byte read. A 30-byte package with fields 1+3, 1+2
         // and 1+4 bytes plus an 8-byte timestamp leaves 10 content bytes.
         incoming.length=len;
         // Grow the content buffer if needed and copy the content
         if (incoming.content.length < incoming.length) {
            incoming.content = new byte[incoming.length];
         }
         System.arraycopy(buff,i,incoming.content,0,incoming.length);

         // Send the message to output
         observer.onMessageIncoming(incoming);
      }

      /**
       * Walks the same layout as processSingleMessage without building anything, and returns false
       * if any read would go past start+length.
       */
      private static boolean isWellFormed(byte[] buff, int start, int length) {
         // Comparing length with buff.length - start keeps start+length from overflowing.
         if (start < 0 || length < 0 || start > buff.length || length > buff.length - start)
            return false;
         int end = start + length;
         int i = start;
         // One pass for each of the three length-prefixed fields.
         for (int f = 0; f < 3; f++) {
            if (i >= end)
               return false;
            int fieldLen = buff[i++];
            if (fieldLen > 0)
               i += fieldLen;
            if (i > end)
               return false;
         }
         // At least 8 bytes must remain for the timestamp; the content after it may be empty.
         return end - i >= 8;
      }
}

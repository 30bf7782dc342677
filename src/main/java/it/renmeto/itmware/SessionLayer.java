package it.renmeto.itmware;

import it.renmeto.utility.ChunkPool;
import it.renmeto.utility.ChunkedBuffer;
import it.renmeto.utility.ConfigManager;
import it.renmeto.utility.ITLogger;
import it.renmeto.utility.LoggerUser;
import it.renmeto.utility.TVMCodingException;
import it.renmeto.utility.TagSet;
import it.renmeto.utility.TagValueMap;
import it.renmeto.utility.Time;
import it.renmeto.utility.Value;
import it.renmeto.utility.value.BaseValue;

import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * This abstract class defines the methods required by a generic session layer
 * in the itMware stack.
 * 
 */
public abstract class SessionLayer implements ITransportObserver, LoggerUser {
    private ChunkPool chunkPool = new ChunkPool(Definitions.FRAGMENT_SIZE, Definitions.DEFAULT_FRAGMENT_INIT_COUNT);

    TransportLayer transport = null;

    Random random = new Random();

    protected ITLogger m_logger;

    @Override
    public String getSrcName() {
        return "SL";
    }

    @Override
    public void setLogger(ITLogger l) {
        this.m_logger = l;
    }

    @Override
    public ITLogger getLogger() {
        return m_logger;
    }

    protected InputHandler inputHandler = null;

    protected ISessionObserver observer = null;

    protected ChunkPool slOutChunkPool = new ChunkPool(512, 512);

    /** An observer needs to be associated right after creation. */
    public SessionLayer() {
        m_logger = ITLogger.getApplicationLogger();
    }

    /** Create a SL with the given session observer. */
    public SessionLayer(ISessionObserver observer) {
        this.observer = observer;
        m_logger = ITLogger.getApplicationLogger();
    }

    /** Sets the session observer associated to this class. */
    public void setObserver(ISessionObserver observer) {
        this.observer = observer;
    }

    /** This method must be exceuted at the end of every main loop cycle. */
    protected abstract void onPeriodicCallback(InputHandler src);

    /**
     * Create and configure the appropriate transport layer class. The
     * configuration must be a section including at least following keys: -
     * Class: canonical name of the class to be used for TL instancing.
     * 
     * @param section_name The section name.
     */
    public TransportLayer loadTransport(String section_name)
            throws SLException {
        String className;

        try {
            className = ConfigManager.getStringProperty(section_name, "Class"); //$NON-NLS-1$
            if (className == null)
                throw new SLException(
                        "\"Class\" key not found in configuration section " //$NON-NLS-1$
                                + section_name);
        } catch (Exception e) {
            throw new SLException(
                    "Problem in accessing session configuration: " + e.toString()); //$NON-NLS-1$
        }
        TransportLayer tl = null;
        try {
            Class<?> cl = Class.forName(className);
            tl = (TransportLayer) cl.newInstance();
            tl.initialize(chunkPool, this, m_logger, section_name);
            transport = tl;
        } catch (Exception e) {
            throw new SLException("Cannot initialize required class: " //$NON-NLS-1$
                    + e.toString());
        }
        return tl;
    }

    /**
     * Initialize the object.
     * 
     * @param section_name Name of the configuration section to be looked up
     *            for initial setup. The section must at least contain: -
     *            Transport: transport section name. Additional keys are
     *            required for the transport class specified.
     */
    public void Configure(String section_name) throws SLException {
        String stmp;
        try {
            stmp = ConfigManager.getStringProperty(section_name, "Transport"); //$NON-NLS-1$
            if (stmp == null)
                throw new SLException(
                        "\"Transport\" key not found in configuration section " //$NON-NLS-1$
                                + section_name);
        } catch (Exception e) {
            throw new SLException(
                    "Problem in accessing session configuration: " + e.getMessage()); //$NON-NLS-1$
        }
        transport = loadTransport(stmp);
    }

    @Override
    public void onMessageIncoming(TransportMessage message) {
        inputHandler.onMessageComplete(message);
    }

    /** Opens all required transports and creates the threads. */
    public void startUp() throws SLException, TLException {
        if (transport == null)
            throw new SLException("Transport layer not initialized"); //$NON-NLS-1$
        if (inputHandler != null)
            throw new SLException("Already started!"); //$NON-NLS-1$

        ITLogger.debug(this, "[:startUp] Starting session layer."); //$NON-NLS-1$
        inputHandler = new InputHandler(this);
        inputHandler.start();
    }

    /** Shuts down the session threads and closes all channels. */
    public void shutdown() {
        ITLogger.debug(this, "[:shutdown] Shutting down session layer..."); //$NON-NLS-1$
        inputHandler.terminate();
        try {
            transport.close();
        } catch (TLException e) {
            ITLogger.warn(this,
                    "[:InputHandler:Run] Error closing transport. " + e); //$NON-NLS-1$
        }
        ITLogger.debug(this,
                "[:shutdown] Session layer shut down complete."); //$NON-NLS-1$
    }

    @Override
    public void onSendComplete(Peer p) {
        ITLogger.debug(this, "[:onSendComplete] Send complete to " //$NON-NLS-1$
                + p.getCookie());
    }

    public boolean onMessageReceived(TransportMessage message, TagValueMap tvm) {
        Peer peer = message.peer;

        SessionData sd = peer.sessionData;
        String messageType = message.messageType;
        String tid = message.tid;
        Time timestamp = message.timestamp;

        // Logging is performed here to ensure that all log entries appear as
        // generated, preserving sync with
        // other logs.
        // Log only if log level >= VERBOSE
        if (m_logger.wouldLog(ITLogger.VERBOSE)) {
            ITLogger.debug(this, "[:onMessageReceived] At " + timestamp.toString() //$NON-NLS-1$
                    + " Received message from " + peer.getID() + ":" //$NON-NLS-1$
                    + ((sd != null && sd.m_sCookie != null) ? sd.m_sCookie
                            : "(no cookie)") + " " + messageType //$NON-NLS-1$
                    + " TID:" + tid + " <" + tvm.toString() + ">"); //$NON-NLS-1$//$NON-NLS-4$//$NON-NLS-6$
        } else if (m_logger.wouldLog(ITLogger.LOWLEVEL)) {
            ITLogger.debug(this, "[:onMessageReceived] At " + timestamp.toString() //$NON-NLS-1$
                    + " Received message from " + peer.getID() + ":" //$NON-NLS-1$
                    + ((sd != null && sd.m_sCookie != null) ? sd.m_sCookie
                            : "(no cookie)") + " " + messageType //$NON-NLS-1$
                    + " TID:" + tid); //$NON-NLS-1$
        }

        if(sd != null && sd.m_sCookie == null) sd.m_sCookie = message.cookie;

        // Preprocess the message. If this returns true, then the message has
        // been handled. Else, processing as usual continues.
        if (preProcess(message, tvm))
            return true;

        // If the peer hasn't been recorded, or
        // it has no logged in data, don't answer to any messages.

        if (sd == null) {
            return false;
        }

        if (messageType.equals("I")) { //$NON-NLS-1$
            onLogin(peer, tid, tvm, message.timestamp);
            return true;
        } else if (messageType.equals("A")) { //$NON-NLS-1$
            onAlive(peer, tid);
            return true;
        } else if (messageType.equals("K")) { //$NON-NLS-1$
            onAck(peer, tid, tvm);
            return true;
        } else if (messageType.equals("S")) { //$NON-NLS-1$
            onSetServerMode(peer, tid, tvm);
            return true;
        } else if (messageType.equals("O")) { //$NON-NLS-1$
            onLogout(peer, tid);
            return true;
        } else if (messageType.equals("I.S")) { //$NON-NLS-1$
            onSubscribe(peer, tid, tvm);
            return true;
        } else if (messageType.equals("I.R")) { //$NON-NLS-1$
            onRequest(peer, tid, tvm);
            return true;
        } else if (messageType.equals("I.G")) { //$NON-NLS-1$
            observer.onGetStatus(peer);
            return true;
        } else if (messageType.equals("I.K")) { //$NON-NLS-1$
            onAck(peer, tid, tvm);
            return true;
        } else if (messageType.equals("I.U")) { //$NON-NLS-1$
            onUpdate(peer, tvm);
            return true;
        } else if (messageType.equals("I.P")) { //$NON-NLS-1$
            onReply(peer, tvm);
            return true;
        } else if (messageType.equals("I.T")) { //$NON-NLS-1$
            onLoadStatus(peer, tvm);
            return true;
        }
        return true;
    }


    /**
     * This message sends an ACK message
     * 
     * @param peer Destination peer.
     * @param tid TID.
     */
    private void sendACK(Peer peer, String tid, boolean success, String reason) {
        sendACK(peer, tid, success, reason, false);
    }
    
    /**
     * This message sends an ACK message
     * 
     * @param peer Destination peer.
     * @param tid TID.
     */
    protected void sendACK(Peer peer, String tid, boolean success, String reason, boolean leg) {
        ITLogger.debug(this, "[:sendACK] Sending ack " + tid + ": " //$NON-NLS-1$ //$NON-NLS-2$
                + (success ? "success - " : "failure - ") + reason); //$NON-NLS-1$ //$NON-NLS-2$
        TagValueMap outTVM = new TagValueMap();
        outTVM.put(SLDictionary.T_ACK, BaseValue.value(success));
        outTVM.put(SLDictionary.T_ACK_REASON, BaseValue.value(reason));
        sendMessage(peer, leg?"K":"I.K", outTVM, tid, null); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Override this method in order to perform some checks before the received
     * message. If this returns true, the next processing step is skipped! For
     * example, a check for the received message content size can be placed
     * here, and the message can be confirmed right away.
     */
    protected boolean preProcess(TransportMessage m, TagValueMap outTVM) {
        return false;
    }

    /**
     * A new subscription has been received from the client. Pass it to the user
     * observer.
     * 
     * @param sender The sender client.
     * @param tid The TID of the kept subscription.
     * @param message The received message.
     */
    void onSubscribe(Peer sender, String tid, TagValueMap message) {
        TagSet message_tags;
        String topic;
        int request_type;

        // Check validity of message components: topic (string), request
        // type (int) and tags (tag set) are all required
        Value tmp = message.get(SLDictionary.T_TOPIC);
        Value tmp1 = message.get(SLDictionary.T_REQUEST_TYPE);
        Value tmp2 = message.get(SLDictionary.T_TAGS);

        if (tmp == null || tmp.getType() != Value.STRING || tmp1 == null
                || tmp1.getType() != Value.INTEGER || tmp2 == null
                || tmp2.getType() != Value.TAG_LIST) {
            ITLogger.warn(this, "Invalid subscribe message from peer " //$NON-NLS-1$
                    + sender.getID() + ":" + sender.sessionData.m_sCookie); //$NON-NLS-1$
            sendACK(sender, tid, false, "Malformed subscription message"); //$NON-NLS-1$
            return;
        }

        request_type = tmp1.getIntValue();
        message_tags = tmp2.getTagListValue();
        topic = tmp.getStringValue();

        String result = observer.onSubscribe(sender, request_type, topic,
                message_tags);
        if (result != null)
            sendACK(sender, tid, false, result);
        else
            sendACK(sender, tid, true, "OK"); //$NON-NLS-1$
    }

    /**
     * This method identifies, parses and takes actions associated with each
     * incoming request. A NACK will be sent to the peer if the
     * operation could not be carried out.
     * 
     * @param sender The message sending peer.
     * @param tid The TID of the request.
     * @param outTVM The TVM containing all message data.
     */
    void onRequest(Peer sender, String tid, TagValueMap outTVM) {
        int request_type;
        String message_request, message_topic;
        String res = null;

        // Check the request type. If it is not present, it defaults to 3.

        Value tmp = outTVM.remove(SLDictionary.T_REQUEST_TYPE);
        Value ID = outTVM.remove(SLDictionary.T_ID);

        if (tmp == null)
            request_type = 3;
        else if (tmp.getType() != Value.INTEGER) {
            ITLogger.warn(this, "Invalid request message from peer " //$NON-NLS-1$
                    + sender.getID() + ":" + sender.sessionData.m_sCookie); //$NON-NLS-1$
            sendACK(sender, tid, false, "Malformed request message"); //$NON-NLS-1$
            return;
        } else {
            request_type = tmp.getIntValue();
        }

        // Every request MUST have an ID field.
        if (ID == null || ID.getType() != Value.STRING) {
            ITLogger.warn(this, "Invalid request message from peer " //$NON-NLS-1$
                    + sender.getID() + ":" + sender.sessionData.m_sCookie); //$NON-NLS-1$
            sendACK(sender, tid, false, "Malformed request message"); //$NON-NLS-1$
            return;
        }

        switch (request_type) {
            case 2: // Request::UPDATE
                res = observer.onUpdateRequest(sender, ID.getStringValue(),
                        outTVM);
                break;
            case 4: // Request::CLOSE
                res = observer.onCloseRequest(sender, ID.getStringValue());
                break;
            default: // Request::NEW and default
                tmp = outTVM.remove(SLDictionary.T_TOPIC);
                Value tmp3 = outTVM.remove(SLDictionary.T_REQUEST);
                if ((tmp != null && tmp.getType() != Value.STRING)
                        || tmp3 == null
                        || tmp3.getType() != Value.STRING) {
                    ITLogger.warn(this, "Invalid request message from peer " //$NON-NLS-1$
                            + sender.getID() + ":" + sender.sessionData.m_sCookie); //$NON-NLS-1$
                    sendACK(sender, tid, false, "Malformed request message"); //$NON-NLS-1$
                    return;
                }
                message_topic = (tmp == null) ? "" : tmp.getStringValue(); //$NON-NLS-1$
                message_request = tmp3.getStringValue();

                res = observer.onRequest(sender, message_request,
                        ID.getStringValue(), message_topic, outTVM);
                break;
        }

        if (res != null) {
            sendACK(sender, tid, false, res);
        } else {
            sendACK(sender, tid, true, "OK"); //$NON-NLS-1$
        }
    }

    /**
     * An update has been received. It could be a new update for a subscription,
     * or also a reply to a previous request.
     * 
     * @param peer The sender peer.
     * @param message The message structure.
     */
    void onUpdate(Peer peer, TagValueMap message) {
        String message_topic;
        Value tmp;

        tmp = message.get(SLDictionary.T_TOPIC);
        if (tmp == null || tmp.getType() != Value.STRING) {
            ITLogger.warn(this, "Invalid update message from peer " //$NON-NLS-1$
                    + peer.getID() + ":" + peer.sessionData.m_sCookie); //$NON-NLS-1$
            return;
        }

        message_topic = tmp.getStringValue();

        message.remove(SLDictionary.T_TOPIC);
        observer.onUpdate(peer, message_topic, message);
    }

    /**
     * Handle an incoming reply.
     * 
     * @param peer The sender client.
     * @param message The message details.
     */
    void onReply(Peer peer, TagValueMap message) {
        String message_ID;
        boolean isLast;
        Value tmp;

        tmp = message.remove(SLDictionary.T_ID);
        Value tmp2 = message.remove(SLDictionary.T_LAST);

        if (tmp == null || tmp.getType() != Value.STRING || tmp2 == null
                || tmp2.getType() != Value.BOOL) {
            sendACK(peer, null, false, "Malformed reply message"); //$NON-NLS-1$
            return;
        }

        message_ID = tmp.getStringValue();
        isLast = tmp2.getBooleanValue();

        observer.onReply(peer, message_ID, message, isLast);
    }

    /**
     * Handle an incoming Load Status message.
     * 
     * @param sender The sender peer.
     * @param message The message details.
     */
    void onLoadStatus(Peer sender, TagValueMap message) {
        int clients, total_topics, client_topics, load_index;

        Value tmp0 = message.get(SLDictionary.T_CLIENTS);
        Value tmp1 = message.get(SLDictionary.T_TOT_TOPICS);
        Value tmp2 = message.get(SLDictionary.T_CLI_TOPICS);
        Value tmp3 = message.get(SLDictionary.T_LOAD_INDEX);

        if (tmp0 == null || tmp0.getType() != Value.INTEGER || tmp1 == null
                || tmp1.getType() != Value.INTEGER || tmp2 == null
                || tmp2.getType() != Value.INTEGER || tmp3 == null
                || tmp3.getType() != Value.INTEGER) {
            ITLogger.warn(this, "Invalid load status message from peer " //$NON-NLS-1$
                    + sender.getID() + ":" + sender.sessionData.m_sCookie); //$NON-NLS-1$
            return;
        }

        clients = tmp0.getIntValue();
        total_topics = tmp1.getIntValue();
        client_topics = tmp2.getIntValue();
        load_index = tmp3.getIntValue();

        observer.onLoadStatus(sender, clients, total_topics, client_topics,
                load_index);
    }

    /**
     * Handle an incoming ACK and pass it to the user as appropriate.
     * 
     * @param sender The sender client.
     * @param tid The TID the ack refers to.
     * @param message The message content.
     */
    void onAck(Peer sender, String tid, TagValueMap message) {
        Value val = message.get(SLDictionary.T_ACK);
        Value val2 = message.get(SLDictionary.T_ACK_REASON);

        if (val == null || val.getType() != Value.BOOL || val2 == null
                || val2.getType() != Value.STRING) {
            ITLogger.warn(this, "Invalid ACK message from peer " //$NON-NLS-1$
                    + sender.getID() + ":" + sender.sessionData.m_sCookie); //$NON-NLS-1$
            return;
        }

        // Receipt of an ACK means this client is alive! So before passing it to
        // the user, remove pending
        // HEARTBEATS and set it "alive"
        synchronized (sender) {
            if (sender.hbTid != null && tid.equals(sender.hbTid))
            // It does not matter the status
            {
                sender.hbTid = null;
                sender.hbTimeOut = 0;
            }
        }

        observer.onAck(sender, tid, val.getBooleanValue(),
                val2.getStringValue());
    }

    /** Sends a message to a peer. */
    protected String sendMessage(Peer peer, String messageType,
            TagValueMap tvm) {
        return sendMessage(peer, messageType, tvm, null, null);
    }

    /**
     * Sends a message to a peer.
     * 
     * @param peer The destination peer.
     * @param messageType The message type.
     * @param tvm The message TVM. Can be null for no args.
     * @return The TID assigned to the message. If tid is specified, returns
     *         it.
     */
    protected String sendMessage(Peer peer, String messageType, TagValueMap tvm,
            String tid, Time timestamp) {
        SessionData sd = peer.sessionData;

        if (m_logger.wouldLog(ITLogger.VERBOSE) && tvm != null)
            ITLogger.debug(this, "[:sendMessage] Sending message " //$NON-NLS-1$
                    + "TID=" + tid + " to " + peer.getID() + ":" //$NON-NLS-1$
                    + (sd.m_sCookie == null ? "(no cookie)" : sd.m_sCookie) //$NON-NLS-1$
                    + " " + messageType + " <" + tvm.toString() + ">"); //$NON-NLS-1$//$NON-NLS-5$
        else if (m_logger.wouldLog(ITLogger.LOWLEVEL))
            ITLogger.debug(this, "[:sendMessage] Sending message TID=" + tid //$NON-NLS-1$
                    + " to " + peer.getID() + ":" //$NON-NLS-1$
                    + (sd.m_sCookie == null ? "(no cookie)" : sd.m_sCookie) //$NON-NLS-1$
                    + " " + messageType); //$NON-NLS-1$

        synchronized (peer) {
            ChunkedBuffer chunkedBuffer = peer.m_cbMessages;

            // Put the cookie
            chunkedBuffer.addHeaderString(sd.m_sCookie);

            // Append the TID for future reference
            if (tid == null) {
                tid = sd.tickTid();
                chunkedBuffer.addHeaderString(tid);
            } else {
                chunkedBuffer.addHeaderString(tid);
            }

            // Append the message type
            chunkedBuffer.addHeaderString(messageType);

            if (timestamp == null) {
                timestamp = new Time();
                timestamp.setCurrentTime();
            }

            chunkedBuffer.addByteArray(timestamp.toBytes());
            // Append the TVM, if any
            if (tvm != null)
                tvm.toBuffer(chunkedBuffer);
            chunkedBuffer.closeMessage();

            peer.readyForWrite();
        }

        return tid;
    }

    /**
     * Creates the 8-bytes login key to be used for a login message, according
     * to SL requirements.
     */
    protected long CreateLoginKey(Time d) {
        long skey;
        long idx = d.dateToMills() & 0xFFFFFFFFl;

        skey = ~idx;
        skey <<= 32;
        skey |= idx;
        return skey;
    }

    /** The reversible encoding function used to encode password and cookie. */
    protected byte[] EncDecFunction(String cookie, long key) {
        long tkey;
        int bytes = cookie.length();
        byte[] buff = cookie.getBytes(StandardCharsets.ISO_8859_1);
        long skey = key;

        byte[] abRet = new byte[bytes];

        for (int c = 0; c < bytes; c++)
            abRet[c] = buff[c];

        for (int i = 0; i < 4; i++) {
            while (skey > 0)
                skey <<= 1;
            tkey = skey;

            for (int c = 0; c < bytes; c++) {
                abRet[c] = (byte) ((byte) (tkey & 0xFF) ^ abRet[c]);
                tkey >>>= 8;
                if (tkey == 0)
                    tkey = skey;
            }

            // Rotate the key right by 16 bits
            skey = skey >>> 16 | skey << 48;
        }
        return abRet;
    }

    /**
     * Sends a subscription message to a remote peer.
     * 
     * @param peer The peer to subscribe to
     * @param topic The topic we want to receive events for
     * @param requestType Subscription type for the desired topic.
     * @param subscriptionTags Subscription filtering tags. Can be null.
     * @return The assigned subscription TID. Subscription changes manipulate
     *         this id.
     */
    public String Subscribe(Peer peer, String topic, int requestType,
            TagSet subscriptionTags) {
        TagValueMap outData = new TagValueMap();

        outData.put(SLDictionary.T_TOPIC, BaseValue.value(topic));
        outData.put(SLDictionary.T_REQUEST_TYPE, BaseValue.value(requestType));
        if (subscriptionTags != null)
            outData.put(SLDictionary.T_TAGS,
                    BaseValue.value(subscriptionTags));
        return sendMessage(peer, "I.S", outData); //$NON-NLS-1$
    }

    /**
     * Sends a new request to a remote peer.
     * 
     * @param peer The peer to send the message to.
     * @param cookie The request ID.
     * @param command The command we're sending to the server.
     * @param topic Topic name to be sent, or null for queries not related to
     *            a topic.
     * @param outData Request-related tags. Can be null.
     * @return The TID assigned to the message.
     */
    public String Request(Peer peer, String cookie, String command,
            String topic, TagValueMap outData) {

        if (outData == null) {
            outData = new TagValueMap();
        }

        outData.put(SLDictionary.T_ID, BaseValue.value(cookie));
        outData.put(SLDictionary.T_REQUEST, BaseValue.value(command));
        if (topic != null)
            outData.put(SLDictionary.T_TOPIC, BaseValue.value(topic));
        outData.put(SLDictionary.T_REQUEST_TYPE, BaseValue.value(1));
        return sendMessage(peer, "I.R", outData); //$NON-NLS-1$
    }

    /**
     * Sends a request update message to a remote peer.
     * 
     * @param peer The peer to send the message to.
     * @param cookie The association cookie.
     * @param outData Update-related tags.
     * @return The TID assigned to the message.
     */
    public String UpdateRequest(Peer peer, String cookie, TagValueMap outData) {
        outData.put(SLDictionary.T_ID, BaseValue.value(cookie));
        outData.put(SLDictionary.T_REQUEST_TYPE, BaseValue.value(2));
        return sendMessage(peer, "I.R", outData); //$NON-NLS-1$
    }

    /**
     * Sends a request close.
     * 
     * @param peer The peer to send the message to.
     * @param cookie The association cookie.
     * @return The TID assigned to the message.
     */
    public String CloseRequest(Peer peer, String cookie) {
        TagValueMap outData = new TagValueMap();

        outData.put(SLDictionary.T_ID, BaseValue.value(cookie));
        outData.put(SLDictionary.T_REQUEST_TYPE, BaseValue.value(4));
        return sendMessage(peer, "I.R", outData); //$NON-NLS-1$
    }

    /**
     * Sends an update message.
     * 
     * @param peer The peer to send to.
     * @param topic The topic to be updated.
     * @param outData Packet content.
     */
    public void Update(Peer peer, String topic, TagValueMap outData) {
        outData.put(SLDictionary.T_TOPIC, BaseValue.value(topic));
        sendMessage(peer, "I.U", outData); //$NON-NLS-1$
    }

    /**
     * Sends a reply to a peer.
     * 
     * @param peer The peer to send a reply to.
     * @param id The ID of the original request being replied to.
     * @param outData Packet content.
     * @param last Whether this is a last reply.
     */
    public void Reply(Peer peer, String id, TagValueMap outData, boolean last) {
        outData.put(SLDictionary.T_ID, BaseValue.value(id));
        outData.put(SLDictionary.T_LAST, BaseValue.value(last));
        sendMessage(peer, "I.P", outData); //$NON-NLS-1$

    }

    /** Sends a status message to a peer. */
    public void SendStatus(Peer peer, int clients, int total_topics,
            double client_topics, double load_index) {
        TagValueMap sdm = new TagValueMap();

        sdm.put(SLDictionary.T_CLIENTS, BaseValue.value(clients));
        sdm.put(SLDictionary.T_TOT_TOPICS, BaseValue.value(total_topics));
        sdm.put(SLDictionary.T_CLI_TOPICS, BaseValue.value((int) client_topics));
        sdm.put(SLDictionary.T_LOAD_INDEX, BaseValue.value((int) load_index));
        sendMessage(peer, "I.T", sdm); //$NON-NLS-1$
    }

    /**
     * Sends a request for client status.
     * 
     * @param peer The peer to send the request to.
     */
    public void SendGetStatus(Peer peer) {
        TagValueMap sdm = new TagValueMap();
        sendMessage(peer, "I.G", sdm); //$NON-NLS-1$
    }

    /**
     * Sets the SL mode on the peer we're talking to.
     * 
     * @param peer The peer to send the mode to.
     * @param serverMode The server mode flag.
     */
    public void SetServerMode(Peer peer, boolean serverMode) {
        TagValueMap sdm = new TagValueMap();
        sdm.put(SLDictionary.T_SERVER_MODE, BaseValue.value(serverMode));
        sdm.put(SLDictionary.T_CHANGE_MODE, BaseValue.value("Dummy")); //$NON-NLS-1$
        // The second parameter does not carry any meaningful value.
        sendMessage(peer, "S", sdm); //$NON-NLS-1$
    }

    /**
     * This method is called when a "A" alive message is received.
     * 
     * @param sender The message sending peer.
     * @param sTid The message TID.
     */
    public abstract void onAlive(Peer sender, String sTid);

    /**
     * This method manages received login messages
     * 
     * @param peer The message sending peer.
     * @param tid The TID of the login request.
     * @param inTVM The message TVM.
     * @param time The message timestamp.
     */
    public abstract void onLogin(Peer peer, String tid, TagValueMap inTVM,
            Time time);

    /**
     * This method manages received logout messages
     * 
     * @param peer The sender peer.
     * @param sTid The TID of the logout request.
     */
    public abstract void onLogout(Peer peer, String sTid);

    /**
     * This method manages received set server mode messages.
     * 
     * @param peer The sender of the request.
     * @param sTid The TID of the request.
     * @param inTVM The request data.
     */
    abstract void onSetServerMode(Peer peer, String sTid, TagValueMap inTVM);

    /**
     * The base class thread for receiving received messages.
     */
    protected class InputHandler extends Thread {
        private LinkedBlockingQueue<TransportMessage> msgList;
        private SessionLayer observer;
        boolean terminated;

        public InputHandler(SessionLayer observer) throws TLException {
            this.observer = observer;
            msgList = new LinkedBlockingQueue<TransportMessage>();
            terminated = false;
            // Messages can arrive as soon as the transport is open
            SessionLayer.this.inputHandler = this;

            ITLogger.debug(observer, "[:InputHandler:Run] Opening transport."); //$NON-NLS-1$
            transport.open();
        }

        public void onMessageComplete(TransportMessage message) {
            msgList.add(message);
        }

        public void run() {
            long nextTick = System.currentTimeMillis() + 1000l;
            while ( ! terminated ) {
                TransportMessage msg = null;
                try {
                    long now = System.currentTimeMillis();
                    long tickDiff = nextTick - now;
                    if(tickDiff > 0) {
                        msg = msgList.poll(tickDiff, TimeUnit.MILLISECONDS);
                    }
                    if(msg != null) {
                        handleIncomingMessage(msg);
                        msg.release();
                        msg = null;
                    } else {
                        observer.onPeriodicCallback(this);
                        nextTick += 1000l;
                    }
                } catch (InterruptedException e) {
                    break;
                } catch (SLException e) {
                    ITLogger.warn(observer, "[:InputHandler:run] Message dropped: " + e.getMessage()); //$NON-NLS-1$
                } finally {
                    if(msg != null) {
                        msg.release();
                    }
                }
            }
            msgList.clear();
            try {
            	transport.close();
            }
            catch(TLException e) {
            	ITLogger.warn(observer, "[:onConnectError] Couldn't close the transport layer" + e); //$NON-NLS-1$
            }
        }

        public void terminate() {
            this.interrupt();
            terminated = true;
            try {
                this.join();
            } catch (InterruptedException e) {
                ITLogger.warn(observer,
                        "[:InputHandler:terminate] Interrupted: " + e); //$NON-NLS-1$
            }
        }

        private void handleIncomingMessage(TransportMessage tm) throws SLException {
            TagValueMap tvm = new TagValueMap();
            try {
                tvm.fromBinaryDirect(tm.content, 0, tm.length);
            } catch (TVMCodingException e) {
                // The caller releases the message
                throw new SLException("Invalid message received: " + e.getMessage(), "SL002"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            observer.onMessageReceived(tm, tvm);
        }

    }
}

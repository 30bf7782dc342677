package it.renmeto.utility;

import it.renmeto.utility.value.BaseValue;

import java.util.LinkedList;

/**
 * A queue of messages held in pooled chunks. A message is written (or filled with chunks read
 * from a socket) and closed; the oldest closed message is then copied in one contiguous data
 * buffer, read, and released. The writers and the I/O thread use the same buffer at once.
 */
public class ChunkedBuffer {
    private ChunkPool m_pool;
    // Closed messages, oldest first
    private LinkedList<LinkedList<Chunk>> m_messages = new LinkedList<LinkedList<Chunk>>();
    // The message being written
    private LinkedList<Chunk> m_current = new LinkedList<Chunk>();
    // The message in the data buffer, out of the queue until it is consumed
    private LinkedList<Chunk> m_dataMessage = null;
    private byte[] m_dataBuffer = new byte[0];
    private int m_dataBufferLength = 0;

    public ChunkedBuffer(ChunkPool pool) {
        m_pool = pool;
    }

    public synchronized void addByte(byte b) {
        Chunk last = m_current.peekLast();
        if (last == null || last.size == last.data.length) {
            last = m_pool.allocChunk();
            m_current.add(last);
        }
        last.data[last.size++] = b;
    }

    public synchronized void addByteArray(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            addByte(bytes[i]);
        }
    }

    /** Four bytes, low byte first. */
    public synchronized void addInt(int v) {
        addByte((byte) (v >> 0));
        addByte((byte) (v >> 8));
        addByte((byte) (v >> 16));
        addByte((byte) (v >> 24));
    }

    public void addValue(Value value) {
        value.toBuffer(this);
    }

    public void addHeaderString(String text) {
        BaseValue.headerStringToBuffer(this, text);
    }

    /** Ends the message being written. */
    public synchronized void closeMessage() {
        m_messages.add(m_current);
        m_current = new LinkedList<Chunk>();
    }

    /** Adds a chunk read from the wire; the last fragment ends the message. */
    public synchronized void addChunk(Chunk chunk) {
        m_current.add(chunk);
        if (chunk.isLastFragment) {
            closeMessage();
        }
    }

    public synchronized boolean hasMessageReady() {
        return !m_messages.isEmpty();
    }

    /**
     * Takes the oldest closed message out of the queue and copies it in the data buffer, releasing
     * the one that was there.
     */
    public synchronized void rotateDataBuffer() {
        LinkedList<Chunk> message = m_messages.removeFirst();
        messageConsumed();
        m_dataMessage = message;
        int length = 0;
        for (Chunk chunk : message) {
            length += chunk.size;
        }
        if (m_dataBuffer.length < length) {
            m_dataBuffer = new byte[length];
        }
        m_dataBufferLength = 0;
        for (Chunk chunk : message) {
            System.arraycopy(chunk.data, 0, m_dataBuffer, m_dataBufferLength, chunk.size);
            m_dataBufferLength += chunk.size;
        }
    }

    public synchronized byte[] getDataBuffer() {
        return m_dataBuffer;
    }

    public synchronized int getDataBufferLength() {
        return m_dataBufferLength;
    }

    /** Releases the message in the data buffer and gives its chunks back to their pools. */
    public synchronized void messageConsumed() {
        if (m_dataMessage != null) {
            for (Chunk chunk : m_dataMessage) {
                chunk.pool.releaseChunk(chunk);
            }
            m_dataMessage = null;
        }
        m_dataBufferLength = 0;
    }
}

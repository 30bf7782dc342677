package it.renmeto.utility;

import java.util.LinkedList;

/**
 * A pool of chunks of the same size, shared by the buffers that read and write messages.
 */
public class ChunkPool {
    private int m_chunkSize;
    private LinkedList<Chunk> m_free = new LinkedList<Chunk>();

    public ChunkPool(int chunkSize, int initialCount) {
        m_chunkSize = chunkSize;
        for (int i = 0; i < initialCount; i++) {
            m_free.add(new Chunk(this, chunkSize));
        }
    }

    /** Takes a free chunk, or makes a new one when none is left. The chunk comes back empty. */
    public synchronized Chunk allocChunk() {
        Chunk chunk = m_free.poll();
        if (chunk == null) {
            chunk = new Chunk(this, m_chunkSize);
        }
        chunk.size = 0;
        chunk.isLastFragment = false;
        return chunk;
    }

    synchronized void releaseChunk(Chunk chunk) {
        m_free.addFirst(chunk);
    }
}

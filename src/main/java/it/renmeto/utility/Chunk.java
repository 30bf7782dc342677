package it.renmeto.utility;

/**
 * A fragment of a message, taken from a ChunkPool and given back to it when the message is
 * consumed.
 */
public class Chunk {
    public byte[] data;
    public int size;
    public boolean isLastFragment;

    // The pool this chunk goes back to
    ChunkPool pool;

    Chunk(ChunkPool pool, int chunkSize) {
        this.pool = pool;
        data = new byte[chunkSize];
    }
}

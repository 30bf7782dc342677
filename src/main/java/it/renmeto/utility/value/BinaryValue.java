/*
 * Wraps a byte array as a BINARY value and serializes it as a type byte, a 4-byte little-endian
 * length and the raw bytes, into a new array or a chunked buffer; other getters keep the NoneValue
 * defaults.
 */
package it.renmeto.utility.value;

import it.renmeto.utility.ChunkedBuffer;
import it.renmeto.utility.Value;

import java.util.Arrays;

// The binary storage
public class BinaryValue extends NoneValue {

    /**
     * Held as passed in, so later changes by the caller show through getBinaryValue.
     */
    private byte[] v;
    
    public BinaryValue(byte[] binValue) {
        v = binValue;
    }
    
    public int getType() {
        return Value.BINARY;
    }
    
    public byte[] getBinaryValue() {
        return v;
    }
    
    public String toString() {
        return "Binary data (" + v.length + " bytes)";
    }
        
    public byte[] toBytes()  throws Exception {
        
        // Write the type, the length and the data
        int length = v.length;
        // Five header bytes: 3 data bytes give {5, 3, 0, 0, 0, d0, d1, d2}.
        byte b[] = new byte[5 + length];
        int index = 0;
        b[index++] = BINARY;
        b[index++] = (byte) (length >> 0);
        b[index++] = (byte) (length >> 8);
        b[index++] = (byte) (length >> 16);
        b[index++] = (byte) (length >> 24);
        System.arraycopy(v, 0, b, index, v.length);
        
        // Return the encoded data
        return b;
    }
    
    /**
     * NoneValue.equals calls this only after the types matched.
     */
    protected boolean equals(Value compare) {
        return Arrays.equals(v, compare.getBinaryValue());
    }
    
    /**
     * Same bytes as toBytes().
     */
    public void toBuffer(ChunkedBuffer buffer) {
        // Write the binary
        int length = v.length;
        buffer.addByte((byte) BINARY);
        buffer.addByte((byte) (length >> 0));
        buffer.addByte((byte) (length >> 8));
        buffer.addByte((byte) (length >> 16));
        buffer.addByte((byte) (length >> 24));
        buffer.addByteArray(v);
    }


}

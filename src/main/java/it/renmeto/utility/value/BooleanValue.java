package it.renmeto.utility.value;

import it.renmeto.utility.ChunkedBuffer;
import it.renmeto.utility.Value;

// The boolean stored as a value
public class BooleanValue extends NoneValue {

    private boolean v;
    
    public BooleanValue(boolean boolValue) {
        v = boolValue;
    }
    
    public int getType() {
        return Value.BOOL;
    }
    
    public boolean getBooleanValue() {
        return v;
    }
    
    public String toString() {
        return String.valueOf(v);
    }
    
    /**
     * Encoded in one byte: the BOOL code in the low bits and bit 7 set for true. True is 0x83 and
     * false is 0x03.
     */
    public byte[] toBytes()  throws Exception {
        
        // Type and value share a single byte
        byte b[] = new byte[1];
        // Set the value type
        int index = 0;
        // Set the boolean
        b[index++] = (byte) (v ? (1 << 7) | BOOL : BOOL);
        // Return the encoded data
        return b;
    }
    
    protected boolean equals(Value compare) {
        return v == compare.getBooleanValue();
    }
    
    /**
     * Same single-byte layout as toBytes().
     */
    public void toBuffer(ChunkedBuffer buffer) {
        // Write the boolean
        buffer.addByte((byte) (v ? (1 << 7) | BOOL : BOOL));
    }

}

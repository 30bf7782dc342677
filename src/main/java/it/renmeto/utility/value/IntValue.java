package it.renmeto.utility.value;

import it.renmeto.utility.ChunkedBuffer;
import it.renmeto.utility.Value;

// The integer storage
public class IntValue extends NoneValue {

    private int v;
    
    public IntValue(int intValue) {
        v = intValue;
    }
    
    public int getType() {
        return Value.INTEGER;
    }
    
    /**
     * An int also reads as its decimal text, where other kinds give the empty string from
     * NoneValue.
     */
    public String getStringValue() {
        return Integer.toString(v);
    }
    
    public int getIntValue() {
        return v;
    }
    
    public String toString() {
        return String.valueOf(v);
    }
    
    /**
     * Five bytes: the type byte, then the int low byte first. 258 gives {1, 2, 1, 0, 0}.
     */
    public byte[] toBytes()  throws Exception {
        
        // Write the type and the little-endian integer
        byte b[] = new byte[1 + 4];
        // Set the value type
        int index = 0;
        b[index++] = INTEGER;
        // Set the integer
        b[index++] = (byte) (v >> 0);
        b[index++] = (byte) (v >> 8);
        b[index++] = (byte) (v >> 16);
        b[index++] = (byte) (v >> 24);
        // Return the encoded data
        return b;
    }
    
    protected boolean equals(Value compare) {
        return v == compare.getIntValue();
    }
    
    public void toBuffer(ChunkedBuffer buffer) {
        // Set the integer
        buffer.addByte((byte) INTEGER);
        buffer.addInt(v);
    }
}

package it.renmeto.utility.value;

import it.renmeto.utility.ChunkedBuffer;
import it.renmeto.utility.Value;

// The string storage
public class StringValue extends NoneValue {

    private String v;
    
    public StringValue(String stringValue) {
        v = stringValue;
    }
    
    public int getType() {
        return Value.STRING;
    }
    
    public String getStringValue() {
        return v;
    }
    
    public String toString() {
        return "\"" + v + "\"";
    }
    
    public byte[] toBytes()  throws Exception {
        // A null string encodes as an empty one with length 0.
        return bodyStringToByte(v);
    }
    
    protected boolean equals(Value compare) {
        // A null stored string throws here.
        return v.equals(compare.getStringValue());
    }
    
    /**
     * Same bytes as bodyStringToByte for one-byte chars. Each char is cut to its low 8 bits.
     */
    public void toBuffer(ChunkedBuffer buffer) {
        // Write text encode and text value
        buffer.addByte((byte) STRING);
        
        // Calc the string length
        int length = v == null ? 0 : v.length();
        // Write text encode and text value
        buffer.addByte((byte) (length >> 0));
        buffer.addByte((byte) (length >> 8));
        for (int i=0; i<length; i++) {
            buffer.addByte((byte) v.charAt(i));
        }
    }

    /**
     * Header form: no type byte and a single length byte, so text over 255 chars loses the high
     * length bits. A null string throws here, unlike toBuffer().
     */
    public void asHeaderToBuffer(ChunkedBuffer buffer) {
        // Calc the string length
        int length = v.length();
        // Write text encode and text value as a header value
        buffer.addByte((byte) length);
        for (int i=0; i<length; i++) {
            buffer.addByte((byte) v.charAt(i));
        }
    }


}

package it.renmeto.utility.value;

import it.renmeto.utility.ChunkedBuffer;
import it.renmeto.utility.StringBufferNoSync;
import it.renmeto.utility.TagSet;
import it.renmeto.utility.TagValueMap;
import it.renmeto.utility.Time;
import it.renmeto.utility.Value;

import java.nio.charset.StandardCharsets;

/**
 * Static factories for each value kind, plus the string and time encoders the subclasses share.
 */
public class BaseValue {
    
    // Per-thread string buffer
    protected static ThreadLocal<StringBufferNoSync> localBuffer = new ThreadLocal<StringBufferNoSync> () {
        // Each thread gets its own buffer, created on its first get().
        protected synchronized StringBufferNoSync initialValue() {
            return new StringBufferNoSync();
        }
    };
    
    public static Value value(int intValue) {
        return new IntValue(intValue);
    }
    
    public static Value value(double doubleValue) {
        return new DoubleValue(doubleValue);
    }

    public static Value value(String stringValue) {
        return new StringValue(stringValue);
    }
    
    public static Value value(boolean boolValue) {
        return new BooleanValue(boolValue);
    }
    
    public static Value value(Time timeValue) {
        return new TimeValue(timeValue);
    }
    
    public static Value value(byte[] binValue) {
        return new BinaryValue(binValue);
    }
    
    public static Value value(String[] stringListValue) {
        return new StringListValue(stringListValue);
    }
    
    public static Value value(TagSet tagListValue) {
        return new TagListValue(tagListValue);
    }
    
    public static Value value(Value[] valueListValue) {
        return new ValueListValue(valueListValue);
    }

    public static Value value(TagValueMap tagValueMap) {
        return new TagValueMapValue(tagValueMap);
    }
    
    /**
     * The no-argument factory yields the NONE value.
     */
    public static Value value() {
        return new NoneValue();
    }
    
    /**
     * Layout is the type byte, a 16-bit little-endian byte length, then the text in the default
     * charset. "ab" gives {0, 2, 0, 'a', 'b'}. Only the low 16 bits of the length are kept.
     */
    public static byte[] bodyStringToByte(String text) {
        // Get the encoded text and its length. If the string is null we take it as it is empty.
        byte[] encoded = text == null ? new byte[0] : text.getBytes();
        int length = encoded.length;
        // Prepare the output byte array
        byte b[] = new byte[3 + length];
        
        // Set the value type
        int index = 0;
        b[index++] = Value.STRING;
        
        // Write text encode and text value
        b[index++] = (byte) (length >> 0);
        b[index++] = (byte) (length >> 8);
        if (text != null && length != 0) {
            // The length counts the encoded bytes, which the reader decodes with the same charset
            System.arraycopy(encoded, 0, b, index, length);
        }
        
        // Return the encoded data
        return b;
    }
    
    /**
     * Header form has no type byte and a single length byte, so header text must stay under 256
     * chars. "ab" gives {2, 'a', 'b'}.
     */
    public static byte[] headerStringToByte(String text) {
        // Get the string length. If the string is null we take it as it is empty.
        int length = text == null ? 0 : text.length();
        // Prepare the output byte array
        byte b[] = new byte[1 + length];
        
        // Write text encode and text value
        int index = 0; // (no type indicator)
        b[index++] = (byte) (length >> 0);
        if (text != null && length != 0) {
            // One byte per char, as headerStringToBuffer writes and the transport reads them
            System.arraycopy(text.getBytes(StandardCharsets.ISO_8859_1), 0, b, index, length);
        }
        
        // Return the encoded data
        return b;
    }
    
    /**
     * Same layout as headerStringToByte, but each char is cut to its low 8 bits. Null writes a
     * single 0 byte.
     */
    public static void headerStringToBuffer(ChunkedBuffer buffer, String text) {
        // Get the string length. If the string is null we take it as it is empty.
        int length = text == null ? 0 : text.length();
        
        // Write text encode and text value
        buffer.addByte((byte) (length >> 0));
        for (int i=0; i<length; i++) {
            buffer.addByte((byte) text.charAt(i));
        }
    }
    
    /**
     * Type byte followed by the first 8 bytes of ts.toBytes(), 9 bytes in all. A null ts throws.
     */
    public static byte[] timestampToByte(Time ts) {
        byte b[] = new byte[9];
        
        // Set the value type
        int index = 0;
        b[index++] = Value.TIME;
        
        // Write the time value
        byte[] bval = ts.toBytes();
        System.arraycopy(bval, 0, b, index, 8);
        
        // Return the encoded data
        return b;
    }
}

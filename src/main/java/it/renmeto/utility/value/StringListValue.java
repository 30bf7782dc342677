package it.renmeto.utility.value;

import it.renmeto.utility.ChunkedBuffer;
import it.renmeto.utility.Value;

import java.util.Arrays;

// The string list value
public class StringListValue extends NoneValue {

    /**
     * Held as given and returned by getStringListValue without a copy.
     */
    private String[] m_strings;
    
    public StringListValue(String[] stringListValue) {
        m_strings = stringListValue;
    }
    
    public int getType() {
        return Value.STRING_LIST;
    }
    
    public String[] getStringListValue() {
        return m_strings;
    }
    
    public String toString() {
        String ret = "String list (" + m_strings.length + " length)";
        if (m_strings.length > 0) {
            ret += ": <";
            for (int i=0; i<m_strings.length-1; i++) {
                ret += "\"" + m_strings[i] + "\"; ";
            }
            ret += "\"" + m_strings[m_strings.length-1] + "\"";
            ret += ">";
        }
        return ret;
    }
    
    /**
     * Layout: type byte, 16-bit little-endian count, then a 16-bit length and the text for each
     * string. {"a", "bc"} gives 3 + 3 + 4 = 10 bytes.
     */
    public byte[] toBytes()  throws Exception {
        int length = 0;
        int total = 3; // 1 for the type + 2 for the string array length
        
        // Determine total size as from strings overall length
        for (int i = 0; i < m_strings.length; i++) {
            // For each string add its encoded length plus two bytes of length indications
            total += 2 + m_strings[i].getBytes().length;
        }
        
        // Create the byte array
        byte[] b = new byte[total];
        
        // Write the leading indicators
        b[0] = STRING_LIST;
        // Only the low 16 bits of the count are written, so a list must hold fewer than 65536
        // strings.
        b[1] = (byte) (m_strings.length & 0x00ff);
        b[2] = (byte) ((m_strings.length & 0xff00) >> 8);
        
        // Now write the actual structure
        int pos = 3;
        for (int i = 0; i < m_strings.length; i++) {
            String sval = m_strings[i];

            // Get the string array, and its length in bytes
            byte[] s = sval.getBytes();
            length = s.length;
            b[pos] = (byte) length;
            pos += 1;
            b[pos] = (byte) (length >> 8);
            pos += 1;
            
            // Write the string array
            System.arraycopy(s, 0, b, pos, s.length);
            
            // Calc next pos
            pos += s.length;
        }
        
        // Return the byte data
        return b;
        
    }
    
    protected boolean equals(Value compare) {
        // Element by element and in order, so the same strings in another order are not equal.
        return Arrays.equals(m_strings, compare.getStringListValue());
    }
    
    public void toBuffer(ChunkedBuffer buffer) {
        // Write the string list header
        buffer.addByte((byte) STRING_LIST);
        // Same layout as toBytes(), but each char is cut to its low 8 bits.
        buffer.addByte((byte) (m_strings.length & 0x00ff));
        buffer.addByte((byte) ((m_strings.length & 0xff00) >> 8));
        
        // Now write the string list contents
        for (int i = 0; i < m_strings.length; i++) {

            // Get the string
            String sval = m_strings[i];

            // Write the string length
            int length = sval.length();
            buffer.addByte((byte) length);
            buffer.addByte((byte) (length >> 8));
            
            // Write the string now
            for (int j=0; j<length; j++) {
                buffer.addByte((byte) sval.charAt(j));
            }
        }

    }


}

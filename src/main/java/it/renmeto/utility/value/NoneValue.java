package it.renmeto.utility.value;

import it.renmeto.utility.ChunkedBuffer;
import it.renmeto.utility.TagSet;
import it.renmeto.utility.TagValueMap;
import it.renmeto.utility.Time;
import it.renmeto.utility.Value;

// The void value can be used as the return value for any
// setter where possible errors could arise due to unsupported
// conversion types. It is also used for propagating the no
// type value for a data type. Its getters return empty default
// values, which the typed subclasses inherit for the getters
// they do not override.
public class NoneValue extends BaseValue implements Value {

    public int getType() {
        return Value.NONE;
    }
    
    public String getStringValue() {
        return new String();
    }
    
    public int getIntValue() {
        return 0;
    }
    
    public double getDoubleValue() {
        return 0.0;
    }
    
    public boolean getBooleanValue() {
        return false;
    }
    
    public Time getTimeValue() {
        // Each getter returns a new empty object on every call, never null.
        return new Time((short)0,(byte)0,(byte)0,(short)0,(byte)0,(byte)0,(byte)0);
    }

    public byte[] getBinaryValue() {
        return new byte[0];
    }
    
    public String[] getStringListValue() {
        return new String[0];
    }
    
    public TagSet getTagListValue() {
        return new TagSet();
    }
    
    public Value[] getValueListValue() {
        return new Value[0];
    }

    public TagValueMap getTagValues() {
        return new TagValueMap();
    }

    public String toString() {
        return "N/A";
    }
    
    public byte[] toBytes()  throws Exception {
        // Prepare the byte array
        byte b[] = new byte[1];
        // NONE is 255, stored as the byte 0xFF.
        b[0] = (byte) NONE;
        // Return the binary serialization
        return b;
    }
    
    /**
     * Values are equal only when their type codes match. The typed equals(Value) then compares
     * content, so an IntValue of 0 never equals a NoneValue.
     */
    public boolean equals(Object o) {
        // Check if same reference
        if (o == this) return true;
        // Check if same type to be compared (ref does not matter)
        if (!(Value.class.isInstance(o))) return false;
        
        // Now proceed in checks
        Value compare = (Value) o;
        
        // If the same type, proceed with the details
        if (getType() == compare.getType()) {
            // Go to the comparison part of the object
            return equals(compare);
        }
        
        return false;
    }
    
    /**
     * Any two NONE values are equal. Typed subclasses override this to compare their content.
     */
    protected boolean equals(Value compare) {
        return true;
    }
    
    public void toBuffer(ChunkedBuffer buffer) {
        // void value: no more data to be written
        buffer.addByte((byte) NONE);
    }}

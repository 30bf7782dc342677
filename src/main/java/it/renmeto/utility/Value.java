package it.renmeto.utility;

// Generic wrapper for a typed value that can be serialized to a byte
// array or to a chunked buffer.
public interface Value {
    
    // Possible types held 
    public final static int STRING      =   0;
    /**
     * These codes are written as the leading type byte by every serializer, so changing one
     * changes the encoded format.
     */
    public final static int INTEGER     =   1;
    public final static int DOUBLE      =   2;
    public final static int BOOL        =   3;
    public final static int TIME        =   4;
    public final static int BINARY      =   5;
    public final static int STRING_LIST =   6;
    public final static int TAG_LIST    =   7;
    public final static int VALUE_LIST  =   8;
    public final static int TAG_VALUES  =   9;
    /**
     * 255 is written as the single byte 0xFF.
     */
    public final static int NONE        = 255;
        
    // Return the value type
    public int getType();

    // Get the value as a string
    public String getStringValue();
    
    // Get the value as a int
    public int getIntValue();
    
    // Get the value as a double
    public double getDoubleValue();
    
    // Get the value as a boolean
    public boolean getBooleanValue();
   
    // Get the value as a time
    public Time getTimeValue();
    
    // Get the value as a binary
    public byte[] getBinaryValue();
    
    // Get the value as a string list
    public String[] getStringListValue();
    
    // Get the value as a list of tags as a tag list
    public TagSet getTagListValue();
    
    // Get the associated tag value map
    public TagValueMap getTagValues();
        
    // Get the list value as a set of values
    public Value[] getValueListValue();
    
    // Gets a string representation for the Value
    public String toString();
    
    // Serializes the value to a byte array
    public byte[] toBytes()  throws Exception;
    
    // Writes the property to a chunked buffer
    public void toBuffer(ChunkedBuffer buffer);
    
}

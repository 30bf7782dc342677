/*
 * Wraps an array of Values as one Value whose encoding is a type byte, a two-byte little-endian
 * element count capped at 65535, then each element's own encoding in array order. toBytes collects
 * these bytes in a ByteArrayOutputStream, while toBuffer appends the same layout to a
 * ChunkedBuffer by calling each element's toBuffer. toString joins the elements as (a, b, c).
 */
package it.renmeto.utility.value;

import it.renmeto.utility.ChunkedBuffer;
import it.renmeto.utility.Value;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A list of Values.
 * 
 */
public class ValueListValue extends NoneValue {

	private Value v[];
	
	/**
	 * Constructor.
	 * 
	 * @param value the actual values
	 */
	public ValueListValue(Value[] value) {
		v = value;
    }
	
	/**
	 * Returns the Value type.
	 */
	public int getType() {
		return VALUE_LIST;
	}
	
	/**
     * Return the Value list value
     * 
     * @return Value[]
     */
	public Value[] getValueListValue() {
        return v;
    }
	
	/**
	 * @see it.renmeto.utility.value.NoneValue#toBytes()
	 */
	
	@Override
    public byte[] toBytes() throws Exception{
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	baos.write(getType());
    	int length = v.length;
    	// Both serializers loop only up to this capped length, so only the first 65535 elements
    	// are written; a list of 70000 elements gives count bytes 255 and 255.
    	if(length>65535)
    		length = 65535;
        baos.write(length & 255);
        baos.write((length & 65535) >> 8);
        
        for(int i=0;i<length;i++){
        	baos.write(v[i].toBytes());
        }
        return baos.toByteArray();
    }
	
	/**
	 * @see it.renmeto.utility.value.NoneValue#toString()
	 */
	@Override
    public String toString() {
        String result = "(";
        
        for(int i=0;i<v.length;i++){
        	result += v[i].toString();
        	if(i<v.length-1)
        		result += ", ";
        }   
        result += ")";
        
        return result;
    }

	/**
	 * @see it.renmeto.utility.value.NoneValue#equals(it.renmeto.utility.Value)
	 */
	@Override
    protected boolean equals(Value other) {
        // Arrays.equals checks that the lengths match and then compares each pair of elements in
        // order with equals.
        return Arrays.equals(v, other.getValueListValue());
    }
	
	/**
	 * @see it.renmeto.utility.value.NoneValue#toBuffer(it.renmeto.utility.ChunkedBuffer)
	 */
	@Override
    public void toBuffer(ChunkedBuffer buffer) {
    	buffer.addByte((byte)getType());
    	int length = v.length;
    	if(length>65535)
    		length = 65535;
        buffer.addByte((byte)(length & 255));
        buffer.addByte((byte)((length & 65535) >> 8));
        
        for(int i=0;i<length;i++){
        	v[i].toBuffer(buffer);
        }
	}
}

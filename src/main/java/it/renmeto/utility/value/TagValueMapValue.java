/*
 * Wraps a TagValueMap as a Value whose encoding is a type byte, a two-byte little-endian entry
 * count capped at 65535, then each entry as its tag bytes followed by its value's bytes. toBytes
 * builds that layout in a fresh byte buffer, while toBuffer appends the same layout to a shared
 * ChunkedBuffer. toString renders the entries as {tag=value; ...}.
 */
package it.renmeto.utility.value;

import it.renmeto.utility.ChunkedBuffer;
import it.renmeto.utility.StringBufferNoSync;
import it.renmeto.utility.Tag;
import it.renmeto.utility.TagValueIterator;
import it.renmeto.utility.TagValueMap;
import it.renmeto.utility.Value;

/**
 * A TagValueMapValue Value.
 *
 */
public class TagValueMapValue extends NoneValue {

	/**
	 * Kept by reference as passed to the constructor; each method reads it through size or an
	 * iterator at call time, so later changes to the map show in the output.
	 */
	private TagValueMap m_tagvalues;
	
	/**
	 * Constructor.
	 * 
	 */
	public TagValueMapValue(TagValueMap tagvalues) {
		m_tagvalues = tagvalues;
    }
	
	/**
	 * Returns the Value type.
	 */
	public int getType() {
		return TAG_VALUES;
	}
	
	/**
     * Return the tag value map held by this value.
     * 
     * @return a TagValue map
     */
    public TagValueMap getTagValues() {
        return m_tagvalues;
    }

  /**
	 * @see it.renmeto.utility.value.NoneValue#toBytes()
	 */
	@Override
    public byte[] toBytes() throws Exception {
		// A buffer of its own, as a nested map value writes its bytes while this one is written.
		StringBufferNoSync buffer = new StringBufferNoSync();
		
		buffer.append((byte)getType());
    	int size = m_tagvalues.size();
    	// The count field holds 16 bits, low byte first, so larger sizes are written as 65535; for
    	// 300 entries the two bytes are 44 then 1.
    	if(size>65535)
    		size = 65535;
        buffer.append((byte)(size & 255));
        buffer.append((byte)((size & 65535) >> 8));
        
        TagValueIterator it = m_tagvalues.getIterator();
        while(it.hasNext()){
        	// Each pass calls advance before reading key and value, then writes the tag bytes and
        	// the value bytes back to back with no separator or length between them.
        	it.advance();
        	buffer.append(Tag.toByte(it.key()));
        	buffer.append(it.value().toBytes());        	
        }

        return buffer.getBytes();
    }

    /**
	 * @see it.renmeto.utility.value.NoneValue#toString()
	 */
	@Override
    public String toString() {
        String result = "{";
        TagValueIterator it = m_tagvalues.getIterator();
        while(it.hasNext()){
        	it.advance();
        	result += Tag.toString(it.key()) +"=" +it.value().toString();
        	
        	// A separator is added only when another entry follows, so an empty map gives {} and a
        	// single entry gives {k=v}.
        	if(it.hasNext())
        		result += "; ";
        }   
        result += "}";
    	
        return result;
    }

	/**
	 * @see it.renmeto.utility.value.NoneValue#equals(it.renmeto.utility.Value)
	 */
	@Override
    protected boolean equals(Value other) {
        return other.getTagValues().equals(getTagValues());
    }
	
	/**
	 * @see it.renmeto.utility.value.NoneValue#toBuffer(it.renmeto.utility.ChunkedBuffer)
	 */
	@Override
    public void toBuffer(ChunkedBuffer buffer) {
		buffer.addByte((byte)getType());
    	int size = m_tagvalues.size();
    	if(size>65535)
    		size = 65535;
        buffer.addByte((byte)(size & 255));
        buffer.addByte((byte)((size & 65535) >> 8));
        
        TagValueIterator it = m_tagvalues.getIterator();
        while(it.hasNext()){
        	it.advance();
        	buffer.addByteArray(Tag.toByte(it.key()));
        	buffer.addValue(it.value());        	
        }
    }
}

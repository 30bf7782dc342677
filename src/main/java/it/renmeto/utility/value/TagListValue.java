package it.renmeto.utility.value;

import it.renmeto.utility.ChunkedBuffer;
import it.renmeto.utility.Tag;
import it.renmeto.utility.TagSet;
import it.renmeto.utility.TagSetIterator;
import it.renmeto.utility.Value;

// The tag list value
public class TagListValue extends NoneValue {

    /**
     * Private copy of the caller's set. Every access locks on it.
     */
    TagSet  m_tags;
    
    public TagListValue(TagSet tagListValue) {
        // Locking the source while copying stops other code that also locks on it from changing it
        // mid-copy.
        synchronized (tagListValue) {
            m_tags = new TagSet(tagListValue);
        }
    }
    
    public int getType() {
        return Value.TAG_LIST;
    }
    
    /**
     * Returns a copy so the stored set is never shared.
     */
    public TagSet getTagListValue() {
        TagSet ret;
        synchronized (m_tags) {
            // Return a copy so the stored set is never shared
            ret = new TagSet(m_tags);
        }
        return ret;
    }
    
    public String toString() {
        String ret = "[";

        synchronized (m_tags) {
            // Iterate over the tags
            TagSetIterator i = m_tags.iterator();
            while (i.hasNext()) {
                int code = i.next();
                ret += Tag.toString(code);
                if (i.hasNext()) {
                    ret += "; ";
                }
            }
            ret += "]";
        }
        return ret;
    }
    
    public byte[] toBytes()  throws Exception {
        int total = 3; // 1 for the type + 2 for the tag count
        byte[] s;
        
        // Declare the byte array
        byte[] b;
        
        // Create the byte array
        synchronized (m_tags) {
            // Determine total size as from tags amount
            TagSetIterator i = m_tags.iterator();
            while (i.hasNext()) {
                int tag = i.next();
                // Create tag serializations
                if (Tag.getIndex(tag) == 0) {
                    total += 2;
                } else if (Tag.getIndex(tag) < (1 << 7)) {
                    total += 3;
                } else {
                    total += 4;
                }
            }
            // Sizing and writing happen under one lock, so the set cannot change between them.
            b = new byte[total];
           
            // Write the leading indicators
            b[0] = TAG_LIST;
            // Only the low 16 bits of the tag count are written.
            b[1] = (byte) (m_tags.size() & 0x00ff);
            b[2] = (byte) ((m_tags.size() & 0xff00) >> 8);
            
            // Now write the actual structure
            int pos = 3;
            TagSetIterator i1 = m_tags.iterator();
            while (i1.hasNext()) {
                int tag = i1.next();
                // Get the tag byte values
                s = Tag.toByte(tag);       
                System.arraycopy(s, 0, b, pos, s.length);
                pos += s.length;
            }
        }
        
        // Return the byte data
        return b;
    }
    
    protected boolean equals(Value compare) {
        boolean equals;
        synchronized (m_tags) {
            equals = m_tags.equals(compare.getTagListValue());
        }
        return equals;
    }
    
    public void toBuffer(ChunkedBuffer buffer) {
        synchronized (m_tags) {
            // Same bytes as toBytes(), written straight to the buffer with no size pass.
            int tagCount = m_tags.size();

            // Write the tag list header
            buffer.addByte((byte) TAG_LIST);
            buffer.addByte((byte) (tagCount & 0x00ff));
            buffer.addByte((byte) ((tagCount & 0xff00) >> 8));
            
            // Now write the tag list contents
            TagSetIterator i1 = m_tags.iterator();
            while (i1.hasNext()) {
                int tag = i1.next();
                buffer.addByteArray(Tag.toByte(tag));
            }
        }

    }


}

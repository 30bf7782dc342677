/*
 * Holds a map from int tags to Value objects and converts it to and from a little-endian binary
 * form and a readable string. The typed put overloads wrap raw Java values with BaseValue before
 * storing them. toBinary writes a two-byte entry count followed by tag-value pairs, and fromBinary
 * reads that layout back. The private static fromBinary decodes one value and calls itself again
 * for nested value lists and maps. fromBinaryDirect and toBinaryDirect use the same pairs but no
 * count, so they must be used as a pair.
 */
package it.renmeto.utility;

import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntObjectIterator;

import it.renmeto.utility.value.BaseValue;

import java.util.Iterator;
import java.util.TreeMap;

public class TagValueMap extends TIntObjectHashMap<Value> {
    private static final long serialVersionUID = 1;
    /**
     * Scratch holder that the decoder fills with one tag and its value; callers copy m_value out
     * before the next decode overwrites it.
     */
    private class TagValue {
        public int m_tag;
        public Value m_value;

        TagValue() {
        }
        void Set(int tag, Value value) {
            m_tag = tag;
            m_value = value;
        }
    }

    /**
     * Shared by every call to fromBinaryDirect on this map, so concurrent decodes into the same
     * map would overwrite each other's tag and value.
     */
    private TagValue t_workVal = new TagValue();

    public TagValueMap() {
        super();
    }

    /**
     * Expects the counted layout written by toBinary, not the direct layout.
     */
    public TagValueMap(byte[] buffer) throws TVMCodingException {
        fromBinary(buffer);
    }

    //--------------------------------------------------------------------------
    void put(int i) {
        // Stores the value that BaseValue.value() builds with no argument, the same value the
        // decoder uses for a NULL type.
        super.put(i, BaseValue.value());
    }

    void put(int i, int n) {
        super.put(i, BaseValue.value(n));
    }

    void put(int i, double d) {
        super.put(i, BaseValue.value(d));
    }

    void put(int i, boolean b) {
        super.put(i, BaseValue.value(b));
    }

    void put(int i, String s) {
        super.put(i, BaseValue.value(s));
    }

    void put(int i, String[] s) {
        super.put(i, BaseValue.value(s));
    }

    void put(int i, byte[] buffer) {
        super.put(i, BaseValue.value(buffer));
    }

    void put(int i, Time time) {
        super.put(i, BaseValue.value(time));
    }

    void put(int i, TagSet value) {
        super.put(i, BaseValue.value(value));
    }

    void put(int i, TagValueMap value) {
        super.put(i, BaseValue.value(value));
    }

    /**
     * Copies every entry of map into this one; a tag present in both ends up with the value from
     * map.
     */
    public void putAll(TagValueMap map) {
        TIntObjectIterator it = map.iterator();
        while(it.hasNext()) {
            it.advance();
            put(it.key(), (Value) it.value());
        }
    }

    //--------------------------------------------------------------------------

    public String toString() {
        // The TreeMap orders entries by tag, so the output order does not depend on hash order;
        // bufSize sums the entry lengths so the final buffer is sized once.
        TreeMap map = new TreeMap();
        StringBufferNoSync strbuf;
        int bufSize = 0;

        TIntObjectIterator it = iterator();
        while(it.hasNext()) {
            strbuf = new StringBufferNoSync(32);
            it.advance();
            int tag = it.key();
            int idx = Tag.getIndex(tag);
            strbuf.append(Tag.getTag(tag));
            // An index of 0 is left out, so an entry prints as name=value, and as name/3=value
            // when its index is 3.
            if(idx != 0) {
                strbuf.append("/" + idx);
            }
            strbuf.append("=");
            strbuf.append(it.value());
            bufSize += strbuf.length();
            map.put(tag, strbuf.toString());
        }
        strbuf = new StringBufferNoSync(bufSize);
        Iterator iterator = map.values().iterator();
        while(iterator.hasNext()) {
            strbuf.append((String)iterator.next());
            if(iterator.hasNext()) {
                strbuf.append("; ");
            }
        }
        return strbuf.toString();
    }

    //--------------------------------------------------------------------------

    private static int fromBinary(TagValue tag_value, byte[] buffer, int ptr, int end, boolean expect_tag) throws TVMCodingException {
        // Decodes one value starting at ptr without reading at or past end. It stores the value
        // and its tag in tag_value and returns the index just after the value. An empty range
        // means the count promised more values than the data holds, and throws.
        byte[] bytes;
        short nVal;
        int nLen;
        int nCount;
        Time time;
        int tag = 0;
        int length = (end - ptr);

        // Catches a count that promises more values than the data holds, before any byte is read.
        if (length <= 0) {
            throw new TVMCodingException("Message length mismatch while reading from socket!");
        }

        if (expect_tag) {
            // Tag is serialized first; a set high bit announces a following index
            // serialized with one or two bytes
            checkAvailable(buffer, ptr, 2, end);
            // If the high bit of these two bytes is clear, the tag has no index. Otherwise the
            // next byte decides: if its high bit is clear it is the whole index (0 to 127), and if
            // it is set, the following byte is passed to makeShort as the first argument and that
            // byte's low seven bits as the second.
            nVal = LittleEndian.makeShort(buffer[ptr++], buffer[ptr++]);
            length -= 2;
            if ((nVal & (short)0x8000) == 0) {
                tag = Tag.makeTag(nVal);
            }
            else {
                // Index is serialized with a different number of bytes
                checkAvailable(buffer, ptr, 1, end);
                byte nextVal = buffer[ptr++];
                if ((nextVal & 0x80) == 0) {
                    tag = Tag.makeTag(nVal & ~0x8000, (short)nextVal);
                    --length;
                }
                else {
                    checkAvailable(buffer, ptr, 1, end);
                    short nIndex = LittleEndian.makeShort(buffer[ptr++], (byte)(nextVal & 0x7F));
                    tag = Tag.makeTag(nVal & ~0x8000, nIndex);
                    length -= 2;
                }
            }
        }

        // Type is always serialized with a single byte
        checkAvailable(buffer, ptr, 1, end);
        // The checks below read the type first, so the NULL test sees the whole byte, while the
        // switch uses nType with the high bit masked off.
        byte type = buffer[ptr++];
        --length;
        // The high bit carries the boolean value, the low bits the type
        int nType = type & 0x7F;

        // Type value 0xFF marks a NULL value
        if ((type & 255) == Value.NONE) {
            tag_value.Set(tag, BaseValue.value());
            return ptr;
        }

        // Check Type
        switch (nType) {
            case -1:
            case Value.NONE:
                tag_value.Set(tag, BaseValue.value());
                return ptr;
            case Value.TIME:
                checkAvailable(buffer, ptr, 8, end);
                time = new Time();
                bytes = new byte[8];
                System.arraycopy(buffer, ptr, bytes, 0, 8);
                ptr+=8;
                length -= 8;
                time.fromBytes(bytes);
                tag_value.Set(tag, BaseValue.value(time));
                return ptr;
            case Value.INTEGER:
                checkAvailable(buffer, ptr, 4, end);
                length -= 4;
                // Four bytes become a long through makeUnsignedLong, so the stored integer is
                // never negative.
                tag_value.Set(tag, BaseValue.value(LittleEndian.makeUnsignedLong(buffer[ptr++], buffer[ptr++], buffer[ptr++], buffer[ptr++])));
                return ptr;
            case Value.DOUBLE:
                checkAvailable(buffer, ptr, 8, end);
                length -= 8;
                tag_value.Set(tag, BaseValue.value(
                  LittleEndian.makeDouble(buffer[ptr++], buffer[ptr++], buffer[ptr++], buffer[ptr++], buffer[ptr++], buffer[ptr++], buffer[ptr++], buffer[ptr++])));
                return ptr;
            case Value.BOOL:
                // The boolean lives in the high bit of the type byte and needs no payload bytes; a
                // type byte with bit 0x80 set decodes as true.
                tag_value.Set(tag, BaseValue.value((0x80 & ((int)type & 0xff)) == 0x80));
                return ptr;
            case Value.STRING:
                // Based on the length of the following string, build the string itself
                checkAvailable(buffer, ptr, 2, end);
                // The length is a signed short; a negative length is rejected by checkAvailable
                // because count < 0 throws.
                nVal = LittleEndian.makeShort(buffer[ptr++], buffer[ptr++]);
                length -= 2;
                checkAvailable(buffer, ptr, nVal, end);
                // Decodes the bytes with the platform default charset.
                String strVal = new String(buffer, ptr, nVal);
                ptr += nVal;
                length -= nVal;
                tag_value.Set(tag, BaseValue.value(strVal));
                return ptr;
            case Value.BINARY:
                checkAvailable(buffer, ptr, 4, end);
                // A four-byte little-endian length; a length with the top bit set is negative and
                // fails the next checkAvailable.
                nLen = (buffer[ptr++] & 0xFF) | (buffer[ptr++] & 0xFF) << 8 | (buffer[ptr++] & 0xFF) << 16 | (buffer[ptr++] & 0xFF) << 24;
                length -= 4;
                checkAvailable(buffer, ptr, nLen, end);
                byte[] byteVal = new byte[nLen];
                System.arraycopy(buffer, ptr, byteVal, 0, nLen);
                ptr += nLen;
                length -= nLen;
                tag_value.Set(tag, BaseValue.value(byteVal));
                return ptr;
            case Value.STRING_LIST:
                // Based on the length of the following string array, build the string array itself
                checkAvailable(buffer, ptr, 2, end);
                nCount = (buffer[ptr++] & 0xFF) | (buffer[ptr++] & 0xFF) << 8;
                length -= 2;
                String[] stringArray = new String[nCount];
                // Stops as soon as length reaches zero, so any slots not yet filled stay null.
                for (int i = 0; i < nCount && length > 0; ++i) {
                    checkAvailable(buffer, ptr, 2, end);
                    short nSize = LittleEndian.makeShort(buffer[ptr++], buffer[ptr++]);
                    length -= 2;
                    checkAvailable(buffer, ptr, nSize, end);
                    String strelem = new String(buffer, ptr, nSize);
                    ptr += nSize;
                    length -= nSize;
                    stringArray[i] = strelem;
                }
                tag_value.Set(tag, BaseValue.value(stringArray));
                return ptr;
            case Value.TAG_LIST:
                // Based on the length of the following tagSet, build the tagSet itself
                checkAvailable(buffer, ptr, 2, end);
                nCount = (buffer[ptr++] & 0xFF) | (buffer[ptr++] & 0xFF) << 8;
                length -= 2;
                TagSet tagSet = new TagSet();
                for (int i = 0; i < nCount; ++i) {
                    // Same encoding as the tag of a tag-value pair
                    checkAvailable(buffer, ptr, 2, end);
                    // Each tag in the set uses the same one-to-four-byte tag encoding as a
                    // tag-value pair.
                    nLen = (buffer[ptr++] & 0xFF) | (buffer[ptr++] & 0xFF) << 8;
                    length -= 2;
                    if ((nLen & 0x8000) == 0x8000) {
                        checkAvailable(buffer, ptr, 1, end);
                        byte nextVal = buffer[ptr++];
                        if ((nextVal & 0x80) == 0) {
                            tagSet.add(Tag.makeTag(nLen & (short)0x7FFF, (short)nextVal));
                            --length;
                        }
                        else {
                            checkAvailable(buffer, ptr, 1, end);
                            short nIndex = LittleEndian.makeShort(buffer[ptr++], (byte)(nextVal & 0x7F));
                            tagSet.add(Tag.makeTag(nLen & (short)0x7FFF, nIndex));
                            length -= 2;
                        }
                    }
                    else {
                        tagSet.add(Tag.makeTag(nLen));
                    }
                }
                tag_value.Set(tag, BaseValue.value(tagSet));
                return ptr;
            case Value.VALUE_LIST:
                // Based on the count of the following values, build the value array itself
                checkAvailable(buffer, ptr, 2, end);
                nCount = (buffer[ptr++] & 0xFF) | (buffer[ptr++] & 0xFF) << 8;
                length -= 2;
                Value[] mapArray = new Value[nCount];
                TagValueMap newMap = new TagValueMap();
                // TagValue is a non-static inner class, so static code needs some TagValueMap
                // instance to create one; newMap serves only that purpose.
                TagValue new_tag_value = newMap.new TagValue();
                for (int i = 0; i < nCount; ++i) {
                    // Read values without tags
                    ptr = fromBinary(new_tag_value, buffer, ptr, end, false);
                    mapArray[i] = new_tag_value.m_value;
                }
                tag_value.Set(tag, BaseValue.value(mapArray));
                return ptr;
            case Value.TAG_VALUES:
                // Based on the length of the following tagValueMap, build the tagValueMap itself
                checkAvailable(buffer, ptr, 2, end);
                nCount = (buffer[ptr++] & 0xFF) | (buffer[ptr++] & 0xFF) << 8;
                length -= 2;
                TagValueMap valueMap = new TagValueMap();
                TagValue value_tag_value = valueMap.new TagValue();
                for (int i = 0; i < nCount; ++i) {
                    // Read tag value pairs
                    ptr = fromBinary(value_tag_value, buffer, ptr, end, true);
                    valueMap.put(value_tag_value.m_tag, value_tag_value.m_value);
                }
                tag_value.Set(tag, BaseValue.value(valueMap));
                return ptr;
            default:
                throw new TVMCodingException("Error reading value type: wrong value type: " + nType);
        }        

    }

    private static void checkAvailable(byte[] buffer, int ptr, int count, int end) throws TVMCodingException {
        // Comparing count with end - ptr instead of ptr + count with end avoids int overflow. For
        // example, ptr 10, end 12 and count 4 throws, because only 2 bytes remain.
        if (count < 0 || ptr < 0 || end > buffer.length || count > end - ptr) {
            throw new TVMCodingException("Message length mismatch while reading from socket!");
        }
    }

    public byte[] toBinary() {
        ByteBufferNoSync buffer = new ByteBufferNoSync(64);
        ByteBufferNoSync pairs = new ByteBufferNoSync(64);
        // Serialize tag-value map, by first sending the tag-value count
        int nValueCount = size();
        TagValueIterator iterator = getIterator();
        while (iterator.hasNext()) {
            int tag = iterator.next();
            try {
                byte[] value = iterator.value().toBytes();
                pairs.append(Tag.toByte(tag)).append(value);
            } catch (Exception e) {
                // values that cannot be serialized are skipped with their tag, and not counted
                nValueCount--;
            }
        }
        if (nValueCount > 65535){
            nValueCount = 65535;
        }
        // The count is written as two little-endian bytes, low byte first, to match what
        // fromBinary reads.
        buffer.append((byte)(nValueCount & 0xFF));
        buffer.append((byte)((nValueCount & 0xFFFF) >> 8));
        buffer.append(pairs.getBytes());
        return buffer.getBytes();
    }

    /**
     * Writes only the tag-value pairs with no count; fromBinaryDirect reads this form until the
     * end index.
     */
    public byte[] toBinaryDirect() {
        ByteBufferNoSync buffer = new ByteBufferNoSync(64);
        TagValueIterator iterator = getIterator();
        while (iterator.hasNext()) {
            int tag = iterator.next();
            try {
                byte[] value = iterator.value().toBytes();
                buffer.append(Tag.toByte(tag)).append(value);
            } catch (Exception e) {
                // values that cannot be serialized are skipped with their tag
            }
        }
        return buffer.getBytes();
    }

    public void toBuffer(ChunkedBuffer chunkedBuf) {
        TagValueIterator iterator = getIterator();
        while (iterator.hasNext()) {
            // Unlike toBinary, it has no count and no catch, so an exception from a value's
            // toBuffer propagates to the caller.
            chunkedBuf.addByteArray(Tag.toByte(iterator.next()));
            iterator.value().toBuffer(chunkedBuf);
        }
    }

    /**
     * Returns null when the bytes are malformed, instead of throwing TVMCodingException.
     */
    static public TagValueMap createFromBinary(byte[] buffer) {
        try {
            TagValueMap map = new TagValueMap();
            map.fromBinary(buffer);
            return map;
        } catch (TVMCodingException e) {
            return null;
        }
    }

    static public TagValueMap createFromBinary(byte[] buffer, int idx, int end) {
        try {
            TagValueMap map = new TagValueMap();
            map.fromBinary(buffer, idx, end);
            return map;
        } catch (TVMCodingException e) {
            return null;
        }
    }

    public void fromBinary(byte[] buffer) throws TVMCodingException {
        fromBinary(buffer, 0, buffer.length);
    }

    public void fromBinary(byte[] buffer, int idx, int end) throws TVMCodingException {

        // The map is cleared first, so a decode that throws partway leaves only the entries read
        // before the failure.
        this.clear();

        // Read the tag-value count first
        checkAvailable(buffer, idx, 2, end);
        int nValueCount = (buffer[idx++] & 0xFF) | (buffer[idx++] & 0xFF) << 8;
        TagValue tag_value = new TagValue();
        for(int i = 0; i < nValueCount; ++i) {
            // Read the tag value's tag
            idx = fromBinary(tag_value, buffer, idx, end, true);
            this.put(tag_value.m_tag, tag_value.m_value);
        }
        // Trailing bytes after the last counted entry are treated as a length mismatch.
        if (idx != end) {
            throw new TVMCodingException("Message length mismatch while reading from socket!");
        }
    }

    public void fromBinaryDirect(byte[] buffer, int idx, int end) throws TVMCodingException {
        clear();
        // Reads pairs until idx reaches end; an entry that would cross end throws inside the
        // decoder.
        while(idx < end) {
            idx = fromBinary(t_workVal, buffer, idx, end, true);
            this.put(t_workVal.m_tag, t_workVal.m_value);
        }
        if (idx != end) {
            throw new TVMCodingException("Message length mismatch while reading from socket!");
        }
    }

    //--------------------------------------------------------------------------

    public TagValueIterator getIterator() {
        return new TagValueIterator(this);
    }
}

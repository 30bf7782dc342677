/*
 * Tests the binary forms of TagValueMap with every kind of value. The paths checked are a
 * ChunkedBuffer with a small ChunkPool, toBinary read back by the constructor or createFromBinary,
 * and toBinaryDirect read back by fromBinaryDirect. Round trips are compared through toString.
 * Other cases are text with a non-ASCII char, values that cannot be written, and input cut short
 * or padded.
 */
package it.renmeto.utility;

import it.renmeto.utility.value.BaseValue;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class ValuesTest {
    /**
     * One entry per value kind, including an indexed tag (4/1), a TagSet with indexes 0, 3 and
     * 300, a nested map and an empty value. The binary entry is added only when withBinary is
     * true, and the general chunked-buffer test passes false.
     */
    static TagValueMap everyKind(boolean withBinary) {
        TagSet tags = new TagSet();
        tags.add(Tag.makeTag(7));
        tags.add(Tag.makeTag(7, 3));
        tags.add(Tag.makeTag(7, 300));
        TagValueMap nested = new TagValueMap();
        nested.put(Tag.makeTag(1), BaseValue.value("in"));
        TagValueMap map = new TagValueMap();
        map.put(Tag.makeTag(1), BaseValue.value("text"));
        map.put(Tag.makeTag(2), BaseValue.value(-258));
        map.put(Tag.makeTag(3), BaseValue.value(2.5));
        map.put(Tag.makeTag(4), BaseValue.value(true));
        map.put(Tag.makeTag(4, 1), BaseValue.value(false));
        map.put(Tag.makeTag(5), BaseValue.value(new Time(2026, 12, 17, 123, 4, 5, 6)));
        map.put(Tag.makeTag(6), BaseValue.value(new String[] {"a", "bc"}));
        map.put(Tag.makeTag(8), BaseValue.value(tags));
        map.put(Tag.makeTag(9), BaseValue.value(new Value[] {BaseValue.value(1), BaseValue.value("x")}));
        map.put(Tag.makeTag(10), BaseValue.value(nested));
        map.put(Tag.makeTag(11, 200), BaseValue.value());
        if (withBinary)
            map.put(Tag.makeTag(12), BaseValue.value(new byte[] {1, 2, 3}));
        return map;
    }

    static TagValueMap viaBuffer(TagValueMap map) throws TVMCodingException {
        // The test walks a message through the buffer in order: write it, close it, rotate it,
        // read it from the data buffer, then mark it consumed.
        ChunkedBuffer buffer = new ChunkedBuffer(new ChunkPool(16, 2));
        map.toBuffer(buffer);
        buffer.closeMessage();
        buffer.rotateDataBuffer();
        TagValueMap back = new TagValueMap();
        back.fromBinaryDirect(buffer.getDataBuffer(), 0, buffer.getDataBufferLength());
        buffer.messageConsumed();
        return back;
    }

    @Test
    public void everyKindThroughAChunkedBuffer() throws Exception {
        TagValueMap map = everyKind(false);
        assertEquals(map.toString(), viaBuffer(map).toString());

        // Two messages are closed before any is read, so the second must stay queued behind the
        // first.
        ChunkedBuffer buffer = new ChunkedBuffer(new ChunkPool(4, 1));
        buffer.addHeaderString("first");
        buffer.addInt(0x01020304);
        buffer.closeMessage();
        buffer.addValue(BaseValue.value("second"));
        buffer.closeMessage();
        buffer.rotateDataBuffer();
        byte[] first = java.util.Arrays.copyOf(buffer.getDataBuffer(), buffer.getDataBufferLength());
        // The header string is one length byte and its chars. 0x01020304 is written low byte
        // first.
        assertArrayEquals(new byte[] {5, 'f', 'i', 'r', 's', 't', 4, 3, 2, 1}, first);
        buffer.messageConsumed();
        // A second rotate hands over the second message, whose length equals the value's own
        // toBytes form. After it is consumed nothing is left ready.
        buffer.rotateDataBuffer();
        assertEquals(BaseValue.value("second").toBytes().length, buffer.getDataBufferLength());
        buffer.messageConsumed();
        assertEquals(false, buffer.hasMessageReady());
    }

    @Test
    public void binaryValuesKeepTheMessageWhole() throws Exception {
        TagValueMap map = new TagValueMap();
        // A binary entry followed by another entry checks that the binary bytes do not cut off the
        // rest of the message.
        map.put(Tag.makeTag(1), BaseValue.value(new byte[] {1, 2, 3}));
        map.put(Tag.makeTag(2), BaseValue.value("x"));
        TagValueMap back = viaBuffer(map);
        assertArrayEquals(new byte[] {1, 2, 3}, back.get(Tag.makeTag(1)).getBinaryValue());
        assertEquals(map.toString(), back.toString());
    }

    @Test
    public void everyKindThroughBinaryForms() throws Exception {
        TagValueMap map = everyKind(true);
        assertEquals(map.toString(), new TagValueMap(map.toBinary()).toString());
        assertEquals(map.toString(), TagValueMap.createFromBinary(map.toBinary()).toString());
        byte[] direct = map.toBinaryDirect();
        TagValueMap back = new TagValueMap();
        back.fromBinaryDirect(direct, 0, direct.length);
        assertEquals(map.toString(), back.toString());
        TagValueMap outer = new TagValueMap();
        outer.put(Tag.makeTag(1), BaseValue.value(map));
        // A map nested as a value, itself holding a nested map, must also survive toBinary.
        assertEquals(outer.toString(), new TagValueMap(outer.toBinary()).toString());
    }

    @Test
    public void textIsWrittenByItsEncodedLength() throws Exception {
        String text = "caff\u00e8";
        TagValueMap map = new TagValueMap();
        map.put(Tag.makeTag(1), BaseValue.value(text));
        map.put(Tag.makeTag(2), BaseValue.value(new String[] {text, "b"}));
        TagValueMap back = new TagValueMap(map.toBinary());
        // The expected text is the string after a round trip through the platform charset, so the
        // test holds for any default charset.
        String decoded = new String(text.getBytes());
        assertEquals(decoded, back.get(Tag.makeTag(1)).getStringValue());
        assertArrayEquals(new String[] {decoded, "b"}, back.get(Tag.makeTag(2)).getStringListValue());
        // The header string form is one length byte then one byte per char, so è becomes {1,
        // 0xE8}.
        assertArrayEquals(new byte[] {1, (byte) 0xE8}, BaseValue.headerStringToByte("\u00e8"));
    }

    @Test
    public void valuesThatCannotBeWrittenAreSkippedWithTheirTag() throws Exception {
        TagValueMap map = new TagValueMap();
        // A null binary value cannot be written, so both encoders drop it together with its tag
        // and keep the entry after it.
        map.put(Tag.makeTag(1), BaseValue.value((byte[]) null));
        map.put(Tag.makeTag(2), BaseValue.value("x"));
        TagValueMap back = new TagValueMap(map.toBinary());
        assertEquals("2=\"x\"", back.toString());
        byte[] direct = map.toBinaryDirect();
        back.fromBinaryDirect(direct, 0, direct.length);
        assertEquals("2=\"x\"", back.toString());
    }

    @Test
    public void malformedBinaryIsRejected() throws Exception {
        byte[] bin = everyKind(true).toBinary();
        // Cutting one byte off or adding one makes createFromBinary return null rather than a
        // partial map.
        assertNull(TagValueMap.createFromBinary(java.util.Arrays.copyOf(bin, bin.length - 1)));
        assertNull(TagValueMap.createFromBinary(java.util.Arrays.copyOf(bin, bin.length + 1)));
        // Read as a two-byte count of 2 followed by one tag 1 entry, this input claims more
        // entries than it holds.
        assertNull("count above the entries held", TagValueMap.createFromBinary(new byte[] {2, 0, 1, 0, (byte) 0xFF}));
        try {
            // Type byte 42 is not a known value type, and the constructor throws
            // TVMCodingException instead of returning null.
            new TagValueMap(new byte[] {1, 0, 1, 0, 42});
            fail("unknown type read");
        } catch (TVMCodingException e) {
            assertEquals(true, e.getMessage().contains("wrong value type"));
        }
    }
}

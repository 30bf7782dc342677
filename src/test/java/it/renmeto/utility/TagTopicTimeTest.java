/*
 * Tests Tag packing and its byte and text forms, TagSet all-tags and no-tags states, Topic
 * wildcard matching and validity, Time packing, text and arithmetic, the LittleEndian helpers and
 * Gmt zone shifting. Each test builds values through the public API and checks round trips against
 * fixed expected numbers.
 */
package it.renmeto.utility;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TagTopicTimeTest {
    @Test
    public void tagsEncodeParseAndIndex() throws Exception {
        // A tag carries both a number and an index, and its text form is number/index.
        int tag = Tag.makeTag(12, 300);
        assertEquals(12, Tag.getTag(tag));
        assertEquals(300, Tag.getIndex(tag));
        assertEquals("12/300", Tag.toString(tag));
        assertEquals(tag, Tag.fromString("12/300"));
        assertArrayEquals(new byte[] {12, 0}, Tag.toByte(Tag.makeTag(12)));
        assertArrayEquals(new byte[] {12, (byte) 0x80, 3}, Tag.toByte(Tag.makeTag(12, 3)));
        // Index 0 is written as a single 0, and index 3 as 0x80 then 3. Index 300 (0x12C) is
        // written as 0x80, then 0x81 carrying the high byte 1 with its top bit set, then 0x2C.
        assertArrayEquals(new byte[] {12, (byte) 0x80, (byte) 0x81, 0x2C}, Tag.toByte(tag));
        try {
            // An empty index after the slash fails with a ParseException at offset 0.
            Tag.fromString("12/");
            assertTrue("parsed", false);
        } catch (java.text.ParseException e) {
            assertEquals(0, e.getErrorOffset());
        }
    }

    @Test
    public void tagSetStates() {
        // A new TagSet means all tags. Removing its last explicit tag leaves no tags, not all tags
        // again.
        TagSet set = new TagSet();
        assertTrue(set.isAllTags());
        set.add(Tag.makeTag(1));
        assertFalse(set.isAllTags());
        set.remove(Tag.makeTag(1));
        assertTrue(set.isNoTags());
        assertFalse(set.isAllTags());
        set.add(Tag.makeTag(2));
        assertFalse(set.isNoTags());
        assertEquals(1, set.size());
        // Union of {2} with {2, 3/1} is two entries, so the "bad" string adds nothing.
        TagSet other = TagSet.fromStrings(new String[] {"2", "3/1", "bad"});
        set.addAll(other);
        assertEquals(2, set.size());
        set.removeAll(other);
        assertTrue(set.isNoTags());
        assertTrue(TagSet.getAllTags().isAllTags());
    }

    @Test
    public void topicsWithWildcards() {
        // The wildcard may sit on either side of matches. A * covers one or more parts, so a.*
        // does not match a, and a.*.d does match a.b.c.d.
        assertTrue(new Topic("MON.App.Mod").matches(new Topic("MON.*")));
        assertTrue(new Topic("a.*.d").matches("a.b.c.d"));
        assertFalse(new Topic("a.*").matches("a"));
        // A leading * lets the remaining parts match at the end of the topic, so *.x matches
        // a.x.b.x but not a.x.b.
        assertTrue(new Topic("*.x").matches("a.x.b.x"));
        assertTrue(new Topic("*.x.y").matches("a.x.b.x.y"));
        assertFalse(new Topic("*.x").matches("a.x.b"));
        // Matching ignores case.
        assertTrue(new Topic("A.B").matches("a.b"));
        assertTrue(new Topic("a.*.c").isValid());
        // A * must be a whole part, and no part may be empty.
        assertFalse(new Topic("a.b*").isValid());
        assertFalse(new Topic(".a").isValid());
        assertFalse(new Topic("a..b").isValid());
        // Aa and BB have the same String hashCode, so equals has to compare more than the hash.
        assertFalse(new Topic("Aa").equals((Object) new Topic("BB")));
        assertFalse(new Topic("a.b").equals((Object) "a.b"));
        assertFalse(new Topic("a.b").equals((Object) null));
        assertTrue(new Topic("a.b").equals((Object) new Topic("a.b")));
        Topic t = new Topic("MON.App.Mod");
        assertEquals("MON", t.getCategory());
        // Parts are numbered from 1.
        assertEquals("App", t.getPart(2));
        assertEquals("Mod", t.getLastPart());
        assertEquals(3, t.getPartCount());
    }

    @Test
    public void timePackingTextAndArithmetic() {
        // The arguments after the day run from milliseconds up to hours: 4, 5, 6, 7 print as
        // 07:06:05.004.
        Time t = new Time(2026, 12, 17, 4, 5, 6, 7);
        Time back = new Time();
        back.fromBytes(t.toBytes());
        assertEquals(t.get64(), back.get64());
        assertEquals(0, t.compareTo(back));
        assertEquals("2026/12/17-07:06:05.004", back.toString());
        assertEquals(0xA, (int) (t.get64() >>> 60));
        // toSeconds counts only from the day on: 17 days, 7 hours, 6 minutes and 5 seconds.
        assertEquals(17 * 86400 + 7 * 3600 + 6 * 60 + 5, t.toSeconds());
        long day = new Time(2026, 12, 18, 4, 5, 6, 7).dateToMills() - t.dateToMills();
        assertEquals(86400000L, day);
        // 2026 has no February 29, and the test expects 0 for that date.
        assertEquals(0, new Time(2026, 2, 29, 0, 0, 0, 0).dateToMills());
        // The first four bytes form the low int and the last four the high int, each with the low
        // byte first.
        assertEquals(0x0403020108070605L, LittleEndian.makeLong((byte) 5, (byte) 6, (byte) 7, (byte) 8, (byte) 1, (byte) 2, (byte) 3, (byte) 4));
        // 0xFFFE read as signed gives -2, and read unsigned 0xFFFF gives 65535.
        assertEquals(-2, LittleEndian.makeShort((byte) 0xFE, (byte) 0xFF));
        assertEquals(65535, LittleEndian.makeUnsignedShort((byte) 0xFF, (byte) 0xFF));
        assertEquals(2, LittleEndian.SIZEOF_USHORT);
    }

    @Test
    public void timespansAndZonesSurvivePacking() {
        Time span = new Time(0, 0, 3, 4, 5, 6, 7);
        // Marking the span before packing must carry it through fromBytes, with day 3 and hour 7
        // intact.
        span.bIsTimespan = true;
        Time back = new Time();
        back.fromBytes(span.toBytes());
        assertEquals(3, back.nDay);
        assertEquals(7, back.nHour);
        assertEquals(span.get64(), back.get64());
        Time zoned = new Time(2026, 12, 17, 4, 5, 6, 7);
        // The offset is in minutes: 90 prints as @01:30.
        zoned.setTimeZoneoffset((short) 90);
        assertEquals("2026/12/17-07:06:05.004@01:30", zoned.toString());
    }

    @Test
    public void gmtShift() {
        TimeZone saved = TimeZone.getDefault();
        try {
            // With the default zone at GMT+1, 12:00 local is 11:00 GMT, and getLocalTime turns it
            // back. The finally block restores the zone for other tests.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
            Date noon = new Date(12 * 3600000L);
            assertEquals(11 * 3600000L, Gmt.getGMTTime(noon).getTime());
            assertEquals(noon.getTime(), Gmt.getLocalTime(Gmt.getGMTTime(noon)).getTime());
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}

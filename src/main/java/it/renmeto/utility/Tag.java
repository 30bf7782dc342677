package it.renmeto.utility;

import java.text.ParseException;

import java.util.StringTokenizer;

/**
 * This class represents the TVM tag: a tag number in the upper 16 bits and
 * an optional index in the lower 16 bits.
 * Regard these interfaces as NON_PUBLIC
 * 
 */
public class Tag extends TagDefs {
	/**
	 * Each thread gets its own buffer, so toString can reuse it without locking.
	 */
	private static ThreadLocal<StringBufferNoSync> localBuffer = new ThreadLocal<StringBufferNoSync>() {
		protected synchronized StringBufferNoSync initialValue() {
			return new StringBufferNoSync();
		}
	};

	/**
	 * toByte returns these per-thread arrays themselves: the next toByte call on the same thread
	 * overwrites the result, so callers must copy bytes they keep.
	 */
	private static ThreadLocal<byte[]> byteTwo = new ThreadLocal<byte[]>() {
		protected synchronized byte[] initialValue() {
			return new byte[2];
		}
	};

	private static ThreadLocal<byte[]> byteThree = new ThreadLocal<byte[]>() {
		protected synchronized byte[] initialValue() {
			return new byte[3];
		}
	};

	private static ThreadLocal<byte[]> byteFour = new ThreadLocal<byte[]>() {
		protected synchronized byte[] initialValue() {
			return new byte[4];
		}
	};

	/**
	 * Creates an integer representation of a tag as a string
	 * 
	 * @param tagStr
	 *            A tag represented as a String object
	 * @return The tag represented as an integer
	 */
	public static int fromString(String tagStr) throws ParseException {
		// "12" gives 12 << 16 = 0x000C0000 and "12/3" gives 0x000C0003; tokens after the second
		// are ignored.
		try {
			if (tagStr.indexOf("/") == -1)
				return makeTag(Integer.parseInt(tagStr));
			else {
				StringTokenizer st = new StringTokenizer(tagStr, "/");
				return makeTag(Integer.parseInt(st.nextToken()), Integer
						.parseInt(st.nextToken()));
			}
		} catch (Exception e) {
			// Any failure, including null input, a non-number or "12/" with no index, becomes a
			// ParseException at offset 0.
			throw new ParseException("Failed to decode " + tagStr
					+ " as a Tag representation.", 0);
		}
	}

	/**
	 * Creates an integer representation of a tag
	 * 
	 * @param tagInteger
	 *            The tag represented as an integer, with no tag index
	 * @return The tag, with no index
	 */
	public static final int makeTag(int tagInteger) {
		return TagDefs.T_TAG(tagInteger);
	}

	/**
	 * Creates an integer representation of a tag from a string representation
	 * 
	 * @param tagString
	 *            The tag as a string, the index is optional
	 * @return The tag represented as an integer
	 * @throws ParseException
	 */
	public static final int makeTag(String tagString) throws ParseException {
		return fromString(tagString);
	}

	/**
	 * Creates an integer representation of a tag
	 * 
	 * @param tagInteger
	 *            The tag number, as an integer
	 * @param tagIndex
	 *            An index to be ORed with the tag
	 * @return The tag, (index included), as an integer
	 */
	public static final int makeTag(int tagInteger, int tagIndex) {
		return makeTag(tagInteger, (short) tagIndex);

	}

	/**
	 * Creates an integer representation of a tag
	 * 
	 * @param tagInteger
	 *            The tag number, as an integer
	 * @param tagIndex
	 *            An index to be ORed with the tag
	 * @return The tag, (index included), as an integer
	 */
	public static final int makeTag(int tagInteger, short tagIndex) {
		// The tag bits survive only for indexes 0 to 0x7FFF; a negative short sign-extends in the
		// OR and sets all sixteen upper bits.
		return TagDefs.T_TAG(tagInteger) | tagIndex;
	}

	/**
	 * Extracts the index number of a given tag, as an integer
	 * 
	 * @param index
	 *            The tag represented as an
	 *            integer
	 * @return The index number, as an integer
	 */
	public static int getIndex(int index) {
		return index & T_INDEX_MASK;
	}

	/**
	 * Creates an the equivalent tag with no index, as an integer
	 * 
	 * @param tagInteger
	 *            The tag represented as an
	 *            integer
	 * @return The tag number, without index, as an integer
	 */
	public static int getTag(int tagInteger) {
		// Arithmetic shift: tag numbers with the top bit set come back negative.
		return TagDefs.T_MNM(tagInteger);
	}

	/**
	 * Outputs the tag, decoded
	 * 
	 * @param tagInteger
	 *            The tag represented as an
	 *            integer
	 * @return The mnemonic, as a String
	 */
	public static String toString(int tagInteger) {
		// clean drops the previous call's text; index 0 is left out, so the output parses back
		// through fromString.
		StringBufferNoSync buf = localBuffer.get();
		buf.clean();
		buf.append(TagDefs.T_MNM(tagInteger));
		int index = (tagInteger & TagDefs.T_INDEX_MASK);
		if (index != 0)
			buf.append("/" + index);
		return buf.toString();
	}

	/**
	 * Converts a tag to the 2, 3 or 4 byte encoding.
	 * 
	 * @param tagInteger
	 *            The tag represented as an
	 *            integer
	 * @return The byte array
	 */
	public static byte[] toByte(int tagInteger) {
		byte[] ret;
		// No index: the tag number goes low byte first with bit 15 cleared; tag 12 gives 0x0C,
		// 0x00.
		if ((tagInteger & T_INDEX_MASK) == 0) {
			ret = byteTwo.get();
			// no index: two bytes holding the tag only
			short tag = (short) ((tagInteger >> 16) & ~0x8000);
			ret[0] = (byte) (tag);
			ret[1] = (byte) (tag >> 8);
		} else {
			// Bit 15 set marks that an index follows; 12/3 gives 0x0C, 0x80, 0x03.
			int tag = (tagInteger >> 16) | 0x8000;
			int index = tagInteger & T_INDEX_MASK;
			// Indexes above 127 take two bytes, high byte first, with bit 7 of the first set;
			// 12/300 gives 0x0C, 0x80, 0x81, 0x2C.
			if (index > 127) {
				ret = byteFour.get();
				ret[0] = (byte) (tag & 0xFF);
				ret[1] = (byte) ((tag & 0xFF00) >> 8);
				ret[2] = (byte) (((index & 0xFF00) >> 8) | 0x80);
				ret[3] = (byte) (index & 0xFF);
			} else {
				ret = byteThree.get();
				ret[0] = (byte) (tag & 0xFF);
				ret[1] = (byte) ((tag & 0xFF00) >> 8);
				ret[2] = (byte) (index & 0x7f);
			}
		}
		return ret;
	}

}

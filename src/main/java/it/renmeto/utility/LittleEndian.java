package it.renmeto.utility;

/**
 *
 * Builds values out of little endian (Intel) ordered bytes
 */
public final class LittleEndian {

  /** The size of a Java short. */
  public static final int SIZEOF_SHORT = Short.SIZE >> 3;

  /** The size of an unsigned Java short. */
  public static final int SIZEOF_USHORT = Short.SIZE >> 3;

  /** The size of a Java int. */
  public static final int SIZEOF_INT = Integer.SIZE >> 3;

  /** The size of a Java long */
  public static final int SIZEOF_LONG = Long.SIZE >> 3;

  /** The size of an unsigned long as stored here (4 bytes). */
  public static final int SIZEOF_ULONG = Integer.SIZE >> 3;

  /** The size of a Java double */
  public static final int SIZEOF_DOUBLE = Double.SIZE >> 3;

  /** Makes an unsigned long out of 4 bytes of data. */
  public static final int makeUnsignedLong(byte b0, byte b1, byte b2, byte b3) {
    // Returns the 4 bytes as a signed int. Values from 2^31 up come out negative (FF FF FF FF
    // gives -1), so mask with 0xFFFFFFFFL to get the unsigned value.
    return makeInt(b0, b1, b2, b3);
  }

  /** Makes a double value out of 8 bytes of data */
  public static final double makeDouble(byte b0, byte b1, byte b2, byte b3, byte b4, byte b5,
      byte b6, byte b7) {
    return Double.longBitsToDouble(makeLong(b0, b1, b2, b3, b4, b5, b6, b7));
  }

  /** Makes an int value out of 4 bytes of data. */
  public static final int makeInt(byte b0, byte b1, byte b2, byte b3) {
    // b0 is least significant: 01 02 03 04 gives 0x04030201. Masking with 0xFF stops a negative
    // byte from sign-extending over the higher bytes.
    return
        (b3 & 0xFF) << 24
            |(b2 & 0xFF) << 16
            |(b1 & 0xFF) << 8
            |(b0 & 0xFF) << 0;
  }

  /** Makes a long value out of 8 bytes of data. */
  public static final long makeLong(byte b0, byte b1, byte b2, byte b3, byte b4, byte b5, byte b6,
      byte b7) {
    // Each byte is widened to long before shifting, because an int shift by 32 or more would wrap
    // the shift count.
    return
        ((long) b7 & 0xFF) << 56
            | ((long) b6 & 0xFF) << 48
            | ((long) b5 & 0xFF) << 40
            | ((long) b4 & 0xFF) << 32
            | ((long) b3 & 0xFF) << 24
            | ((long) b2 & 0xFF) << 16
            | ((long) b1 & 0xFF) << 8
            | ((long) b0 & 0xFF) << 0;
  }

  /** Makes a short out of 2 bytes of data. */
  public static final short makeShort(byte b0, byte b1) {
    // shifting into sign bits no problem for short types
    return (short)((b1 << 8) | ((b0 & 0xFF)));
  }

  /** Makes an unsigned short out of 2 bytes of data. */
  public static final int makeUnsignedShort(byte b0, byte b1) {
    return (((b1 & 0xFF) << 8) | ((b0 & 0xFF)));
  }



  /** Private constructor prohibits to use class generation for this class. */
  private LittleEndian() {
  }

}

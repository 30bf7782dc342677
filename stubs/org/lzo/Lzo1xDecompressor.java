/*
 * Stand-in for the LZO1X decompressor of the LZO library that TLTCP calls, which no registry
 * serves under this name. It hands the work on to org.anarres.lzo. Only the members TLTCP calls.
 */
package org.lzo;

import org.anarres.lzo.LzoDecompressor1x_safe;
import org.anarres.lzo.lzo_uintp;

public class Lzo1xDecompressor {
    private final LzoDecompressor1x_safe decompressor = new LzoDecompressor1x_safe();

    public Lzo1xDecompressor() {
    }

    /**
     * Decompresses inLen bytes of in from inOff into out from outOff, and puts the number of bytes
     * written in outLen.
     *
     * @return 0 on success, else the (negative) LZO error code
     */
    public int decompress(byte[] in, int inOff, int inLen, byte[] out, int outOff, Int outLen) {
        lzo_uintp written = new lzo_uintp(out.length - outOff);
        int err = decompressor.decompress(in, inOff, inLen, out, outOff, written);
        outLen.value = written.value;
        return err;
    }
}

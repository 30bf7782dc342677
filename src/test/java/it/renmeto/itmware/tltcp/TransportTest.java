/*
 * Checks that the TLTCP reader of a ServerSessionLayer rebuilds frames written by hand to a raw
 * socket, however the bytes are split or surrounded. Each frame is built by frame: byte 1, byte
 * 0x10, a packed Time, byte 2, the body length and its complement as little-endian ints, then the
 * body. message builds the body as one subscribe message. multi and packages wrap several messages
 * in one frame. send writes each piece separately with a pause, and received reads the resulting
 * subscribe event from the Recorder.
 */
package it.renmeto.itmware.tltcp;

import it.renmeto.Support;
import it.renmeto.Support.Recorder;
import it.renmeto.itmware.SLDictionary;
import it.renmeto.itmware.ServerSessionLayer;
import it.renmeto.utility.ByteBufferNoSync;
import it.renmeto.utility.TagSet;
import it.renmeto.utility.TagValueMap;
import it.renmeto.utility.Time;
import it.renmeto.utility.value.BaseValue;

import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

import org.anarres.lzo.LzoCompressor1x_1;
import org.anarres.lzo.lzo_uintp;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Frames written by hand to a TLTCP server reach its session whole. */
public class TransportTest {
    Recorder server = new Recorder();
    ServerSessionLayer srv;
    Socket socket;
    OutputStream out;

    @Before
    public void start() throws Exception {
        int port = Support.freePort();
        // The ini holds only the transport section, which loadTransport reads directly without a
        // session section.
        Support.ini(Support.transport("TL", "" + port));
        srv = new ServerSessionLayer(server);
        srv.loadTransport("TL");
        srv.startUp();
        socket = new Socket("127.0.0.1", port);
        // Nagle is off so small pieces are not held back to be joined. With the pause in send, the
        // pieces tend to reach the server as separate reads.
        socket.setTcpNoDelay(true);
        out = socket.getOutputStream();
        // Waiting for the connect event makes sure the session exists before any frame is written.
        server.next("connected");
    }

    @After
    public void stop() throws Exception {
        socket.close();
        srv.shutdown();
    }

    /** A subscribe message for topic, as a session writes it after the frame header. */
    static byte[] message(String topic) {
        // Request type 3 and an empty TagSet are what received strips off as "subscribe 3 " and "
        // []", leaving only the topic.
        TagValueMap tvm = new TagValueMap();
        tvm.put(SLDictionary.T_TOPIC, BaseValue.value(topic));
        tvm.put(SLDictionary.T_REQUEST_TYPE, BaseValue.value(3));
        tvm.put(SLDictionary.T_TAGS, BaseValue.value(new TagSet()));
        return new ByteBufferNoSync(64).append(BaseValue.headerStringToByte("")).append(BaseValue.headerStringToByte("1"))
                .append(BaseValue.headerStringToByte("I.S")).append(new Time(2026, 1, 2, 3, 4, 5, 6).toBytes())
                .append(tvm.toBinaryDirect()).getBytes();
    }

    static byte[] le(int v) {
        // Low byte first: le(300) gives {0x2C, 0x01, 0, 0}.
        return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    static byte[] frame(byte[] time, int length, int check, byte[] body) {
        // The 2 after the timestamp is the byte the reader has to find to line up on a header.
        // That is why tests put a 2 inside the timestamp itself.
        return new ByteBufferNoSync(64).append((byte) 1).append((byte) 0x10).append(time).append((byte) 2)
                .append(le(length)).append(le(check)).append(body).getBytes();
    }

    static byte[] frame(byte[] body) {
        // The check field is the bitwise complement of the length: a 40-byte body gets check -41.
        return frame(new Time(2026, 1, 2, 3, 4, 5, 6).toBytes(), body.length, ~body.length, body);
    }

    /** Packages, each behind its length. */
    static byte[] packages(byte[]... messages) {
        ByteBufferNoSync b = new ByteBufferNoSync(64);
        // Each message is preceded by its own little-endian length, so the reader can split a
        // multi-package body.
        for (byte[] m : messages)
            b.append(le(m.length)).append(m);
        return b.getBytes();
    }

    static byte[] multi(byte[] body) {
        // The top bit of the length marks a body of packages. For a 100-byte body, length becomes
        // 0x80000064 and check becomes 0x7FFFFF9B.
        int length = body.length | 0x80000000;
        return frame(new Time(2026, 1, 2, 3, 4, 5, 6).toBytes(), length, ~length, body);
    }

    void send(byte[]... pieces) throws Exception {
        for (byte[] p : pieces) {
            out.write(p);
            out.flush();
            // Flushing and pausing after every piece lets the server see each piece as its own
            // read.
            Thread.sleep(50);
        }
    }

    String received() throws InterruptedException {
        return server.next("subscribe").replace("subscribe 3 ", "").replace(" []", "");
    }

    @Test
    public void frameSplitAcrossReads() throws Exception {
        byte[] f = frame(message("A"));
        // The header is cut over three writes, so the reader has to carry partial bytes from one
        // read to the next.
        send(Arrays.copyOfRange(f, 0, 5), Arrays.copyOfRange(f, 5, 15), Arrays.copyOfRange(f, 15, f.length));
        assertEquals("A", received());
    }

    @Test
    public void twoFramesInOneRead() throws Exception {
        send(new ByteBufferNoSync(64).append(frame(message("A"))).append(frame(message("B"))).getBytes());
        assertEquals("A", received());
        assertEquals("B", received());
    }

    @Test
    public void stxInsideTheHeaderTimestamp() throws Exception {
        byte[] body = message("A");
        byte[] time = new Time(2026, 1, 2, 2, 4, 5, 6).toBytes();
        // Setting a timestamp byte to 2 puts the header's marker value inside the header. The
        // frame must still be read from its real start, once with byte 6 and once with byte 7.
        time[6] = 2;
        send(frame(time, body.length, ~body.length, body));
        assertEquals("A", received());
        time = new Time(2026, 1, 2, 2, 4, 5, 6).toBytes();
        time[7] = 2;
        send(frame(time, body.length, ~body.length, body));
        assertEquals("A", received());
    }

    @Test
    public void bytesWithNoHeaderAreDroppedAndReadingGoesOn() throws Exception {
        // 1600 bytes that hold no header come before a valid frame. The reader must skip them and
        // still deliver A.
        byte[] noise = new byte[1600];
        Arrays.fill(noise, (byte) 'x');
        send(noise, frame(message("A")));
        assertEquals("A", received());
    }

    @Test
    public void multiPackageFrames() throws Exception {
        send(multi(packages(message("A"), message("B"))));
        assertEquals("A", received());
        assertEquals("B", received());

        byte[] plain = packages(message("C"), message("D"));
        // The output array is sized with room to spare for the compressor. size starts at that
        // capacity and holds the compressed length after compress.
        byte[] compressed = new byte[plain.length * 2 + 64];
        lzo_uintp size = new lzo_uintp(compressed.length);
        new LzoCompressor1x_1().compress(plain, 0, plain.length, compressed, 0, size);
        // Inside the multi frame, a package length with its own top bit set is followed by LZO
        // data that expands to plain.length bytes of packages.
        send(multi(new ByteBufferNoSync(64).append(le(plain.length | 0x80000000)).append(Arrays.copyOf(compressed, size.value)).getBytes()));
        assertEquals("C", received());
        assertEquals("D", received());
    }

    @Test
    public void frameFailingTheLengthCheckIsDropped() throws Exception {
        byte[] body = message("A");
        // The first frame's check equals its length instead of its complement. That frame must be
        // dropped, and the following B frame still delivered.
        send(frame(new Time(2026, 1, 2, 3, 4, 5, 6).toBytes(), body.length, body.length, body), frame(message("B")));
        assertEquals("B", received());
    }
}

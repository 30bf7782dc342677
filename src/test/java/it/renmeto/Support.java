/*
 * Shared test helpers. They pick a free loopback port, write INI text to a temporary file and load
 * it as the configuration, build TLTCP transport sections, and poll a condition until a deadline.
 * Recorder is a session observer that turns each callback into a "name arguments" string on a
 * queue. It also keeps the last peer and the last data map it saw, so a test can wait for an event
 * with next and then act on that peer or inspect that data. Logging is set up once, when the class
 * is first loaded.
 */
package it.renmeto;

import it.renmeto.itmware.ISessionObserver;
import it.renmeto.itmware.Peer;
import it.renmeto.utility.ConfigManager;
import it.renmeto.utility.ITLogger;
import it.renmeto.utility.TagSet;
import it.renmeto.utility.TagValueMap;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** Test helpers: free loopback ports, INI files, waiting, and a recording session observer. */
public class Support {
    static {
        // Runs once when the class is loaded. MonitorTest creates a Support instance just to
        // trigger it. The root log4j logger is then cut down to warnings.
        ITLogger.initDefault();
        org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.WARN);
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system choose a free port. The socket is closed on return, so a test's
        // server can then bind that port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** Loads the INI text as the configuration. */
    public static void ini(String text) throws Exception {
        File f = File.createTempFile("test", ".ini");
        f.deleteOnExit();
        Files.write(f.toPath(), text.getBytes());
        // The temporary file is removed when the JVM exits. ConfigManager reads it from its path.
        ConfigManager.init(ConfigManager.INI_FILE, f.getPath());
    }

    /** A TLTCP transport section: a port for a server, 127.0.0.1:port for a client. */
    public static String transport(String name, String connection) {
        // For example, transport("SrvTL", "4000") yields
        // "[SrvTL]\nClass=it.renmeto.itmware.tltcp.TLTCP\nConnection=4000\n". Tests concatenate
        // such sections with their own.
        return "[" + name + "]\nClass=it.renmeto.itmware.tltcp.TLTCP\nConnection=" + connection + "\n";
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked every 20 ms for up to 10 s. After that, the assertion fails
        // with the given description.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Records each callback as "name arguments"; login answers loginReply. */
    public static class Recorder implements ISessionObserver {
        /**
         * Events in arrival order, taken by next or polled directly by tests.
         */
        public final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
        public volatile Peer lastPeer;
        /**
         * In SessionTest, null lets the login through; any text refuses it, and the client then
         * reports "Login failed: " followed by that text.
         */
        public volatile String loginReply = null;
        public volatile TagValueMap lastData;

        void add(Peer peer, String event) {
            // Set before the event is queued, so once a test has taken an event, lastPeer is at
            // least as recent as that event's peer.
            lastPeer = peer;
            events.add(event);
        }

        /** Waits for the next event starting with prefix, skipping others. */
        public String next(String prefix) throws InterruptedException {
            // One 10 s deadline covers all skipped events rather than each one. Once it has
            // passed, poll gets a non-positive wait, returns null at once, and the assertion
            // fails.
            long end = System.currentTimeMillis() + 10000;
            for (;;) {
                String e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                assertTrue("timed out waiting for " + prefix, e != null);
                if (e.startsWith(prefix))
                    return e;
            }
        }

        public String onSubscribe(Peer peer, int mode, String topic, TagSet tags) { add(peer, "subscribe " + mode + " " + topic + " [" + tags + "]"); return null; }
        /**
         * The data is stored before the event is queued, so a test that has just taken "request
         * ..." can read these tags from lastData.
         */
        public String onRequest(Peer peer, String command, String id, String topic, TagValueMap tags) { lastData = tags; add(peer, "request " + command + " " + id + " " + topic); return null; }
        public String onUpdateRequest(Peer peer, String id, TagValueMap tags) { lastData = tags; add(peer, "updateRequest " + id); return null; }
        public String onCloseRequest(Peer peer, String id) { add(peer, "closeRequest " + id); return null; }
        public void onUpdate(Peer peer, String topic, TagValueMap data) { lastData = data; add(peer, "update " + topic + " " + data); }
        public void onReply(Peer peer, String id, TagValueMap data, boolean last) { lastData = data; add(peer, "reply " + id + " " + last + " " + data); }
        public void onStatus(Peer peer, int status, String description) { add(peer, "status " + status + " " + description); }
        public void onGetStatus(Peer peer) { add(peer, "getStatus"); }
        public void onHeartbeatTimeout(Peer peer) { add(peer, "heartbeatTimeout"); }
        public String onLogin(Peer peer, String user, String password) { add(peer, "login " + user + "/" + password); return loginReply; }
        public void onLogout(Peer peer) { add(peer, "logout"); }
        public void onAck(Peer peer, String tid, boolean success, String reason) { add(peer, "ack " + tid + " " + success + " " + reason); }
        public void onLoadStatus(Peer peer, int clients, int topics, int clientTopics, int load) { add(peer, "load " + clients + " " + topics + " " + clientTopics + " " + load); }
        /**
         * Accepts every connection by answering true.
         */
        public boolean onPeerConnected(Peer peer) { add(peer, "connected"); return true; }
    }
}

/*
 * Tests the Connector client against one or two ServerSessionLayer servers on local TCP ports, in
 * warm (HotBackup=off) and hot (HotBackup=on) modes. Each test first calls start, which writes an
 * ini with two server sections, two client sections pointing at them and a Conn section listing
 * C1,C2, then starts the servers before the connector. Each side reports its events to a Recorder,
 * and the tests read them with next by prefix. The servers are reached through their
 * ServerSessionLayer, the connector through its servers map. stop, run after each test, shuts
 * everything down.
 */
package it.renmeto.itmware.connector;

import it.renmeto.Support;
import it.renmeto.Support.Recorder;
import it.renmeto.itmware.Peer;
import it.renmeto.itmware.ServerSessionLayer;
import it.renmeto.itmware.tltcp.TCPData;
import it.renmeto.utility.Tag;
import it.renmeto.utility.TagSet;
import it.renmeto.utility.TagValueMap;
import it.renmeto.utility.value.BaseValue;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ConnectorTest {
    Recorder client = new Recorder(), server1 = new Recorder(), server2 = new Recorder();
    ServerSessionLayer srv1, srv2;
    Connector connector;
    int port1, port2;

    /**
     * With bothServers false nothing listens on port1, so in the warm tests the connector can only
     * settle on C2. srv2 is started in every case, which is why stop shuts it down without a null
     * check.
     */
    void start(String hot, boolean bothServers) throws Exception {
        port1 = Support.freePort();
        port2 = Support.freePort();
        Support.ini("[S1]\nTransport=T1\n" + Support.transport("T1", "" + port1)
                + "[S2]\nTransport=T2\n" + Support.transport("T2", "" + port2)
                + "[C1]\nTransport=CT1\nUserID=u\n" + Support.transport("CT1", "127.0.0.1:" + port1)
                + "[C2]\nTransport=CT2\nUserID=u\n" + Support.transport("CT2", "127.0.0.1:" + port2)
                + "[Conn]\nHotBackup=" + hot + "\nServer=C1,C2\n");
        if (bothServers) {
            srv1 = new ServerSessionLayer(server1);
            srv1.Configure("S1");
            srv1.startUp();
        }
        srv2 = new ServerSessionLayer(server2);
        srv2.Configure("S2");
        srv2.startUp();
        connector = new Connector(client);
        // Configure returns whether the Conn section was accepted, so a bad ini fails here rather
        // than at the first event.
        assertTrue(connector.Configure("Conn"));
        connector.startUp();
    }

    @After
    public void stop() {
        // hotStopsWhileAServerReconnects shuts its connector down itself and nulls the field, so
        // it is not stopped twice here.
        if (connector != null) connector.shutdown();
        // srv1 exists only when start was called with bothServers true.
        if (srv1 != null) srv1.shutdown();
        srv2.shutdown();
    }

    /**
     * Every payload sits under tag 5, which is why the hot test expects the update text 5="z".
     */
    static TagValueMap map(String value) {
        TagValueMap m = new TagValueMap();
        m.put(Tag.makeTag(5), BaseValue.value(value));
        return m;
    }

    @Test
    public void warmRotatesAndResubscribes() throws Exception {
        // Only C2 is up, so closing its server-side peer makes the connector disconnect and
        // reconnect to that same server. The connector then reissues subscribe 3 T, although the
        // test does not call Subscribe again.
        start("off", false);
        assertEquals("status 2 Connected to C2", client.next("status"));
        server2.next("login u/");
        Peer atServer = server2.lastPeer;
        // The test takes a null return from Subscribe as the accepted case.
        assertNull(connector.Subscribe("T", 3, new TagSet()));
        server2.next("subscribe 3 T");
        // An update request sent by the server reaches the client as "updateRequest u1".
        srv2.UpdateRequest(atServer, "u1", map("x"));
        client.next("updateRequest u1");
        connector.Request("r1", "CMD", "T", map("y"));
        server2.next("request CMD r1 T");

        // Closing the server's end of the session is what sets off statuses 3 and 4.
        atServer.close();
        assertEquals("status 3 Disconnected from C2", client.next("status"));
        assertEquals("status 4 Reconnected to C2", client.next("status"));
        server2.next("subscribe 3 T");
    }

    @Test
    public void hotSubscribesEveryServerAndFailsOver() throws Exception {
        start("on", true);
        client.next("status 2");
        // The client connected to port1 or port2, so the remote port of its socket tells which
        // server became master. The other Recorder is taken as the slave.
        int masterPort = ((TCPData) client.lastPeer.transportData).socket.getPort();
        Recorder master = masterPort == port1 ? server1 : server2, slave = master == server1 ? server2 : server1;
        master.next("login u/");
        slave.next("login u/");
        Peer atMaster = master.lastPeer;
        // Both logins must be complete before Subscribe, or the subscription would reach only one
        // server.
        Support.await("both servers", () -> connector.servers.values().stream().allMatch(s -> s.peer != null));

        assertNull(connector.Subscribe("T", 3, new TagSet()));
        master.next("subscribe 3 T");
        slave.next("subscribe 3 T");

        atMaster.close();
        client.next("status 3");
        // the engine tells the status while it holds the servers, and elects the new master before it lets go
        synchronized (connector.servers) {
        }
        // By now the former slave is master, so the request must arrive there.
        connector.Request("r1", "CMD", "T", map("y"));
        slave.next("request CMD r1 T");
        (slave == server1 ? srv1 : srv2).Update(slave.lastPeer, "T", map("z"));
        // An update sent by the new master reaches the client as the topic and its tag 5 text.
        client.next("update T 5=\"z\"");
        // the old master comes back as a slave, with the subscription
        master.next("login u/");
        master.next("subscribe 3 T");
    }

    @Test
    public void hotStopsWhileAServerReconnects() throws Exception {
        // Closing server1's session starts a reconnector for it. shutdown then has to stop that
        // reconnector as well.
        start("on", true);
        client.next("status 2");
        server1.next("login u/");
        Support.await("both servers", () -> connector.servers.values().stream().allMatch(s -> s.peer != null));
        server1.lastPeer.close();
        Support.await("a reconnector", () -> connector.servers.values().stream().anyMatch(s -> s.recon != null));
        Connector stopped = connector;
        // The field is nulled so that the @After stop does not shut this connector down a second
        // time.
        connector = null;
        // shutdown runs on its own daemon thread, joined for 10 s. A hang then fails the test
        // instead of blocking the run, and a stuck thread does not keep the JVM alive.
        Thread stop = new Thread(stopped::shutdown);
        stop.setDaemon(true);
        stop.start();
        stop.join(10000);
        assertFalse("stop never returned", stop.isAlive());
        // After shutdown, each server entry must have dropped both its session layer and its
        // reconnector.
        assertTrue(stopped.servers.values().stream().allMatch(s -> s.sLayer == null && s.recon == null));
    }

    @Test
    public void warmEndsWhenInterruptedBetweenServers() throws Exception {
        // srv2 is stopped right away, so no server is listening. The warm engine keeps rotating
        // between C1 and C2 and sleeps between attempts.
        start("off", false);
        srv2.shutdown();
        Thread[] engine = new Thread[1];
        // The engine is found by its stack: a thread with a rotateMaster frame whose top frame is
        // sleep. peek stores it in the one-slot array, since a lambda cannot assign a local
        // variable.
        Support.await("the engine between servers", () -> Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> Arrays.stream(e.getValue()).anyMatch(f -> f.getMethodName().equals("rotateMaster"))
                        && e.getValue()[0].getMethodName().equals("sleep"))
                .peek(e -> engine[0] = e.getKey()).findAny().isPresent());
        AtomicReference<Throwable> died = new AtomicReference<Throwable>();
        // The handler is set before the interrupt, so any exception the interrupt causes is
        // recorded in died. The test then requires that nothing was recorded and that the thread
        // has ended.
        engine[0].setUncaughtExceptionHandler((t, x) -> died.set(x));
        engine[0].interrupt();
        engine[0].join(10000);
        assertNull(died.get());
        assertFalse(engine[0].isAlive());
    }
}

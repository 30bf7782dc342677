/*
 * Tests ServerSessionLayer and ClientSessionLayer against each other over loopback TLTCP, each
 * side reporting to its own Recorder. start writes one INI file with a server section, then a
 * client section holding the given extra keys, plus both transport sections, and starts the server
 * before the client. stop shuts down only the layers that were created. The tests send each
 * message kind and compare the recorded events on the other side. They also cover login refusal,
 * heartbeat timing and timeout, and sessions built by SLFactory from transport sections alone.
 */
package it.renmeto.itmware;

import it.renmeto.Support;
import it.renmeto.Support.Recorder;
import it.renmeto.utility.Tag;
import it.renmeto.utility.TagSet;
import it.renmeto.utility.TagValueMap;
import it.renmeto.utility.Time;
import it.renmeto.utility.value.BaseValue;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SessionTest {
    Recorder server = new Recorder(), client = new Recorder();
    SessionLayer srv, cli;

    void start(String clientKeys) throws Exception {
        int port = Support.freePort();
        // clientKeys goes inside the [Cli] section, ahead of its transport section.
        Support.ini("[Srv]\nTransport=SrvTL\n" + Support.transport("SrvTL", "" + port)
                + "[Cli]\nTransport=CliTL\n" + clientKeys + Support.transport("CliTL", "127.0.0.1:" + port));
        srv = new ServerSessionLayer(server);
        srv.Configure("Srv");
        srv.startUp();
        cli = new ClientSessionLayer(client);
        cli.Configure("Cli");
        cli.startUp();
    }

    @After
    public void stop() {
        if (cli != null) cli.shutdown();
        if (srv != null) srv.shutdown();
    }

    /**
     * A one-tag map that prints as tag="value", for example 5="x".
     */
    static TagValueMap map(int tag, String value) {
        TagValueMap m = new TagValueMap();
        m.put(Tag.makeTag(tag), BaseValue.value(value));
        return m;
    }

    @Test
    public void loginThenEveryMessageKind() throws Exception {
        start("UserID=alice\nPassword=secret\nHeartBeat=1\n");
        assertEquals("login alice/secret", server.next("login"));
        // After the login event, lastPeer is the server's peer for this client, and replies and
        // updates are sent to it.
        Peer atServer = server.lastPeer;
        assertEquals("status 2 Connected", client.next("status"));
        ClientSessionLayer c = (ClientSessionLayer) cli;
        Peer atClient = client.lastPeer;

        String tid = c.Subscribe("A.B", 3, new TagSet());
        assertEquals("subscribe 3 A.B []", server.next("subscribe"));
        assertEquals("ack " + tid + " true OK", client.next("ack " + tid));
        c.Request("r1", "CMD", "A.B", map(5, "x"));
        assertEquals("request CMD r1 A.B", server.next("request"));
        assertEquals("5=\"x\"", server.lastData.toString());
        c.UpdateRequest("r1", map(6, "y"));
        server.next("updateRequest r1");
        c.CloseRequest("r1");
        server.next("closeRequest r1");
        // The last-reply flag shows up as "true" in the client's event.
        srv.Reply(atServer, "r1", map(7, "z"), true);
        assertEquals("reply r1 true 7=\"z\"", client.next("reply"));
        srv.Update(atServer, "A.B", map(8, "w"));
        assertEquals("update A.B 8=\"w\"", client.next("update"));
        cli.SendGetStatus(atClient);
        server.next("getStatus");
        // Arrives at the client as "load 1 2 3 4", with the two floating-point values printed as
        // whole numbers.
        srv.SendStatus(atServer, 1, 2, 3.0, 4.0);
        assertEquals("load 1 2 3 4", client.next("load"));
        // the heartbeat sent every second is answered
        assertTrue(client.next("ack").endsWith(" true Success"));

        // After this "O" message, the server reports a logout and the client reports status 3. The
        // client's peer is cleared only some time later, hence the await.
        cli.sendMessage(atClient, "O", null);
        server.next("logout");
        assertEquals("status 3 Remote server disconnected", client.next("status"));
        Support.await("the peer let go", () -> c.m_peer == null);
    }

    @Test
    public void heartbeatsWaitTheirInterval() throws Exception {
        start("HeartBeat=3\n");
        client.next("status 2");
        // With HeartBeat=3, nothing arrives for 2 s after connecting; the first heartbeat's ack
        // comes after that.
        assertNull(client.events.poll(2000, TimeUnit.MILLISECONDS));
        assertTrue(client.next("ack").endsWith(" true Success"));
    }

    @Test
    public void refusedLoginAndMalformedSubscribe() throws Exception {
        // Set before start, so the first login is refused with this text as the reason.
        server.loginReply = "no entry";
        start("UserID=bob\n");
        assertEquals("login bob/", server.next("login"));
        assertEquals("status 1 Login failed: no entry", client.next("status"));
        // A null TagSet is answered with a false ack, not an exception.
        String tid = ((ClientSessionLayer) cli).Subscribe("A.B", 3, null);
        assertEquals("ack " + tid + " false Malformed subscription message", client.next("ack"));
    }

    @Test
    public void silentClientTimesOut() throws Exception {
        start("");
        server.next("login");
        Peer atServer = server.lastPeer;
        client.next("status 2");
        // Backdating the last heartbeat by 40 s triggers the timeout without waiting. The server
        // then marks the session closed, and the client sees status 3.
        atServer.sessionData.m_lastHB = new Time(System.currentTimeMillis() - 40000);
        server.next("heartbeatTimeout");
        assertTrue(atServer.sessionData.closed);
        client.next("status 3");
    }

    @Test
    public void sessionsFromTransportSections() throws Exception {
        int port = Support.freePort();
        Support.ini(Support.transport("S", "" + port) + Support.transport("C", "127.0.0.1:" + port));
        srv = SLFactory.createSession("S", server);
        cli = SLFactory.createSession("C", client);
        // The factory builds a server from a port-only Connection and a client from host:port.
        assertTrue(srv instanceof ServerSessionLayer && cli instanceof ClientSessionLayer);
        srv.startUp();
        cli.startUp();
        assertEquals("login /", server.next("login"));
        client.next("status 2");
        try {
            // There is no "None" section, so creation fails with an SLException that names the
            // missing Connection.
            SLFactory.createSession("None", client);
            assertTrue("made without Connection", false);
        } catch (SLException e) {
            assertTrue(e.getMessage().contains("Connection"));
        }
    }
}

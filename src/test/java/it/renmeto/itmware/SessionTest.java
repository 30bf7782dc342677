package it.renmeto.itmware;

import it.renmeto.Support;
import it.renmeto.Support.Recorder;
import it.renmeto.utility.TagSet;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SessionTest {
    Recorder server = new Recorder(), client = new Recorder();
    ServerSessionLayer srv;
    ClientSessionLayer cli;

    void start(String clientKeys) throws Exception {
        int port = Support.freePort();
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

    @Test
    public void loginSubscribeAndUpdate() throws Exception {
        start("UserID=alice\nPassword=secret\n");
        assertEquals("login alice/secret", server.next("login"));
        assertEquals("status 2 Connected", client.next("status"));
        TagSet tags = new TagSet();
        tags.add(5);
        cli.Subscribe("A.B", 3, tags);
        server.next("subscribe 3 A.B");
    }
}

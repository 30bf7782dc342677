/*
 * Tests ITStdMon serving the application monitor to a ClientSessionLayer over loopback TLTCP, with
 * a Recorder on the client side. Before each test, start writes one INI with the server session
 * and the client on a free port and registers two modules. "cmd" has a stop command whose handler
 * echoes "command(param)", and "plain" declares temp. It then starts both sides and waits for the
 * client's status 2. Tests subscribe in several modes, read updates through update(suffix), and
 * compare the data strings, where an entry such as 10016/2 is the one with index 2.
 */
package it.renmeto.etis.itstdmon;

import it.renmeto.Support;
import it.renmeto.Support.Recorder;
import it.renmeto.etis.monitor.CommandResult;
import it.renmeto.etis.monitor.Monitor;
import it.renmeto.etis.monitor.MonitorObject;
import it.renmeto.itmware.ClientSessionLayer;
import it.renmeto.utility.ISDictionary;
import it.renmeto.utility.TagSet;
import it.renmeto.utility.TagValueMap;
import it.renmeto.utility.value.BaseValue;

import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ITStdMonTest {
    Recorder client = new Recorder();
    ITStdMon mon;
    ClientSessionLayer cli;
    MonitorObject cmd, plain;

    @Before
    public void start() throws Exception {
        int port = Support.freePort();
        Support.ini("[Mon]\nSession=Srv\n[Srv]\nMode=Server\nTransport=SrvTL\n" + Support.transport("SrvTL", "" + port)
                + "[Cli]\nTransport=CliTL\n" + Support.transport("CliTL", "127.0.0.1:" + port));
        Monitor.initAppDefault();
        Monitor monitor = Monitor.getAppDefault();
        monitor.SetApplicationName("app", "cls", "1.0");
        monitor.setDaemon(true);
        monitor.start();
        TreeMap<String, String[]> commands = new TreeMap<String, String[]>();
        commands.put("stop", null);
        // Registered before plain, so the application lists cmd at index 1 and plain at index 2.
        cmd = new MonitorObject("cmd", "c", "1", commands);
        cmd.subscribeCommandHander((command, param) -> new CommandResult(true, command + "(" + param + ")"));
        cmd.Register();
        plain = new MonitorObject("plain", "c", "1");
        plain.Register();
        plain.Declare("temp", "C");
        mon = new ITStdMon();
        mon.init("Mon");
        mon.startUp();
        cli = new ClientSessionLayer(client);
        cli.Configure("Cli");
        cli.startUp();
        // Tests may only subscribe once the session has reported status 2.
        client.next("status 2");
    }

    @After
    public void stop() throws Exception {
        // The client is closed before the server.
        cli.shutdown();
        mon.shutdown();
    }

    /** The topic and data of the next update whose topic ends with suffix. */
    String[] update(String suffix) throws InterruptedException {
        // Skips updates for other topics until the topic ends with suffix.
        String e = client.next("update ");
        while (!e.split(" ")[1].endsWith(suffix))
            e = client.next("update ");
        // substring(7) drops the "update " prefix, and the limit of 2 keeps spaces inside the
        // data. For example, "update X.APP 10003=4; 10018/2=4" gives ["X.APP", "10003=4;
        // 10018/2=4"].
        return e.substring(7).split(" ", 2);
    }

    @Test
    public void snapshotRefreshAndCommand() throws Exception {
        cli.Subscribe("MON.*", 3, new TagSet());
        String[] app = update(".APP");
        assertTrue(app[1], app[1].contains("10001=\"app\"") && app[1].contains("10016/2=\"plain\""));
        String[] mod = update(".PLAIN.MOD");
        assertTrue(mod[1], mod[1].contains("10032/1=\"temp\""));
        // After the snapshot, this mode sends only what changed, so the whole update is the one
        // entry.
        plain.Publish("temp", BaseValue.value(21), null);
        assertEquals("10033/1=21", update(".PLAIN.MOD")[1]);
        plain.SetStatus(MonitorObject.FAIL);
        // A single status change gives two updates. The module's topic carries its new status, and
        // the application topic carries its own status plus plain's indexed entry /2.
        assertEquals("10003=4", update(".PLAIN.MOD")[1]);
        assertEquals("10003=4; 10018/2=4", update(".APP")[1]);
        plain.Say(1, "hot");
        // Only the start is compared. The rest of the message update is not checked.
        assertTrue(update(".PLAIN.MOD")[1].startsWith("10034=\"hot\"; 10035=1; 10041="));

        // The command module's topic is the plain module's topic with the module segment swapped.
        String cmdTopic = mod[0].replace(".PLAIN.MOD", ".CMD.MOD");
        TagValueMap request = new TagValueMap();
        request.put(ISDictionary.T_COMMAND, BaseValue.value("stop"));
        request.put(ISDictionary.T_COMMAND_PARAM, BaseValue.value("now"));
        cli.Request("q1", "MON.COMMAND", cmdTopic, request);
        assertEquals("reply q1 true 10061=true; 10062=\"stop(now)\"", client.next("reply"));
        // Request returns the transaction id, which the refusal's ack carries along with the
        // reason.
        String tid = cli.Request("q2", "MON.OTHER", cmdTopic, new TagValueMap());
        assertEquals("ack " + tid + " false Request unrecognized: MON.OTHER", client.next("ack " + tid));
    }

    @Test
    public void indexedTagsUnsubscribeAndRemoval() throws Exception {
        TagSet tags = new TagSet();
        tags.add(ISDictionary.T_MODULE_NAME);
        cli.Subscribe("MON.*.APP", 3, tags);
        String[] app = update(".APP");
        // Subscribing with only this tag limits every update to the module-name entries.
        assertEquals("10016/1=\"cmd\"; 10016/2=\"plain\"", app[1]);
        new MonitorObject("extra", "c", "1").Register();
        assertEquals("10016/3=\"extra\"", update(".APP")[1]);
        plain.Unregister();
        // The removed module's index is cleared to N/A and not reused: the next module gets index
        // 4, not 2.
        assertEquals("10016/2=N/A", update(".APP")[1]);
        new MonitorObject("again", "c", "1").Register();
        assertEquals("10016/4=\"again\"", update(".APP")[1]);

        // Waiting for the ack makes sure the mode-4 subscription is in force before "late"
        // registers. The 500 ms of silence that follows shows that no update is sent any more.
        client.next("ack " + cli.Subscribe("MON.*.APP", 4, tags));
        new MonitorObject("late", "c", "1").Register();
        assertNull(client.events.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void refreshAloneAndTheSnapshotOfARemovedModule() throws Exception {
        cli.Subscribe("MON.*.APP", 1, new TagSet());
        String appTopic = update(".APP")[0];
        String plainTopic = appTopic.replace(".APP", ".PLAIN.MOD"), cmdTopic = appTopic.replace(".APP", ".CMD.MOD");
        client.next("ack " + cli.Subscribe(plainTopic, 2, new TagSet()));
        plain.Publish("temp", BaseValue.value(5), null);
        // In mode 2, a publish on plain arrives as its single changed entry.
        assertEquals("10033/1=5", update(".PLAIN.MOD")[1]);

        // the monitor's thread runs the command while the module's snapshot waits, then the module goes
        CountDownLatch running = new CountDownLatch(1), release = new CountDownLatch(1);
        cmd.subscribeCommandHander((command, param) -> {
            // Signals that the handler is running, then blocks until release, which holds the
            // command in progress while the steps below run.
            running.countDown();
            try { release.await(); } catch (InterruptedException e) { }
            return new CommandResult(true, command);
        });
        TagValueMap request = new TagValueMap();
        request.put(ISDictionary.T_COMMAND, BaseValue.value("stop"));
        cli.Request("q1", "MON.COMMAND", cmdTopic, request);
        // Ensures the command is already in the handler before the snapshot subscription and the
        // removal of plain.
        running.await();
        client.next("ack " + cli.Subscribe(plainTopic, 1, new TagSet()));
        plain.Unregister();
        // Lets the first command finish only after plain is gone. The test passes if q1 is still
        // answered, and if a second command q2 is then handled as well.
        release.countDown();
        client.next("reply q1");
        cli.Request("q2", "MON.COMMAND", cmdTopic, request);
        client.next("reply q2");
    }
}

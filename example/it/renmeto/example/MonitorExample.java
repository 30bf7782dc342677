/*
 * Runs an application monitor, serves it with ITStdMon and drives a Connector client against it in
 * one process, printing each callback the client receives. main loads the INI file named by the
 * first argument (or the default path), registers a module whose handler answers any command,
 * starts the server, then a Connector whose observer is this class. Each client callback turns
 * into one text line on a blocking queue, and waitFor drains it, so main moves step by step:
 * session status, the module's snapshot, a changed value, and a command reply. The finally block
 * shuts down both sides even when a wait throws.
 */
package it.renmeto.example;

import it.renmeto.etis.itstdmon.ITStdMon;
import it.renmeto.etis.monitor.CommandResult;
import it.renmeto.etis.monitor.Monitor;
import it.renmeto.etis.monitor.MonitorObject;
import it.renmeto.itmware.IClientSessionObserver;
import it.renmeto.itmware.Peer;
import it.renmeto.itmware.connector.Connector;
import it.renmeto.utility.ConfigManager;
import it.renmeto.utility.ISDictionary;
import it.renmeto.utility.ITLogger;
import it.renmeto.utility.TagSet;
import it.renmeto.utility.TagValueMap;
import it.renmeto.utility.value.BaseValue;

import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The library's one short example: a monitor served by ITStdMon over TLTCP, and a Connector
 * client that subscribes, receives updates and sends a command. Everything printed is what the
 * client received.
 */
public class MonitorExample implements IClientSessionObserver {
    /**
     * Filled by the connector's callbacks and drained by main through waitFor. The queue is
     * unbounded, so add never blocks a callback.
     */
    private LinkedBlockingQueue<String> m_received = new LinkedBlockingQueue<String>();

    public static void main(String[] args) throws Exception {
        // Configuration must be loaded first: the log setup reads from it, and the server's
        // init("Monitor") and the connector's Configure("Connector") name its sections.
        ConfigManager.init(ConfigManager.INI_FILE, args.length > 0 ? args[0] : "example/example.ini");
        ITLogger.initDefault(ConfigManager.getStringProperty("Example", "LogConfig"));

        // The application monitor and one module with a command
        Monitor monitor = Monitor.getAppDefault();
        monitor.SetApplicationName("example", "demo", "1.0");
        monitor.setDaemon(true);
        monitor.start();
        TreeMap<String, String[]> commands = new TreeMap<String, String[]>();
        commands.put("echo", null);
        MonitorObject worker = new MonitorObject("worker", "demo", "1.0", commands);
        // The handler answers success with the text "command param", so the request sent below
        // comes back with return=echo hello.
        worker.subscribeCommandHander((command, param) -> new CommandResult(true, command + " " + param));
        worker.Register();
        worker.SetStatus(MonitorObject.ON);
        // Starts at 10 so that the later publish of 42 is a change the client can be seen to
        // receive.
        worker.Publish("load", BaseValue.value(10), "%");
        worker.Say(ITLogger.USER, "worker started");

        // The monitor served to session clients
        ITStdMon server = new ITStdMon();
        server.init("Monitor");
        server.startUp();

        // A client of it
        MonitorExample client = new MonitorExample();
        Connector connector = new Connector(client);
        connector.Configure("Connector");
        connector.startUp();
        try {
            // The subscription is only sent once the session has reported status 2.
            client.waitFor("status 2");
            connector.Subscribe("MON.*", ISDictionary.ReqType.REQ_SNAP_REF, new TagSet());
            // Lines look like "update <topic> <data>", so the second word is the topic. The
            // trailing space anchors ".WORKER.MOD" to the end of the topic, which is always
            // followed by a space.
            String module = client.waitFor(".WORKER.MOD ").split(" ")[1];

            worker.Publish("load", BaseValue.value(42), "%");
            // Matches the update whose data carries the newly published 42.
            client.waitFor("=42");

            TagValueMap request = new TagValueMap();
            request.put(ISDictionary.T_COMMAND, BaseValue.value("echo"));
            request.put(ISDictionary.T_COMMAND_PARAM, BaseValue.value("hello"));
            // The reply arrives through onReply as "reply cmd1: result=true return=echo hello".
            connector.Request("cmd1", "MON.COMMAND", module, request);
            client.waitFor("reply");
        } finally {
            // The client is shut down before the server it is connected to.
            connector.shutdown();
            server.shutdown();
        }
    }

    /** Prints what is received until a line holding text, which it returns. */
    String waitFor(String text) throws InterruptedException {
        for (;;) {
            // Each wait lasts at most 10 s, so a silent session ends the example with an exception
            // instead of hanging.
            String received = m_received.poll(10, TimeUnit.SECONDS);
            if (received == null)
                throw new IllegalStateException("Nothing received while waiting for " + text);
            System.out.println(received);
            // A plain substring match. Lines that don't match are still printed, so every received
            // line appears exactly once.
            if (received.contains(text))
                return received;
        }
    }

    public void onStatus(Peer peer, int statusType, String description) {
        m_received.add("status " + statusType + " " + description);
    }

    public void onUpdate(Peer peer, String topic, TagValueMap data) {
        m_received.add("update " + topic + " " + data);
    }

    public void onReply(Peer peer, String id, TagValueMap data, boolean noMore) {
        // Reduces the reply to the two command tags, read as a boolean and a string.
        m_received.add("reply " + id + ": result=" + data.get(ISDictionary.T_COMMAND_RESULT).getBooleanValue()
                + " return=" + data.get(ISDictionary.T_COMMAND_RETURN).getStringValue());
    }

    /**
     * This client does nothing with the server-side callbacks of the observer interface. This one
     * and the three below return null.
     */
    public String onSubscribe(Peer peer, int updatemode, String id, TagSet tags) {
        return null;
    }

    public String onRequest(Peer peer, String id, String prefix, String action, TagValueMap tags) {
        return null;
    }

    public String onUpdateRequest(Peer peer, String requestId, TagValueMap tags) {
        return null;
    }

    public String onCloseRequest(Peer peer, String requestId) {
        return null;
    }
}

/*
 * Tests Monitor on its own, with the test class as its observer: each callback becomes one string
 * on a queue, and next fails when nothing arrives within 5 s. Each test uses a new private
 * Monitor, marked daemon and with the observer attached before it starts. The tests cover
 * registration ids, hidden and child modules, how module statuses combine into the application
 * status, message and data delivery, alive timeouts, commands and batch publishers.
 */
package it.renmeto.etis.monitor;

import it.renmeto.Support;
import it.renmeto.utility.Value;
import it.renmeto.utility.value.BaseValue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MonitorTest implements MonitorObserver {
    LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
    Monitor monitor;

    @Before
    public void start() {
        // Created only to run Support's static logging setup.
        new Support();
        monitor = new Monitor();
        monitor.setDaemon(true);
        monitor.AttachObserver(this);
        monitor.start();
    }

    String next() throws InterruptedException {
        String e = events.poll(5, TimeUnit.SECONDS);
        assertTrue("no event", e != null);
        return e;
    }

    public void OnObjectAdded(MonitorObject mo) { events.add("added " + mo.GetModuleID()); }
    public void OnObjectRemoved(MonitorObject mo) { events.add("removed " + mo.GetModuleID()); }
    public void OnObjectStatus(MonitorObject mo, int status) { events.add("status " + mo.GetModuleID() + " " + status); }
    public void OnObjectData(MonitorObject mo, String name, Value value, String unit) { events.add("data " + mo.GetModuleID() + " " + name + " " + value + " " + unit); }
    public void OnObjectMessage(MonitorObject mo, int level, String message) { events.add("message " + mo.GetModuleID() + " " + level + " " + message); }

    /** "mod", registered and switched on. */
    MonitorObject module() throws InterruptedException {
        // Consumes the "added" and "status mod 3" events, so each test using it starts with an
        // empty queue and a module whose ON status is 3.
        MonitorObject mod = new MonitorObject("mod", "c", "1");
        mod.Register(monitor);
        assertEquals("added mod", next());
        mod.SetStatus(MonitorObject.ON);
        assertEquals("status mod 3", next());
        return mod;
    }

    @Test
    public void registerHiddenDuplicatesAndParents() throws Exception {
        MonitorObject mod = new MonitorObject("mod", "c", "1");
        assertEquals("mod", mod.Register(monitor));
        assertEquals("added mod", next());
        // A second module with the same name gets a numbered id, and registering an already
        // registered object again returns null.
        assertEquals("mod(2)", new MonitorObject("mod", "c", "1").Register(monitor));
        assertEquals("added mod(2)", next());
        assertNull(monitor.Register(mod));
        MonitorObject hidden = new MonitorObject("#core", "c", "1");
        hidden.Register(monitor);
        // A child of the hidden "#core" gets the id "# disk".
        assertEquals("# disk", new MonitorObject("disk", "c", "1", hidden).Register(monitor));
        hidden.Say(1, "not told");
        assertNull(monitor.Register(new MonitorObject("orphan", "c", "1", new MonitorObject("none", "c", "1"))));
        // Confirms that none of the hidden module, its child, the hidden module's message or the
        // refused orphan produced an event.
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
        mod.Unregister();
        assertEquals("removed mod", next());
        assertNull(monitor.getMonitorObject("mod"));
    }

    @Test
    public void statusRollsUpToTheMostSevere() throws Exception {
        assertEquals(0, monitor.GetApplicationStatus());
        MonitorObject[] objects = new MonitorObject[4];
        for (int i = 0; i < objects.length; i++)
            (objects[i] = new MonitorObject("m" + i, "c", "1")).Register(monitor);
        new MonitorObject("#h", "c", "1").Register(monitor);
        // The hidden module's FAIL never counts: otherwise every case would give FAIL's value 4.
        monitor.getMonitorObject("#h").SetStatus(MonitorObject.FAIL);
        int[][] cases = {{1, 3, 2, 0}, {1, 3, 0, 0}, {1, 0, 0, 0}, {2, 5, 3, 1}, {5, 4, 2, 3}};
        // Zero-status modules are ignored and the rest rank 1 < 3 < 2 < 5 < 4. For example, {1, 3,
        // 2, 0} gives 2 and {5, 4, 2, 3} gives 4.
        int[] expected = {2, 3, 1, 5, 4};
        for (int c = 0; c < cases.length; c++) {
            for (int i = 0; i < objects.length; i++)
                objects[i].SetStatus(cases[c][i]);
            assertEquals(expected[c], monitor.GetApplicationStatus());
        }
    }

    @Test
    public void messagesPropertiesAndUnitsReachObservers() throws Exception {
        MonitorObject mod = module();
        mod.Say(2, "hello");
        assertEquals("message mod 2 hello", next());
        // Both messages are said while the test holds the monitor's lock, and they still arrive in
        // order once it is released.
        synchronized (monitor) {
            mod.Say(1, "first");
            mod.Say(1, "second");
        }
        assertEquals("message mod 1 first", next());
        assertEquals("message mod 1 second", next());
        mod.Publish("load", BaseValue.value(1), "%");
        mod.Publish("load", BaseValue.value(2), "%");
        mod.Declare("temp", "C");
        // The three events come in no fixed order, hence the contains checks. The first value, 1,
        // is never reported. Only the latest value, 2, arrives, while the unit "%" comes in a
        // separate event with a null value.
        String batch = next() + "|" + next() + "|" + next();
        assertTrue(batch, batch.contains("data mod load null %"));
        assertTrue(batch, batch.contains("data mod load 2 null"));
        assertTrue(batch, batch.contains("data mod temp null C"));
        // After that batch, nothing more arrives for 1.5 s.
        assertNull(events.poll(1500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aliveTimeoutTurnsOnIntoStaleAndBack() throws Exception {
        MonitorObject mod = module();
        // With no further Alive call within 100 ms, the ON status 3 turns into 5. A long timeout
        // brings it back to 3.
        mod.Alive(100);
        assertEquals("status mod 5", next());
        mod.Alive(60000);
        assertEquals("status mod 3", next());
    }

    @Test
    public void commandsAndBatchPublishers() throws Exception {
        MonitorObject mod = module();
        // Without a command handler, the command fails.
        assertFalse(monitor.ExecCommand("mod", "stop", "").success());
        mod.subscribeCommandHander((command, param) -> new CommandResult(true, command + "(" + param + ")"));
        CommandResult r = monitor.ExecCommand("mod", "stop", "now");
        assertTrue(r.success());
        assertEquals("stop(now)", r.description());
        assertEquals("Target module not found: x", monitor.ExecCommand("x", "stop", "").description());

        // The counter is kept in a one-element array so the lambda can increment it. Each call of
        // the batch publisher publishes the next count, 1 and then 2.
        int[] count = {0};
        mod.subscribeBatchPublisher(() -> mod.Publish("count", BaseValue.value(++count[0])));
        assertEquals("data mod count 1 null", next());
        assertEquals("data mod count 2 null", next());
    }
}

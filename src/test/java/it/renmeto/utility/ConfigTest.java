/*
 * Tests ConfigManager and Configuration. ConfigManager is read first from ini text written by
 * Support.ini, then from a Properties object given to init, which the later reads use.
 * Configuration is tested by binding key names to public fields and setters of Target, applying
 * key=value strings to an instance, and checking the text listing of the keys.
 */
package it.renmeto.utility;

import it.renmeto.Support;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ConfigTest {
    @Test
    public void iniAndPropertiesSources() throws Exception {
        // The ini checks several parsing rules. A key before any section is ignored, and spaces
        // inside the brackets are trimmed. A line with no = is skipped. The value is split at the
        // first = and loses its # comment. An empty list item is dropped, and Yes reads as true.
        Support.ini("ignored=1\n[ main ]\nno equals sign\nhost = a=b # comment\nlist=x, y,,z\non=Yes\n");
        // The section name is accepted with or without its brackets.
        assertEquals("a=b", ConfigManager.getStringProperty("[main]", "host"));
        assertArrayEquals(new String[] {"x", "y", "z"}, ConfigManager.getStringProperties("main", "list"));
        assertTrue(ConfigManager.getBooleanProperty("main", "on"));
        assertFalse(ConfigManager.getBooleanProperty("main", "missing"));
        assertNull(ConfigManager.getStringProperty("nosection", "host"));

        Properties props = new Properties();
        props.setProperty("db.host", " h ");
        props.setProperty("db.ports", "1,2");
        // Properties keys take the form section.key, so db.host is key host in section db, and its
        // value is trimmed.
        ConfigManager.init(props);
        assertEquals("h", ConfigManager.getStringProperty("db", "host"));
        assertArrayEquals(new String[] {"1", "2"}, ConfigManager.getStringProperties("db", "ports"));
        java.util.Set<String> keys = new java.util.TreeSet<String>();
        ConfigManager.getSectionProperties("db").forEachRemaining(keys::add);
        assertEquals("[host, ports]", keys.toString());
    }

    public static class Target {
        public int port;
        public String host;
        public List<String> name = new ArrayList<String>();
        /**
         * rate is not public, so it can only be set through setRate, which is bound by Method
         * instead of Field.
         */
        double rate;
        public void setRate(double r) { rate = r; }
    }

    @Test
    public void keysBoundToFieldsAndSetters() throws Exception {
        Configuration conf = new Configuration();
        conf.addKey("port", Target.class.getField("port"));
        conf.addKey("host", Target.class.getField("host"), "server host");
        conf.addKey("name", Target.class.getField("name"));
        conf.addKey("rate", Target.class.getMethod("setRate", double.class));
        Target t = new Target();
        // Values may contain =, a repeated key appends to the List field, and the unbound key
        // other=1 is not applied to any field.
        conf.apply(t, new String[] {"port=80", "host=h=1", "name=a", "name=b", "rate=2.5", "other=1"});
        assertEquals(80, t.port);
        assertEquals("h=1", t.host);
        assertEquals(2, t.name.size());
        assertEquals(2.5, t.rate, 0);
        assertFalse(conf.isValid());
        // The listing is sorted by key. Each line shows the type, and a key added with a
        // description gets it after two tabs and a semicolon.
        assertEquals("host={string}\t\t;server host\nname={one or more strings}\nport={int}\nrate={float}\n", conf.toString());
        try {
            conf.apply(t, "port=x");
            assertTrue("bad number applied", false);
        } catch (ConfigError e) {
            // A value that cannot be read as an int fails the apply with a ConfigError of error
            // gravity.
            assertEquals(ConfigError.error, e.gravity);
        }
        // toString takes no parameter, so no value can be bound to it, and the test expects it
        // left out of the listing.
        conf.addKey("bad", Object.class.getMethod("toString"));
        assertFalse(conf.toString().contains("bad"));
    }
}

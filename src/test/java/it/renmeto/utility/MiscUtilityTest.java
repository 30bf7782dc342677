/*
 * Tests small utility classes. ITLogger is loaded from a log4j properties file, an XML file and a
 * URL, and its file output is read back. The other tests check RateSampler readings over time,
 * ObjectFIFO waiting until another thread feeds or wakes it, and StringBufferNoSync edits, bytes
 * and checksum. temp and read are the file helpers the logging test uses.
 */
package it.renmeto.utility;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MiscUtilityTest {
    static File temp(String suffix, String text) throws Exception {
        // Each temp file is marked for deletion when the JVM exits.
        File f = File.createTempFile("log", suffix);
        f.deleteOnExit();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void loggingFromPropertiesXmlAndUrl() throws Exception {
        File out1 = File.createTempFile("out", ".log"), out2 = File.createTempFile("out", ".log");
        // propslog logs at INFO to a file with pattern "%p %m%n". Additivity is off, so parent
        // loggers do not also write the lines.
        File props = temp(".properties", "log4j.logger.propslog=INFO, F\nlog4j.additivity.propslog=false\n"
                + "log4j.appender.F=org.apache.log4j.FileAppender\nlog4j.appender.F.File=" + out1.getPath() + "\n"
                + "log4j.appender.F.layout=org.apache.log4j.PatternLayout\nlog4j.appender.F.layout.ConversionPattern=%p %m%n\n");
        ITLogger logger = new ITLogger(props.getPath(), "propslog");
        LoggerUser user = new LoggerUser() {
            public void setLogger(ITLogger l) { }
            public ITLogger getLogger() { return logger; }
            public String getSrcName() { return "Src"; }
        };
        // The static form logs through the user's logger with its source name, giving "INFO Src
        // hello". The debug line falls below INFO and is not written.
        ITLogger.info(user, "hello");
        ITLogger.debug(user, "hidden");
        logger.error("Tag", "bad");
        assertEquals("INFO Src hello\nERROR Tag bad\n", read(out1));
        // The test expects WARNING and USER to pass the INFO threshold and LOWLEVEL not to pass
        // it.
        assertTrue(logger.wouldLog(ITLogger.WARNING));
        assertTrue(logger.wouldLog(ITLogger.USER));
        assertFalse(logger.wouldLog(ITLogger.LOWLEVEL));

        File xml = temp(".xml", "<?xml version=\"1.0\"?><!DOCTYPE log4j:configuration SYSTEM \"log4j.dtd\">"
                + "<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">"
                + "<appender name=\"X\" class=\"org.apache.log4j.FileAppender\"><param name=\"File\" value=\"" + out2.getPath() + "\"/>"
                + "<layout class=\"org.apache.log4j.PatternLayout\"><param name=\"ConversionPattern\" value=\"%m%n\"/></layout></appender>"
                + "<logger name=\"xmllog\" additivity=\"false\"><level value=\"warn\"/><appender-ref ref=\"X\"/></logger></log4j:configuration>");
        // xmllog is set to warn with pattern "%m%n", so only the warn line reaches out2.
        ITLogger xmlLogger = new ITLogger(xml.getPath(), "xmllog");
        xmlLogger.info("Tag", "hidden");
        xmlLogger.warn("Tag", "shown");
        assertEquals("Tag shown\n", read(out2));

        File etis = temp(".properties", "log4j.logger.etis=FATAL\n");
        new ITLogger(etis.toURI().toURL());
        assertEquals(org.apache.log4j.Level.FATAL, org.apache.log4j.Logger.getLogger("etis").getLevel());
        // Resetting the level to null makes etis take its parent's level again, so later tests are
        // not affected.
        org.apache.log4j.Logger.getLogger("etis").setLevel(null);
    }

    @Test
    public void rateOverASlidingWindow() throws Exception {
        // The test expects a rate of 0 right after tick(5). After 250 ms and one more tick it
        // expects 12.5, and after a further 700 ms with no ticks it expects 0 again.
        RateSampler sampler = new RateSampler(2, 200, 1000);
        sampler.tick(5);
        assertEquals(0.0, sampler.rate(), 0);
        Thread.sleep(250);
        sampler.tick();
        assertEquals(12.5, sampler.rate(), 0);
        Thread.sleep(700);
        assertEquals(0.0, sampler.rate(), 0);
    }

    @Test
    public void fifoBlocksUntilFed() throws Exception {
        ObjectFIFO fifo = new ObjectFIFO();
        // The feeder sleeps first, so removeFirst has to wait for it. Items come out in insertion
        // order.
        new Thread(() -> { try { Thread.sleep(100); } catch (InterruptedException e) { } fifo.insertLast("a"); fifo.insertLast("b"); }).start();
        assertEquals("a", fifo.removeFirst());
        assertEquals("b", fifo.removeFirst());
        assertTrue(fifo.isEmpty());
        fifo.insertLast("c");
        fifo.clear();
        assertEquals(0, fifo.getSize());
        // With the queue empty, notifyObservers wakes the waiting removeFirst, which returns null
        // instead of an item.
        new Thread(() -> { try { Thread.sleep(100); } catch (InterruptedException e) { } fifo.notifyObservers(); }).start();
        assertNull(fifo.removeFirst());
    }

    @Test
    public void stringBufferEdits() {
        StringBufferNoSync buf = new StringBufferNoSync("ab");
        // The byte 0xE9 is appended as a single char, and getBytes gives one byte per char.
        buf.append(1).append('c').append(new byte[] {(byte) 0xE9, 'd'});
        assertEquals("ab1c\u00e9d".length(), buf.length());
        assertArrayEquals(new byte[] {'a', 'b', '1', 'c', (byte) 0xE9, 'd'}, buf.getBytes());
        // Traced: xab1c?d, then xYZ1c?d, then xYZ1c?, then reversed. Here ? stands for the 0xE9
        // char.
        buf.insert(0, "x").replace(1, 3, "YZ").deleteCharAt(buf.length() - 1).reverse();
        // After the edits, the byte 0xE9 shows up as char 0xFFE9, the value a sign-extended byte
        // cast to char gives.
        assertEquals(new StringBuilder("xYZ1c").append((char) 0xFFE9).reverse().toString(), buf.toString());
        buf.clean();
        buf.append("AB");
        // 131 is 65 + 66, the codes of A and B, so clean left nothing behind.
        assertEquals(131, buf.getCheckSum());
        assertFalse(buf.toString().isEmpty());
    }
}

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.microemu.app.ui.Message;

// Starts the game in-process as MicroEmulator starts it from a JAD whose
// properties are the given "Key: value" lines (none: a start without a JAD).
// Its record stores are files in a home of the run's own (phone.home: one
// a second start shares with the first).
public class TestPhone {
    // the URLs the game hands to platformRequest: MicroEmulator's Headless reports each as a message
    static final List<String> requested = new Vector<String>();

    static {
        String asked = "MIDlet requests that the device handle the following URL: ";
        // Added once per JVM, on class load; it keeps the text after the prefix.
        Message.addListener((level, title, text, e) -> {
            if (text != null && text.startsWith(asked)) {
                requested.add(text.substring(asked.length()));
            }
        });
    }

    static void start(String... jad) throws Exception {
        // Chosen once per JVM unless given. Later starts, and a second JVM handed phone.home,
        // share it.
        if (System.getProperty("phone.home") == null) {
            System.setProperty("phone.home", Files.createTempDirectory(new File("target").toPath(), "phone").toString());
        }
        // The emulator's file record stores (--rms file) are kept under user.home.
        System.setProperty("user.home", System.getProperty("phone.home"));
        File f = File.createTempFile("phone", ".jad");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        for (String line : jad) {
            w.write(line + "\n");
        }
        w.close();
        // With the system class loader, the game's classes are the ones whose statics the tests
        // read.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--propertiesjad", f.getPath(), "DCChallenge"});
    }

    // waits until the host has entered the node
    static void await(int node) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (ChallengeScreen.node != node && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // After a timeout this reports the node reached against the one expected.
        assertEquals(node, ChallengeScreen.node);
    }
}

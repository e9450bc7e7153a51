import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

// Starts the game in-process as MicroEmulator starts it from a JAD whose
// properties are the given "Key: value" lines (none: a start without a JAD).
public class TestPhone {

    static void start(String... jad) throws Exception {
        File f = File.createTempFile("phone", ".jad");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        for (String line : jad) {
            w.write(line + "\n");
        }
        w.close();
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", f.getPath(), "DCChallenge"});
    }

    // waits until the host has entered the node
    static void await(int node) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (ChallengeScreen.node != node && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(node, ChallengeScreen.node);
    }
}

/*
 * Scans the game's source for resource ids and loads each through the game's loaders. Sprites must
 * parse with timed frames whose tiles name loadable images, and sounds must start with a MIDI or
 * RIFF header. Every text id named in code, in the soft key table or in table 196638 must resolve.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// Every resource id the game's code names loads through the game's own loaders.
public class DataTest {
    static String code = "";

    @BeforeClass
    public static void start() throws Exception {
        // Only files directly in src/main/java are joined into code, because listFiles does not
        // descend into folders.
        TestPhone.start();
        TestPhone.await(ChallengeScreen.MAIN);
        for (File f : new File("src/main/java").listFiles()) {
            code += new String(Files.readAllBytes(f.toPath()), "UTF-8");
        }
    }

    /**
     * Collects group 1 of every match in code as an integer; the sorted set drops repeats, so an
     * id named many times is checked once.
     */
    static TreeSet<Integer> ids(String regex) {
        TreeSet<Integer> s = new TreeSet<Integer>();
        Matcher m = Pattern.compile(regex).matcher(code);
        while (m.find()) {
            s.add(Integer.parseInt(m.group(1)));
        }
        return s;
    }

    @Test
    public void everySpriteParsesWithTimedFramesAndBuiltImages() {
        for (int id : ids("\\b(\\d{6})\\b")) {
            // Keeps only ids from 196639 to 196999 and from 262144 to 262299, so 196700 is checked
            // while 200000 and 262300 are skipped.
            if (id < 196639 || id >= 197000 && id < 262144 || id >= 262300) {
                continue;
            }
            Animation a = ImageCache.getSprite(id, true);
            assertNotNull("sprite " + id, a);
            assertTrue("sprite " + id, a.getTotalDuration() > 0);
            for (int f = 0; f < a.getFrameCount(); f++) {
                assertTrue("sprite " + id, a.getFrameDuration(f) > 0);
                int[][] tiles = a.getFrame(f).getTileData();
                // Column 3 of each tile row holds the image slot it draws from.
                for (int i = 0; i < tiles.length; i++) {
                    assertNotNull("image of sprite " + id, ImageCache.getImageSlot(tiles[i][3]));
                }
            }
        }
        // what callers index: frames (digits, power bar and marker, type icon, stamp, arrows, highlight, panel)
        int[] frames = {196705, 10, 196827, 25, 196963, 25, 196830, 5, 196845, 4, 196731, 5, 196815, 5, 262218, 3, 196721, 6};
        for (int i = 0; i < frames.length; i += 2) {
            assertTrue("frames of " + frames[i], ImageCache.getSprite(frames[i]).getFrameCount() >= frames[i + 1]);
        }
        // and rectangles of frame 0 (awards map, its layout, HUD panel, frame, signs, launchers)
        int[] rects = {262200, 12, 262209, 1, 196824, 2, 196721, 1, 196965, 1, 196974, 1, 196968, 1, 262147, 1,
            196869, 1, 196870, 1, 196871, 1, 196872, 1};
        for (int i = 0; i < rects.length; i += 2) {
            assertTrue("rects of " + rects[i], ImageCache.getSprite(rects[i]).getFrame(0).getTiles().length >= rects[i + 1]);
        }
        assertEquals(0, ImageCache.getSprite(196759).getBufferWidth() % 4);
    }

    @Test
    public void imagesSoundsTablesAndTextsLoad() throws Exception {
        GameCanvas.loadImage(196636);
        GameCanvas.loadImage(196637);
        Image.createImage("/last.png");
        for (int id : new int[] {65536, 65537, 65538, 65539, 65540, 65541, 65542, 131072, 131073, 131074}) {
            String head = new String(GameCanvas.loadBytes(id), 0, 4, "ISO-8859-1");
            // Sound 65542 and ids from 131072 up must start with RIFF; the rest must start with
            // MThd, the MIDI file header.
            assertEquals("sound " + id, id == 65542 || id >= 131072 ? "RIFF" : "MThd", head);
        }
        TreeSet<Integer> texts = ids("getText\\((\\d+)\\)");
        byte[] keys = GameCanvas.loadBytes(1114150);
        // Records are 11 bytes long: byte 0 must equal the record number, and bytes 1 to 4 form a
        // big-endian text id, so 0,0,1,2 gives 258.
        for (int i = 0; i < keys.length; i += 11) {
            assertEquals("soft key record " + i / 11, i / 11, keys[i]);
            texts.add((keys[i + 1] & 255) << 24 | (keys[i + 2] & 255) << 16 | (keys[i + 3] & 255) << 8 | keys[i + 4] & 255);
        }
        byte[] ads = GameCanvas.loadBytes(196638);
        // Byte 0 is skipped; in each 16-byte record after it, the bytes at offsets 3 and 7 are
        // read unsigned as text ids.
        for (int i = 1; i < ads.length; i += 16) {
            texts.add(ads[i + 3] & 255);
            texts.add(ads[i + 7] & 255);
        }
        for (int id : texts) {
            assertNotNull("text " + id, GameCanvas.getText(id));
        }
    }
}

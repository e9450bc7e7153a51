import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// Sprite records of the game's packs (src/main/data/graphics.txt), parsed by Animation and played by TileCursor.
public class SpriteTest {

    @BeforeClass
    public static void start() throws Exception {
        TestPhone.start();
        TestPhone.await(ChallengeScreen.MAIN);
    }

    // Looping launcher 196869 (four 100 ms frames): frame f runs from 100 f on, and at 400 ms it is back on frame 0.
    @Test
    public void loopingSpriteMovesOnAtEachFrameStartAndWrapsAfterItsTotal() {
        Animation a = ImageCache.getSprite(196869, true);
        TileCursor c = new TileCursor(a);
        assertEquals(400, a.getTotalDuration());
        for (int f = 0; f < 4; f++) {
            // 99 ms then 1 more checks the last millisecond of a frame and the switch at its end.
            c.advance(99);
            assertEquals(f, c.getIndex());
            assertEquals(100 * f + 99, c.getPosition());
            c.advance(1);
        }
        // 4 × 100 = 400 ms, the total, so the sprite wraps to frame 0 and counts one loop.
        assertEquals(0, c.getIndex());
        assertEquals(1, c.getLoopCount());
        assertFalse(c.isFinished());
    }

    // Highlight bar 262218 plays its three 100 ms frames once, rectangle 0 -8 8 16 on the middle one only.
    @Test
    public void onceSpriteStaysOnItsLastFrameAndEachFrameHasItsOwnRectangles() {
        TileCursor c = new TileCursor(ImageCache.getSprite(262218, true));
        // Frame 0 has no rectangles.
        assertEquals(0, c.getTiles().length);
        c.advance(100);
        Tile r = c.getTile(0);
        assertEquals("0 -8 8 16", r.getX() + " " + r.getY() + " " + r.getWidth() + " " + r.getHeight());
        assertEquals(1, c.getTiles().length);
        c.advance(100);
        assertEquals(0, c.getTiles().length);
        // Run past the 300 ms total, the sprite stays on frame 2 and reports finished.
        c.advance(100);
        c.advance(100);
        assertEquals(2, c.getIndex());
        assertTrue(c.isFinished());
    }

    // Id -1 has no record: one 1 ms frame with nothing to draw and no rectangles, played once.
    @Test
    public void idMinusOneIsOneEmptyFrame() throws Exception {
        Animation a = new Animation(-1, true);
        assertEquals(1, a.getFrameCount());
        assertEquals(1, a.getTotalDuration());
        assertEquals(0, a.getFrame(0).getTileData().length);
        assertEquals(0, a.getFrame(0).getTiles().length);
        TileCursor c = new TileCursor(a);
        // 5 ms runs past the 1 ms total, and the sprite stays on its only frame.
        c.advance(5);
        assertEquals(0, c.getIndex());
        assertTrue(c.isFinished());
    }

    // A copy into a buffer that held a shorter one before takes all of the new values.
    @Test
    public void aLongerBufferIsCopiedWhole() {
        ImageBuffer b = new ImageBuffer(2, 2);
        b.setBuffer(new int[] {1, 2});
        // The second buffer has one value more than the first.
        b.setBuffer(new int[] {3, 4, 5});
        assertEquals(5, b.getBuffer()[2]);
    }

    // A record that is no sprite (the palette index) fails to parse: no sprite, and none cached.
    @Test
    public void aRecordThatFailsToParseGivesNoSprite() {
        assertNull(ImageCache.getSprite(1114115));
        // Asked twice, so a failed parse has to give null again rather than a cached result.
        assertNull(ImageCache.getSprite(1114115));
    }

    // A track with no keys gives its mode's identity: colour 0xFF808080 for the tint track.
    @Test
    public void aTrackWithNoKeysGivesTheNeutralTint() {
        // Alpha 0xFF and 0x80 (128) in each of red, green and blue.
        assertEquals(0xFF808080, new CurveInterpolator().interpolate(100, true));
    }

    // Switch plate 4 shows its sprite 196717 once it is set up.
    @Test
    public void aSwitchPlateGetsItsSprite() throws Exception {
        Object controller = CareerTest.read(DCChallenge.class, GameMidlet.getInstance(), "stageLayer");
        ChallengeScreen host = (ChallengeScreen) CareerTest.read(MenuController.class, controller, "host");
        Sprite2 plate = new Sprite2(host.getBoardView(), 0, 0, 0, 0, 4);
        plate.setAnimation(1);
        assertEquals(196717, plate.animCode);
    }

    // An additive draw half off the image's top left corner lights only the part that lies on it.
    @Test
    public void anAdditiveDrawPartlyOffTheImageKeepsToIt() {
        Image dest = Image.createImage(16, 16);
        Graphics g = dest.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 16, 16);
        SpriteBuffer b = new SpriteBuffer();
        b.prepare(8, 8, 0, 0, true);
        b.getGraphics().setColor(0xFFFFFF);
        b.getGraphics().fillRect(0, 0, 8, 8);
        // The neutral tint leaves the white fill lit.
        b.applyTint(0xFF808080);
        // Drawn at -4, -4, only the 4×4 corner at x < 4, y < 4 falls on the image.
        b.draw(g, dest, 1, -4, -4);
        int[] row = new int[16];
        for (int y = 0; y < 16; y++) {
            dest.getRGB(row, 0, 16, 0, y, 16, 1);
            for (int x = 0; x < 16; x++) {
                assertEquals(x + " " + y, x < 4 && y < 4, (row[x] & 0xFFFFFF) != 0);
            }
        }
    }
}

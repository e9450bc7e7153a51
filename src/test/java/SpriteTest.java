import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
            c.advance(99);
            assertEquals(f, c.getIndex());
            assertEquals(100 * f + 99, c.getPosition());
            c.advance(1);
        }
        assertEquals(0, c.getIndex());
        assertEquals(1, c.getLoopCount());
        assertFalse(c.isFinished());
    }

    // Highlight bar 262218 plays its three 100 ms frames once, rectangle 0 -8 8 16 on the middle one only.
    @Test
    public void onceSpriteStaysOnItsLastFrameAndEachFrameHasItsOwnRectangles() {
        TileCursor c = new TileCursor(ImageCache.getSprite(262218, true));
        assertEquals(0, c.getTiles().length);
        c.advance(100);
        Tile r = c.getTile(0);
        assertEquals("0 -8 8 16", r.getX() + " " + r.getY() + " " + r.getWidth() + " " + r.getHeight());
        assertEquals(1, c.getTiles().length);
        c.advance(100);
        assertEquals(0, c.getTiles().length);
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
        c.advance(5);
        assertEquals(0, c.getIndex());
        assertTrue(c.isFinished());
    }
}

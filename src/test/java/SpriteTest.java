import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.Test;

public class SpriteTest {

    // A looping two-frame record (50 ms with one rectangle, 70 ms with none) parses into frame times, box,
    // anchor and rectangles, and a cursor over it moves to frame 1 after 50 ms; id -1 is one empty frame.
    @Test
    public void recordGivesTimingLoopingAndRectanglesAndIdMinusOneIsEmpty() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (int v : new int[] {1, 3, 4, 8, 9, 2, 50, 2, 0, 1, 1, 2, 3, 4, 70, 5, 0, 0}) {
            d.writeShort(v);
        }
        Hashtable cache = new Hashtable();
        cache.put(new Integer(0x7F0001), b.toByteArray()); // GameCanvas.loadBytes looks in its cache first
        Field f = GameCanvas.class.getDeclaredField("imageCache");
        f.setAccessible(true);
        f.set(null, cache);

        Animation a = new Animation(0x7F0001, true);
        assertTrue(a.isLooping());
        assertEquals(2, a.getFrameCount());
        assertEquals(50, a.getFrameStart(1));
        assertEquals(120, a.getTotalDuration());
        assertEquals(3, a.getOriginX());
        assertEquals(8, a.getBufferWidth());
        assertEquals(9, a.getBufferHeight());
        Tile t = a.getFrame(0).getTile(0);
        assertEquals(1, t.getX());
        assertEquals(4, t.getHeight());
        assertEquals(5, a.getFrame(1).getSize());
        assertEquals(0, a.getFrame(1).getTiles().length);
        TileCursor c = new TileCursor(a);
        c.advance(49);
        assertEquals(0, c.getIndex());
        c.advance(1);
        assertEquals(1, c.getIndex());
        c.advance(70);
        assertEquals(0, c.getIndex());

        Animation none = new Animation(-1, false);
        assertFalse(none.isLooping());
        assertEquals(1, none.getFrameCount());
        assertEquals(1, none.getTotalDuration());
        assertEquals(0, none.getFrame(0).getTileData().length);
    }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// Menu layout: the carousel of the level select and the text wrap of the menus.
public class LayoutTest {

    /**
     * The game runs in-process; waiting for the main menu ensures the carousel and font statics
     * exist before the tests use them.
     */
    @BeforeClass
    public static void start() throws Exception {
        TestPhone.start();
        TestPhone.await(ChallengeScreen.MAIN);
    }

    // Compact items stand 6 pixels apart: the item scrolled to is drawn where the first one was.
    @Test
    public void aCompactCarouselCentresTheItemScrolledTo() throws Exception {
        ScrollMenu[] items = new ScrollMenu[3];
        for (int i = 0; i < items.length; i++) {
            items[i] = new ScrollMenu();
            items[i].addItem(1, 0, 3);
        }
        CarouselView.setItems(items, null, false, true, 2);
        CarouselView.setItemSize(100);
        Graphics g = Image.createImage(GameCanvas.getCanvasWidth(), GameCanvas.getCanvasHeight()).getGraphics();
        // Read once and checked after each paint, so paintItems has to fill this same array for
        // the check to see the new positions.
        int[] xs = (int[]) CareerTest.read(CarouselView.class, null, "primaryXs");
        CarouselView.paintItems(g);
        // Copied out before the scroll, since the next paint writes over the array.
        int first = xs[0];
        CarouselView.setIndexPosition(2);
        CarouselView.paintItems(g);
        assertEquals(first, xs[2]);
    }

    // A character wider than the line takes a line of its own.
    @Test(timeout = 5000)
    public void aCharacterWiderThanTheLineStandsAlone() {
        GameFont font = GameCanvas.getTextRenderer();
        // A width of the padding plus one leaves room for less than a character, so each one is
        // forced onto its own line. The timeout catches a wrap that never moves on.
        assertArrayEquals(new String[] {"中", "文"}, ScrollMenu.splitText("中文", font, font.getPadding() + 1));
    }
}

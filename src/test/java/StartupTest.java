import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartupTest {
    // widths of the bar's fill in the order drawn, and the width of a full bar
    static final List<Integer> fills = new ArrayList<Integer>();
    static int full;

    // draws as the game's own painter and notes the fill drawn right after the bar's outline
    static class BarRecorder extends DefaultHelper {
        boolean outlined;

        public void clipRect(int x, int y, int w, int h) {
            super.clipRect(x, y, w, h);
            // The fill's full width is the outline's width less 3; an outline of 103 gives 100.
            full = w - 3;
            outlined = true;
        }

        public void setBounds(int x, int y, int w, int h) {
            super.setBounds(x, y, w, h);
            if (outlined) {
                // Painted on the game's thread and read on the test's.
                synchronized (fills) {
                    fills.add(w);
                }
            }
            // Cleared on every setBounds, so only the first fill after an outline is noted.
            outlined = false;
        }
    }

    // The bar shows each of the six loading steps (step * 50 / 6 percent), then full, before the main menu opens.
    @Test
    public void loadingStepsFillTheProgressBarBeforeTheMainMenu() throws Exception {
        // Set before the game starts, so the loading screens draw through the recorder.
        Field f = GameCanvas.class.getDeclaredField("helper");
        f.setAccessible(true);
        f.set(null, new BarRecorder());
        TestPhone.start();
        TestPhone.await(ChallengeScreen.MAIN);
        synchronized (fills) {
            int seen = 0;
            for (int w : fills) {
                // Counts the expected widths in order, skipping any others. Steps 0 to 6 give full
                // × (step × 50 / 6) / 100 in integer maths, then a full bar. With full 100, step 3
                // gives 150 / 6 = 25.
                if (seen < 8 && w == (seen < 7 ? full * (seen * 50 / 6) / 100 : full)) {
                    seen++;
                }
            }
            assertEquals("fills drawn: " + fills, 8, seen);
        }
    }
}

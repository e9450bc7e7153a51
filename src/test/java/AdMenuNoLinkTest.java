import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

// More games with setting 5 absent (a start without a JAD).
public class AdMenuNoLinkTest {

    @BeforeClass
    public static void start() throws Exception {
        TestPhone.start();
        TestPhone.await(ChallengeScreen.MAIN);
    }

    @Test
    public void noSettingGivesNoLinkAndTheScreenLeavesAtOnce() {
        assertArrayEquals(new String[] {null}, AdMenu.loadLinks());
        AdMenu.initMenus();
        assertEquals(2, AdMenu.processInput(0));
    }
}

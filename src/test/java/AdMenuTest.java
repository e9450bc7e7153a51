import static org.junit.Assert.assertArrayEquals;

import org.junit.BeforeClass;
import org.junit.Test;

// More games as a JAD configures it: setting 5, links separated by "!.!".
public class AdMenuTest {

    @BeforeClass
    public static void start() throws Exception {
        TestPhone.start("DCHOC-5: http://wap.mobilegames.example/?g=1!.!none!.!nolink", "DCHOC-2: cm");
        TestPhone.await(ChallengeScreen.MAIN);
    }

    @Test
    public void linksAreDecoratedNoneIsNoLinkAndNolinkStays() {
        String lng = GameCanvas.getText(224);
        assertArrayEquals(new String[] {"http://wap.mobilegames.example/?g=1&aid=APP_ID&clk=0&car=cm&lng=" + lng, null, "nolink"},
                AdMenu.loadLinks());
    }
}

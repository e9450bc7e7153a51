import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

// More games as a JAD configures it: setting 5, links separated by "!.!".
public class AdMenuTest {

    @BeforeClass
    public static void start() throws Exception {
        // Setting 5 holds three links separated by "!.!", the second of them "none".
        TestPhone.start("DCHOC-5: http://wap.mobilegames.example/?g=1!.!none!.!nolink", "DCHOC-2: cm");
        TestPhone.await(ChallengeScreen.MAIN);
    }

    // the main menu's more games shows the first link's page; its key hands the link, decorated, to the phone, and the main menu is back
    @Test
    public void moreGamesHandsItsLinkToThePhone() throws Exception {
        // Item 5 is more games only because setting 5 is present.
        HostTest.choose(5, ChallengeScreen.MORE);
        PlayTest.command(34);
        TestPhone.await(ChallengeScreen.MAIN);
        PlayTest.await(() -> !TestPhone.requested.isEmpty());
        String lng = GameCanvas.getText(224);
        // The link gets the app id, the click index, the carrier from setting 2 and the language
        // text 224 appended.
        assertEquals(Arrays.asList("http://wap.mobilegames.example/?g=1&aid=APP_ID&clk=0&car=cm&lng=" + lng), TestPhone.requested);
    }

    // "none" gives no link, "nolink" stays a page without one
    @Test
    public void noneIsNoLinkAndNolinkStays() {
        String[] links = AdMenu.loadLinks();
        assertEquals(3, links.length);
        assertNull(links[1]);
        assertEquals("nolink", links[2]);
    }
}

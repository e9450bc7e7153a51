import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// Drives the host through MenuController and the real menu graph, with keys as the phone sends them.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HostTest {
    static int exitItem;

    @BeforeClass
    public static void start() throws Exception {
        TestPhone.start();
        TestPhone.await(ChallengeScreen.MAIN);
        // more games and the trial entry are listed only when their pages exist
        exitItem = 5 + (GameCanvas.getConfigString(5) != null ? 1 : 0)
                + (GameCanvas.getSettings().getLabel() != null ? 1 : 0);
    }

    static void key(int code) throws InterruptedException {
        GameCanvas.instance.keyPressed(code);
        settle();
        GameCanvas.instance.keyReleased(code);
        settle();
    }

    // until the game loop has taken the key (on a slow machine too), then a frame more
    static void settle() throws InterruptedException {
        // Waits up to about a second for the loop to take the key, then one frame more.
        for (int i = 0; i < 100 && (GameCanvas.pendingPress || GameCanvas.pendingRelease); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(60);
    }

    // focused item of each data menu: 0 when entered, kept when come back to
    static int[] focus = new int[5];

    static void choose(int item, int node) throws InterruptedException {
        int menu = ChallengeScreen.node;
        for (; focus[menu] < item; focus[menu]++) {
            // '8' moves down and '2' moves up.
            key('8');
        }
        for (; focus[menu] > item; focus[menu]--) {
            key('2');
        }
        key('5');
        TestPhone.await(node);
        if (node < focus.length) {
            // A newly entered menu starts focused on item 0.
            focus[node] = 0;
        }
    }

    static void back(int node) throws InterruptedException {
        // -7 is the back soft key.
        key(-7);
        TestPhone.await(node);
    }

    @Test
    public void a_eachEntryOpensItsScreenAndBackReturns() throws Exception {
        choose(0, ChallengeScreen.CHAR);
        back(ChallengeScreen.MAIN);
        choose(1, ChallengeScreen.DIFF);
        choose(0, ChallengeScreen.CHAR);
        back(ChallengeScreen.DIFF);
        back(ChallengeScreen.MAIN);
        choose(2, ChallengeScreen.AWARDS);
        back(ChallengeScreen.MAIN);
        choose(4, ChallengeScreen.HELP);
        choose(0, ChallengeScreen.TEXT);
        back(ChallengeScreen.HELP);
        choose(1, ChallengeScreen.TEXT);
        back(ChallengeScreen.HELP);
        back(ChallengeScreen.MAIN);
    }

    // the options' sliders set the volumes the game plays its music and its sounds at
    @Test
    public void b_optionsSetTheMusicAndSoundVolumes() throws Exception {
        choose(3, ChallengeScreen.OPTIONS);
        key('4');
        // Reads GameCanvas's private field, since only the player volume has a getter.
        PlayTest.await(() -> (Integer) CareerTest.read(GameCanvas.class, null, "musicVolume") == 2);
        key('8');
        key('4');
        key('4');
        PlayTest.await(() -> GameCanvas.getPlayerVolume() == 1);
        key('6');
        PlayTest.await(() -> GameCanvas.getPlayerVolume() == 2);
        back(ChallengeScreen.MAIN);
    }

    // exit asks first (back returns to the main menu); quit shows the last page, whose right soft key ends the game with no link
    @Test
    public void c_exitAsksThenTheLastPageEndsTheGame() throws Exception {
        choose(exitItem, ChallengeScreen.EXIT);
        PlayTest.await(() -> ChallengeScreen.exitPage == 4);
        back(ChallengeScreen.MAIN);
        assertEquals(0, ChallengeScreen.exitPage);
        choose(exitItem, ChallengeScreen.EXIT);
        // -6 picks quit, which pauses the game and shows the last page.
        key(-6);
        PlayTest.await(() -> ChallengeScreen.paused);
        assertEquals(0, ChallengeScreen.exitPage);
        GameMidlet game = GameMidlet.getInstance();
        Thread loop = (Thread) CareerTest.read(GameMidlet.class, null, "gameThread");
        key(-7);
        // The game has ended once its loop thread is gone and the MIDlet is no longer current.
        PlayTest.await(() -> !loop.isAlive() && MIDletBridge.getCurrentMIDlet() != game);
        assertTrue(TestPhone.requested.isEmpty());
    }
}

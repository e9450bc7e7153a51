import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The trial as a second JAD sets it: a buy link, 1 s of play, 2 launches.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest {

    @BeforeClass
    public static void start() throws Exception {
        TestPhone.start("DCHOC-10: http://buy.example/", "DCHOC-11: 1", "DCHOC-12: 2");
        TestPhone.await(ChallengeScreen.TRIAL);
    }

    // the commands the soft keys offer
    static Set<Integer> offered() {
        Set<Integer> s = new HashSet<Integer>(Arrays.asList(GameCanvas.getSoftKeyId(1), GameCanvas.getSoftKeyId(3)));
        s.remove(-1);
        return s;
    }

    // waits until the soft keys offer just these commands
    static void awaitOffered(Integer... commands) throws InterruptedException {
        Set<Integer> expected = new HashSet<Integer>(Arrays.asList(commands));
        long end = System.currentTimeMillis() + 5000;
        while (!expected.equals(offered()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(expected, offered());
    }

    // OK on the trial page starts play and the clock, ticked every frame; past 1 s, onLifecycle(5) brings back the page, expired
    @Test
    public void a_theTimeLimitEndsPlay() throws Exception {
        awaitOffered(1);
        int key = GameCanvas.getSoftKeyId(1) == 1 ? -6 : -7;
        GameCanvas.instance.keyPressed(key);
        GameCanvas.instance.keyReleased(key);
        TestPhone.await(ChallengeScreen.MAIN);
        long played = System.currentTimeMillis();
        TestPhone.await(ChallengeScreen.TRIAL);
        assertTrue(System.currentTimeMillis() - played >= 900);
        awaitOffered(24, 6);
    }

    // every construction is a launch (GameCanvas.getSettings makes one at each start)
    @Test
    public void b_launchesAreCountedAndPastTheLimitOnlyBuyOrExitIsOffered() throws Exception {
        assertEquals(1, GameCanvas.readRecord("pc")[0]);
        Screen second = new TrialScreen();
        assertEquals(2, GameCanvas.readRecord("pc")[0]);
        second.handleCommand(2);
        second.update(0);
        awaitOffered(1);
        Screen third = new TrialScreen();
        third.handleCommand(2);
        third.update(0);
        awaitOffered(24, 6);
    }

    // the host ran handleCommand(2) at start
    @Test
    public void c_savesAreLockedWhileTheCounterStillWrites() {
        ByteStream bundle = ByteStream.forWriting();
        bundle.writeInt(7);
        GameCanvas.writeBundle("locked", bundle, 0);
        GameCanvas.writeRecord("locked", new byte[] {7}, 2);
        assertNull(GameCanvas.readRecord("locked"));
        GameCanvas.writeRecord("locked", new byte[] {7}, 1);
        assertEquals(7, GameCanvas.readRecord("locked")[0]);
    }
}

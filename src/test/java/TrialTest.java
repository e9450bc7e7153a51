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
import org.microemu.MIDletBridge;

// The trial as a second JAD sets it: a buy link, 2 s of play, 2 launches.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest {

    /**
     * All tests share one phone started once; the a_ to e_ names fix the run order, and each test
     * starts on the screen the previous one left.
     */
    @BeforeClass
    public static void start() throws Exception {
        TestPhone.start("DCHOC-10: http://buy.example/", "DCHOC-11: 2", "DCHOC-12: 2");
        TestPhone.await(ChallengeScreen.TRIAL);
    }

    // the commands the soft keys offer
    static Set<Integer> offered() {
        Set<Integer> s = new HashSet<Integer>(Arrays.asList(GameCanvas.getSoftKeyId(1), GameCanvas.getSoftKeyId(3)));
        // The value -1 is dropped so it never counts as an offered command.
        s.remove(-1);
        return s;
    }

    // waits until the soft keys offer just these commands
    static void awaitOffered(Integer... commands) throws InterruptedException {
        Set<Integer> expected = new HashSet<Integer>(Arrays.asList(commands));
        // Polls every 20 ms for up to 5 s; if the keys never match, the assertion below fails
        // showing both sets.
        long end = System.currentTimeMillis() + 5000;
        while (!expected.equals(offered()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(expected, offered());
    }

    // OK on the trial page starts play; the main menu's trial entry (above exit, the last) shows the page offering buy or play on
    @Test
    public void a_theMainMenuTrialEntryOffersToBuy() throws Exception {
        awaitOffered(1);
        PlayTest.command(1);
        TestPhone.await(ChallengeScreen.MAIN);
        // These presses depend on the main menu's order; moving the trial entry changes them.
        HostTest.key('2');
        HostTest.key('2');
        HostTest.key('5');
        TestPhone.await(ChallengeScreen.TRIAL);
        awaitOffered(24, 5);
    }

    // playing on runs the clock, ticked every frame; past 2 s of play, onLifecycle(5) brings back the page, expired
    @Test
    public void b_theTimeLimitEndsPlay() throws Exception {
        PlayTest.command(5);
        TestPhone.await(ChallengeScreen.MAIN);
        TestPhone.await(ChallengeScreen.TRIAL);
        awaitOffered(24, 6);
        // DCHOC-11 gives 2 s, so the recorded play time must pass 2000 ms.
        assertTrue((Integer) CareerTest.read(TrialScreen.class, GameCanvas.getSettings(), "elapsed") > 2000);
    }

    // every construction is a launch (GameCanvas.getSettings makes one at each start)
    @Test
    public void c_launchesAreCountedAndPastTheLimitOnlyBuyOrExitIsOffered() throws Exception {
        // The launch made at start is the first.
        assertEquals(1, GameCanvas.readRecord("pc")[0]);
        Screen second = new TrialScreen();
        assertEquals(2, GameCanvas.readRecord("pc")[0]);
        // The second launch is still within DCHOC-12's limit of 2, so play stays offered.
        second.handleCommand(2);
        second.update(0);
        awaitOffered(1);
        // A third launch passes the limit, leaving only 24 and 6.
        Screen third = new TrialScreen();
        third.handleCommand(2);
        third.update(0);
        awaitOffered(24, 6);
    }

    // the host ran handleCommand(2) at start
    @Test
    public void d_savesAreLockedWhileTheCounterStillWrites() {
        ByteStream bundle = ByteStream.forWriting();
        bundle.writeInt(7);
        // Writes with flag 0 or 2 are dropped while saves are locked; flag 1 still reaches the
        // store.
        GameCanvas.writeBundle("locked", bundle, 0);
        GameCanvas.writeRecord("locked", new byte[] {7}, 2);
        assertNull(GameCanvas.readRecord("locked"));
        GameCanvas.writeRecord("locked", new byte[] {7}, 1);
        assertEquals(7, GameCanvas.readRecord("locked")[0]);
    }

    // the expired page's buy key hands the JAD's buy link to the phone, and the game ends
    @Test
    public void e_buyHandsTheLinkToThePhone() throws Exception {
        GameMidlet game = GameMidlet.getInstance();
        PlayTest.command(24);
        // Buying also ends the game, so both the request and the MIDlet change are awaited.
        PlayTest.await(() -> !TestPhone.requested.isEmpty() && MIDletBridge.getCurrentMIDlet() != game);
        assertEquals(Arrays.asList("http://buy.example/"), TestPhone.requested);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Career levels and quick play through the host and the engine, with keys as the phone sends them.
// Real shots where the rule needs one; else the engine's training keys end a hole at once
// (2: the ball into the cup, keeping the strokes played; 8: give the hole up).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Shared by every test. The tests run in name order on one running game, and each ends at the
     * main menu, where the next one starts.
     */
    static Object controller;
    static ChallengeScreen host;
    static RaceGameEngine engine;

    @BeforeClass
    public static void start() throws Exception {
        TestPhone.start();
        TestPhone.await(ChallengeScreen.MAIN);
        controller = CareerTest.read(DCChallenge.class, GameMidlet.getInstance(), "stageLayer");
        host = (ChallengeScreen) CareerTest.read(MenuController.class, controller, "host");
        engine = host.getBoardView();
        // Training mode makes keys 2 and 8 end a hole at once.
        engine.setTrainingMode(true);
    }

    interface Cond {
        boolean ok() throws Exception;
    }

    /**
     * The condition is evaluated once per poll, and may press keys, for up to 20 seconds at 5 ms
     * steps.
     */
    static void await(Cond c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!c.ok()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    // a key held until the game shows the condition
    static void hold(int code, Cond until) throws Exception {
        // Sent to the canvas directly so the key stays down until the condition holds. The release
        // comes a poll later, so a value can run past the one asked for.
        GameCanvas.instance.keyPressed(code);
        await(until);
        GameCanvas.instance.keyReleased(code);
    }

    /**
     * Returns false so it can sit inside a condition: the key is sent on every poll until another
     * part of the condition is true.
     */
    static boolean press(int code) throws Exception {
        HostTest.key(code);
        return false;
    }

    static boolean shown(int command) {
        return GameCanvas.getSoftKeyId(1) == command || GameCanvas.getSoftKeyId(3) == command;
    }

    /**
     * -6 for a command in slot 1, else -7.
     */
    static void command(int command) throws Exception {
        await(() -> shown(command));
        HostTest.key(GameCanvas.getSoftKeyId(1) == command ? -6 : -7);
    }

    // a data menu's item
    static void choose(int item, int node) throws Exception {
        // Read afresh on each call. Key 8 moves the selection to a higher index and 2 to a lower
        // one.
        ScrollMenu m = (ScrollMenu) CareerTest.read(MenuController.class, controller, "menu");
        while (m.getSelectedIndex() != item) {
            HostTest.key(m.getSelectedIndex() < item ? '8' : '2');
        }
        HostTest.key('5');
        TestPhone.await(node);
    }

    // the next popup page after the one shown
    static void popup(int title) throws Exception {
        // The label is compared by reference, so a new page counts as new even when its text
        // matches the last one.
        String before = host.getLabel(0);
        HostTest.key('5');
        await(() -> ChallengeScreen.node == ChallengeScreen.POPUP && host.getLabel(0) != null && host.getLabel(0) != before && shown(1));
        assertEquals(GameCanvas.getText(title), host.getLabel(0));
    }

    // career: the character (the one its screen shows) and the intro page, then level n chosen on the
    // level select and started
    static void career(int level) throws Exception {
        // Screens already passed are skipped, so this works from the main menu, the character
        // screen or the level select.
        if (ChallengeScreen.node == ChallengeScreen.MAIN) {
            choose(0, ChallengeScreen.CHAR);
        }
        if (ChallengeScreen.node == ChallengeScreen.CHAR) {
            HostTest.key('5');
            TestPhone.await(ChallengeScreen.POPUP);
            HostTest.key('5');
            TestPhone.await(ChallengeScreen.LEVELS);
        }
        // a key held long (a slow frame) scrolls on past the next level: the loop comes back
        await(() -> !CarouselView.isAnimating() && shown(13));
        // One key at a time, each time waiting for the carousel to stop. Key 6 moves to a higher
        // index, 4 to a lower one.
        while (CarouselView.getCurrentIndex() != level) {
            HostTest.key(CarouselView.getCurrentIndex() < level ? '6' : '4');
            await(() -> !CarouselView.isAnimating() && shown(13));
        }
        await(() -> shown(1));
        HostTest.key('5');
        TestPhone.await(ChallengeScreen.GAME);
    }

    // the ball ready to play: the hole's cards confirmed, the camera's intro skipped, the tutorial passed
    static void tee() throws Exception {
        // States 8 and 9, or 0 with command 14 shown, get key 5 and the wait goes on. It ends at
        // state 0 with the pause command (9) shown, which quit needs.
        await(() -> {
            int s = engine.getGameState();
            return ChallengeScreen.node == ChallengeScreen.GAME
                    && (s == 8 || s == 9 || s == 0 && shown(14) ? press('5') : s == 0 && shown(9));
        });
        if (!engine.getPendingExit()) {
            HostTest.key('1');
            HostTest.key('4');
        }
    }

    // a shot of the power (0 to 1023) the bar shows, until the ball rests, is holed or the hole is lost
    static void shot(int power) throws Exception {
        // Counted first, so the wait ends only once this shot's stroke is counted.
        int strokes = engine.getStrokes();
        // The release lands a poll later, so the shot is at least this power and can be a little
        // more.
        hold('5', () -> engine.getPower() >= power);
        await(() -> engine.getStrokes() > strokes);
        rest();
    }

    static void rest() throws Exception {
        await(() -> {
            int s = engine.getGameState();
            // States 3, 4, 17 and 18 count as the ball still in play; any other state ends the
            // wait.
            return s != 3 && s != 4 && s != 17 && s != 18;
        });
    }

    // the result card: its round stars, then on
    static int card() throws Exception {
        // its soft key shows once the round has been rated
        await(() -> engine.getGameState() == 10 && shown(1));
        // Read while the card is up, before key 5 moves on.
        int stars = GameLevelController.getRoundStars();
        // Key 5 is sent on each poll until the state leaves 10.
        await(() -> engine.getGameState() != 10 || press('5'));
        return stars;
    }

    static void quit() throws Exception {
        // Command 9 opens the pause menu; its item 2 leads to the main menu.
        command(9);
        TestPhone.await(ChallengeScreen.PAUSE);
        choose(2, ChallengeScreen.MAIN);
    }

    // stroke play: the hole's stroke limit; the ball at rest at the limit fails the hole, with no star
    @Test
    public void a_strokePlayEndsAtTheHolesStrokeLimit() throws Exception {
        career(1);
        tee();
        assertEquals(5, engine.getStrokeLimit());
        for (int i = 1; i <= 5; i++) {
            assertEquals(0, engine.getGameState());
            shot(60);
        }
        assertEquals(0, card());
        // Quitting needs the pause command, and tee waits for the next hole to offer it.
        tee();
        quit();
    }

    // time attack: a +5 s pickup adds to the clock; the seconds left rate the round, and its level
    @Test
    public void b_timeAttackPickupsAddFiveSeconds() throws Exception {
        career(2);
        tee();
        Sprite2 aim = (Sprite2) CareerTest.read(RaceGameEngine.class, null, "aimCursor");
        // An aim of -36 and a power of 383 take the ball over the pickup. More than 50 seconds
        // left shows the +5 was added.
        hold('6', () -> aim.angle <= -36);
        hold('5', () -> engine.getPower() >= 383);
        await(() -> engine.getSecondsLeft() > 50);
        rest();
        HostTest.key('2');
        assertEquals(5, card());
        // Rounds 2 to 4 are holed with key 2 and no stroke, and each still rates 5.
        for (int round = 2; round <= 4; round++) {
            tee();
            HostTest.key('2');
            assertEquals(5, card());
        }
        // After the fourth round the game goes back to the level select by itself.
        TestPhone.await(ChallengeScreen.LEVELS);
        assertEquals(5, GameLevelController.getStarsForWorld(2));
        // the stars filled in, the select moves on to the next level
        await(() -> CarouselView.getCurrentIndex() == 3 && shown(1));
    }

    // a real putt: level 2's first hole, the straight lane 20:2, goes in with one stroke straight down it
    @Test
    public void c_aStraightPuttOfTheRightPowerHolesTheBall() throws Exception {
        career(2);
        tee();
        // Lane 20 in the high 16 bits and 2 in the low ones: 20 × 65536 + 2 = 1310722.
        assertEquals(20 << 16 | 2, GameLevelController.getStageStartIndex());
        // straight down the lane is angle 0; a few units off still holes the ball
        Sprite2 aim = (Sprite2) CareerTest.read(RaceGameEngine.class, null, "aimCursor");
        // Key 6 lowers the angle; it is only held when the aim starts above 2.
        if (aim.angle > 2) {
            hold('6', () -> aim.angle <= 2);
        }
        // the bar's powers 188 to 253 hole it (the pads carry the ball over the bumper post)
        shot(188);
        // holed: no ball at rest for a second stroke, and a round rated on its seconds left
        assertTrue(engine.getGameState() != 0);
        assertTrue(card() > 0);
        tee();
        quit();
    }

    // collector: the row of items along the first shot; the gates open at the sixth
    @Test
    public void d_collectorGatesOpenAtSixItems() throws Exception {
        career(4);
        tee();
        int i = 0;
        // The first object of kind 24 is taken as the gate.
        while (((Sprite2) engine.objects.elementAt(i)).kind != 24) {
            i++;
        }
        Sprite2 gate = (Sprite2) engine.objects.elementAt(i);
        hold('5', () -> engine.getPower() >= 513);
        // closed while fewer than six are collected
        await(() -> {
            int state = gate.state;
            if (engine.getItemsCollected() < 6) {
                assertEquals(1, state);
            }
            return engine.getItemsCollected() >= 6;
        });
        rest();
        assertEquals(6, engine.getItemsCollected());
        assertTrue(gate.state != 1);
        HostTest.key('2');
        assertEquals(5, card());
        tee();
        quit();
    }

    // shrinking par: 5 strokes, one less after a hole under the limit, one more after a failure
    @Test
    public void e_shrinkingParFollowsTheLastHole() throws Exception {
        career(5);
        tee();
        assertEquals(5, engine.getStrokeLimit());
        HostTest.key('2');
        assertEquals(5, card());
        await(() -> engine.getGameState() == 9);
        tee();
        // One less after the first hole was holed with no stroke, under its limit.
        assertEquals(4, engine.getStrokeLimit());
        HostTest.key('8');
        assertEquals(0, card());
        tee();
        // Back up by one after key 8 gave the hole up.
        assertEquals(5, engine.getStrokeLimit());
        quit();
    }

    // a level's stars are its rounds' average, half up; at 10 stars world 2 opens, then the award shows
    @Test
    public void f_levelStarsAndTheUnlockOfWorldTwo() throws Exception {
        career(1);
        for (int round = 1; round <= 4; round++) {
            tee();
            // round % 2 * 2 gives 2, 0, 2, 0 shots before key 2. That rates the rounds 4, 5, 4, 5;
            // their average of 4.5 rounds half up to 5.
            for (int strokes = 0; strokes < round % 2 * 2; strokes++) {
                shot(60);
            }
            HostTest.key('2');
            assertEquals(5 - round % 2, card());
        }
        assertEquals(5, GameLevelController.getBestScore());
        TestPhone.await(ChallengeScreen.POPUP);
        // Text 159 heads the first popup page and 189 the next.
        assertEquals(GameCanvas.getText(159), host.getLabel(0));
        popup(189);
        HostTest.key('5');
        TestPhone.await(ChallengeScreen.AWARDS);
        command(5);
        TestPhone.await(ChallengeScreen.LEVELS);
        assertEquals(0, GameLevelController.getStarsForWorld(2));
        // the stars filled in, the select moves on to world 2
        await(() -> CarouselView.getCurrentIndex() == 6 && shown(1));
        // Command 13 leaves the level select for the main menu.
        command(13);
        TestPhone.await(ChallengeScreen.MAIN);
    }

    // look around: 1, 3, 9 and 7 move the view along their diagonals, off the ball; aiming brings it back
    @Test
    public void g_lookAroundMovesTheViewAndAimingBringsItBack() throws Exception {
        career(1);
        tee();
        // Each row holds a key and the signs of the expected camera moves in x and y. A positive
        // product means the camera moved that way.
        for (int[] k : new int[][] {{'1', -1, -1}, {'3', 1, -1}, {'9', 1, 1}, {'7', -1, 1}}) {
            int x = RaceGameEngine.cameraX;
            int y = RaceGameEngine.cameraY;
            hold(k[0], () -> (RaceGameEngine.cameraX - x) * k[1] > 0 && (RaceGameEngine.cameraY - y) * k[2] > 0);
        }
        Sprite2 ball = (Sprite2) CareerTest.read(RaceGameEngine.class, engine, "ball");
        // The ball is pushed off the screen's left edge first, so aiming (key 4) has a view to
        // bring back.
        hold('9', () -> ball.screenX() < 0);
        hold('4', () -> ball.screenX() >= 0 && ball.screenX() < GameCanvas.getCanvasWidth()
                && ball.screenY() >= 0 && ball.screenY() < GameCanvas.getCanvasHeight());
        quit();
    }

    // pause: its help page and back to it; resume goes on with the same hole, its ball where it rests, its strokes
    @Test
    public void h_pauseResumesTheHoleWithItsStrokes() throws Exception {
        career(1);
        tee();
        shot(60);
        Sprite2 ball = (Sprite2) CareerTest.read(RaceGameEngine.class, engine, "ball");
        int x = ball.x;
        int y = ball.y;
        command(9);
        TestPhone.await(ChallengeScreen.PAUSE);
        choose(1, ChallengeScreen.TEXT);
        command(5);
        TestPhone.await(ChallengeScreen.PAUSE);
        choose(0, ChallengeScreen.GAME);
        assertEquals(1, engine.getStrokes());
        // The same ball object, so the hole was not set up again.
        assertSame(ball, CareerTest.read(RaceGameEngine.class, engine, "ball"));
        await(() -> engine.getGameState() == 0);
        assertEquals(x, ball.x);
        assertEquals(y, ball.y);
        quit();
    }

    // the character chosen on its screen (6: the second) is the one the hole's player is drawn with
    @Test
    public void i_theChosenCharacterIsDrawnInTheHole() throws Exception {
        choose(0, ChallengeScreen.CHAR);
        HostTest.key('6');
        career(1);
        tee();
        Sprite2 player = (Sprite2) CareerTest.read(RaceGameEngine.class, null, "aimCursor");
        // The frame of the cursor sprite's state 1.
        int frame = player.lookupFrame(1);
        // a frame of the second character's row, the one shown
        assertTrue(Arrays.stream(Sprite2.stateTable[1]).flatMapToInt(Arrays::stream).anyMatch(f -> f == frame));
        assertSame(SoundManager.getInstance().fetchSprite(frame).getLayer(), player.anim.getLayer());
        quit();
    }

    // quick play, easy: 5 strokes a hole, the totals of its three holes, and its award shown after the summary
    @Test
    public void q_aFinishedSessionEarnsItsAward() throws Exception {
        choose(1, ChallengeScreen.DIFF);
        choose(0, ChallengeScreen.CHAR);
        HostTest.key('5');
        TestPhone.await(ChallengeScreen.POPUP);
        assertEquals(GameCanvas.getText(83), host.getLabel(0));
        HostTest.key('5');
        for (int hole = 1; hole <= 3; hole++) {
            tee();
            assertEquals(5, engine.getStrokeLimit());
            // Only hole 1 takes two shots before key 2.
            for (int strokes = 0; hole == 1 && strokes < 2; strokes++) {
                shot(60);
            }
            HostTest.key('2');
            if (hole == 3) {
                await(() -> engine.getGameState() == 10 && shown(1));
                // Read before card(), which moves on from the result card.
                assertEquals(4, Player2.getTotalScore());
                // The most a session can score: 3 holes × 5 strokes = 15.
                assertEquals(15, Player2.getTotalMax());
                // Award flag 22 is easy's; medium and hard are checked as 22 + d, that is 23 and
                // 24.
                assertTrue(MapScreen.getFlags()[22]);
            }
            card();
        }
        TestPhone.await(ChallengeScreen.POPUP);
        assertEquals(GameCanvas.getText(89), host.getLabel(0));
        popup(189);
        HostTest.key('5');
        TestPhone.await(ChallengeScreen.AWARDS);
        command(5);
        TestPhone.await(ChallengeScreen.MAIN);
    }

    // quick play, medium and hard: 4 and 3 strokes a hole; a failed hole ends the session (card 11's
    // continue, through the summary popup) or it is left (the pause menu), and neither earns the award
    @Test
    public void q_bUnfinishedSessionsEarnNoAward() throws Exception {
        for (int d = 1; d <= 2; d++) {
            choose(1, ChallengeScreen.DIFF);
            choose(d, ChallengeScreen.CHAR);
            HostTest.key('5');
            TestPhone.await(ChallengeScreen.POPUP);
            HostTest.key('5');
            tee();
            // 5 - d: 4 for medium, 3 for hard.
            assertEquals(5 - d, engine.getStrokeLimit());
            if (d == 1) {
                HostTest.key('8');
                await(() -> engine.getGameState() == 11);
                command(2);
                TestPhone.await(ChallengeScreen.POPUP);
                HostTest.key('5');
            } else {
                quit();
            }
            TestPhone.await(ChallengeScreen.MAIN);
            assertFalse(MapScreen.getFlags()[22 + d]);
        }
    }

    // what was played comes back when the game starts again: a JVM of its own starts it on the same record store
    @Test
    public void z_progressComesBackAtTheNextStart() throws Exception {
        // Runs last by name, after the earlier tests have opened world 2.
        assertEquals(0, GameLevelController.getStarsForWorld(2));
        // Same classpath and phone.home, so the second JVM runs main on the same record store.
        Process second = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Dphone.home=" + System.getProperty("phone.home"), "-cp", System.getProperty("java.class.path"), "PlayTest")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(second.getInputStream()));
        String shown = null;
        for (String line; (line = out.readLine()) != null;) {
            // Only the last line that starts with "progress" is kept; other output, stderr
            // included, is skipped.
            shown = line.startsWith("progress") ? line : shown;
        }
        assertEquals(progress(), shown);
    }

    // the level stars of world 1, the stars world 2 still needs, the awards held
    static String progress() throws Exception {
        // The parts are joined with no separator and compared as one string.
        return "progress " + Arrays.toString((int[]) CareerTest.read(GameLevelController.class, null, "starsA"))
                + GameLevelController.getStarsForWorld(2) + Arrays.toString(MapScreen.getFlags());
    }

    // the second start
    public static void main(String[] args) throws Exception {
        try {
            TestPhone.start();
            TestPhone.await(ChallengeScreen.MAIN);
            System.out.println(progress());
        } finally {
            // Exits in every case, so the stream ends and the first JVM's reading loop stops.
            System.exit(0);
        }
    }
}

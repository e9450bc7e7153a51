import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {

    // Starts DCChallenge as MicroEmulator starts a MIDlet; only the game loop
    // runs the loading steps that hand the white style to GameCanvas.
    @Test
    public void theGameLoopRunsTheLoadingSteps() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "DCChallenge"});
        long end = System.currentTimeMillis() + 20000;
        while (GameCanvas.getTextRenderer() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(GameMidlet.getInstance() instanceof DCChallenge);
        assertTrue(GameCanvas.getTextRenderer() != null);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The award rules on the level stars of the four worlds; a first start, no awards won yet.
public class SaveTest {

    @BeforeClass
    public static void start() throws Exception {
        TestPhone.start();
        TestPhone.await(ChallengeScreen.MAIN);
    }

    static void assertSlots(int first, int second) {
        assertEquals(first, MapScreen.getSlotIds()[0]);
        assertEquals(second, MapScreen.getSlotIds()[1]);
    }

    @Test
    public void awardsFollowTheStarRules() {
        int[] ids = MapScreen.spriteIds;
        int[] none = new int[5];
        int[] gold = {5, 5, 5, 5, 5};
        // The four worlds' level stars and a total: 1+2+1+1+0 = 5, then 6, then 3+4+3+3+5 = 18,
        // and 4 × 25 = 100 for all gold.
        MapScreen.updateSlots(new int[] {1, 2, 1, 1, 0}, none, none, none, 5);
        assertSlots(-1, -1);                // a level without stars: no medal (the 0-star award is held from the start)
        MapScreen.updateSlots(new int[] {1, 2, 1, 1, 1}, none, none, none, 6);
        assertSlots(ids[7], -1);            // bronze of world 1: every level has a star
        MapScreen.updateSlots(new int[] {3, 4, 3, 3, 5}, none, none, none, 18);
        assertSlots(ids[4], ids[8]);        // 10 stars, and silver: every level 3 or more
        MapScreen.updateSlots(new int[] {3, 4, 3, 3, 5}, none, none, none, 18);
        // The same call again gives empty slots.
        assertSlots(-1, -1);                // held awards are not given again
        MapScreen.updateSlots(gold, gold, gold, gold, 100);
        assertSlots(ids[6], ids[21]);       // 50 stars; gold everywhere ends with the all-worlds gold
        boolean[] held = MapScreen.getFlags();
        // Flags 3 to 21 are all held once every world is gold.
        for (int i = 3; i < 22; i++) {
            assertTrue("award " + i, held[i]);
        }
    }
}

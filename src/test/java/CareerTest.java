/*
 * Runs every loading step of GameLevelController, then reads its private per-world tables. It
 * checks that in each of the four worlds the first five levels use a different type from 1 to 5,
 * each needs at least one round, and type 3 needs five rounds or fewer, and that all twenty levels
 * total 99 rounds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class CareerTest {

    /**
     * Reads a field by reflection even if it is private; pass null for o when the field is static.
     */
    static Object read(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    // The level select cuts each world's star pattern into its five levels (loading steps 1..111).
    @Test
    public void everyWorldHasFiveLevelsOfEachTypeThatCanBeFinished() throws Exception {
        for (int step = 1; step <= 111; step++) {
            GameLevelController.initLevel(0, step, null, null, null);
        }
        int rounds = 0;
        for (char w = 'A'; w <= 'D'; w++) {
            int[] types = (int[]) read(GameLevelController.class, null, "levelTypes" + w);
            int[] goals = (int[]) read(GameLevelController.class, null, "roundCounts" + w);
            boolean[] seen = new boolean[6];
            for (int i = 0; i < 5; i++) {
                seen[types[i]] = true;
                assertTrue(goals[i] >= 1);
                assertTrue(types[i] != 3 || goals[i] <= 5);
                rounds += goals[i];
            }
            for (int t = 1; t <= 5; t++) {
                assertTrue(seen[t]);
            }
        }
        assertEquals(99, rounds);
    }
}

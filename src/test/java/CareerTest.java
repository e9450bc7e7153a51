import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import org.junit.Test;

public class CareerTest {

    static Object read(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Object kinds counted by kind (index 256 = the stroke limit) of level id, read as the engine's loadLevel reads it. */
    static int[] hole(int id) throws Exception {
        DataInputStream in = new DataInputStream(CareerTest.class.getResourceAsStream("/r" + (id >> 16)));
        byte[] pack = new byte[in.readInt()];
        in.readFully(pack, 4, pack.length - 4);
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(pack);
        int n = b.getInt(4);
        int entry = id & 0xffff;
        assertTrue(entry < n);
        int start = b.getInt(8 + 4 * entry);
        int end = entry + 1 < n ? b.getInt(12 + 4 * entry) : pack.length;
        b.position(start);
        int[] kinds = new int[257];
        int areas = b.get() & 0xff;
        b.position(b.position() + 6 * areas);
        int walls = b.get() & 0xff;
        b.position(b.position() + 5 * walls);
        for (int i = b.get() & 0xff; i > 0; i--) {
            b.position(b.position() + 4);
            kinds[b.get() & 0xff]++;
        }
        int zones = b.get() & 0xff;
        b.position(b.position() + 6 * zones + 5);
        kinds[256] = b.get();
        assertEquals(end, b.position() + 2);
        return kinds;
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

    @Test
    public void everyRoundPlaysAHoleThatCarriesItsGameTypesRule() throws Exception {
        int[][] worlds = {LevelData.starPatternA, LevelData.starPatternB, LevelData.starPatternC, LevelData.starPatternD};
        int r = 0;
        for (int w = 0; w < 4; w++) {
            for (int i = 0; i < worlds[w].length; i++) {
                int type = worlds[w][i];
                int[] k = hole(LevelData.stageStartIndices[r++]);
                assertEquals(1, k[1]);
                assertTrue(k[256] >= 1);
                int gates = k[24] + k[25] + k[28] + k[29] + k[32] + k[33] + k[37] + k[38];
                assertTrue(gates <= 8);
                assertTrue(type != 2 || k[12] > 0);
                assertTrue(type != 4 || k[13] >= 14 && gates > 0);
            }
        }
        assertEquals(99, r);
    }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Progress blocks (character, level progress, awards) and the award rules; a first start, no record store.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    @BeforeClass
    public static void start() throws Exception {
        TestPhone.start();
        TestPhone.await(ChallengeScreen.MAIN);
    }

    static byte[] ints(int... v) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (int i : v) {
            d.writeInt(i);
        }
        return b.toByteArray();
    }

    static ByteStream saveAll() {
        ByteStream out = ByteStream.forWriting();
        SaveState.save(out);
        GameLevelController.saveState(out);
        MapScreen.saveFlags(out);
        return out;
    }

    static void loadAll(ByteStream in) throws Exception {
        SaveState.load(in);
        GameLevelController.loadState(in);
        MapScreen.loadFlags(in);
    }

    @Test
    public void a_aFirstStartBeginsFromTheDefaults() throws Exception {
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(ints(0));                                  // the first character
        expected.write(ints(1, 1, 0, 0, 5, 1, 0, 0, 0, 0));       // world 1, level 1, no stars, world 1 open
        for (int world = 0; world < 4; world++) {
            expected.write(ints(5, 0, 0, 0, 0, 0));
        }
        expected.write(new byte[] {1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        assertArrayEquals(expected.toByteArray(), saveAll().toByteArray());
    }

    @Test
    public void b_eachBlockComesBackFromTheRecordStore() throws Exception {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // a played game: the second character, stars in three worlds, three open, some awards
        played.write(ints(1));
        played.write(ints(3, 12, 40, 34, 5, 1, 1, 1, 0, 0, 5, 5, 4, 3, 2, 1, 5, 3, 3, 3, 3, 3, 5, 1, 0, 2, 0, 1, 5, 0, 0, 0, 0, 0));
        played.write(new byte[] {1, 1, 1, 1, 1, 1, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1});
        byte[] saved = played.toByteArray();
        loadAll(ByteStream.forReading(saved, 0, saved.length));
        GameCanvas.writeBundle("roundtrip", saveAll(), 0);
        assertArrayEquals(saved, GameCanvas.readRecord("roundtrip"));
        // a fresh game in memory, then the saved one read back
        SaveState.reset(ByteStream.forWriting());
        GameLevelController.initDefaultState(ByteStream.forWriting());
        MapScreen.saveState(ByteStream.forWriting(), true, true);
        loadAll(GameCanvas.loadBundle("roundtrip"));
        assertArrayEquals(saved, saveAll().toByteArray());
    }

    static void assertSlots(int first, int second) {
        assertEquals(first, MapScreen.getSlotIds()[0]);
        assertEquals(second, MapScreen.getSlotIds()[1]);
    }

    @Test
    public void c_awardsFollowTheStarRules() {
        int[] ids = MapScreen.spriteIds;
        int[] none = new int[5];
        int[] gold = {5, 5, 5, 5, 5};
        MapScreen.saveState(ByteStream.forWriting(), true, true);
        MapScreen.updateSlots(new int[] {1, 2, 1, 1, 0}, none, none, none, 5);
        assertSlots(-1, -1);                // a level without stars: no medal (the 0-star award is held from the start)
        MapScreen.updateSlots(new int[] {1, 2, 1, 1, 1}, none, none, none, 6);
        assertSlots(ids[7], -1);            // bronze of world 1: every level has a star
        MapScreen.updateSlots(new int[] {3, 4, 3, 3, 5}, none, none, none, 18);
        assertSlots(ids[4], ids[8]);        // 10 stars, and silver: every level 3 or more
        MapScreen.updateSlots(new int[] {3, 4, 3, 3, 5}, none, none, none, 18);
        assertSlots(-1, -1);                // held awards are not given again
        MapScreen.updateSlots(gold, gold, gold, gold, 100);
        assertSlots(ids[6], ids[21]);       // 50 stars; gold everywhere ends with the all-worlds gold
        boolean[] held = MapScreen.getFlags();
        for (int i = 3; i < 22; i++) {
            assertTrue("award " + i, held[i]);
        }
    }
}

/**
 * Quick play (the phone mode): a session of holes at a difficulty 0..2. Each hole is a career
 * round (its hole and game type); the difficulty sets the stroke limit (5/4/3) and the number of
 * holes. The result cards show the hole reached / holes, and at the end the strokes of the
 * session against its stroke limits.
 */
public final class Player2 {

    /** Global rounds (1..99) of the session's holes, per difficulty; no time attack (the phone mode has no clock). */
    private static final int[][] ROUNDS = {{1, 9, 19}, {30, 35, 41, 46}, {62, 67, 52, 82, 77}};

    /**
     * Rows have 3, 4 and 5 holes, so getCount depends on the difficulty.
     */
    private static int difficulty;
    private static int hole;
    private static int totalScore;
    private static int totalMax;
    private static RaceGameEngine engine;

    /** Starts a session at the given difficulty, played on the given engine. */
    public static void start(int difficultyLevel, RaceGameEngine gameEngine) {
        difficulty = difficultyLevel;
        engine = gameEngine;
        hole = 0;
        totalScore = 0;
        totalMax = 0;
    }

    /** Goes on to the session's next hole (counting the one just cleared) and returns its level id. */
    public static int nextHole() {
        // The first call has no finished hole. Later calls add the previous hole's strokes before
        // advancing.
        if (hole > 0) {
            addHole();
        }
        hole++;
        // Rounds start at 1, while the table is indexed from 0.
        return LevelData.stageStartIndices[getCurrentLevel() - 1];
    }

    private static void addHole() {
        totalScore += engine.getStrokes();
        totalMax += engine.getStrokeLimit();
    }

    /** Ends the session after its last hole and gives the difficulty's award. */
    public static void complete() {
        // The last hole is added here because nextHole is not called after it.
        addHole();
        MapScreen.triggerAction(difficulty);
    }

    public static boolean isComplete() {
        return hole == getCount();
    }

    public static int getMode() {
        return difficulty;
    }

    public static int getCount() {
        return ROUNDS[difficulty].length;
    }

    public static int getCurrentLevel() {
        // Valid only after nextHole, when hole is at least 1.
        return ROUNDS[difficulty][hole - 1];
    }

    public static int getWorldOf(int round) {
        // Rounds 1..25 give world 1, and 26 gives (26 + 24) / 25 = 2.
        return (round + 24) / 25;
    }

    public static int getGameMode() {
        // From here the round is 0-based, so each world covers 25 entries.
        int round = getCurrentLevel() - 1;
        int[] types = LevelData.starPatternD;
        if (round < 25) {
            types = LevelData.starPatternA;
        } else if (round < 50) {
            types = LevelData.starPatternB;
        } else if (round < 75) {
            types = LevelData.starPatternC;
        }
        return types[round % 25];
    }

    public static int getScore() {
        return hole;
    }

    public static int getTotalScore() {
        return totalScore;
    }

    public static int getTotalMax() {
        return totalMax;
    }
}

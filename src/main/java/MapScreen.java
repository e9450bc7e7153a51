/*
 * Keeps 25 award flags that the game earns from star totals, per-group star lists and direct
 * triggers, and shows them on a map screen that pans between award locations. updateSlots and
 * triggerAction test the game's data against the flags and set the newly earned flags. They report
 * each award's resource id through slotIds or pendingCode and move the static state index to that
 * award's map spot. initStage must run every step from 0 to getStateCount()-1, in order, before
 * startLevel, update, onInput or paint are used. The flags, state, view position and text layout
 * are all static, so these methods act on one shared screen. saveFlags and loadFlags store the
 * flags in one fixed order, and saveState wraps saveFlags with optional resets.
 */
import java.io.EOFException;

import javax.microedition.lcdui.Graphics;

public class MapScreen {

    /**
     * Set at the last init step; update asks it for the award count and tells it to save when the
     * screen exits.
     */
    private static ChallengeScreen host;
    /**
     * Flag layout as the code uses it: 0-2 are set by resetFlags; 3-6 are star-total thresholds;
     * 7-9, 10-12, 13-15 and 16-18 are four groups of three tiers, where the lowest index is earned
     * at level 3 and all three at level 1; 19-21 are combinations across the groups; 22-24 are set
     * by triggerAction.
     */
    private static boolean[] flags = new boolean[25];

    /**
     * Up to two award ids found by the last updateSlots; -1 marks an empty slot.
     */
    private static int[] slotIds = { -1, -1 };
    /**
     * Result of the last triggerAction: the earned award id, or -1 when nothing new was earned.
     */
    private static int pendingCode;
    /**
     * One text key per state value 0..11; its length also sets the range that previousLevel and
     * nextLevel wrap around.
     */
    public static final int[] titleKeys = { 191, 192, 193, 194, 195, 196, 197, 198, 199, 200, 201, 202 };
    /**
     * Filled lazily by getTitle, one entry per state, so each text is fetched once.
     */
    private static String[] titles;
    public static final int[] subtitleKeys = { 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213, 214 };
    private static String[] subtitles;
    /**
     * Filled at init steps 1..25 in parallel with spriteIds; entries 0-2 are drawn in place of
     * awards not yet earned.
     */
    private static TileCursor[] sprites;
    /**
     * Parallel to flags: earning award k reports spriteIds[k] as its code.
     */
    public static final int[] spriteIds = { 262204, 262201, 262177, 262180, 262184, 262196, 262185, 262188, 262199,
            262193, 262179, 262195, 262182, 262197, 262176, 262202, 262206, 262203, 262189, 262178, 262191, 262207,
            262194, 262187, 262181 };

    public static final int[] fallbackSpriteIds = { 262204, 262204, 262204, 262194, 262194, 262194, 262194, 262194, 262187,
            262181, 262194, 262187, 262181, 262194, 262187, 262181, 262194, 262187, 262181, 262194, 262187, 262181,
            262194, 262187, 262181 };

    /**
     * Set by onInput and acted on by the next update; startLevel clears it.
     */
    private static boolean exitRequested;
    private static TileCursor overlay;
    private static TileCursor mapLayer;
    private static TileCursor leftPanel;
    private static TileCursor rightPanel;
    /**
     * Tile coordinates copied from mapLayer at init. state indexes them directly for panning, and
     * getPosX/getPosY map award indices onto them.
     */
    private static int[][] positions;
    /**
     * Both come from sprite 262209 (its height and its first tile's width) and serve only as
     * vertical offsets in recalcLayout.
     */
    private static int overlayOffset;
    private static int overlayWidth;
    private static ScrollMenu inputHandler;
    private static GameFont font;
    /**
     * Index 0..11 of the current map location. It picks the pan target, the title and subtitle,
     * and the sprite animated in update, and the award checks overwrite it with the spot of the
     * latest award.
     */
    public static int state = 0;
    /**
     * Current pan point; moveView moves it toward positions[state].
     */
    private static int viewX;
    private static int viewY;
    private static String[] lines;
    private static int titleX;
    private static int titleY;
    private static int textX;
    private static int textY;
    private static int margin;
    private static int textStartY;
    private static int textMaxWidth;
    private static int textBlockHeight;
    /**
     * Time added up by moveView; the view moves only once this reaches 33.
     */
    private static int tickCounter;

 
    public static boolean[] getFlags() {
        return flags;
    }

 
    public static int[] getSlotIds() {
        return slotIds;
    }

 
    public static void setSlot(int slot, int code) {
        slotIds[slot] = code;
    }

 
    public static int getPendingCode() {
        return pendingCode;
    }

 
    public static void resetState() {
        state = 0;
    }


 
 
 
    /**
     * 37 init steps: step 0, one per sprite (25), then 11 more.
     */
    public static final int getStateCount() {
        return 12 + spriteIds.length;
    }

    // Loads one resource step per call; step 0 allocates the sprite table.
    public static final void initStage(int i, GameFont gameFont, ChallengeScreen challengeScreen) {
        int j = 0;
        SoundManager soundManager = SoundManager.getInstance();
        int length = spriteIds.length;
        // Step 0 must come first, because later steps write into the array made here.
        if (i == 0) {
            sprites = new TileCursor[length];
        } else if (i >= 1 && i <= length) {
            int award = i - 1;
            sprites[award] = soundManager.fetchSprite(spriteIds[award]);
        } else if (i == length + 1) {
            font = gameFont;
        } else if (i == length + 2) {
            leftPanel = soundManager.fetchSprite(196731);
        } else if (i == length + 3) {
            rightPanel = soundManager.fetchSprite(196815);
        } else if (i == length + 4) {
            mapLayer = soundManager.fetchSprite(262200);
        }else if(i==length + 5){
        }else if(i==length + 6){
            loadOverlay(196855);
        }else if(i==length + 7){
            // Needs mapLayer from step length+4; run earlier, it would fail on a null layer.
            Tile[] bounds = mapLayer.getTiles();
            positions = new int[bounds.length][2];
            while (j < bounds.length) {
                positions[j][0] = bounds[j].getX();
                positions[j][1] = bounds[j].getY();
                j++;
            }
        }else if(i==length + 8){
            // Only this sprite's dimensions are kept; the sprite itself is not stored.
            TileCursor gameSprite = new TileCursor(ImageCache.getSprite(262209, false), false);
            overlayWidth = gameSprite.getTiles()[0].getWidth();
            overlayOffset = gameSprite.getHeight();
        }else if(i==length + 9){
            inputHandler = new ScrollMenu();
            inputHandler.addItem(0, 5, 3);
            inputHandler.addCommand(5, 1);
            inputHandler.setStyle(2);
            // The viewport covers the whole canvas except one line height at the bottom.
            inputHandler.setViewport(0, 0, GameCanvas.getCanvasWidth(), GameCanvas.getCanvasHeight() - GameCanvas.getLineHeight());
        }else if(i==length + 10){
        }else if(i==length + 11){
            // Assigned last; update uses it only once an exit is requested.
            host = challengeScreen;
        }
    }

    private static void clearGroupOne() {
        flags[3] = true;
        // Clears group one's tier flags so detectPatternOne can award them again; detectPatternOne
        // calls this when it gets a null list.
        flags[7] = false;
        flags[8] = false;
        flags[9] = false;
    }

    private static void clearGroupTwo() {
        // Clears threshold flag 4 and group two's tiers; detectPatternTwo calls this on a null
        // list.
        flags[4] = false;
        flags[10] = false;
        flags[11] = false;
        flags[12] = false;
    }

    private static void clearGroupThree() {
        // Clears threshold flag 5 and group three's tiers; detectPatternThree calls this on a null
        // list.
        flags[5] = false;
        flags[13] = false;
        flags[14] = false;
        flags[15] = false;
    }

    private static void clearGroupFour() {
        // Clears threshold flag 6 and group four's tiers; detectPatternFour calls this on a null
        // list.
        flags[6] = false;
        flags[16] = false;
        flags[17] = false;
        flags[18] = false;
    }

    /**
     * Runs from saveState when resetAll is true, so the reset values are what gets written. It
     * writes flags 0-21 and empties both slots, and leaves flags 22-24 to clearActions.
     */
    private static void resetFlags() {
        clearGroupOne();
        clearGroupTwo();
        clearGroupThree();
        clearGroupFour();
        flags[0] = true;
        flags[1] = true;
        flags[2] = true;
        flags[19] = false;
        flags[20] = false;
        flags[21] = false;
        slotIds[0] = -1;
        slotIds[1] = -1;
    }

    /**
     * Level 1 sets tiers 7, 8 and 9, level 2 sets 7 and 8, and level 3 sets only 7. Any other
     * level changes nothing. state 1 pans to positions[1], the spot getPosX gives awards 7-9.
     */
    private static void setGroupOneLevel(int i) {
        if (i == 1) {
            flags[9] = true;
            flags[8] = true;
            flags[7] = true;
            state = 1;
        } else if (i == 2) {
            flags[9] = false;
            flags[8] = true;
            flags[7] = true;
            state = 1;
        } else if (i == 3) {
            flags[9] = false;
            flags[8] = false;
            flags[7] = true;
            state = 1;
        }
    }

    /**
     * Same tier scheme for group two (flags 10-12); state 3 is the spot getPosX gives awards
     * 10-12.
     */
    private static void setGroupTwoLevel(int i) {
        if (i == 1) {
            flags[12] = true;
            flags[11] = true;
            flags[10] = true;
            state = 3;
        } else if (i == 2) {
            flags[12] = false;
            flags[11] = true;
            flags[10] = true;
            state = 3;
        } else if (i == 3) {
            flags[12] = false;
            flags[11] = false;
            flags[10] = true;
            state = 3;
        }
    }

    /**
     * Same tier scheme for group three (flags 13-15); state 5 is the spot for awards 13-15.
     */
    private static void setGroupThreeLevel(int i) {
        if (i == 1) {
            flags[15] = true;
            flags[14] = true;
            flags[13] = true;
            state = 5;
        } else if (i == 2) {
            flags[15] = false;
            flags[14] = true;
            flags[13] = true;
            state = 5;
        } else if (i == 3) {
            flags[15] = false;
            flags[14] = false;
            flags[13] = true;
            state = 5;
        }
    }

    /**
     * Same tier scheme for group four (flags 16-18); state 7 is the spot for awards 16-18.
     */
    private static void setGroupFourLevel(int i) {
        if (i == 1) {
            flags[18] = true;
            flags[17] = true;
            flags[16] = true;
            state = 7;
        } else if (i == 2) {
            flags[18] = false;
            flags[17] = true;
            flags[16] = true;
            state = 7;
        } else if (i == 3) {
            flags[18] = false;
            flags[17] = false;
            flags[16] = true;
            state = 7;
        }
    }

    /**
     * Actions 0, 1 and 2 earn awards 22, 23 and 24, each once until clearActions. For example, the
     * first call with 1 gives pendingCode spriteIds[23] and state 9, and a second call leaves
     * pendingCode at -1. Values outside 0..2 also leave -1.
     */
    public static void triggerAction(int i) {
        pendingCode = -1;
        if (i == 0) {
            if (!flags[22]) {
                pendingCode = spriteIds[22];
                flags[22] = true;
                state = 8;
            }
        } else if (i == 1) {
            if (!flags[23]) {
                pendingCode = spriteIds[23];
                flags[23] = true;
                state = 9;
            }
        } else if (i == 2 && !flags[24]) {
            pendingCode = spriteIds[24];
            flags[24] = true;
            state = 10;
        }
    }

    /**
     * Runs six checks in a fixed order. Each hit fills slot 0 if it is empty and otherwise
     * overwrites slot 1, so only the first and the last hit survive. For example, if thresholds,
     * group one and group two all hit, slot 0 gets the threshold id and slot 1 the group-two id.
     */
    public static void updateSlots(int[] starsA, int[] starsB, int[] starsC, int[] starsD, int totalStars) {
        int i2 = -1;
        int i3 = -1;
        // Both slots are emptied first, so a call with no hits reports -1 and -1.
        slotIds[0] = -1;
        slotIds[1] = -1;
        int checkThresholds = checkThresholds(totalStars);
        if (checkThresholds != -1) {
            if (slotIds[0] == -1) {
                slotIds[0] = checkThresholds;
            } else {
                slotIds[1] = checkThresholds;
            }
        }
        int detectPatternOne = detectPatternOne(starsA);
        if (detectPatternOne != -1) {
            if (slotIds[0] == -1) {
                slotIds[0] = detectPatternOne;
            } else {
                slotIds[1] = detectPatternOne;
            }
        }
        int detectPatternTwo = detectPatternTwo(starsB);
        if (detectPatternTwo != -1) {
            if (slotIds[0] == -1) {
                slotIds[0] = detectPatternTwo;
            } else {
                slotIds[1] = detectPatternTwo;
            }
        }
        int detectPatternThree = detectPatternThree(starsC);
        if (detectPatternThree != -1) {
            if (slotIds[0] == -1) {
                slotIds[0] = detectPatternThree;
            } else {
                slotIds[1] = detectPatternThree;
            }
        }
        int detectPatternFour = detectPatternFour(starsD);
        if (detectPatternFour != -1) {
            if (slotIds[0] == -1) {
                slotIds[0] = detectPatternFour;
            } else {
                slotIds[1] = detectPatternFour;
            }
        }
        // Runs last so that it sees the tier flags the four pattern checks have just set.
        int checkCombinations = checkCombinations();
        if (checkCombinations != -1) {
            if (slotIds[0] == -1) {
                slotIds[0] = checkCombinations;
            } else {
                slotIds[1] = checkCombinations;
            }
        }
    }

    /**
     * Each tier is set the first time the total reaches it and is cleared when the total drops
     * below it, so it can be earned again. Higher tiers overwrite code and state. For example,
     * total 35 with no flags set sets flags 3, 4 and 5, clears 6, and returns spriteIds[5] with
     * state 4. A negative total clears all four.
     */
    private static int checkThresholds(int i) {
        int code = -1;
        if (i >= 0) {
            if (!flags[3]) {
                flags[3] = true;
                code = spriteIds[3];
                state = 0;
            }
        } else {
            flags[3] = false;
        }
        if (i >= 10) {
            if (!flags[4]) {
                flags[4] = true;
                code = spriteIds[4];
                state = 2;
            }
        } else {
            flags[4] = false;
        }
        if (i >= 30) {
            if (!flags[5]) {
                flags[5] = true;
                code = spriteIds[5];
                state = 4;
            }
        } else {
            flags[5] = false;
        }
        if (i >= 50) {
            if (!flags[6]) {
                flags[6] = true;
                code = spriteIds[6];
                state = 6;
            }
        } else {
            flags[6] = false;
        }
        return code;
    }

    /**
     * Finds the best tier the list earns for group one, or -1. Every path in the first pass
     * returns or breaks, so the scan starts at index 0, and round only moves forward past a prefix
     * that has already been checked. Null clears the group's tiers; an empty list returns -1 and
     * changes nothing.
     */
    private static int detectPatternOne(int[] stars) {
        int i = -1;
        if (stars != null) {
            for (int round = 0; round < stars.length; round++) {
                // Tier 1 needs a 5 followed by 5s to the end, so [5,5] earns it but a lone [5]
                // does not. At the first entry that is not 5, round moves there for the next test.
                if (!flags[9] && stars[round] == 5) {
                    int j = round + 1;
                    while (true) {
                        if (j >= stars.length) {
                            break;
                        } else if (stars[j] != 5) {
                            round = j;
                            break;
                        } else if (j == stars.length - 1) {
                            setGroupOneLevel(1);
                            return spriteIds[9];
                        } else {
                            j++;
                        }
                    }
                }
                // Tier 2 needs a 3 or 4 at round with only 3, 4 or 5 after it. For example,
                // [5,5,4,3] passes the first test up to index 2 and earns tier 2 here, and [4]
                // alone also earns it. A lower entry moves round there.
                if (!flags[8] && (stars[round] == 3 || stars[round] == 4)) {
                    int j = round;
                    while (true) {
                        if (j >= stars.length) {
                            break;
                        } else if (stars[j] == 3 || stars[j] == 4 || stars[j] == 5) {
                            if (j == stars.length - 1) {
                                setGroupOneLevel(2);
                                return spriteIds[8];
                            }
                            j++;
                        } else {
                            round = j;
                            break;
                        }
                    }
                }
                // Once tier 3 is held, nothing lower can be earned, so the method returns -1.
                // Otherwise tier 3 needs a 1 or 2 at round and no zero after it. For example,
                // [4,5,2,1] stops the tier-2 scan at index 2 and earns tier 3, while [2,0,3] or a
                // round entry of 0 returns -1.
                if (flags[7]) {
                    break;
                } else if (stars[round] == 1 || stars[round] == 2) {
                    for (int j = round; j < stars.length; j++) {
                        if (stars[j] != 0) {
                            if (j == stars.length - 1) {
                                setGroupOneLevel(3);
                                return spriteIds[7];
                            }
                        } else {
                            return -1;
                        }
                    }
                    continue;
                } else {
                    return -1;
                }
            }
        } else {
            clearGroupOne();
        }
        return i;
    }

    /**
     * Same scan as detectPatternOne, using group two's flags 10-12 and setGroupTwoLevel.
     */
    private static int detectPatternTwo(int[] stars) {
        int i = -1;
        if (stars != null) {
            for (int round = 0; round < stars.length; round++) {
                if (!flags[12] && stars[round] == 5) {
                    int j = round + 1;
                    while (true) {
                        if (j >= stars.length) {
                            break;
                        } else if (stars[j] != 5) {
                            round = j;
                            break;
                        } else if (j == stars.length - 1) {
                            setGroupTwoLevel(1);
                            return spriteIds[12];
                        } else {
                            j++;
                        }
                    }
                }
                if (!flags[11] && (stars[round] == 3 || stars[round] == 4)) {
                    int j = round;
                    while (true) {
                        if (j >= stars.length) {
                            break;
                        } else if (stars[j] == 3 || stars[j] == 4 || stars[j] == 5) {
                            if (j == stars.length - 1) {
                                setGroupTwoLevel(2);
                                return spriteIds[11];
                            }
                            j++;
                        } else {
                            round = j;
                            break;
                        }
                    }
                }
                if (flags[10]) {
                    break;
                } else if (stars[round] == 1 || stars[round] == 2) {
                    for (int j = round; j < stars.length; j++) {
                        if (stars[j] != 0) {
                            if (j == stars.length - 1) {
                                setGroupTwoLevel(3);
                                return spriteIds[10];
                            }
                        } else {
                            return -1;
                        }
                    }
                    continue;
                } else {
                    return -1;
                }
            }
        } else {
            clearGroupTwo();
        }
        return i;
    }

    /**
     * Same scan as detectPatternOne, using group three's flags 13-15 and setGroupThreeLevel.
     */
    private static int detectPatternThree(int[] stars) {
        int i = -1;
        if (stars != null) {
            for (int round = 0; round < stars.length; round++) {
                if (!flags[15] && stars[round] == 5) {
                    int j = round + 1;
                    while (true) {
                        if (j >= stars.length) {
                            break;
                        } else if (stars[j] != 5) {
                            round = j;
                            break;
                        } else if (j == stars.length - 1) {
                            setGroupThreeLevel(1);
                            return spriteIds[15];
                        } else {
                            j++;
                        }
                    }
                }
                if (!flags[14] && (stars[round] == 3 || stars[round] == 4)) {
                    int j = round;
                    while (true) {
                        if (j >= stars.length) {
                            break;
                        } else if (stars[j] == 3 || stars[j] == 4 || stars[j] == 5) {
                            if (j == stars.length - 1) {
                                setGroupThreeLevel(2);
                                return spriteIds[14];
                            }
                            j++;
                        } else {
                            round = j;
                            break;
                        }
                    }
                }
                if (flags[13]) {
                    break;
                } else if (stars[round] == 1 || stars[round] == 2) {
                    for (int j = round; j < stars.length; j++) {
                        if (stars[j] != 0) {
                            if (j == stars.length - 1) {
                                setGroupThreeLevel(3);
                                return spriteIds[13];
                            }
                        } else {
                            return -1;
                        }
                    }
                    continue;
                } else {
                    return -1;
                }
            }
        } else {
            clearGroupThree();
        }
        return i;
    }

    /**
     * Same scan as detectPatternOne, using group four's flags 16-18 and setGroupFourLevel.
     */
    private static int detectPatternFour(int[] stars) {
        int i = -1;
        if (stars != null) {
            for (int round = 0; round < stars.length; round++) {
                if (!flags[18] && stars[round] == 5) {
                    int j = round + 1;
                    while (true) {
                        if (j >= stars.length) {
                            break;
                        } else if (stars[j] != 5) {
                            round = j;
                            break;
                        } else if (j == stars.length - 1) {
                            setGroupFourLevel(1);
                            return spriteIds[18];
                        } else {
                            j++;
                        }
                    }
                }
                if (!flags[17] && (stars[round] == 3 || stars[round] == 4)) {
                    int j = round;
                    while (true) {
                        if (j >= stars.length) {
                            break;
                        } else if (stars[j] == 3 || stars[j] == 4 || stars[j] == 5) {
                            if (j == stars.length - 1) {
                                setGroupFourLevel(2);
                                return spriteIds[17];
                            }
                            j++;
                        } else {
                            round = j;
                            break;
                        }
                    }
                }
                if (flags[16]) {
                    break;
                } else if (stars[round] == 1 || stars[round] == 2) {
                    for (int j = round; j < stars.length; j++) {
                        if (stars[j] != 0) {
                            if (j == stars.length - 1) {
                                setGroupFourLevel(3);
                                return spriteIds[16];
                            }
                        } else {
                            return -1;
                        }
                    }
                    continue;
                } else {
                    return -1;
                }
            }
        } else {
            clearGroupFour();
        }
        return i;
    }

    /**
     * Compares the same tier across all four groups: lowest tier gives award 19, middle gives 20,
     * top gives 21. Later matches override earlier ones, and each match sets the lower combination
     * flags and clears the higher ones. For example, all groups at level 1 on the first call
     * trigger all three matches and return spriteIds[21] with flags 19-21 set.
     */
    private static int checkCombinations() {
        int i = -1;
        if (flags[7] && flags[10] && flags[13] && flags[16] && !flags[19]) {
            flags[19] = true;
            flags[20] = false;
            flags[21] = false;
            state = 11;
            i = spriteIds[19];
        }
        if (flags[8] && flags[11] && flags[14] && flags[17] && !flags[20]) {
            flags[19] = true;
            flags[20] = true;
            flags[21] = false;
            state = 11;
            i = spriteIds[20];
        }
        if (flags[9] && flags[12] && flags[15] && flags[18] && !flags[21]) {
            flags[19] = true;
            flags[20] = true;
            flags[21] = true;
            state = 11;
            return spriteIds[21];
        }
        return i;
    }

    /**
     * Scans indices 4..24 only; flags 0-3 do not count.
     */
    private static boolean anyFlagSet() {
        boolean found = false;
        int i = 4;
        while (true) {
            if (i >= flags.length) {
                break;
            } else if (flags[i]) {
                found = true;
                break;
            } else {
                i++;
            }
        }
        return found;
    }

    /**
     * Matches by object identity against the loaded sprites. The result picks the placeholder
     * paint draws for an award not yet earned: 1 for thresholds and actions, 2 for group tiers, 3
     * for combinations, and 0 for anything else.
     */
    private static int classifyTile(TileCursor tileSprite) {
        if (tileSprite == sprites[3] || tileSprite == sprites[4] || tileSprite == sprites[5] || tileSprite == sprites[6] || tileSprite == sprites[22] || tileSprite == sprites[23] || tileSprite == sprites[24]) {
            return 1;
        }
        if (tileSprite == sprites[7] || tileSprite == sprites[8] || tileSprite == sprites[9] || tileSprite == sprites[10] || tileSprite == sprites[11] || tileSprite == sprites[12] || tileSprite == sprites[13] || tileSprite == sprites[14] || tileSprite == sprites[15] || tileSprite == sprites[16] || tileSprite == sprites[17] || tileSprite == sprites[18]) {
            return 2;
        }
        if (tileSprite == sprites[19] || tileSprite == sprites[20] || tileSprite == sprites[21]) {
            return 3;
        }
        return 0;
    }

    /**
     * Needs all init steps done, because it uses inputHandler, positions and font. The view starts
     * at positions[0] and then pans toward positions[i].
     */
    public static final void startLevel(int i) {
        exitRequested = false;
        state = i;
        inputHandler.show();
        viewX = positions[0][0];
        viewY = positions[0][1];
        recalcLayout();
    }

    /**
     * Splits title and subtitle to fit, narrows the text box to the widest line plus two line
     * heights, then splits the leftover height into thirds. For example, width 240 with a widest
     * line of 150 and line height 16 gives a box of 182 and a margin of 29.
     */
    private static final void recalcLayout() {
        int canvasWidth = GameCanvas.getCanvasWidth();
        int centerX = canvasWidth >> 1;
        int canvasHeight = GameCanvas.getCanvasHeight();
        int lineHeight = font.getLineHeight();
        margin = canvasWidth >> 5;
        textMaxWidth = canvasWidth;
        // Title and subtitle are joined with the literal two-character sequence backslash-n and
        // split as one string.
        lines = ScrollMenu.splitText(new StringBuffer().append(getTitle(state)).append("\\n").append(getSubtitle(state)).toString(), font, textMaxWidth);
        int widest = 0;
        for (int i = 0; i < lines.length; i++) {
            int stringWidth = font.getStringWidth(lines[i]) + lineHeight + lineHeight;
            if (stringWidth > widest) {
                widest = stringWidth;
            }
        }
        if (widest < textMaxWidth) {
            textMaxWidth = widest;
        }
        margin = (canvasWidth - textMaxWidth) >> 1;
        textBlockHeight = lines.length * lineHeight;
        // For example, height 320, overlayWidth 40 and three 16-pixel lines give spacing
        // (320-40-48)/3 = 77 and a text start at 40+77+77 = 194.
        int spacing = ((canvasHeight - overlayWidth) - textBlockHeight) / 3;
        textStartY = overlayWidth + spacing + spacing;
        // A four-line block is moved up half a line.
        if (lines.length == 4) {
            textStartY -= lineHeight >> 1;
        }
        titleX = centerX;
        textY = textStartY;
        textX = centerX;
        titleY = overlayOffset + spacing;
    }

    private static final boolean isFlagSet(int i) {
        return flags[i];
    }

    /**
     * Returns -1 while the screen stays. After an exit request it returns -3 when the home flag is
     * already set or the host has no awards. Otherwise it sets the home flag, saves through the
     * host and returns 38 or 39 depending on phone mode.
     */
    public static final int update(int i) {
        sprites[state].advance(i);
        leftPanel.advance(i);
        rightPanel.advance(i);
        moveView(i);
        inputHandler.getItemBounds(i);
        if (exitRequested) {
            OverlayManager.reset();
            if (ChallengeScreen.isHomeFlag() || host.getAwardsFrom() == 0) {
                return -3;
            }
            ChallengeScreen.setHomeFlag(true);
            host.saveChallenge();
            if (ChallengeScreen.isPhoneMode()) {
                return 38;
            }
            return 39;
        }
        return -1;
    }

    /**
     * Moves the view toward positions[state] by the distance times elapsed time over 256. For
     * example, dx 200 after 40 time units gives 200*40>>8 = 31. dx -10 after 33 gives -330>>8 =
     * -2, because the shift rounds toward negative infinity.
     */
    private static final void moveView(int dt) {
        tickCounter += dt;
        if (tickCounter >= 33) {
            int elapsed = tickCounter;
            tickCounter = 0;
            int dx = positions[state][0] - viewX;
            int dy = positions[state][1] - viewY;
            int stepX = (dx * elapsed) >> 8;
            int stepY = (dy * elapsed) >> 8;
            // When the scaled step is -1, 0 or 1, the view moves exactly one unit toward the
            // target, so small gaps still close.
            if (stepX > 1 || stepX < -1) {
                viewX += stepX;
            } else if (dx > 0) {
                viewX++;
            } else if (dx < 0) {
                viewX--;
            }
            if (stepY > 1 || stepY < -1) {
                viewY += stepY;
            } else if (dy > 0) {
                viewY++;
            } else if (dy < 0) {
                viewY--;
            }
        }
    }

    /**
     * Every event goes to inputHandler first. Event type 3 with key 5 requests an exit. Only type
     * 0 then uses the mapped code, 52 to step back and 54 to step forward.
     */
    public static final void onInput(int key, int type) {
        int mapKeyCode = GameCanvas.mapKeyCode(key);
        inputHandler.pointerPressed(key, type);
        if (type == 3 && key == 5) {
            exitRequested = true;
        }
        if (type != 0) {
            return;
        }
        if (mapKeyCode == 52) {
            previousLevel();
        } else if (mapKeyCode == 54) {
            nextLevel();
        }
    }

    /**
     * Wraps below 0 to the last title, so 0 goes to 11.
     */
    private static final void previousLevel() {
        state--;
        if (state < 0) {
            state = titleKeys.length - 1;
        }
        recalcLayout();
    }

    /**
     * Wraps past the last title back to 0, so 11 goes to 0.
     */
    private static final void nextLevel() {
        state++;
        if (state >= titleKeys.length) {
            state = 0;
        }
        recalcLayout();
    }

    /**
     * Subtracting the view point from the title position makes the map scroll as viewX and viewY
     * move. Award indices 3..24 are then drawn, with each three-tier group drawn once at its
     * shared spot.
     */
    public static final void paint(Graphics graphics) {
        int originX = titleX - viewX;
        int originY = titleY - viewY;
        paintBackdrop(graphics, originX, originY);
        mapLayer.draw(graphics, originX, originY);
        for (int award = 3; award < spriteIds.length; award++) {
            TileCursor gameSprite;
            int posX;
            int posY;
            if (isFlagSet(award)) {
                // For an earned group, walks up the tiers while the next one is set and draws the
                // highest. award always ends on the group's last index, so the loop moves on to
                // the next group. For example, with flags 7 and 8 set but not 9, sprite 8 is drawn
                // and award ends at 9.
                if (award == 7 || award == 10 || award == 13 || award == 16 || award == 19) {
                    gameSprite = sprites[award];
                    if (isFlagSet(award + 1)) {
                        award++;
                        gameSprite = sprites[award];
                        if (isFlagSet(award + 1)) {
                            award++;
                            gameSprite = sprites[award];
                        } else {
                            award++;
                        }
                    } else {
                        award += 2;
                    }
                } else {
                    gameSprite = sprites[award];
                }
                posX = getPosX(award);
                posY = getPosY(award);
            } else {
                // An unearned award draws placeholder sprite 0, 1 or 2 by class at its own spot;
                // class 0 keeps the award's own sprite.
                int classifyTile = classifyTile(sprites[award]);
                gameSprite = sprites[award];
                posX = getPosX(award);
                posY = getPosY(award);
                if (classifyTile == 1) {
                    gameSprite = sprites[0];
                } else if (classifyTile == 2) {
                    gameSprite = sprites[1];
                } else if (classifyTile == 3) {
                    gameSprite = sprites[2];
                }
                // A group whose lowest tier is not earned is drawn once, as a placeholder, and its
                // other two tiers are skipped.
                if (award == 7 || award == 10 || award == 13 || award == 16 || award == 19) {
                    award += 2;
                }
            }
            gameSprite.draw(graphics, originX + posX, originY + posY);
        }
        // Side panels sit at the left and right edges, centered vertically, with getFlags used as
        // the height and getSpan as the width.
        leftPanel.draw(graphics, 0, (GameCanvas.getCanvasHeight() >> 1) - (leftPanel.getFlags() >> 1));
        rightPanel.draw(graphics, GameCanvas.getCanvasWidth() - rightPanel.getSpan(), (GameCanvas.getCanvasHeight() >> 1) - (rightPanel.getFlags() >> 1));
        int lineHeight = font.getLineHeight();
        int y = textY;
        for (int i = 0; i < lines.length; i++) {
            font.drawString(graphics, lines[i], textX, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
        }
    }

    /**
     * Maps an award index to a tile in positions. The three tiers of a group, and the three
     * combinations, share one tile. The tile index matches the state each award check sets, so the
     * view pans to the award's drawing spot. Other indices give 0.
     */
    private static int getPosX(int i) {
        switch (i) {
            case 3:
                return positions[0][0];
            case 4:
                return positions[2][0];
            case 5:
                return positions[4][0];
            case 6:
                return positions[6][0];
            case 7:
            case 8:
            case 9:
                return positions[1][0];
            case 10:
            case 11:
            case 12:
                return positions[3][0];
            case 13:
            case 14:
            case 15:
                return positions[5][0];
            case 16:
            case 17:
            case 18:
                return positions[7][0];
            case 19:
            case 20:
            case 21:
                return positions[11][0];
            case 22:
                return positions[8][0];
            case 23:
                return positions[9][0];
            case 24:
                return positions[10][0];
            default:
                return 0;
        }
    }

    /**
     * Y coordinate for the same mapping as getPosX.
     */
    public static int getPosY(int i) {
        switch (i) {
            case 3:
                return positions[0][1];
            case 4:
                return positions[2][1];
            case 5:
                return positions[4][1];
            case 6:
                return positions[6][1];
            case 7:
            case 8:
            case 9:
                return positions[1][1];
            case 10:
            case 11:
            case 12:
                return positions[3][1];
            case 13:
            case 14:
            case 15:
                return positions[5][1];
            case 16:
            case 17:
            case 18:
                return positions[7][1];
            case 19:
            case 20:
            case 21:
                return positions[11][1];
            case 22:
                return positions[8][1];
            case 23:
                return positions[9][1];
            case 24:
                return positions[10][1];
            default:
                return 0;
        }
    }

    /**
     * -1 leaves the current overlay in place.
     */
    public static final void loadOverlay(int i) {
        if (i != -1) {
            overlay = new TileCursor(i);
        }
    }

    /**
     * Tiles the overlay over the whole canvas, aligned to the scrolling origin. For example,
     * originX 70 with span 64 starts at 6-64 = -58, so tiles land at -58, 6, 70 and so on.
     */
    public static final void paintBackdrop(Graphics graphics, int originX, int originY) {
        if (overlay != null) {
            int canvasWidth = GameCanvas.getCanvasWidth();
            int canvasHeight = GameCanvas.getCanvasHeight();
            int spanX = overlay.getSpan();
            int spanY = overlay.getFlags();
            int width = overlay.getWidth();
            int height = overlay.getHeight();
            // Java % keeps the sign of originX. A positive remainder is moved back one span so the
            // first tile starts at or left of the edge. A span of 0 throws ArithmeticException
            // here.
            int startX = originX % spanX;
            int startY = originY % spanY;
            if (startX > 0) {
                startX -= spanX;
            }
            if (startY > 0) {
                startY -= spanY;
            }
            for (int y = startY; y < canvasHeight; y += spanY) {
                for (int x = startX; x < canvasWidth; x += spanX) {
                    overlay.draw(graphics, x + width, y + height);
                }
            }
        }
    }

    /**
     * With dispose false the reference is only dropped, and the overlay's resources are left to
     * its other holders.
     */
    public static final void releaseOverlay(boolean dispose) {
        if (overlay != null) {
            if (dispose) {
                overlay.dispose();
            }
            overlay = null;
        }
    }

    /**
     * Caches each text on first use. i must be within 0..11, or the array access throws.
     */
    private static final String getTitle(int i) {
        if (titles == null) {
            titles = new String[titleKeys.length];
        }
        if (titles[i] == null) {
            titles[i] = GameCanvas.getText(titleKeys[i]);
        }
        return titles[i];
    }

    /**
     * Same lazy cache as getTitle, for the subtitle keys.
     */
    private static final String getSubtitle(int i) {
        if (subtitles == null) {
            subtitles = new String[subtitleKeys.length];
        }
        if (subtitles[i] == null) {
            subtitles[i] = GameCanvas.getText(subtitleKeys[i]);
        }
        return subtitles[i];
    }

    /**
     * Writes all 25 flags in a fixed order: 0-7, then the other groups' lowest tiers (10, 13, 16),
     * then middle tiers, then top tiers, then 19-24. loadFlags must read in exactly this order.
     */
    public static ByteStream saveFlags(ByteStream byteStream) {
        byteStream.writeBoolean(flags[0]);
        byteStream.writeBoolean(flags[1]);
        byteStream.writeBoolean(flags[2]);
        byteStream.writeBoolean(flags[3]);
        byteStream.writeBoolean(flags[4]);
        byteStream.writeBoolean(flags[5]);
        byteStream.writeBoolean(flags[6]);
        byteStream.writeBoolean(flags[7]);
        byteStream.writeBoolean(flags[10]);
        byteStream.writeBoolean(flags[13]);
        byteStream.writeBoolean(flags[16]);
        byteStream.writeBoolean(flags[8]);
        byteStream.writeBoolean(flags[11]);
        byteStream.writeBoolean(flags[14]);
        byteStream.writeBoolean(flags[17]);
        byteStream.writeBoolean(flags[9]);
        byteStream.writeBoolean(flags[12]);
        byteStream.writeBoolean(flags[15]);
        byteStream.writeBoolean(flags[18]);
        byteStream.writeBoolean(flags[19]);
        byteStream.writeBoolean(flags[20]);
        byteStream.writeBoolean(flags[21]);
        byteStream.writeBoolean(flags[22]);
        byteStream.writeBoolean(flags[23]);
        byteStream.writeBoolean(flags[24]);
        return byteStream;
    }

    /**
     * Mirrors saveFlags entry by entry. Any EOFException propagates and can leave some flags
     * already overwritten.
     */
    public static ByteStream loadFlags(ByteStream byteStream) throws EOFException {
        flags[0] = byteStream.readBoolean();
        flags[1] = byteStream.readBoolean();
        flags[2] = byteStream.readBoolean();
        flags[3] = byteStream.readBoolean();
        flags[4] = byteStream.readBoolean();
        flags[5] = byteStream.readBoolean();
        flags[6] = byteStream.readBoolean();
        flags[7] = byteStream.readBoolean();
        flags[10] = byteStream.readBoolean();
        flags[13] = byteStream.readBoolean();
        flags[16] = byteStream.readBoolean();
        flags[8] = byteStream.readBoolean();
        flags[11] = byteStream.readBoolean();
        flags[14] = byteStream.readBoolean();
        flags[17] = byteStream.readBoolean();
        flags[9] = byteStream.readBoolean();
        flags[12] = byteStream.readBoolean();
        flags[15] = byteStream.readBoolean();
        flags[18] = byteStream.readBoolean();
        flags[19] = byteStream.readBoolean();
        flags[20] = byteStream.readBoolean();
        flags[21] = byteStream.readBoolean();
        flags[22] = byteStream.readBoolean();
        flags[23] = byteStream.readBoolean();
        flags[24] = byteStream.readBoolean();
        return byteStream;
    }

    /**
     * Clearing and resetting happen before the write, so the stored data shows them. If no flag
     * from 4 upward is set after the write, the home flag is cleared.
     */
    public static ByteStream saveState(ByteStream byteStream, boolean dropActions, boolean resetAll) {
        if (dropActions) {
            clearActions();
        }
        if (resetAll) {
            resetFlags();
        }
        ByteStream saveFlags = saveFlags(byteStream);
        if (!anyFlagSet()) {
            ChallengeScreen.setHomeFlag(false);
        }
        return saveFlags;
    }

    /**
     * Lets triggerAction earn awards 22-24 again; resetFlags leaves these flags alone.
     */
    public static void clearActions() {
        flags[22] = false;
        flags[23] = false;
        flags[24] = false;
    }
}

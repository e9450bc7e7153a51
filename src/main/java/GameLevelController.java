import java.io.EOFException;

import javax.microedition.lcdui.Graphics;

public class GameLevelController {

	private static int stateCounterA;

	private static int stateCounterB;

	/**
	 * Screen that owns the board view; set in load step 0 and used to start play and to read round
	 * results.
	 */
	private static ChallengeScreen screen;

	/**
	 * Game type, 1 to 5, of each world 1 level, indexed by level minus 1 and filled in by
	 * trackStarsA while loading. levelTypesB to levelTypesD hold worlds 2 to 4, indexed by level
	 * minus 6, 11 and 16.
	 */
	private static int[] levelTypesA;

	private static int[] levelTypesB;

	private static int[] levelTypesC;

	private static int[] levelTypesD;

	/**
	 * Number of rounds in each world 1 level, the length of its run in LevelData.starPatternA; it
	 * becomes goal when that level is selected. The B to D arrays use the same per-world indexing
	 * as the levelTypes arrays.
	 */
	private static int[] roundCountsA;

	private static int[] roundCountsB;

	private static int[] roundCountsC;

	private static int[] roundCountsD;

	/**
	 * Stars still missing before the selected world opens; a positive value blocks play and keeps
	 * the lock message on screen.
	 */
	private static int pointsNeeded;

	/**
	 * One carousel item per level, at index level minus 1, showing the level's type icon;
	 * starItems holds the matching five-star rows.
	 */
	private static ScrollMenu[] levelItems;

	private static ScrollMenu[] starItems;

	/**
	 * World of the selected level, 1 to 4, derived from currentLevel by updateWorld.
	 */
	private static int world;

	/**
	 * Selected level, 1-based up to levelCount; per-world arrays are read at currentLevel minus 1,
	 * 6, 11 or 16 depending on the world.
	 */
	private static int currentLevel;

	/**
	 * Numerator of stageText; grows by a level's goal the first time that level earns stars.
	 */
	private static int roundTotal;

	/**
	 * Sum of the best stars of all levels, at most getLevelCapacity(); compared with the world
	 * thresholds 10, 30 and 50.
	 */
	private static int totalStars;

	/**
	 * Open flag per world, 1 open and 0 locked, world n at index n minus 1; initDefaultState makes
	 * five entries with only index 0 open.
	 */
	private static int[] unlockedWorlds;

	/**
	 * Best rating, 0 to 5, of each world 1 level; 0 also marks a level not yet cleared. starsB to
	 * starsD cover worlds 2 to 4.
	 */
	private static int[] starsA;

	private static int[] starsB;

	private static int[] starsC;

	private static int[] starsD;

	/**
	 * Set by requestSkip and consumed in award state 5, where it hands control to game state 8 and
	 * update returns 33.
	 */
	private static boolean skipRequested;

	/**
	 * Type of the selected level, 1 to 5, which picks the rating rules in updateStars and the
	 * scoring values.
	 */
	private static int gameType;

	/**
	 * Global stage number being played; starts at stageStart and rises once per round through
	 * incrementStage.
	 */
	private static int stage;

	/**
	 * First stage number of the selected level, computed by computeStageStart when play is
	 * requested.
	 */
	private static int stageStart;

	/**
	 * Round number within the level, 1-based; the level's result is computed when it equals goal.
	 */
	private static int attemptCount;

	/**
	 * Rating of the most recent round, 0 to 5.
	 */
	private static int roundStars;

	/**
	 * Level result: the rounded average rating, or the hole-in-one count for type 3;
	 * commitRoundResult keeps it only if it beats the stored best.
	 */
	private static int bestStars;

	/**
	 * Sum of the level's round ratings, divided by goal in computeRoundBest.
	 */
	private static int starSum;

	/**
	 * Rounds in the selected level; refreshed from the roundCounts arrays whenever the carousel is
	 * still.
	 */
	private static int goal;

	/**
	 * Extra points for type 2 levels, 50 per round, set by updateBonusValue.
	 */
	private static int bonusPoints;

	/**
	 * Number of levels, set to 20 in load step 112 and used to size the name and item arrays.
	 */
	private static int levelCount;

	/**
	 * Background of world 1; fontMedium, fontLarge and fontAccent are those of worlds 2, 3 and 4,
	 * picked in paintBackground. Its height also drives the vertical layout in load step 132.
	 */
	private static TileCursor fontSmall;

	private static TileCursor fontMedium;

	private static TileCursor fontLarge;

	private static TileCursor fontAccent;

	/**
	 * Icon drawn after the requirement text in the plain lock message.
	 */
	private static TileCursor iconHint;

	/**
	 * Icon drawn just past the end of the star total line.
	 */
	private static TileCursor iconCoin;

	/**
	 * Filled-star sprite of the star rows; also drawn between the two text parts of the split lock
	 * message.
	 */
	private static TileCursor iconOk;

	/**
	 * Empty-star sprite of the star rows.
	 */
	private static TileCursor iconFail;

	/**
	 * Icon drawn after the stage text, kept at the right edge when that text scrolls.
	 */
	private static TileCursor iconArrow;

	/**
	 * Lock icon of the lock message; also played as the unlock animation while unlockAnimating is
	 * set.
	 */
	private static TileCursor iconStart;

	/**
	 * Stamp drawn over a level that has stars; its animation runs in award state 4.
	 */
	private static TileCursor iconEnd;

	/**
	 * X of the centre of the first star in the row drawn by paintRoundStars, computed in load step
	 * 132.
	 */
	private static int lastFrameX;

	/**
	 * Panel drawn behind the lock message, centred vertically across the screen.
	 */
	private static ScrollMenu messagePanel;

	/**
	 * Horizontal offset of the level name in pixels; titleScrollDir is 1 while it grows and 0
	 * while it shrinks, and titleScrollTimer holds the milliseconds until the next one-pixel step.
	 */
	private static int titleScroll;

	private static int titleScrollDir;

	/**
	 * Working copies read and written by updateTitleScroll; updateLineText copies them back into
	 * the fields above.
	 */
	private static int titleScrollTmp;

	private static int titleScrollDirTmp;

	private static int titleScrollTimer;

	private static int titleScrollTimerTmp;

	/**
	 * Scroll offset, direction and timer for stageText, moved the same way as the title.
	 */
	private static int stageScroll;

	private static int stageScrollDir;

	private static int stageScrollTmp;

	private static int stageScrollDirTmp;

	private static int stageScrollTimer;

	private static int stageScrollTimerTmp;

	/**
	 * Name of the selected level, taken from levelNames on every update.
	 */
	private static String levelName;

	private static String[] levelNames;

	/**
	 * Star total line, the total against the next world threshold, or against the capacity of 100
	 * once every world is open.
	 */
	private static String roundInfoText;

	/**
	 * Stage line showing roundTotal over the fixed value of getStageDuration.
	 */
	private static String stageText;

	private static String goalLabel;

	/**
	 * Lock-message texts for worlds 2, 3 and 4 at indices 0 to 2; in the split layout index 3
	 * holds a second part shared by all three.
	 */
	private static String[] buttonLabels;

	private static int roundInfoWidth;

	private static int stageInfoWidth;

	/**
	 * Measured width of each label; buttonWidths holds the full width of each message with its
	 * icons and gaps.
	 */
	private static int[] labelWidths;

	private static int[] buttonWidths;

	/**
	 * Font of the level name; xFont draws every other text on this screen.
	 */
	private static GameFont smallFont;

	private static GameFont xFont;

	private static int smallLineHeight;

	private static int largeLineHeight;

	/**
	 * Requests set by handleInput and served by the next update, which returns at once for each.
	 */
	private static boolean playRequested;

	private static boolean backRequested;

	private static boolean addStarsRequested;

	private static boolean unlockAllRequested;

	private static boolean paused;

	/**
	 * Rating the level had before the latest improvement, drawn as already filled when the award
	 * animation starts.
	 */
	private static int oldStars;

	/**
	 * Stars added by the latest commit; a positive value starts the award animation.
	 */
	private static int starsGained;

	/**
	 * How many newly gained stars are currently drawn filling.
	 */
	private static int animatedStars;

	/**
	 * Set by tryUnlockWorld; makes the award sequence scroll to the newly opened world and then
	 * play the unlock animation.
	 */
	private static boolean worldUnlocked;

	/**
	 * True while iconStart plays the unlock animation; the award sequence ends when it finishes.
	 */
	private static boolean unlockAnimating;

	/**
	 * Milliseconds left in the current award step.
	 */
	private static int starTimer;

	/**
	 * Award state: 0 idle, 1 pause showing old stars, 2 filling new stars, 3 pause after filling,
	 * 4 stamp animation on a first clear, 5 choose where to scroll, 6 to 9 start that scroll, 10
	 * wait for it to end.
	 */
	private static int starState = 0;

	/**
	 * Intro: introTimer counts down, then introScrollPending starts one carousel pass and
	 * introScrolling lasts until it stops; input and soft keys are limited meanwhile.
	 */
	private static boolean introScrollPending;

	private static boolean introScrolling;

	private static int introTimer;

	/**
	 * Enables the debug keys in handleInput that open every world or add stars.
	 */
	private static boolean debugKeysEnabled = false;

	/**
	 * Run-length decoding state shared by the trackStars methods and reset between worlds:
	 * previous pattern value, runs started, runs closed, and length of the current run.
	 */
	private static int lastType;

	private static int typeCount;

	private static int runCount;

	private static int runLength;

	/**
	 * Sprite array given to the most recently built star row; a new one is made for each level.
	 */
	private static TileCursor[] starSprites = null;

	/**
	 * Passed with defaultStarValues to each star row's grid layout, one value per star.
	 */
	private static final int[] emptyStarValues = { -1, -1, -1, -1, -1 };

	private static final int[] defaultStarValues = { 3, 3, 3, 3, 3 };

	/**
	 * Asks update to rebuild the soft keys once the carousel is still.
	 */
	private static boolean menuDirty;

	private static boolean menuRefreshLock = false;

	/**
	 * When set, the title scroll restarts from 0 with a one-second pause once the carousel stops.
	 */
	private static boolean titleScrollReset = false;

	/**
	 * Rating committed by the next debug star request: 1, 3 or 5.
	 */
	private static int debugStars;

	/**
	 * Y of the centre of the world background and the cleared stamp.
	 */
	private static int backgroundY;

	/**
	 * Y of the centre of the star row; starHeight is the star sprite's height.
	 */
	private static int starRowY;

	private static int starHeight;

	private static String[] unusedStrings = null;

	/**
	 * Suppresses drawing for one frame after a skip; paint clears it.
	 */
	private static boolean skipDraw;

	/**
	 * Carousel scroll position copied on each update, used to place backgrounds during world
	 * transitions.
	 */
	private static int scrollPos;

	/**
	 * Frame total of the star-fill sprite; caps each starFrames entry.
	 */
	private static int fillFrameCount;

	/**
	 * Animation value of each of up to five filling stars, reset by commitRoundResult.
	 */
	private static int[] starFrames = new int[5];

	/**
	 * Rating forced on the next updateStars call; -1 means none.
	 */
	private static int starOverride = -1;

	/**
	 * Number of the world most recently opened by tryUnlockWorld.
	 */
	private static int unlockedWorld = -1;

	/**
	 * World seen on the previous updateWorld call, so its lock handling runs only when the world
	 * changes.
	 */
	private static int lastWorld = -1;

	/**
	 * Last locked world that updateWorld entered.
	 */
	private static int hintWorld = -1;

	/**
	 * Set when the player backs out of this screen, where update returns 34, and cleared when play
	 * starts.
	 */
	public static boolean isPaused() {
		return paused;
	}

	public static void resumePaused() {
		paused = false;
	}

	public static void setKeyEnabled(boolean enabled) {
		debugKeysEnabled = enabled;
	}

	/**
	 * Maps currentLevel to its world's star array: world 2 reads starsB at level minus 6, so level
	 * 8 gives starsB[2]. Returns 0 when world is not 1 to 4; world must match currentLevel.
	 */
	public static int getCurrentStarValue() {
		int result = 0;
		switch (world) {
		case 1:
			result = starsA[currentLevel - 1];
			break;
		case 2:
			result = starsB[currentLevel - 5 - 1];
			break;
		case 3:
			result = starsC[currentLevel - 5 - 5 - 1];
			break;
		case 4:
			result = starsD[currentLevel - 5 - 5 - 5 - 1];
			break;
		default:
			break;
		}

		return result;
	}

	/**
	 * Rating of the level after the selected one, wrapping from levelCount to 1, so level 20 reads
	 * starsA[0]. The world comes from that level, not from the world field.
	 */
	private static int getNextLevelStars() {
		int result = 0;
		int nextLevel = currentLevel + 1;
		if (nextLevel > levelCount) {
			nextLevel = 1;
		}

		switch (getWorldOf(nextLevel)) {
		case 1: // Level 1-5
			result = starsA[nextLevel - 1];
			break;
		case 2: // Level 6-10
			result = starsB[nextLevel - 5 - 1];
			break;
		case 3: // Level 11-15
			result = starsC[nextLevel - 5 - 5 - 1];
			break;
		case 4: // Level 16-20
			result = starsD[nextLevel - 5 - 5 - 5 - 1];
			break;
		default:
			break;
		}

		return result;
	}

	/**
	 * True when the selected level's world, 2 to 4, is still locked; world 1 is never reported
	 * locked.
	 */
	private static boolean isCurrentWorldLocked() {
		boolean result = false;
		switch (getWorldOf(currentLevel)) {
		case 2:
			if (unlockedWorlds[1] == 0)
				result = true;
			break;
		case 3:
			if (unlockedWorlds[2] == 0)
				result = true;
			break;
		case 4:
			if (unlockedWorlds[3] == 0)
				result = true;
			break;
		default:
			break;
		}

		return result;
	}

	/**
	 * Same test as isCurrentWorldLocked for the next level, with the same wrap from 20 to 1.
	 */
	private static boolean isNextWorldLocked() {
		boolean result = false;
		int nextLevel = currentLevel + 1;
		if (nextLevel > levelCount) {
			nextLevel = 1;
		}

		switch (getWorldOf(nextLevel)) {
		case 2:
			if (unlockedWorlds[1] == 0)
				result = true;
			break;
		case 3:
			if (unlockedWorlds[2] == 0)
				result = true;
			break;
		case 4:
			if (unlockedWorlds[3] == 0)
				result = true;
			break;
		default:
			break;
		}

		return result;
	}

	/**
	 * Adds the selected level's goal to roundTotal if the level has no stars yet, that is on its
	 * first clear. It must run before commitRoundResult, which overwrites the value it tests.
	 */
	public static void checkStarCleared() {
		boolean firstClear = false;
		int lastPatternValue;
		switch (world) {
		case 1:
			lastPatternValue = currentLevel - 1;
			if (starsA[lastPatternValue] == 0) {
				firstClear = true;
			}
			break;
		case 2:
			lastPatternValue = currentLevel - 5 - 1;
			if (starsB[lastPatternValue] == 0) {
				firstClear = true;
			}
			break;
		case 3:
			lastPatternValue = currentLevel - 5 - 5 - 1;
			if (starsC[lastPatternValue] == 0) {
				firstClear = true;
			}
			break;
		case 4:
			lastPatternValue = currentLevel - 5 - 5 - 5 - 1;
			if (starsD[lastPatternValue] == 0) {
				firstClear = true;
			}
			break;
		default:
			break;
		}

		if (firstClear) {
			roundTotal += goal;
		}
	}

	/**
	 * Callers run it after commitRoundResult, which sets starsGained, and before applyStarData.
	 */
	private static void addGainedStars() {
		totalStars += starsGained;
	}

	/**
	 * Highest possible star total: five per level, 100 for 20 levels.
	 */
	public static int getLevelCapacity() {
		return levelCount * 5;
	}

	public static int getWorld() {
		return world;
	}

	public static int getGameType() {
		return gameType;
	}

	/**
	 * Called once per finished round: next stage number and next round of the level.
	 */
	public static void incrementStage() {
		stage++;
		attemptCount++;
	}

	public static int getStage() {
		return stage;
	}

	/**
	 * stage is 1-based, so it must be at least 1 here.
	 */
	public static int getStageStartIndex() {
		return LevelData.stageStartIndices[stage - 1];
	}

	/**
	 * Same text ids that load step 125 reads into levelNames.
	 */
	public static int getLevelNameTextId() {
		return 165 + (currentLevel - 1);
	}

	public static int getAttemptCount() {
		return attemptCount;
	}

	public static int getGoal() {
		return goal;
	}

	public static boolean isFirstAttempt() {
		return attemptCount == 1;
	}

	/**
	 * True on the level's last round, when updateStars also computes the level result.
	 */
	public static boolean isAtGoal() {
		return attemptCount == goal;
	}

	public static int getBonusPoints() {
		return bonusPoints;
	}

	public static boolean isSkipRequested() {
		return skipRequested;
	}

	public static void requestSkip() {
		skipRequested = true;
	}

	/**
	 * Sprite for game types 1 to 5; any other value gives null, and buildLevelSprite then leaves
	 * that item unsized and hidden.
	 */
	private static TileCursor createTypeIcon(int kind) {
		TileCursor icon = null;
		switch (kind) {
		case 1:
			icon = new TileCursor(196841);
			break;
		case 2:
			icon = new TileCursor(196848);
			break;
		case 3:
			icon = new TileCursor(196846);
			break;
		case 4:
			icon = new TileCursor(196843);
			break;
		case 5:
			icon = new TileCursor(196842);
			break;
		default:
			break;
		}

		return icon;
	}

	/**
	 * Number of steps initLevel handles: offsets 0 to 132 from baseStep.
	 */
	public static int getLoadStepCount() {
		return 133;
	}

	/**
	 * Performs one step of the level screen loading; steps are counted from
	 * baseStep.
	 */
	public static void initLevel(int baseStep, int step, GameFont titleFont,
			GameFont textFont, ChallengeScreen challengeScreen) {
		// Each call runs only the step whose offset from baseStep equals step, so the caller must
		// pass every step from baseStep to baseStep plus 132 in order; later steps use arrays,
		// sprites and counts made by earlier ones.
		if (step == 0 + baseStep) {
			screen = challengeScreen;
		} else if (step == 1 + baseStep) {
			levelTypesA = new int[5];
		} else if (step == 2 + baseStep) {
			levelTypesB = new int[5];
		} else if (step == 3 + baseStep) {
			levelTypesC = new int[5];
		} else if (step == 4 + baseStep) {
			levelTypesD = new int[5];
		} else if (step == 5 + baseStep) {
			roundCountsA = new int[5];
		} else if (step == 6 + baseStep) {
			roundCountsB = new int[5];
		} else if (step == 7 + baseStep) {
			roundCountsC = new int[5];
		} else if (step == 8 + baseStep) {
			roundCountsD = new int[5];
		} else if (step == 9 + baseStep) {
			// Clears the run-length state before each world's pattern is read.
			lastType = 0;
			typeCount = 0;
			runCount = 0;
			runLength = 0;
		} else if (step >= 10 + baseStep && step <= 34 + baseStep) {
			// One pattern entry per step: worlds 1, 2 and 3 take 25 steps each and world 4 takes
			// 24.
			trackStarsA(baseStep, step);
		} else if (step == 35 + baseStep) {
			lastType = 0;
			typeCount = 0;
			runCount = 0;
			runLength = 0;
		} else if (step >= 36 + baseStep && step <= 60 + baseStep) {
			trackStarsB(baseStep, step);
		} else if (step == 61 + baseStep) {
			lastType = 0;
			typeCount = 0;
			runCount = 0;
			runLength = 0;
		} else if (step >= 62 + baseStep && step <= 86 + baseStep) {
			trackStarsC(baseStep, step);
		} else if (step == 87 + baseStep) {
			lastType = 0;
			typeCount = 0;
			runCount = 0;
			runLength = 0;
		} else if (step >= 88 + baseStep && step <= 111 + baseStep) {
			trackStarsD(baseStep, step);
		} else if (step == 112 + baseStep) {
			// Must be set before step 125 and steps 130 and 131, which size arrays by it.
			levelCount = 20;

		} else if (step == 113 + baseStep) {
			fontSmall = new TileCursor(196849);

		} else if (step == 114 + baseStep) {
			fontMedium = new TileCursor(196850);

		} else if (step == 115 + baseStep) {
			fontLarge = new TileCursor(196852);

		} else if (step == 116 + baseStep) {
			fontAccent = new TileCursor(196851);

		} else if (step == 117 + baseStep) {
			iconHint = new TileCursor(196862);

		} else if (step == 118 + baseStep) {
			iconCoin = new TileCursor(196859);

		} else if (step == 119 + baseStep) {
			iconArrow = new TileCursor(262159);

		} else if (step == 120 + baseStep) {
			iconStart = new TileCursor(196854);
			iconStart.seek(0);
			iconStart.setMode(1);
		} else if (step == 121 + baseStep) {
			iconEnd = new TileCursor(196845);
			iconEnd.seek(0);
			iconEnd.setMode(1);
		} else if (step == 122 + baseStep) {
			iconOk = new TileCursor(196856);
		} else if (step == 123 + baseStep) {
			iconFail = new TileCursor(196857);

		} else if (step == 124 + baseStep) {
			initMessagePanel();

		} else if (step == 125 + baseStep) {
			smallFont = titleFont;
			xFont = textFont;

			smallLineHeight = smallFont.getLineHeight();
			largeLineHeight = xFont.getLineHeight();

			unusedStrings = new String[1];

			levelNames = new String[levelCount];

			for (int index = 0; index < levelNames.length; index++) {
				levelNames[index] = GameCanvas.getText(165 + index);
			}

			// Zero means every world is open, so the total is shown against the capacity;
			// otherwise against the next threshold, e.g. 7/10 while world 2 is locked.
			int threshold = getNextWorldThreshold();
			if (threshold == 0) {
				roundInfoText = new StringBuffer().append(GameCanvas.getText(106)).append(" ").append(totalStars)
						.append("/").append(getLevelCapacity()).append(" ").toString();
			} else {
				roundInfoText = new StringBuffer().append(GameCanvas.getText(107)).append(" ").append(totalStars)
						.append("/").append(threshold).append(" ").toString();
			}

			// The width includes the coin icon drawn after the text.
			roundInfoWidth = ChallengeScreen.measureText(roundInfoText, xFont);
			roundInfoWidth += iconCoin.getSpan();

			goalLabel = GameCanvas.getText(58);

			stageText = new StringBuffer().append(GameCanvas.getText(105)).append(" ").append(roundTotal)
					.append("/").append(getStageDuration()).toString();
			// The extra 6 pixels are twice the 3-pixel pad of paintStageText, so updateScroll's
			// overflow matches its clip.
			stageInfoWidth = xFont.getStringWidth(stageText) + 6;

		} else if (step == 126 + baseStep) {
			resetScrollState();

		} else if (step == 127 + baseStep) {
			resetTextState();
		} else if (step == 128 + baseStep) {
			buildButtons();
		} else if (step == 129 + baseStep) {
			// Only a locked selected world needs a missing count now; update recomputes it every
			// frame.
			if (isCurrentWorldLocked()) {
				pointsNeeded = getStarsMissing();
			}
		} else if (step == 130 + baseStep) {
			// Needs levelCount from step 112 and the types decoded in steps 10 to 111.
			buildLevelSprites();
		} else if (step == 131 + baseStep) {
			// Needs iconOk and iconFail from steps 122 and 123 and the star arrays from loadState
			// or initDefaultState.
			buildStarSprites();
		} else if (step == 132 + baseStep) {
			int screenWidth = GameCanvas.getCanvasWidth();
			int screenHeight = GameCanvas.getCanvasHeight();

			// A soft-key bar of line height 0 frees the bottom of the screen, which the layout
			// below then uses.
			boolean needSpace = false;
			int softKeyBarHeight = GameCanvas.getLineHeight();
			if (softKeyBarHeight == 0) {
				needSpace = true;
			}

			smallFont.getLineHeight();
			int textHeight = xFont.getLineHeight();
			// getFlags() serves as a sprite's height and getSpan() as its width throughout this
			// class.
			int backgroundHeight = fontSmall.getFlags();
			TileCursor starSprite = SoundManager.getInstance().getSprite(196856, false);
			starHeight = starSprite.getFlags();
			if (needSpace) {
				// The star row sits half a star plus 2 pixels above the bottom, e.g. 320 - 10 - 2
				// = 308 for a 20-pixel star, and also clears the panel font when a soft-key bar is
				// shown.
				starRowY = screenHeight - (starHeight >> 1) - 2;
			} else {
				starRowY = screenHeight - (starHeight >> 1) - 2 - screen.getPanelFont().getHeight();
			}

			if (needSpace) {
				backgroundY = screenHeight >> 1;
			} else {
				backgroundY = (screenHeight >> 1) - textHeight;
			}
			int starWidth = starSprite.getSpan();
			int dis_1 = 6;
			// centre of the first star in a centred row of five
			int startFrameX = (starWidth * 5) + 2 * starItems[0].getInsetX();
			startFrameX += 30;
			startFrameX += dis_1;
			// The row width matches buildStarSprite's item width: five stars, two insets, 30 and
			// 6. For star width 20, inset 4 and screen width 240 that is 144, so the left edge is
			// 48 and the first centre 48 + 4 + 3 + 3 + 10 = 68.
			startFrameX = (screenWidth >> 1) - (startFrameX >> 1);
			startFrameX += starItems[0].getInsetX();
			startFrameX += 3;
			startFrameX += 3;
			startFrameX += (starWidth >> 1);
			lastFrameX = startFrameX;
			// The fill sprite's frame total caps each starFrames entry in update.
			fillFrameCount = SoundManager.getInstance().getSprite(262214, false).getFrameTotal();
			CarouselView.setItems(levelItems, starItems, true, false, 2);
			CarouselView.setOverlayVisible(true);
			CarouselView.setItemSize(screenWidth);
			CarouselView.setOffsetY(0);
			CarouselView.setSecondItemSize(screenWidth);
			CarouselView.setSecondOriginY(0);
			CarouselView.setAdjustX(0);
			CarouselView.setSecondAdjustX(0);

			// Without a soft-key bar the offset grows from -4 to -16 pixels.
			int adjustYAdd = -4;
			if (needSpace) {
				adjustYAdd = -4 * Math.abs(-4);
			}

			// Offset of the background centre from the screen centre, used as the carousel's
			// vertical adjustment.
			int adjustY = backgroundY + (backgroundHeight >> 1) + adjustYAdd - (screenHeight >> 1);

			// move the background up when it would overlap the goal line
			if (needSpace
					&& (screenWidth >> 1) + adjustY + (createTypeIcon(1).getFlags() >> 1) > starRowY - starHeight
							- (largeLineHeight >> 1)) {
				// Falls back to the layout used with a soft-key bar, one text line higher.
				backgroundY = (screenHeight >> 1) - textHeight;
				adjustY = backgroundY + (backgroundHeight >> 1) + adjustYAdd - (screenHeight >> 1);
			}
			CarouselView.setAdjustY(adjustY);
			// The second item row is centred on starRowY.
			CarouselView.setSecondAdjustY(starRowY - (screenHeight >> 1));

			// In record mode the carousel starts on the last item with a 500 ms intro delay, after
			// which update scrolls it back to the first; otherwise it opens at the selected level.
			if (ChallengeScreen.isRecordMode()) {
				screen.clearFlagP();
				screen.setFlagK(false);
				CarouselView.setIndexPosition(CarouselView.getItemCount() - 1);
				introTimer = 500;
				scrollPos = CarouselView.getScrollPos();
				currentLevel = CarouselView.getCurrentIndex();
				// The last of the 20 items lies in world 4.
				world = 4;
			} else {
				introTimer = 0;
				CarouselView.resetState();
				CarouselView.setIndexPosition(currentLevel - 1);
			}
		}
	}

	/**
	 * Builds the lock-message texts for worlds 2 to 4 from text 108, filling its placeholder with
	 * each world's missing-star count, and measures them so paintLockMessage can centre each
	 * message. The plain layout is lock icon, label, hint icon; the split layout is lock icon,
	 * first part, star icon, shared second part.
	 */
	private static void buildButtons() {
		String[] args = new String[1];

		String template = GameCanvas.getText(108);
		// Width of one space, used as the gap between icons and text.
		int emWidth = xFont.getCharWidth(' ');
		if (!ChallengeScreen.isGameFlagG() && !ChallengeScreen.isGameFlagH()
				&& !ChallengeScreen.isGameFlagI()) {
			buttonLabels = new String[3];
			labelWidths = new int[3];
			buttonWidths = new int[3];

			// Indices 0 to 2 hold worlds 2 to 4, matching labelIndex in paintLockMessage.
			for (int star = 0; star < 3; star++) {
				int targetWorld = 0;
				switch (star) {
				case 0:
					targetWorld = 2;
					break;
				case 1:
					targetWorld = 3;
					break;
				case 2:
					targetWorld = 4;
					break;
				default:
					break;
				}

				args[0] = new StringBuffer().append("").append(
						getStarsForWorld(targetWorld)).toString();
				buttonLabels[star] = template;
				buttonLabels[star] = GameCanvas.replacePlaceholders(
						buttonLabels[star], args);

				labelWidths[star] = ChallengeScreen.measureText(buttonLabels[star],
						xFont);
				// Label, both icons and two space gaps, e.g. 100 + 16 + 16 + 2 * 4 = 140.
				buttonWidths[star] = labelWidths[star] + iconStart.getSpan() + iconHint.getSpan()
						+ 2 * emWidth;

			}

		} else {
			buttonLabels = new String[4];
			labelWidths = new int[4];
			buttonWidths = new int[3];

			String labelBeforeIcon = null;
			String labelAfterIcon = null;

			int index = 0;
			if (ChallengeScreen.isGameFlagG() || ChallengeScreen.isGameFlagH()) {
				// split the template after the "%U" placeholder
				for (int index1 = 0; index1 < template.length(); index1++) {
					if (index1 > 0 && template.charAt(index1 - 1) == '%'
							&& template.charAt(index1) == 'U') {
						// The split point is just after the U; setting index1 to the length ends
						// the loop at the first match.
						index = index1 + 1;
						index1 = template.length();
					}
				}

				labelBeforeIcon = template.substring(0, index);
				// Skips the one character after the split point, so it belongs to neither part.
				index++;
				labelAfterIcon = template.substring(index, template.length());

			} else if (ChallengeScreen.isGameFlagI()) {
				// split the template after the word "weitere"
				for (int index1 = 0; index1 < template.length(); index1++) {
					if (index1 > 5 && template.charAt(index1 - 6) == 'w'
							&& template.charAt(index1 - 5) == 'e'
							&& template.charAt(index1 - 4) == 'i'
							&& template.charAt(index1 - 3) == 't'
							&& template.charAt(index1 - 2) == 'e'
							&& template.charAt(index1 - 1) == 'r'
							&& template.charAt(index1) == 'e') {
						index = index1 + 1;
						index1 = template.length();
					}
				}
				labelBeforeIcon = template.substring(0, index);
				index++;
				labelAfterIcon = template.substring(index, template.length());
			}

			// The second part is the same for all three worlds, so it is measured once.
			buttonLabels[3] = labelAfterIcon;
			labelWidths[3] = ChallengeScreen.measureText(buttonLabels[3], xFont);
			for (int star = 0; star < 3; star++) {
				int targetWorld = 0;
				switch (star) {
				case 0:
					targetWorld = 2;
					break;
				case 1:
					targetWorld = 3;
					break;
				case 2:
					targetWorld = 4;
					break;
				default:
					break;
				}

				args[0] = new StringBuffer().append("").append(
						getStarsForWorld(targetWorld)).toString();
				buttonLabels[star] = labelBeforeIcon;
				buttonLabels[star] = GameCanvas.replacePlaceholders(
						buttonLabels[star], args);

				labelWidths[star] = ChallengeScreen.measureText(buttonLabels[star],
						xFont);
				// Lock icon, gap, first part, gap, star icon, gap, second part, in the order
				// paintLockMessage draws them.
				buttonWidths[star] = iconStart.getSpan() + emWidth + labelWidths[star]
						+ emWidth + iconOk.getSpan() + emWidth
						+ labelWidths[3];

			}
		}
	}

	/**
	 * Run-length decodes one entry of LevelData.starPatternA per load step: each run of equal
	 * values becomes one level, its value stored in levelTypesA and its length in roundCountsA.
	 * For a pattern starting 1, 1, 1, 2, the first run closes at index 3 with length 3, so level 1
	 * has type 1 and three rounds. At most five runs fit.
	 */
	private static void trackStarsA(int baseStep, int step) {
		int temp = 25;
		if (step >= 10 + baseStep && step <= 10 + baseStep + (temp - 1)) {
			int step1 = step - (10 + baseStep);
			// Counting before the test and resetting to 0 when a run opens makes runLength equal
			// the run's size when the next run opens.
			runLength++;

			if (LevelData.starPatternA[step1] != lastType) {
				// No run is open before the first entry, which lastType 0 marks.
				if (lastType != 0) {
					roundCountsA[runCount] = runLength;
					runCount++;
				}

				lastType = LevelData.starPatternA[step1];
				levelTypesA[typeCount] = lastType;
				runLength = 0;
				typeCount++;
			} else if (step1 == temp - 1) {
				// At the last entry the open run is closed without a new value; this extra
				// increment counts that entry.
				runLength++;
				roundCountsA[runCount] = runLength;
			}
		}

	}

	/**
	 * Same decoding as trackStarsA for world 2's pattern, read during steps 36 to 60.
	 */
	private static void trackStarsB(int baseStep, int step) {
		int temp = 25;
		if (step >= 36 + baseStep && step <= 36 + baseStep + (temp - 1)) {
			int step1 = step - (36 + baseStep);
			runLength++;

			if (LevelData.starPatternB[step1] != lastType) {
				if (lastType != 0) {
					roundCountsB[runCount] = runLength;
					runCount++;
				}

				lastType = LevelData.starPatternB[step1];
				levelTypesB[typeCount] = lastType;
				runLength = 0;
				typeCount++;
			} else if (step1 == temp - 1) {
				runLength++;
				roundCountsB[runCount] = runLength;
			}
		}

	}

	/**
	 * Same decoding as trackStarsA for world 3's pattern, read during steps 62 to 86.
	 */
	private static void trackStarsC(int baseStep, int step) {
		int temp = 25;
		if (step >= 62 + baseStep && step <= 62 + baseStep + (temp - 1)) {
			int step1 = step - (62 + baseStep);
			runLength++;

			if (LevelData.starPatternC[step1] != lastType) {
				if (lastType != 0) {
					roundCountsC[runCount] = runLength;
					runCount++;
				}

				lastType = LevelData.starPatternC[step1];
				levelTypesC[typeCount] = lastType;
				runLength = 0;
				typeCount++;
			} else if (step1 == temp - 1) {
				runLength++;
				roundCountsC[runCount] = runLength;
			}
		}
	}

	/**
	 * Same decoding as trackStarsA for world 4's pattern, which has 24 entries read during steps
	 * 88 to 111.
	 */
	private static void trackStarsD(int baseStep, int step) {
		int temp = 24;
		if (step >= 88 + baseStep && step <= 88 + baseStep + (temp - 1)) {
			int step1 = step - (88 + baseStep);
			runLength++;

			if (LevelData.starPatternD[step1] != lastType) {
				if (lastType != 0) {
					roundCountsD[runCount] = runLength;
					runCount++;
				}

				lastType = LevelData.starPatternD[step1];
				levelTypesD[typeCount] = lastType;
				runLength = 0;
				typeCount++;
			} else if (step1 == temp - 1) {
				runLength++;
				roundCountsD[runCount] = runLength;
			}
		}
	}

	/**
	 * Fills levelItems in world order, so each item lands at level minus 1.
	 */
	private static void buildLevelSprites() {
		levelItems = new ScrollMenu[levelCount];
		int levelIndex = 0;
		int lvIndex = 0;
		for (int index = 0; index < levelTypesA.length; index++) {
			buildLevelSprite(index, levelTypesA, levelIndex);
			levelIndex++;
		}

		for (int index = 0; index < levelTypesB.length; index++) {
			buildLevelSprite(index, levelTypesB, levelIndex);
			levelIndex++;
		}

		for (int index = 0; index < levelTypesC.length; index++) {
			buildLevelSprite(index, levelTypesC, levelIndex);
			levelIndex++;
		}

		for (int index = 0; index < levelTypesD.length; index++) {
			buildLevelSprite(index, levelTypesD, levelIndex);
			levelIndex++;
		}
	}

	/**
	 * One carousel item showing the type icon; its width is the icon plus both insets and 6
	 * pixels, and its height is what the menu asks for at that width.
	 */
	private static void buildLevelSprite(int index, int[] levelTypes,
			int levelIndex) {

		TileCursor spr = createTypeIcon(levelTypes[index]);

		levelItems[levelIndex] = new ScrollMenu();
		levelItems[levelIndex].addItem(1, 1, 3);

		if (spr != null) {

			levelItems[levelIndex].setItemLayout(0, 1, null, spr, 0);

			int width = spr.getSpan() + (2 * levelItems[levelIndex].getInsetX() + 6);
			int menuMaxH = GameCanvas.getCanvasHeight();
			int height = levelItems[levelIndex].getPreferredHeight(width, menuMaxH);
			levelItems[levelIndex].setSize(width, height);

			levelItems[levelIndex].setVisible(true);
		}
	}

	/**
	 * One star row per level, in the same order as buildLevelSprites; each starts hidden.
	 */
	private static void buildStarSprites() {
		starItems = new ScrollMenu[levelCount];
		int levelIndex = 0;
		int lvIndex = 0;
		for (int index = 0; index < starsA.length; index++) {
			buildStarSprite(index, starsA, levelIndex);
			levelIndex++;
		}

		for (int index = 0; index < starsB.length; index++) {
			buildStarSprite(index, starsB, levelIndex);
			levelIndex++;
		}

		for (int index = 0; index < starsC.length; index++) {
			buildStarSprite(index, starsC, levelIndex);
			levelIndex++;
		}

		for (int index = 0; index < starsD.length; index++) {
			buildStarSprite(index, starsD, levelIndex);
			levelIndex++;
		}
	}

	/**
	 * Shows the level's best rating as filled stars followed by empty ones, e.g. 3 gives three
	 * iconOk and two iconFail; a rating above 5 would index past the five slots.
	 */
	private static void buildStarSprite(int index, int[] starsX, int levelIndex) {
		starSprites = new TileCursor[5];
		for (int i = 0; i < starsX[index]; i++) {
			starSprites[i] = iconOk;
		}

		for (int i = starsX[index]; i < 5; i++) {
			starSprites[i] = iconFail;
		}

		starItems[levelIndex] = new ScrollMenu();
		starItems[levelIndex].addItem(1, 1, 3);
		starItems[levelIndex].setGridItemLayout(0, emptyStarValues, defaultStarValues,
				null, starSprites);

		int starWidth = iconOk.getSpan();
		int insetX = starItems[levelIndex].getInsetX();
		int spacing = 30;
		// Same width formula as load step 132, so lastFrameX lines up with this row's stars.
		int rowWidth = starWidth * 5 + 2 * insetX + 6;
		int width = rowWidth + spacing;
		int menuMaxH = GameCanvas.getCanvasHeight();
		int height = starItems[levelIndex].getPreferredHeight(width, menuMaxH);
		starItems[levelIndex].setSize(width, height);
		starItems[levelIndex].setVisible(false);
	}

	/**
	 * A single-item panel spanning the screen less 5 pixels on each side, as tall as the lock icon
	 * plus 10, centred vertically.
	 */
	private static void initMessagePanel() {
		messagePanel = new ScrollMenu();
		messagePanel.addItem(1, 0, 1);
		messagePanel.applyDefaultStyle();

		int menuHeight = iconStart.getFlags() + 10;
		int X = 5;
		int Y = (GameCanvas.getCanvasHeight() >> 1)
				- (menuHeight >> 1);
		int W = GameCanvas.getCanvasWidth() - 10;
		int H = menuHeight;
		messagePanel.setViewport(X, Y, W, H);
	}

	/**
	 * Releases what initLevel made: carousel items, strings, decoded tables and sprites. Star and
	 * unlock progress stay for saveState; initLevel must run again before update or paint.
	 */
	public static void stopLevel() {
		CarouselView.releaseItems();

		smallFont = null;
		xFont = null;
		levelName = null;
		levelNames = null;
		roundInfoText = null;
		stageText = null;
		goalLabel = null;
		buttonLabels = null;
		unusedStrings = null;
		levelTypesA = null;
		levelTypesB = null;
		levelTypesC = null;
		levelTypesD = null;
		roundCountsA = null;
		roundCountsB = null;
		roundCountsC = null;
		roundCountsD = null;
		if (messagePanel != null) {
			messagePanel.dispose();
			messagePanel = null;
		}
		if (fontSmall != null) {
			fontSmall.dispose();
			fontSmall = null;
		}
		if (fontMedium != null) {
			fontMedium.dispose();
			fontMedium = null;
		}
		if (fontLarge != null) {
			fontLarge.dispose();
			fontLarge = null;
		}
		if (fontAccent != null) {
			fontAccent.dispose();
			fontAccent = null;
		}
		if (iconHint != null) {
			iconHint.dispose();
			iconHint = null;
		}
		if (iconCoin != null) {
			iconCoin.dispose();
			iconCoin = null;
		}
		if (iconArrow != null) {
			iconArrow.dispose();
			iconArrow = null;
		}
		if (iconStart != null) {
			iconStart.dispose();
			iconStart = null;
		}
		if (iconEnd != null) {
			iconEnd.dispose();
			iconEnd = null;
		}
		if (iconOk != null) {
			iconOk.dispose();
			iconOk = null;
		}
		if (iconFail != null) {
			iconFail.dispose();
			iconFail = null;
		}
		if (levelItems != null) {
			for (int index = 0; index < levelItems.length; index++) {
				levelItems[index].dispose();
			}
			levelItems = null;
		}
		if (starItems != null) {
			for (int index = 0; index < starItems.length; index++) {
				starItems[index].dispose();

			}
			starItems = null;
		}
		if (starSprites != null) {
			for (int index = 0; index < starSprites.length; index++) {
				starSprites[index].dispose();
			}
			starSprites = null;
		}
	}

	/**
	 * Prepares a new visit: clears pending requests and the unlock animation, asks for a
	 * title-scroll restart, and records the current world so updateWorld sees no change on the
	 * first frame. Soft keys are rebuilt at once.
	 */
	public static void resetLevelVars() {
		stateCounterA = 0;
		stateCounterB = 0;
		playRequested = false;
		backRequested = false;
		unlockAllRequested = false;
		addStarsRequested = false;
		introScrollPending = false;
		unlockAnimating = false;
		titleScrollReset = true;
		lastWorld = world;
		hintWorld = -1;
		scrollPos = 0;
		ChallengeScreen.setRecordFlag(false);

		updateMenuState();

		menuDirty = false;
	}

	/**
	 * During the intro only key 14 is shown, which ends the intro in handleInput. Otherwise, when
	 * the carousel is not in state 3 and no award runs, key 13 (back) is shown, plus key 1 (play)
	 * with its overlay once the carousel is still and pointsNeeded is exactly 0.
	 */
	private static void updateMenuState() {
		GameCanvas.resetSoftKeys();
		if (introTimer <= 0 && !introScrollPending && !introScrolling) {
			if (introTimer <= 0 && CarouselView.getState() != 3
					&& starState == 0) {
				GameCanvas.showSoftKey(13, 0);

				if (!CarouselView.isAnimating() && pointsNeeded == 0) {
					GameCanvas.showSoftKey(1, 0);
					OverlayManager.setTarget(2, SoundManager.getInstance().fetchSprite(196839));
				}
			}
		} else {
			GameCanvas.showSoftKey(14, 0);
		}
	}

	public static int update(int dt) {
		// Soft keys are rebuilt only once the carousel is still or in state 3.
		if (menuDirty && (CarouselView.getState() == 3 || !CarouselView.isAnimating())) {
			updateMenuState();
			if (menuRefreshLock) {
				menuDirty = false;
				menuRefreshLock = true;
			}
		}

		// Requests are served one per frame in this order, each returning its code at once: 32 to
		// play, 34 to go back, 10 after a debug change.
		if (playRequested) {
			// Play needs the stage start of the selected level before resetLevel sets the stage.
			computeStageStart();

			resetLevel();

			OverlayManager.reset();

			paused = false;

			screen.startHole();
			return 32;
		}
		if (backRequested) {
			OverlayManager.reset();
			ChallengeScreen.setRecordFlag(true);
			paused = true;

			return 34;
		}
		if (unlockAllRequested) {
			unlockAll();

			return 10;
		}
		if (addStarsRequested) {
			addDebugStars();

			return 10;
		}

		// The delay counts down only until it expires; introScrollPending then starts the pass on
		// the same frame.
		if (!introScrollPending && introTimer > 0) {
			introTimer -= dt;
			if (introTimer <= 0) {
				introTimer = 0;

				introScrollPending = true;
			}
		}

		if (introScrollPending) {
			introScrollPending = false;

			introScrolling = true;
			menuDirty = true;

			// Scrolls from the last item to the first.
			CarouselView.startScroll(
					CarouselView.getItemCount(),
					1, CarouselView.SIZE_LARGE, false);

		}

		// The intro ends when that scroll stops, and the soft keys are rebuilt.
		if (introScrolling && !CarouselView.isAnimating()) {
			introScrolling = false;
			menuDirty = true;
		}

		CarouselView.update(dt);

		// World, lock state, game type and goal all follow the carousel's current item, which
		// changes as it scrolls.
		scrollPos = CarouselView.getScrollPos();
		currentLevel = CarouselView.getCurrentIndex();
		updateWorld();

		// While any stars are missing, setDragging(true, false) is applied every frame.
		pointsNeeded = getStarsMissing();

		if (pointsNeeded > 0 && !CarouselView.isDragging()) {
			CarouselView.setDragging(true, false);
		}

		updateGameType();

		// goal changes only when the carousel is still, never mid-scroll.
		if (!CarouselView.isAnimating()) {
			updateGoalValue();
		}

		updateLineText(dt);

		updateTextScroll(dt);

		// When the unlock animation ends, the award sequence finishes and the state returns to 0.
		if (unlockAnimating) {
			iconStart.advance(dt);
			if (iconStart.isFinished()) {
				unlockAnimating = false;
				iconStart.rewind(0);

				starsGained = 0;
				starState = 0;

				menuDirty = true;
			}
		}

		// Each filling star advances by the elapsed milliseconds, capped at the fill sprite's
		// frame total; paintRoundStars shows that value as its frame.
		if (starState == 2 || starState == 3) {
			for (int index = 0; index < animatedStars; index++) {
				starFrames[index] += dt;
				if (starFrames[index] > fillFrameCount) {
					starFrames[index] = fillFrameCount;
				}
			}
		}

		// A commit with stars gained starts a 500 ms pause that shows the old rating before
		// filling.
		if (starState == 0) {
			if (starsGained > 0) {
				starState = 1;
				starTimer = 500;

				menuDirty = true;
			}
		} else if (starState == 1) {
			if (starTimer > 0) {
				starTimer -= dt;
				if (starTimer <= 0) {
					starTimer = 0;

					starState = 2;
					animatedStars = 0;

				}
			}
		} else if (starState == 2) {
			// State 2 only runs the timer down here; paintRoundStars restarts it, adds stars, and
			// leaves for state 3 or 4, so this state depends on paint being called.
			if (starTimer > 0) {
				starTimer -= dt;
				if (starTimer <= 0) {
					starTimer = 0;

				}
			}
		} else if (starState == 3) {// fill stars
			// After the pause, a level with no earlier stars plays the stamp animation in state 4;
			// otherwise it goes on to state 5.
			if (starTimer > 0) {
				starTimer -= dt;
				if (starTimer <= 0) {
					starTimer = 0;
				}
			} else if (oldStars == 0) {
				starState = 4;
				iconEnd.rewind(0);
			} else {
				starState = 5;
			}
		} else if (starState == 4) {
			iconEnd.advance(dt);
			if (iconEnd.isFinished()) {
				starState = 5;
			}
		} else if (starState == 5) {
			// A pending skip ends the sequence, resets the selection to level 1 and hands control
			// to game state 8.
			if (skipRequested) {
				skipRequested = false;
				starsGained = 0;
				starState = 0;
				currentLevel = 1;
				skipDraw = true;
				GameStateController.setState(8);
				return 33;
			}
			// Picks the scroll: to the newly opened world (state 9), to the next level when it has
			// no stars and is open (7), or back to the first level of this world (8).
			if (worldUnlocked) {
				starState = 9;
			} else if (getNextLevelStars() == 0 && !isNextWorldLocked()) {
				starState = 7;
			} else {
				starState = 8;
			}
		} else if (starState == 6) {
			// Scrolls back one item, wrapping from 1 to the last.
			int currentIndex = CarouselView.getCurrentIndex();

			int nextIndex = currentIndex - 1;
			if (nextIndex < 1) {
				nextIndex = CarouselView.getItemCount();
			}

			CarouselView.startScroll(
					currentIndex, nextIndex, CarouselView.SIZE_SMALL, false);

			starState = 10;
		} else if (starState == 7) {
			int currentIndex = CarouselView.getCurrentIndex();

			// Wraps from the last item to 1, e.g. 20 to 1.
			int nextIndex = currentIndex + 1;
			if (nextIndex > CarouselView.getItemCount()) {
				nextIndex = 1;
			}

			CarouselView.startScroll(
					currentIndex, nextIndex, CarouselView.SIZE_SMALL, true);

			starState = 10;
		} else if (starState == 8) {

			int currentIndex = CarouselView.getCurrentIndex();

			int nextIndex = currentIndex + 1;
			// Returns to the first level of the world: 1, 6, 11 or 16.
			switch (world) {
			case 1:
				nextIndex = 1;
				break;
			case 2:
				nextIndex = 6;
				break;
			case 3:
				nextIndex = 11;
				break;
			case 4:
				nextIndex = 16;
				break;
			default:
				break;
			}

			CarouselView.startScroll(
					currentIndex, nextIndex, CarouselView.SIZE_SMALL, false);

			starState = 10;
		} else if (starState == 9) {

			int currentIndex = CarouselView.getCurrentIndex();

			int nextIndex = 0;
			// Targets the first level of the highest open world; with only world 1 open the target
			// stays 0.
			switch (highestUnlockedWorld()) {
			case 2:
				nextIndex = 6;
				break;
			case 3:
				nextIndex = 11;
				break;
			case 4:
				nextIndex = 16;
				break;
			default:
				break;
			}

			CarouselView.startScroll(
					currentIndex, nextIndex, CarouselView.SIZE_MEDIUM, true);

			starState = 10;
		} else if (starState == 10 && !unlockAnimating && !CarouselView.isAnimating()) {
			// Once the scroll ends, a pending unlock starts its animation and the unlockAnimating
			// branch above ends the sequence; otherwise it ends here.
			if (worldUnlocked) {
				worldUnlocked = false;
				unlockAnimating = true;
			}

			if (!unlockAnimating) {
				starsGained = 0;
				starState = 0;

				menuDirty = true;
			}
		}

		// -1 means stay on this screen.
		return -1;
	}

	private static void updateLineText(int dt) {
		// levelNames is indexed from 0, currentLevel from 1.
		levelName = levelNames[currentLevel - 1];

		// After a change of level the title restarts with a 1000 ms pause once the carousel stops.
		if (!CarouselView.isAnimating() && titleScrollReset) {
			titleScrollReset = false;
			titleScroll = 0;
			titleScrollDir = 1;
			titleScrollTimer = 1000;
		}

		titleScrollTimerTmp = titleScrollTimer;

		// The extra 6 pixels are twice the 3-pixel pad of paintHeader, so the overflow matches its
		// clip.
		int titleWidth = smallFont.getStringWidth(levelName) + 6;

		titleScrollTmp = titleScroll;
		titleScrollDirTmp = titleScrollDir;
		updateTitleScroll(dt, titleWidth, GameCanvas.getCanvasWidth());
		titleScroll = titleScrollTmp;
		titleScrollDir = titleScrollDirTmp;
		titleScrollTimer = titleScrollTimerTmp;
	}

	/**
	 * Moves the level name back and forth by one pixel every 40 ms when it is
	 * wider than the screen.
	 */
	private static void updateTitleScroll(int dt, int textWidth, int availableWidth) {
		titleScrollTmp = titleScroll;
		titleScrollDirTmp = titleScrollDir;
		// For a title width of 300 on a 240-pixel screen, overflow is 60 and the offset bounces
		// between -12 and 72; paintHeader draws negative offsets as 0 and caps at 60, so each end
		// holds for about 12 steps, 480 ms.
		int overflow = textWidth - availableWidth;
		if (overflow <= 0) {
			titleScrollTmp = 0;
		} else {
			int margin = 12;
			int minScroll = -margin;
			int maxScroll = overflow + margin;
			titleScrollTimerTmp -= dt;
			// Catches up one pixel per 40 ms elapsed, so a long frame moves several pixels; the
			// timer ends between 0 and 39.
			while (titleScrollTimerTmp < 0) {
				if (titleScrollDirTmp == 1) {
					titleScrollTmp++;
				} else {
					titleScrollTmp--;
				}

				// At an end the offset is clamped and the direction flips.
				if (titleScrollTmp > maxScroll) {
					titleScrollTmp = maxScroll;
					titleScrollDirTmp = 0;
				} else if (titleScrollTmp < minScroll) {
					titleScrollTmp = minScroll;
					titleScrollDirTmp = 1;
				}

				titleScrollTimerTmp += 40;
			}
		}
		titleScroll = titleScrollTmp;
		titleScrollDir = titleScrollDirTmp;
	}

	/**
	 * Same scrolling as the title for stageText, whose room is the screen less a space and the
	 * arrow icon.
	 */
	private static void updateTextScroll(int dt) {
		stageScrollTimerTmp = stageScrollTimer;
		stageScrollTmp = stageScroll;
		stageScrollDirTmp = stageScrollDir;
		int scrollWidth = GameCanvas.getCanvasWidth() - xFont.getStringWidth(" ")
				- iconArrow.getSpan();
		updateScroll(dt, stageInfoWidth, scrollWidth);

		stageScroll = stageScrollTmp;
		stageScrollDir = stageScrollDirTmp;
		stageScrollTimer = stageScrollTimerTmp;
	}

	/**
	 * Moves the stage text back and forth by one pixel every 40 ms when it is
	 * wider than the available space.
	 */
	private static void updateScroll(int dt, int textWidth, int availableWidth) {
		stageScrollTmp = stageScroll;
		stageScrollDirTmp = stageScrollDir;
		// This overflow equals the cap used in paintStageText, so the 12-pixel margins become
		// pauses at each end.
		int overflow = textWidth - availableWidth;
		if (overflow <= 0) {
			stageScrollTmp = 0;
		} else {
			int margin = 12;
			int minScroll = -margin;
			int maxScroll = overflow + margin;
			stageScrollTimerTmp -= dt;
			while (stageScrollTimerTmp < 0) {
				if (stageScrollDirTmp == 1) {
					stageScrollTmp++;
				} else {
					stageScrollTmp--;
				}

				if (stageScrollTmp > maxScroll) {
					stageScrollTmp = maxScroll;
					stageScrollDirTmp = 0;
				} else if (stageScrollTmp < minScroll) {
					stageScrollTmp = minScroll;
					stageScrollDirTmp = 1;
				}
				stageScrollTimerTmp += 40;
			}
		}

		stageScroll = stageScrollTmp;
		stageScrollDir = stageScrollDirTmp;
	}

	/**
	 * Title offset 0, growing, with a one-second pause before the first step.
	 */
	private static void resetScrollState() {
		titleScrollReset = false;
		titleScroll = 0;
		titleScrollDir = 1;
		titleScrollTimer = 1000;
	}

	/**
	 * Stage offset 0, growing, with a one-second pause before the first step.
	 */
	private static void resetTextState() {
		stageScroll = 0;
		stageScrollDir = 1;
		stageScrollTimer = 1000;
	}

	/**
	 * Unlocks every world and gives every level the full five stars.
	 */
	private static void unlockAll() {
		ChallengeScreen.setAllUnlocked(true);
		// roundTotal is rebuilt as the sum of every level's rounds, the value it reaches once each
		// level is cleared.
		roundTotal = 0;
		totalStars = levelCount * 5;
		// A gain of 5 starts the award animation on the next update that does not return early.
		starsGained = 5;
		int maxUnlockReward = 5;
		// Index 0, world 1, is already open.
		for (int index = 1; index < unlockedWorlds.length; index++) {
			unlockedWorlds[index] = 1;
		}
		for (int index = 0; index < starsA.length; index++) {
			starsA[index] = maxUnlockReward;
			roundTotal += roundCountsA[index];
		}
		for (int index = 0; index < starsB.length; index++) {
			starsB[index] = maxUnlockReward;
			roundTotal += roundCountsB[index];
		}
		for (int index = 0; index < starsC.length; index++) {
			starsC[index] = maxUnlockReward;
			roundTotal += roundCountsC[index];
		}
		for (int index = 0; index < starsD.length; index++) {
			starsD[index] = maxUnlockReward;
			roundTotal += roundCountsD[index];
		}
		// Pushes the new progress to MapScreen.
		applyStarData();
	}

	/**
	 * Commits debugStars as the selected level's best in the same order as finishRound:
	 * first-clear check, commit, total, then MapScreen.
	 */
	private static void addDebugStars() {
		checkStarCleared();

		setTargetAndCommit(debugStars);
		addGainedStars();

		applyStarData();
	}

	/**
	 * Hands the four star arrays and the total to MapScreen.updateSlots.
	 */
	private static void applyStarData() {
		MapScreen.updateSlots(starsA, starsB, starsC, starsD, totalStars);
	}

	/**
	 * Starts the selected level at its first stage and round. It needs stageStart from
	 * computeStageStart and the current gameType and goal, which updateBonusValue reads, then
	 * resets the board session.
	 */
	public static void resetLevel() {
		attemptCount = 1;
		stage = stageStart;

		updateBonusValue();
		resetRoundStats();
		screen.getBoardView().initSession();
	}

	public static void paint(Graphics g) {
		// Nothing is drawn while a debug request is pending, and a skip suppresses exactly one
		// frame before skipDraw is cleared.
		if (!skipDraw && !unlockAllRequested && !addStarsRequested) {
			int screenWidth = GameCanvas.getCanvasWidth();
			GameCanvas.getCanvasHeight();
			int offsetX = 0;
			int offsetY = 0;

			paintBackground(g);
			CarouselView.paintItems(g);

			// During award states 1 to 3 the animated star row replaces the carousel's own star
			// rows.
			if (starState != 1 && starState != 2 && starState != 3) {
				CarouselView.paintSecondaryItems(g);
			} else {
				paintRoundStars(g);
			}

			int d = screenWidth >> 1;

			paintHeader(g, smallLineHeight >> 3);

			// Star total, stage line and goal are hidden during the intro.
			if (introTimer <= 0 && !introScrolling) {
				// Two text lines above the top of the background, plus 3 pixels.
				int starTotalY = backgroundY - (fontSmall.getFlags() >> 1) - 2 * largeLineHeight + 3;

				// Shifting the text centre left by half the coin width and drawing the coin just
				// past the text's right end centres text and icon together.
				int starTotalX = (screenWidth >> 1) - (iconCoin.getSpan() >> 1);
				xFont.drawString(g, roundInfoText, starTotalX, starTotalY, 16 | 1);

				int iconX = starTotalX + (roundInfoWidth >> 1);

				int iconY = starTotalY + (xFont.getLineHeight() >> 1);
				iconCoin.drawAt(iconX, iconY);

				paintStageText(g, iconY - (xFont.getLineHeight() >> 1) + largeLineHeight);

				if (!CarouselView.isAnimating()) {
					// The goal line sits half a text line above the top of the star row.
					int boundaryY = starRowY - starHeight - (largeLineHeight >> 1);
					xFont.drawString(g, new StringBuffer().append(goal).append(" ").append(goalLabel).toString(),
							screenWidth >> 1, boundaryY - 0, 16 | 1);
				}
			}

			// The stamp is shown still on a level with stars when idle, still during an award for
			// a level that had stars, and animated in state 4 on a first clear.
			if (getCurrentStarValue() > 0 && !CarouselView.isAnimating() && starState == 0) {
				paintClearedStamp(g, false);
			} else if (starState != 0 && oldStars > 0) {
				paintClearedStamp(g, false);
			} else if (starState != 0 && oldStars == 0 && starState == 4) {
				paintClearedStamp(g, true);
			}

			// The lock message shows for a locked world after the intro, and for the world being
			// opened until its unlock animation ends.
			if (pointsNeeded > 0 && introTimer <= 0 && !introScrollPending && !introScrolling
					|| worldUnlocked && unlockedWorld == world || unlockAnimating) {
				paintInfo(g);

				if (!worldUnlocked && !unlockAnimating) {
					paintLockMessage(g, false);
				} else {
					paintLockMessage(g, true);
				}
			}

			// Carousel arrows appear only when no award runs and the intro delay is over.
			if (starState == 0 && introTimer <= 0) {
				CarouselView.paintArrows(g, false);
			}
		} else if (skipDraw) {
			skipDraw = false;
		}
	}

	/**
	 * Draws the level name at the top, scrolled within a clip when it does not
	 * fit the screen.
	 */
	private static void paintHeader(Graphics g, int headerY) {
		if (levelName != null) {
			int pad = 3;
			int screenWidth = GameCanvas.getCanvasWidth();
			int textW = smallFont.getStringWidth(levelName);
			int x = (screenWidth >> 1) - (textW >> 1);
			boolean fits = textW <= screenWidth - pad * 2;

			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();

			if (!fits) {
				// Moves x from the centred position to the left pad: for a 300-pixel name on a
				// 240-pixel screen, 120 - 150 = -30, then +30 + 3 = 3.
				x += (textW - screenWidth >> 1) + pad;
				int clipRight = clipX + clipWidth;
				int clipBottom = clipY + clipHeight;
				int newClipX = Math.max(clipX, x);
				int newClipY = Math.max(clipY, headerY);
				// Clips to the padded screen width and one line of height, within the existing
				// clip.
				g.setClip(newClipX, newClipY,
						Math.max(newClipX, Math.min(clipRight, x + (screenWidth - pad * 2))) - newClipX,
						Math.max(newClipY, Math.min(clipBottom, headerY + smallFont.getLineHeight())) - newClipY);

				// Negative offsets draw as 0 and larger ones are capped at the overflow, so the
				// scroll pauses at both ends.
				if (titleScroll >= 0) {
					x -= Math.min(textW - (screenWidth - (pad << 1)), titleScroll);
				}
			}

			smallFont.drawString(g, levelName, x, 1, 16 | 4);
			// Restores the caller's clip.
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}

	}

	/**
	 * Draws the stage text followed by the arrow icon; scrolls the text when it
	 * does not fit.
	 */
	private static void paintStageText(Graphics g, int stageY) {
		if (stageText != null) {
			int pad = 3;
			int screenWidth = GameCanvas.getCanvasWidth();
			int spaceWidth = xFont.getStringWidth(" ");
			int stageTextTotalW = xFont.getStringWidth(stageText) + spaceWidth + iconArrow.getSpan();
			int x = (screenWidth >> 1) - (stageTextTotalW >> 1) - (spaceWidth + iconArrow.getSpan() >> 1);
			boolean fits = stageTextTotalW <= screenWidth - pad * 2;

			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			// When it fits, the text is centred half an arrow width left of the screen centre and
			// the arrow is placed just past its end.
			if (fits) {
				int stageTextW = ChallengeScreen.measureText(new StringBuffer().append(stageText).append(" ")
						.toString(), xFont) + iconArrow.getSpan();
				int stageTextX = (screenWidth >> 1) - (iconArrow.getSpan() >> 1);
				xFont.drawString(g, stageText, stageTextX, stageY, 16 | 1);
				iconArrow.drawAt(stageTextX + (stageTextW >> 1), stageY + (iconArrow.getFlags() >> 1));

			} else {
				// Otherwise the text starts at the left pad and is clipped short of the space and
				// arrow, which stay fixed at the right edge.
				x = pad;
				int clipRight = clipX + clipWidth;
				int clipBottom = clipY + clipHeight;
				int newClipX = Math.max(clipX, x);
				int newClipY = Math.max(clipY, stageY);
				g.setClip(newClipX, newClipY,
						Math.max(newClipX, Math.min(clipRight, x + (screenWidth - pad * 2 - spaceWidth
								- iconArrow.getSpan()))) - newClipX,
						Math.max(newClipY, Math.min(clipBottom, stageY + xFont.getLineHeight())) - newClipY);
				// Same pauses at both ends as the title.
				if (stageScroll >= 0) {
					x -= Math.min(stageTextTotalW - (screenWidth - (pad << 1)), stageScroll);
				}

				xFont.drawString(g, stageText, x, stageY, 16 | 4);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				int arrowX = screenWidth - pad - (iconArrow.getSpan() >> 1);
				iconArrow.drawAt(arrowX, stageY + (iconArrow.getFlags() >> 1));
			}
		}

	}

	/**
	 * Draws the message panel and then a border around where it was last drawn.
	 */
	private static void paintInfo(Graphics g) {
		messagePanel.paint(g);
		int X = messagePanel.getLastX();
		int Y = messagePanel.getLastY();
		int W = messagePanel.getWidth();
		int H = messagePanel.getHeight();

		screen.drawBorder(g, X, Y, W, H);
	}

	/**
	 * Lays the message out left to right using widths from buildButtons, moving posX by half of
	 * each element plus a space gap so each is drawn at its centre. Text sits half a line higher
	 * than icons so both share a middle line. With unlocking set, only the lock icon is drawn,
	 * centred, while its animation plays.
	 */
	private static void paintLockMessage(Graphics g, boolean unlocking) {
		int emWidth = xFont.getCharWidth(' ');

		int unit_1 = 0;
		int startX = 0;

		int sw = GameCanvas.getCanvasWidth();
		int sh = GameCanvas.getCanvasHeight();
		if (unlocking) {
			iconStart.draw(g, sw >> 1, sh >> 1);
		} else if (!ChallengeScreen.isGameFlagG() && !ChallengeScreen.isGameFlagH()
				&& !ChallengeScreen.isGameFlagI()) {
			// Worlds 2 to 4 use labels 0 to 2.
			int labelIndex = 0;
			switch (world) {
			case 2:
				labelIndex = 0;
				break;
			case 3:
				labelIndex = 1;
				break;
			case 4:
				labelIndex = 2;
				break;
			default:
				break;
			}

			int posY = sh >> 1;
			// The message's left edge plus half the icon gives the icon centre, e.g. 120 - 70 + 8
			// = 58 for a 140-pixel message and a 16-pixel icon.
			int posX = (sw >> 1) - (buttonWidths[labelIndex] >> 1) + (iconStart.getSpan() >> 1);

			// draw start icon
			iconStart.draw(g, posX, posY);

			posX += (iconStart.getSpan() >> 1) + emWidth + (labelWidths[labelIndex] >> 1);
			posY -= (largeLineHeight >> 1);

			// draw text label
			xFont.drawString(g, buttonLabels[labelIndex], posX, posY, 16 | 1);

			posX += (labelWidths[labelIndex] >> 1) + emWidth + (iconHint.getSpan() >> 1);
			posY += (largeLineHeight >> 1);

			// draw hint icon
			iconHint.draw(g, posX, posY);
		} else {
			int labelIndex = 0;
			switch (world) {
			case 2:
				labelIndex = 0;
				break;
			case 3:
				labelIndex = 1;
				break;
			case 4:
				labelIndex = 2;
				break;
			default:
				break;
			}

			int posY = sh >> 1;
			int posX = (sw >> 1) - (buttonWidths[labelIndex] >> 1) + (iconStart.getSpan() >> 1);

			// draw start icon
			iconStart.draw(g, posX, posY);

			posX += (iconStart.getSpan() >> 1) + emWidth + (labelWidths[labelIndex] >> 1);
			posY -= (largeLineHeight >> 1);

			// draw text label
			xFont.drawString(g, buttonLabels[labelIndex], posX, posY, 16 | 1);

			// advance posX again (for ok icon)
			posX += (labelWidths[labelIndex] >> 1) + emWidth + (iconOk.getSpan() >> 1);
			posY += (largeLineHeight >> 1);

			// draw ok icon
			iconOk.draw(g, posX, posY);

			// advance posX again (for second text)
			posX += (iconOk.getSpan() >> 1) + emWidth + (labelWidths[3] >> 1);
			posY -= (largeLineHeight >> 1);

			// draw second text label
			xFont.drawString(g, buttonLabels[3], posX, posY, 16 | 1);
		}
	}

	/**
	 * Draws iconEnd against the background centre; unless animate is set it calls rewind(3) first,
	 * so only the state 4 animation advances it.
	 */
	private static void paintClearedStamp(Graphics g, boolean animate) {
		int stampX = (GameCanvas.getCanvasWidth() >> 1) - (fontSmall.getSpan() >> 1);
		int stampY = backgroundY - (fontSmall.getFlags() >> 1);

		if (!animate) {
			iconEnd.rewind(3);
		}
		iconEnd.draw(g, stampX, stampY);

	}

	/**
	 * Draws the world background; while the carousel scrolls across a world
	 * boundary, the two neighbouring backgrounds are drawn side by side.
	 */
	private static void paintBackground(Graphics g) {
		int screenWidth = GameCanvas.getCanvasWidth();

		int stopOffset = 0;
		int wrapOffset = 0;
		boolean isTransition = false;

		TileCursor frontStar = null;
		TileCursor backStar = null;

		if (CarouselView.getState() == 2) {
		}

		// These tests expect positionOf to fall as the index grows: between levels 5 and 6,
		// scrollPos lies between positionOf(6) and positionOf(5).
		if (CarouselView.isAnimating()) {
			if ((currentLevel == 5 || currentLevel == 6) && scrollPos < CarouselView.positionOf(5)
					&& scrollPos > CarouselView.positionOf(6)) {
				isTransition = true;
				frontStar = fontSmall;
				backStar = fontMedium;
				stopOffset = CarouselView.positionOf(5);
			} else if ((currentLevel == 10 || currentLevel == 11) && scrollPos < CarouselView.positionOf(10)
					&& scrollPos > CarouselView.positionOf(11)) {
				isTransition = true;
				frontStar = fontMedium;
				backStar = fontLarge;
				stopOffset = CarouselView.positionOf(10);
			} else if ((currentLevel == 15 || currentLevel == 16) && scrollPos < CarouselView.positionOf(15)
					&& scrollPos > CarouselView.positionOf(16)) {
				isTransition = true;
				frontStar = fontLarge;
				backStar = fontAccent;
				stopOffset = CarouselView.positionOf(15);
			} else if (currentLevel == levelCount || currentLevel == 1) {
				// wrapping between the last and the first level
				int firstItemStop = CarouselView.getStartPos();
				int wrapDistance = CarouselView.getWrapDistance();
				// Beyond the first item's range, the world 1 background is drawn shifted by the
				// wrap offset with world 4's one screen to its left, and nothing else is drawn
				// here.
				if (scrollPos < firstItemStop || scrollPos > 0) {
					if (scrollPos > 0) {
						wrapOffset = scrollPos;
					} else if (scrollPos < 0) {
						wrapOffset = scrollPos + wrapDistance;
					}
					int x = (screenWidth >> 1) + wrapOffset;
					fontSmall.draw(g, x, backgroundY);
					fontAccent.draw(g, x - screenWidth, backgroundY);
					return;
				}
				if (CarouselView.getDirection() == 1 && scrollPos == firstItemStop - (screenWidth >> 1)) {
					stopOffset = -(scrollPos - firstItemStop);
				}

				if (CarouselView.getDirection() == 2) {
					if (currentLevel == levelCount && scrollPos < CarouselView.positionOf(levelCount)) {
						isTransition = true;
						frontStar = fontAccent;
						backStar = fontSmall;
						stopOffset = CarouselView.positionOf(levelCount);
					} else if (currentLevel == 1 && scrollPos > 0) {
						isTransition = true;
						frontStar = fontSmall;
						backStar = fontAccent;
						wrapOffset = scrollPos;
					}
				} else if (CarouselView.getDirection() == 1) {
					if (currentLevel == levelCount && scrollPos < CarouselView.positionOf(levelCount)) {
						isTransition = true;
						frontStar = fontAccent;
						backStar = fontSmall;
						stopOffset = CarouselView.positionOf(levelCount);
					} else if (currentLevel == 1
							&& (scrollPos > 0 || scrollPos < CarouselView.positionOf(levelCount))) {
						isTransition = true;
						frontStar = fontSmall;
						backStar = fontAccent;
						if (scrollPos < 0) {
							int maxPos = CarouselView.positionOf(levelCount);
							wrapOffset = -(scrollPos - maxPos);
						} else {
							wrapOffset = scrollPos;
						}
					}
				}
			}
		}

		// A transition draws the outgoing background moved by the distance scrolled from its stop
		// and the incoming one a screen to its right; a wrap puts the second one a screen to the
		// left. With scrollPos 30 below stopOffset on a 240-pixel screen, they land at 90 and 330.
		if (isTransition) {
			if (wrapOffset == 0) {
				int x = (screenWidth >> 1) + (scrollPos - stopOffset);
				frontStar.draw(g, x, backgroundY);
				backStar.draw(g, x + screenWidth, backgroundY);
			} else {
				int x = (screenWidth >> 1) + wrapOffset;
				frontStar.draw(g, x, backgroundY);
				backStar.draw(g, x - screenWidth, backgroundY);
			}
		} else {
			// Outside transitions the selected world's background is centred.
			switch (world) {
			case 1:
				frontStar = fontSmall;
				break;
			case 2:
				frontStar = fontMedium;
				break;
			case 3:
				frontStar = fontLarge;
				break;
			case 4:
				frontStar = fontAccent;
				break;
			default:
				break;
			}
			frontStar.draw(g, screenWidth >> 1, backgroundY);
		}
	}

	/**
	 * Draws the row of five stars while newly earned stars are being filled in.
	 */
	private static void paintRoundStars(Graphics g) {
		TileCursor starOn = SoundManager.getInstance().getSprite(196856, false);
		TileCursor starFill = SoundManager.getInstance().getSprite(262214, false);

		TileCursor starOff = SoundManager.getInstance().getSprite(196857, false);

		starFill.seek(0);
		int starWidth = starOn.getSpan();
		int starX = lastFrameX;
		int starY = starRowY - 0;
		// Stars are spaced by their width plus 6 pixels, starting at lastFrameX.
		int paddingXTotal = 6;
		// State 1 shows the old rating only: filled stars, then empty ones.
		if (starState == 1) {
			for (int index = 0; index < oldStars; index++) {
				starOn.draw(g, starX, starY);
				starX += starWidth + paddingXTotal;
			}
			for (int index = 0; index < 5 - oldStars; index++) {
				starOff.draw(g, starX, starY);
				starX += starWidth + paddingXTotal;
			}
		} else if (starState == 2 || starState == 3) {
			// Each time the 500 ms timer runs out in state 2, one filling star is added until old
			// plus new stars equal bestStars; then state 4 follows for a level with no earlier
			// stars, else 3. E.g. old 1, best 3: stars are added at 0 and 500 ms, and at 1000 ms
			// the state becomes 3.
			if (starState == 2 && starTimer == 0) {
				starTimer = 500;
				if (oldStars + animatedStars == bestStars) {
					if (oldStars == 0) {
						starState = 4;
					} else {
						starState = 3;
					}
				} else {
					animatedStars++;
				}
			}
			for (int index = 0; index < oldStars; index++) {
				starOn.draw(g, starX, starY);
				starX += starWidth + paddingXTotal;
			}
			for (int index = 0; index < animatedStars; index++) {
				// Each filling star shows the frame stored in starFrames.
				starFill.seek(starFrames[index]);
				starFill.draw(g, starX, starY);
				starX += starWidth + paddingXTotal;
			}
			for (int index = 0; index < 5 - oldStars - animatedStars; index++) {
				starOff.draw(g, starX, starY);
				starX += starWidth + paddingXTotal;
			}
		}
	}

	/**
	 * Fixed denominator of the stage line.
	 */
	private static int getStageDuration() {
		return 99;
	}

	public static void handleInput(int input, int param) {
		int keyCode = GameCanvas.mapKeyCode(input);
		// Normal input is taken only after the intro delay and outside a state 3 carousel
		// animation; otherwise only the intro-ending keys below act.
		if (introTimer <= 0 && (!CarouselView.isAnimating() || CarouselView.getState() != 3)) {
			// Play comes from soft key 1 (param 3) or key code 53 while soft-key slot 1 is shown,
			// and is ignored while the carousel moves.
			if (param == 3 && input == 1 || param == 0 && keyCode == 53 && GameCanvas.getSoftKeyId(1) != -1) {
				if (!CarouselView.isAnimating()) {
					playRequested = true;
				}
			} else if (param == 3 && input == 13) {
				backRequested = true;
			} else if (param == 0) {
				// Key presses are ignored while an award runs.
				if (starState == 0) {
					// Key codes 52 and 54 move the carousel; any other key is a debug key when
					// enabled.
					if (keyCode != 52 && keyCode != 54) {
						// Input 48 opens everything; inputs 49, 50 and 51 commit 1, 3 or 5 stars,
						// and only when no stars are missing for the selected world.
						if (param == 0 && debugKeysEnabled) {
							if (input == 48) {
								unlockAllRequested = true;
							} else if (pointsNeeded <= 0) {
								if (input == 49) {
									debugStars = 1;
									addStarsRequested = true;
								} else if (input == 50) {
									debugStars = 3;
									addStarsRequested = true;
								} else if (input == 51) {
									debugStars = 5;
									addStarsRequested = true;
								}
							}
						}
					} else {
						// After a move, the overlay is cleared, the soft keys rebuilt and the
						// title scroll restarted.
						CarouselView.handleKey(input, param);
						OverlayManager.reset();
						updateMenuState();
						menuDirty = true;
						titleScrollReset = true;
					}
				}
			} else if (param == 1) {
				CarouselView.handleKey(input, param);
			}
		} else if (param == 3 && input == 14 || param == 0 && keyCode == 53) {
			// Ends the intro at once: the carousel resets to index 0 and the pending scroll is
			// cancelled.
			CarouselView.resetState();
			CarouselView.setIndexPosition(0);
			introTimer = 0;
			introScrollPending = false;
			introScrolling = false;
			menuDirty = true;
		}
	}

	/**
	 * True only if every level of all four worlds has at least one star; later worlds are skipped
	 * once a zero is found.
	 */
	public static boolean allStarsFilled() {
		boolean res = true;
		for (int index = 0; index < starsA.length; index++) {
			if (starsA[index] == 0) {
				res = false;
			}
		}
		if (res) {
			for (int index = 0; index < starsB.length; index++) {
				if (starsB[index] == 0) {
					res = false;
				}
			}
		}
		if (res) {
			for (int index = 0; index < starsC.length; index++) {
				if (starsC[index] == 0) {
					res = false;
				}
			}
		}
		if (res) {
			for (int index = 0; index < starsD.length; index++) {
				if (starsD[index] == 0) {
					res = false;
				}
			}
		}
		return res;

	}

	/**
	 * Stars needed to open the first locked world: 10 for world 2, 30 for world 3, 50 for world 4;
	 * 0 once all three are open. The first locked entry decides.
	 */
	public static int getNextWorldThreshold() {
		if (unlockedWorlds[1] == 0) {
			return 10;
		}
		if (unlockedWorlds[2] == 0) {
			return 30;
		}
		if (unlockedWorlds[3] == 0) {
			return 50;
		}

		return 0;
	}

	/**
	 * Stars still needed to open the selected world, e.g. 30 - 22 = 8 for a locked world 3; 0 for
	 * world 1 or an open world. A locked world whose threshold is already reached gives 0 or less
	 * until tryUnlockWorld runs.
	 */
	public static int getStarsMissing() {
		int result = 0;
		switch (world) {
		case 2:
			if (unlockedWorlds[1] == 0) {
				result = 10 - totalStars;
			}
			break;
		case 3:
			if (unlockedWorlds[2] == 0) {
				result = 30 - totalStars;
			}
			break;
		case 4:
			if (unlockedWorlds[3] == 0) {
				result = 50 - totalStars;
			}
			break;
		default:
			break;
		}

		return result;
	}

	/**
	 * Same count as getStarsMissing for a given world instead of the selected one; buildButtons
	 * puts it in the lock labels.
	 */
	public static int getStarsForWorld(int targetWorld) {
		int result = 0;
		switch (targetWorld) {
		case 2:
			if (unlockedWorlds[1] == 0) {
				result = 10 - totalStars;
			}
			break;
		case 3:
			if (unlockedWorlds[2] == 0) {
				result = 30 - totalStars;
			}
			break;
		case 4:
			if (unlockedWorlds[3] == 0) {
				result = 50 - totalStars;
			}
			break;
		default:
			break;
		}

		return result;
	}

	/**
	 * Clears the level's rating totals before the level starts.
	 */
	private static void resetRoundStats() {
		roundStars = 0;
		starSum = 0;
		bestStars = 0;
	}

	/**
	 * The next updateStars uses val as the rating and then clears the override.
	 */
	public static void setStarOverride(int val) {
		starOverride = val;
	}

	public static int getRoundStars() {
		return roundStars;
	}

	/**
	 * Rates the finished round with 0 to 5 stars according to the game type.
	 */
	public static void updateStars() {
		RaceGameEngine engine = screen.getBoardView();

		int starResult = 0;
		int rolls = engine.getStrokes();
		int allRolls = engine.getStrokeLimit();
		// An override replaces the rules once and is then cleared.
		if (starOverride != -1) {
			starResult = starOverride;
			starOverride = -1;
		} else {
			switch (gameType) {
			case 1:
				// Type 1: fewer strokes rate higher, 5 stars for one stroke down to 1 star for
				// five, 0 beyond.
				if (rolls > 5) {
					starResult = 0;
				} else if (rolls == 5) {
					starResult = 1;
				} else if (rolls == 4) {
					starResult = 2;
				} else if (rolls == 3) {
					starResult = 3;
				} else if (rolls == 2) {
					starResult = 4;
				} else if (rolls == 1) {
					starResult = 5;
				}
				break;
			case 2: {
				// Type 2: rated by seconds left: 1 to 9 gives 1, then one more star per 10
				// seconds, up to 5 at 40 or more; 0 seconds gives 0.
				int score = engine.getSecondsLeft();
				if (score == 0) {
					starResult = 0;
				} else if (score > 0 && score < 5) {
					starResult = 1;
				} else if (score >= 5 && score < 10) {
					starResult = 1;
				} else if (score >= 10 && score < 20) {
					starResult = 2;
				} else if (score >= 20 && score < 30) {
					starResult = 3;
				} else if (score >= 30 && score < 40) {
					starResult = 4;
				} else if (score >= 40) {
					starResult = 5;
				}

				break;
			}
			case 3:
				// Type 3: 5 stars for at most one stroke, otherwise 0.
				if (rolls > 1) {
					starResult = 0;
				} else {
					starResult = 5;
				}
				break;
			case 4: {
				// Type 4: rated by items collected: 14 gives 5, and each two fewer takes a star,
				// down to 0 below 6.
				int movesUsed = screen.getBoardView().getItemsCollected();

				if (movesUsed == 14) {
					starResult = 5;
				} else if (movesUsed >= 12) {
					starResult = 4;
				} else if (movesUsed >= 10) {
					starResult = 3;
				} else if (movesUsed >= 8) {
					starResult = 2;
				} else if (movesUsed >= 6) {
					starResult = 1;
				} else {
					starResult = 0;
				}
				break;
			}
			case 5:
				// Type 5: rated against the stroke limit: over it 0, at it 1, one stroke 5, and in
				// between from the table for limits 3 to 7, e.g. limit 5 and 3 strokes give 3.
				// Other limits give 0 in between.
				if (rolls > allRolls) {
					starResult = 0;
				} else if (rolls == allRolls) {
					starResult = 1;
				} else if (rolls == 1) {
					starResult = 5;
				} else {
					switch (allRolls) {
					case 3:
						if (rolls == 2) {
							starResult = 3;
						}
						break;
					case 4:
						if (rolls == 2) {
							starResult = 4;
						} else if (rolls == 3) {
							starResult = 2;
						}
						break;
					case 5:
						if (rolls == 2) {
							starResult = 4;
						} else if (rolls == 3) {
							starResult = 3;
						} else if (rolls == 4) {
							starResult = 2;
						}
						break;
					case 6:
						if (rolls == 2) {
							starResult = 4;
						} else if (rolls == 3) {
							starResult = 3;
						} else if (rolls == 4) {
							starResult = 2;
						} else if (rolls == 5) {
							starResult = 1;
						}
						break;
					case 7:
						if (rolls == 2) {
							starResult = 4;
						} else if (rolls == 3) {
							starResult = 3;
						} else if (rolls == 4) {
							starResult = 2;
						} else if (rolls == 5) {
							starResult = 2;
						} else if (rolls == 6) {
							starResult = 1;
						}
						break;
					default:
						break;
					}
				}
				break;
			default:
				break;
			}
		}

		roundStars = starResult;

		// starSum collects the level's ratings for the average taken at the last round.
		starSum += roundStars;

		// On the last round the level result is set: the hole-in-one count for type 3, the average
		// otherwise.
		if (attemptCount == goal) {
			if (gameType == 3) {
				bestStars = screen.getBoardView().getHolesInOne();
			} else {
				computeRoundBest();
			}
		}
	}

	/**
	 * Averages the level's ratings in thousandths: 11 stars over 3 rounds gives 11000 / 3 = 3666.
	 * An average below 1 has fewer than four digits and scores 0; otherwise the digits go to
	 * ChallengeScreen, counter 0 is incremented when the second digit is above 4, and digit 0
	 * becomes bestStars. goal must not be 0.
	 */
	private static void computeRoundBest() {
		int bestVal = starSum * 1000 / goal;

		int digitCount = 0;
		int x = bestVal;

		while (x > 0) {
			x /= 10;
			digitCount++;
		}

		if (digitCount < 4) {
			bestStars = 0;
		} else {
			ChallengeScreen.setDigits(bestVal, digitCount);
			if (ChallengeScreen.getDigit(1) > 4) {
				ChallengeScreen.incrementCounter(0);
			}

			bestStars = ChallengeScreen.getDigit(0);
		}

	}

	public static int getBestScore() {
		return bestStars;
	}

	/**
	 * Stores bestStars as the selected level's rating only if it beats the old value, keeping the
	 * old value in oldStars and the difference in starsGained, e.g. old 2 and best 4 give 2 and 2.
	 * An equal or lower result leaves starsGained 0, so no award runs. Fill animation values are
	 * reset either way.
	 */
	private static void commitRoundResult() {
		starsGained = 0;
		int best = GameLevelController.bestStars;

		switch (world) {
		case 1: {
			int levelIndex = currentLevel - 1;
			if (best > starsA[levelIndex]) {
				int oldStarValue = starsA[levelIndex];
				oldStars = starsA[levelIndex];
				starsGained = best - oldStarValue;
				starsA[levelIndex] = best;
			}
			break;
		}
		case 2: {
			int levelIndex = currentLevel - 5 - 1;
			if (best > starsB[levelIndex]) {
				int oldStarValue = starsB[levelIndex];
				oldStars = starsB[levelIndex];
				starsGained = best - oldStarValue;
				starsB[levelIndex] = best;
			}
			break;
		}
		case 3: {
			int levelIndex = currentLevel - 5 - 5 - 1;
			if (best > starsC[levelIndex]) {
				int oldStarValue = starsC[levelIndex];
				oldStars = starsC[levelIndex];
				starsGained = best - oldStarValue;
				starsC[levelIndex] = best;
			}
			break;
		}
		case 4: {
			int levelIndex = currentLevel - 5 - 5 - 5 - 1;
			if (best > starsD[levelIndex]) {
				int oldStarValue = starsD[levelIndex];
				oldStars = starsD[levelIndex];
				starsGained = best - oldStarValue;
				starsD[levelIndex] = best;
			}
			break;
		}
		default:
			break;
		}

		for (int index = 0; index < 5; index++) {
			starFrames[index] = 0;
		}
	}

	/**
	 * Commits a given rating as if the level had produced it.
	 */
	private static void setTargetAndCommit(int stars) {
		bestStars = stars;
		commitRoundResult();
	}

	/**
	 * Applies a level result of at least one star: the first-clear bonus to roundTotal is checked
	 * while the old rating is still stored, then commit, total and MapScreen.
	 */
	public static void finishRound() {
		if (bestStars > 0) {
			checkStarCleared();

			commitRoundResult();
			addGainedStars();
			applyStarData();
		}
	}

	/**
	 * goal is the selected level's round count, e.g. level 7 reads roundCountsB[1].
	 */
	private static void updateGoalValue() {
		switch (world) {
		case 1:
			goal = roundCountsA[currentLevel - 1];
			break;
		case 2:
			goal = roundCountsB[currentLevel - 5 - 1];
			break;
		case 3:
			goal = roundCountsC[currentLevel - 5 - 5 - 1];
			break;
		case 4:
			goal = roundCountsD[currentLevel - 5 - 5 - 5 - 1];
			break;
		default:
			break;
		}
	}

	/**
	 * goal times 5 for type 1, times 1 for type 3, 0 for other types.
	 */
	public static int getPointsPerStar() {
		int mult = 0;
		if (gameType == 1) {
			mult = 5;
		} else if (gameType == 3) {
			mult = 1;
		}

		return goal * mult;
	}

	/**
	 * Type 2 levels get 50 bonus points per round, e.g. 150 for three rounds; other types 0.
	 */
	private static void updateBonusValue() {
		if (gameType == 2) {
			bonusPoints = goal * 50;
		} else {
			bonusPoints = 0;
		}
	}

	public static int getRoundTimeLimit() {
		return 50;
	}

	/**
	 * Computes the number of the first stage of the current level.
	 */
	private static void computeStageStart() {
		int endCount = 1;
		// Adds the round counts of all earlier levels to 1: if levels 1 and 2 have 3 and 4 rounds,
		// level 3 starts at stage 8.
		for (int index = 1; index < currentLevel; index++) {
			if (index <= 5) {
				endCount += roundCountsA[index - 1];
			} else if (index > 5 && index <= 10) {
				endCount += roundCountsB[index - 1 - 5];
			} else if (index > 5 && index <= 15) {
				endCount += roundCountsC[index - 1 - 5 - 5];
			} else if (index > 5 && index <= 20) {
				endCount += roundCountsD[index - 1 - 5 - 5 - 5];
			}

		}

		stageStart = endCount;
	}

	/**
	 * Opens the first locked world once totalStars reaches its threshold, e.g. 12 stars with world
	 * 2 locked opens world 2, and flags the award sequence to scroll there. At most one world
	 * opens per call; false when none can.
	 */
	public static boolean tryUnlockWorld() {
		int scoreReq = getNextWorldThreshold();

		if (scoreReq != 0 && totalStars >= scoreReq) {
			for (int index = 1; index < 4; index++) {
				if (unlockedWorlds[index] == 0) {
					unlockedWorlds[index] = 1;
					unlockedWorld = index + 1;
					worldUnlocked = true;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Scans worlds 4 down to 2 and returns the first open one, or 0 when only world 1 is open;
	 * setting index to 0 ends the scan.
	 */
	public static int highestUnlockedWorld() {
		int world = 0;

		for (int index = 3; index > 0; index--) {
			if (unlockedWorlds[index] == 1) {
				world = index + 1;
				index = 0;
			}
		}

		return world;
	}

	/**
	 * Derives world from currentLevel; a level outside 1 to 20 leaves it unchanged. On a change of
	 * world, setDragging is turned on for a locked world and off for an open one.
	 */
	private static void updateWorld() {
		if (currentLevel >= 1 && currentLevel < 6) {
			world = 1;
		} else if (currentLevel >= 6 && currentLevel < 11) {
			world = 2;
		} else if (currentLevel >= 11 && currentLevel < 16) {
			world = 3;
		} else if (currentLevel >= 16 && currentLevel < 21) {
			world = 4;
		}

		if (lastWorld != world) {
			lastWorld = world;
			if (isCurrentWorldLocked()) {
				CarouselView.setDragging(true, false);

				if (hintWorld != world) {
					hintWorld = world;
				}
			} else if (CarouselView.isDragging()) {
				CarouselView.setDragging(false, false);
			}
		}
	}

	/**
	 * Same mapping as updateWorld, but returns 0 for a level outside 1 to 20.
	 */
	private static int getWorldOf(int lv) {
		int res = 0;
		if (lv >= 1 && lv < 6) {
			res = 1;
		} else if (lv >= 6 && lv < 11) {
			res = 2;
		} else if (lv >= 11 && lv < 16) {
			res = 3;
		} else if (lv >= 16 && lv < 21) {
			res = 4;
		}

		return res;
	}

	/**
	 * gameType follows the selected level's decoded type, indexed per world like the star arrays.
	 */
	private static void updateGameType() {
		switch (world) {
		case 1:
			gameType = levelTypesA[currentLevel - 1];
			break;
		case 2:
			gameType = levelTypesB[currentLevel - 5 - 1];
			break;
		case 3:
			gameType = levelTypesC[currentLevel - 5 - 5 - 1];
			break;
		case 4:
			gameType = levelTypesD[currentLevel - 5 - 5 - 5 - 1];
			break;
		default:
			break;
		}
	}

	/**
	 * Writes the level progress to the given buffer.
	 * 
	 * @param out
	 *            destination buffer
	 * @return the same buffer
	 */
	public static ByteStream saveState(ByteStream out) {
		// While the carousel animates in state 3, the selection is saved as world 1, level 1
		// instead of the current one.
		if (CarouselView.isAnimating() && CarouselView.getState() == 3) {
			out.writeInt(1);
			out.writeInt(1);
		} else {
			out.writeInt(world);
			out.writeInt(currentLevel);
		}
		// Layout: world, level, roundTotal, totalStars, then each array as its length followed by
		// its values; loadState reads the same order.
		out.writeInt(roundTotal);
		out.writeInt(totalStars);
		out.writeInt(unlockedWorlds.length);
		for (int index = 0; index < unlockedWorlds.length; index++) {
			out.writeInt(unlockedWorlds[index]);
		}

		out.writeInt(starsA.length);
		for (int index = 0; index < starsA.length; index++) {
			out.writeInt(starsA[index]);
		}
		out.writeInt(starsB.length);
		for (int index = 0; index < starsB.length; index++) {
			out.writeInt(starsB[index]);
		}
		out.writeInt(starsC.length);
		for (int index = 0; index < starsC.length; index++) {
			out.writeInt(starsC[index]);
		}
		out.writeInt(starsD.length);
		for (int index = 0; index < starsD.length; index++) {
			out.writeInt(starsD[index]);
		}

		return out;
	}

	/**
	 * Restores the level progress written by saveState.
	 * 
	 * @param in
	 *            source buffer
	 * @return the same buffer
	 * @throws EOFException
	 *             if the buffer does not contain enough data
	 */
	public static ByteStream loadState(ByteStream in)
			throws EOFException {
		world = in.readLength();
		currentLevel = in.readLength();
		roundTotal = in.readLength();
		totalStars = in.readLength();

		// Array sizes come from the stream, so each array takes whatever length was saved.
		int size = in.readLength();
		unlockedWorlds = new int[size];
		for (int index = 0; index < size; index++) {
			unlockedWorlds[index] = in.readLength();
		}

		size = in.readLength();
		starsA = new int[size];
		for (int index = 0; index < size; index++) {
			starsA[index] = in.readLength();
		}

		size = in.readLength();
		starsB = new int[size];
		for (int index = 0; index < size; index++) {
			starsB[index] = in.readLength();
		}
		size = in.readLength();
		starsC = new int[size];
		for (int index = 0; index < size; index++) {
			starsC[index] = in.readLength();
		}
		size = in.readLength();
		starsD = new int[size];
		for (int index = 0; index < size; index++) {
			starsD[index] = in.readLength();
		}

		return in;
	}

	/**
	 * Sets up a new game: level 1 selected, no stars, only world 1 of five slots open, then writes
	 * it to out through saveState so the buffer holds the default progress.
	 */
	public static ByteStream initDefaultState(ByteStream out) {
		world = 1;
		currentLevel = 1;
		roundTotal = 0;
		totalStars = 0;

		unlockedWorlds = new int[5];
		unlockedWorlds[0] = 1;
		for (int index = 1; index < unlockedWorlds.length; index++) {
			unlockedWorlds[index] = 0;
		}

		starsA = new int[5];
		for (int index = 0; index < 5; index++) {
			starsA[index] = 0;
		}
		starsB = new int[5];
		for (int index = 0; index < 5; index++) {
			starsB[index] = 0;
		}
		starsC = new int[5];
		for (int index = 0; index < 5; index++) {
			starsC[index] = 0;
		}
		starsD = new int[5];
		for (int index = 0; index < 5; index++) {
			starsD[index] = 0;
		}

		return saveState(out);
	}
}

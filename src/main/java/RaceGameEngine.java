/*
 * Loads and plays one hole of an isometric ball-putting game on a 64 by 64 tile map. The host
 * loads a level by calling handleStep with successive step numbers (countLoadSteps reports how
 * many); the steps parse the level bytes, rasterise areas into heightMap, paint the ground into an
 * off-screen image, preload sprites and build the HUD and menus. During play, updateFrame first
 * handles any one-shot flag set by handleKey and otherwise runs fixed 20 ms ticks. Each tick
 * applies any deferred state change, advances the gameState machine, thinks and re-sorts the
 * object list and moves the camera. simulateObject does the fixed-point ball physics against
 * heightMap, walls and the other objects. render draws the ground image, conveyors, walls, the aim
 * preview, objects, HUD and any menu. Camera, map tables, ball and viewData are static and shared
 * with screenXOf, screenYOf and getTileHeight, so every engine instance works on the same map.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceGameEngine {
    /**
     * Owning screen, set at load step 3 and cleared by releaseResources. Menus, labels, borders
     * and the soft-key font come from it, so menu and HUD drawing need it to be non-null.
     */
    ChallengeScreen hud;
    private boolean paused;
    private GameFont topSkin;
    private GameFont midSkin;
    private GameFont bottomSkin;
    private int rowHeight;
    public static SpriteCache uiFactory;
    /**
     * Value of tick at the last changeGameState call. getElapsedTicks subtracts it to time the
     * current state, such as the 2000 ms wait in state 5. States assigned directly (12, 13, 14,
     * 21) leave it unchanged.
     */
    private int stateStartTick;
    /**
     * Strokes taken on the current hole. initStage zeroes it, state 3 raises it, and the training
     * drop forces it to at least 1.
     */
    private int strokes = 0;
    /**
     * Session totals. initSession zeroes them, and they grow at each round end through
     * accumulateStats and setupStrokeLimit. buildResultMenu shows them once the level goal is
     * reached.
     */
    private int sessionStrokes;
    private int sessionStrokeLimit;
    /**
     * Scaled charge copied from currentPower while charging. simulateObject applies it as force
     * only during the one tick spent in state 3, so it acts as a single impulse.
     */
    private int shotPower = 0;
    /**
     * Per-hole score. initStage sets it to 1000, strokes or elapsed seconds take points off, and
     * each wall hit and the cup's value add to it.
     */
    private int holeScore;
    /**
     * Shared view slots: 0 and 1 hold the screen width and height, 2 and 3 the ball position
     * resetBall returns to, 5 and 6 the map origin in tiles used by every projection, 7 and 8 the
     * level start position, and 9 the goal value read from the level.
     */
    public static int[] viewData = new int[10];
    private int levelDataId;
    /**
     * Level theme read by loadLevel. It selects the background colour, the tile sprite table and
     * the base surface kind written into empty cells.
     */
    private int theme;
    /**
     * Strokes allowed on this hole. loadLevel reads it from the level data, and setupStrokeLimit
     * may override it at load step 21. Values of 10 or more switch scoring to the per-second drain
     * (isLongHole).
     */
    private int strokeLimit;
    /**
     * Limit proposed for the next mode-5 round. It drops by one after holing under the limit while
     * the limit is above 3, and rises by one after a mode-5 failure while the limit is below 7.
     * Starting from 5, it therefore stays within 3 to 7.
     */
    private int nextStrokeLimit;
    /**
     * Mode number 1 to 5, read at load step 4. It selects HUD text, countdown sprites, timer use
     * and menu contents throughout.
     */
    private int gameMode;
    /**
     * True from initStage until updateCamera sees the camera settle on the ball. While it is set,
     * aiming input is ignored and key 53 only speeds up the intro.
     */
    private boolean introActive;
    private boolean hudReady = false;
    /**
     * Built at load step 31 from the object of kind 123 and read through getCodeAt.
     */
    private static int[][] windmillPath;
    private boolean pendingExit;
    private int itemsCollected;
    private int sessionItems;
    private int holesInOne;
    /**
     * Remaining round time in milliseconds for mode 2. It counts down only after the first shot
     * (started) and is clamped at zero.
     */
    private int timeLeft;
    private int timeStart;
    /**
     * Whole seconds rebuilt from ChallengeScreen's timer digits by updateScore. checkTimeUp ends
     * the round once it reaches zero.
     */
    private int secondsLeft;
    private int secondsUsed;
    private int sessionSecondsUsed;
    private int bonusPoints;
    private boolean started;
    /**
     * Armed at load step 3 and cleared the first time checkTimeUp reports the timeout, so running
     * out of time ends the round only once per load.
     */
    private boolean timeUpPending;
    private TileCursor boostAnim;
    private boolean boostActive;
    private TileCursor holedBanner;
    private TileCursor aceBanner;
    private boolean bannerActive;
    private TileCursor hudPanel;
    private TileCursor modeIcon;
    private TileCursor countdownAnim;
    private TileCursor altCountdownAnim;
    private TileCursor powerBar;
    private TileCursor powerFill;
    private TileCursor lastPowerMark;
    private TileCursor messageAnim;
    private TileCursor launchPrompt;
    private TileCursor textBox;
    private TileCursor scoreAnim;
    private TileCursor helpAnim;
    private boolean countdownActive;
    private boolean altCountdownActive;
    private boolean alertActive;
    private boolean gatesOpened;
    private boolean launchPromptActive;
    private boolean singleBlink;
    /**
     * timedRound is the on phase and timedRoundEnd the off phase of the mode-icon blink driven by
     * updateEffects. drawStatus hides the icon only during the off phase.
     */
    private boolean timedRound;
    private boolean timedRoundEnd;
    private int hudX;
    private int hudY;
    /**
     * Milliseconds left in the current blink phase, counted down by updateEffects.
     */
    private int timeLeftAlt;
    /**
     * Ticker lifetime in milliseconds. showInfo sets it to 1000 per character, and drawStatus
     * restarts it each time the text has scrolled fully out of its box.
     */
    private int infoTextTimer;
    private String infoText;
    /**
     * Id of the last text passed to showInfo. The hint ids 185, 186 and 187 gate the first aiming
     * actions in updateGameState and updateCamera.
     */
    private int lastStateId;
    public boolean mirrorMap = false;
    /**
     * Camera offset in pixels, kept static so screenXOf, screenYOf and the sprites can read it.
     * paintLayer sets it to 0, and drawConveyors negates it while drawing.
     */
    public static int cameraX;
    public static int cameraY;
    public static int lastCameraX;
    public static int lastCameraY;
    /**
     * One cell per half tile of the map image, allocated at load step 22 and filled by
     * markOcclusion. isVisible compares its entries against an object's height.
     */
    public short[][] occlusion;
    public static int[] tileSprites;
    private static int[] groundSprites;
    /**
     * Launcher object that captured the ball in checkObjectCollisions. State 19, the camera and
     * the boost overlay read it.
     */
    private static Sprite2 activeLauncher;
    private boolean spinHint;
    static Image[][] layerImages;
    /**
     * One short per tile, indexed [y][x] on a 64 by 64 grid. The low byte is the height in terrain
     * units and the high byte the surface kind. One terrain unit is 1024 in world z, and a slope
     * tile climbs 4 units across its width.
     */
    static short[][] heightMap;
    /**
     * Per-tile brightness offsets added at buildStage step 14 from objects of kinds 200 to 205.
     * drawTile adds 127 to them and clamps the result to 0..200.
     */
    static int[][] shadeMap;
    /**
     * Signed rotation-speed counter for aiming. It grows toward +60 or -60 while a turn key is
     * held and resets on release or on a change of direction.
     */
    private static int spinCounterStatic;
    /**
     * Level areas, each stored as [kind, x1, y1, x2, y2, base height] in tiles. buildStage
     * rasterises them, and drawConveyors draws kinds 16 to 19.
     */
    private static short[][] areas;
    /**
     * Walls, each stored as [cached length, x1, y1, x2, y2, type] with end points in half tiles.
     * Slot 0 holds the segment length divided by 256 once it has been computed. Type 2 turns into
     * type 4 after its first hit by the ball.
     */
    public static short[][] walls;
    /**
     * Tick of the last ball hit for each wall. drawWalls uses it to flash type-1 walls for 200 ms.
     */
    private static int[] wallHitTicks;
    /**
     * Aim zones, each stored as [target x, min x, max y, max x, min y, target y] in tiles.
     * applyZoneEffects turns the aim toward the target when the ball rests inside a zone.
     */
    private static byte[][] aimZones;
    /**
     * ball is the played ball (kind 206). probe is a kind-207 copy that predictTrajectory steps,
     * and aimCursor is the character sprite kept at the ball. Inside the physics code, kind 207
     * skips score, wall-state and game-state side effects.
     */
    private static Sprite2 ball;
    private static Sprite2 probe;
    private static Sprite2 aimCursor;
    /**
     * Pixel width of one tile sprite, measured in the constructor. tileH is half of it, and the
     * half values drive every isometric projection.
     */
    private static int tileW;
    private static int tileH;
    public static int halfTileW;
    public static int halfTileH;
    /**
     * Size of the whole map image in pixels: 32 tile widths by 32 tile heights. Load step 10
     * enlarges it to at least the screen size.
     */
    private static int mapPixelW;
    private static int mapPixelH;
    private int currentPower;
    private Image overlayImage;
    private boolean restartRequested;
    public boolean collectiblesEnabled;
    private int signValue;
    byte[] levelData;
    private boolean hudLoaded;
    private boolean extrasLoaded;
    /**
     * elapsedTicks accumulates real frame time. tick advances in 20 ms steps behind it, and state
     * timing, pulses and blink phases read tick.
     */
    int elapsedTicks;
    int tick;
    /**
     * Percentage from setGolfer, applied to the charged power; 100 leaves the power unchanged.
     */
    private int powerScale;
    private int screenDir;
    final int NONE;
    /**
     * State requested during a tick and applied at the start of the next tick by
     * applyPendingState. 4 leads to state 6, 5 leads to state 7, and -1 means no request.
     */
    private int pendingStateChange;
    /**
     * One-shot flags set by handleKey and consumed by updateFrame. At most one is handled per
     * frame, in the order back, alternate back, menu, exit, drop, give up.
     */
    private boolean backPressed;
    private boolean altBackPressed;
    private boolean menuPressed;
    private boolean exitPressed;
    private boolean skipIntroPressed;
    private boolean dropInCupPressed;
    private boolean giveUpPressed;
    private boolean needsRefresh;
    /**
     * Set when the ball stops inside the ring around a kind-123 object. While it is set, state 4
     * does not treat a stopped ball as at rest. resetBall and load steps 3 and 7 clear it.
     */
    private static boolean ballInWindmill = false;
    /**
     * Camera target from the previous tick, kept when no rule in updateCamera sets a new one.
     */
    private int cameraTargetX;
    private int cameraTargetY;
    /**
     * Lowest allowed camera y. updateCamera clamps to it and resets it to 0 once panning down
     * passes 0.
     */
    private int cameraFloorY;
    final int ZERO;
    final int ONE;
    private int statTicks;
    /**
     * Ten predicted ball positions [x, y, z], filled by predictTrajectory and drawn by
     * drawPredictions.
     */
    public int[][] trajectory;
    private boolean applyingPatch;
    /**
     * All live sprites in draw order. sortObjects reorders them by depth, and spawnObject reuses
     * entries whose state is 7.
     */
    public Vector objects;
    /**
     * Gate objects from the level, filling up to the array's eight slots; gateCount is the number
     * filled.
     */
    private Sprite2[] gates;
    private int gateCount;
    /**
     * Enables render. checkRenderReady sets it once the opening view is ready, and it is cleared
     * when the player leaves to another screen.
     */
    private boolean renderReady;
    private String statusText;
    /**
     * Digits of the number being drawn, least significant first. Its length also caps drawNumber
     * at ten digits.
     */
    int[] digitBuffer;
    /**
     * Held-key bits built by handleKey: 1, 2, 4 and 8 pan the camera, 0x40 and 0x80 turn the aim,
     * and 0x400 charges. 0x4000000 is set on press and never cleared by release, so state 19
     * zeroes the whole mask after using it.
     */
    private int keyMask;
    private int gameState;
    /**
     * Last state entered through changeGameState. resume returns to it after a screen that set
     * gameState directly.
     */
    private int nextGameState;
    int selectedIndex;
    private boolean trainingMode;
    /**
     * Column offsets and item counts passed with the star icons to setGridItemLayout in
     * buildResultMenu.
     */
    private final int[] menuOffsets;
    private final int[] menuItemCounts;
    private ScrollMenu menu;
    private int menuHeight;
    private int menuY;
    private TileCursor portraitAnim;
    private TileCursor starOnAnim;
    private TileCursor starOffAnim;
    private TileCursor optionIconAnim;
    /**
     * True for the first round after initSession. That round opens with menu state 8, mode 5
     * starts from a limit of 5, and handleStep builds the intro menu at steps 163 to 167. It is
     * cleared when the player leaves the result or retry menu.
     */
    private boolean readyToPlay;
    private boolean showExtraMenu;
    /**
     * When true, the round ends in the retry menu (state 11) instead of the result menu. endRound
     * sets it only in phone mode.
     */
    private boolean offerRetry;
    /**
     * Running counts of the on and off star icons placed by buildResultMenu.
     */
    private int starOnCount;
    private int starOffCount;

    /**
     * updateFrame clears this flag at the start of every frame, and the exit action sets it again.
     */
    public void setPaused(boolean v) {
        this.paused = v;
    }

    public boolean getPaused() {
        return paused;
    }

    /**
     * rowHeight comes from the first font and sizes the label rows in layoutMenu and drawMenu, so
     * this must be called before any menu is laid out.
     */
    public void setSkins(GameFont a, GameFont b, GameFont c) {
        this.topSkin = a;
        this.midSkin = b;
        this.bottomSkin = c;
        this.rowHeight = this.topSkin.getLineHeight();
    }

    public void setPendingExit(boolean a) {
        pendingExit = a;
    }

    public boolean getPendingExit() {
        return pendingExit;
    }

    public int getStrokeLimit() {
        return strokeLimit;
    }

    public void setStrokeLimit(int a) {
        strokeLimit = a;
    }

    /**
     * Number of collected kind-13 items that opens the gates and, in mode 4, starts the countdown.
     * collectItem tests for equality, so this fires once.
     */
    public int getPhaseLength() {
        return 6;
    }

    public int getItemsCollected() {
        return itemsCollected;
    }

    public int getHolesInOne() {
        return holesInOne;
    }

    public int getSecondsLeft() {
        return secondsLeft;
    }

    /**
     * Time is kept in milliseconds, so 90 seconds becomes 90000. A zero limit leaves timeLeft at
     * 0.
     */
    private void setTimeLimit(int seconds) {
        timeLeft = 1000 * seconds;
        timeStart = timeLeft;
    }

    /**
     * Reports a timeout at most once per load: only in mode 2, outside the menu and end states,
     * and only while timeUpPending is still armed.
     */
    private boolean checkTimeUp() {
        if (timeUpPending && gameMode == 2 && gameState != 8 && gameState != 10 && gameState != 11
                && gameState != 6 && gameState != 7) {
            if (secondsLeft <= 0) {
                timeUpPending = false;
                return true;
            }
            return false;
        }
        return false;
    }

    private void addBonusTime() {
        // Adds five seconds of time and five bonus points.
        timeLeft += 5000;
        bonusPoints += 5;

        if (hudPanel != null) {
            Tile bg = hudPanel.getTile(0);

            // Places the alert animation at the right edge and vertical centre of the HUD panel's
            // first tile, then restarts it.
            hudX = bg.getX() + bg.getWidth();
            hudY = bg.getY() + (bg.getHeight() >> 1);
            messageAnim.rewind(0);
            alertActive = true;
        }
    }

    /**
     * Called once for each collectible touched. Reaching getPhaseLength opens every gate.
     */
    private void collectItem() {
        itemsCollected++;

        if (itemsCollected == getPhaseLength()) {
            gatesOpened = true;
            openGates();
        }
    }

    /**
     * Switches each closed gate (gate kinds in state 1) to animation 10. checkObjectCollisions
     * reflects the ball only from gates still in state 1. In phone mode, updateFrame calls this on
     * every tick.
     */
    private void openGates() {
        int size = objects.size();

        for (int i = 0; i < size; i++) {
            Sprite2 obj = (Sprite2) objects.elementAt(i);

            switch (obj.kind) {
                case 24:
                case 25:
                case 28:
                case 29:
                case 32:
                case 33:
                case 37:
                case 38:
                    if (obj.state == 1) {
                        obj.setAnimation(10);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public int getGameState() {
        return gameState;
    }

    /**
     * Returns -9999 outside the charging state; drawStatus asks for it only in state 1.
     */
    public int getPower() {
        if (gameState == 1) {
            return currentPower;
        }
        return -9999;
    }

    public void requestRestart() {
        restartRequested = true;
    }

    public void resetRound() {
        // Always refreshes secondsLeft from timeLeft. The per-round flags below are cleared only
        // when requestRestart was called first.
        updateScore(false);

        if (restartRequested) {
            restartRequested = false;

            backPressed = false;
            exitPressed = false;
            skipIntroPressed = false;
            dropInCupPressed = false;
            giveUpPressed = false;

            secondsUsed = 0;
            started = false;
            itemsCollected = 0;
            boostActive = false;

            bannerActive = false;
            singleBlink = false;
            countdownActive = false;
            altCountdownActive = false;
            alertActive = false;

            gatesOpened = false;
            timedRound = false;
            timedRoundEnd = false;
            launchPromptActive = false;

            // Outside phone mode, the level controller's star override returns to -1.
            if (!ChallengeScreen.isPhoneMode()) {
                GameLevelController.setStarOverride(-1);
            }
        }
    }

    /**
     * Must run before load steps 2 and 6. The level id selects the bytes to load, collectibles
     * decides whether kind-13 objects are kept, and value goes to objects of kinds 130 to 133.
     */
    public void configureLevel(int levelId, boolean collectibles, int value) {
        signValue = value;
        this.collectiblesEnabled = collectibles;
        this.levelDataId = levelId;
    }

    /**
     * 163 fixed steps, plus five menu steps outside phone mode that match buildMenu's cases 163 to
     * 167.
     */
    public int countLoadSteps() {
        return 163 + countLoadStepsInternal();
    }

    public void setHudLoaded(boolean a) {
        this.hudLoaded = a;
    }

    public void setExtrasLoaded(boolean a) {
        this.extrasLoaded = a;
    }

    /**
     * Runs one load step per call, and each step relies on earlier ones. Level bytes (step 2) come
     * before parsing (6), parsing before rasterising (11) and shading (14), the map size (10)
     * before the occlusion grid (22), and the height map before painting (24 to 29). Step 23 does
     * nothing.
     */
    public void handleStep(int step, ChallengeScreen screen) {
        if (step == 1) {
            releaseResources();
        } else if (step == 2) {
            levelData = GameCanvas.loadBytes(levelDataId);
        } else if (step == 3) {
            this.hud = screen;
            // Re-arms the timeout and resets the camera, windmill and gate state for the new load.
            timeUpPending = true;
            hudReady = false;
            cameraX = 0;
            cameraY = 0;
            ballInWindmill = false;
            gateCount = 0;
        } else if (step == 4) {
            if (ChallengeScreen.isPhoneMode()) {
                gameMode = Player2.getGameMode();
            } else {
                gameMode = GameLevelController.getGameType();
            }
        } else if (step == 5) {
            // Only mode 2 outside phone mode gets a time limit; every other case sets zero.
            if (ChallengeScreen.isPhoneMode()) {
                setTimeLimit(0);
            } else if (gameMode == 2) {
                setTimeLimit(GameLevelController.getRoundTimeLimit());
            } else {
                setTimeLimit(0);
            }
        } else if (step >= 6 && step <= 7) {
            // Step 6 parses the level, and step 7 resets the hole counters.
            initStage(step);
        } else if (step >= 8 && step <= 14) {
            // Steps 8 to 14 build the terrain and shading.
            buildStage(step);
        } else if (step >= 15 && step <= 20) {
            // Steps 15 to 20 choose the opening state and place the objects and ball.
            setupRound(step);
        } else if (step == 21) {
            // Runs after parsing, so it can override the level's stroke limit.
            setupStrokeLimit();
        } else if (step == 22) {
            // Cells are half a tile in size. With a 32-pixel tile the map image is 1024 by 512
            // pixels, giving a grid of 64 rows by 64 columns.
            occlusion = new short[mapPixelH / halfTileH][mapPixelW / halfTileW];
        } else if (step != 23) {
            if (step >= 24 && step <= 29) {
                // applyingPatch is held true only while a painting step runs.
                applyingPatch = true;
                paintLayer(step);
                applyingPatch = false;

                if (step == 29) {
                    // After the last ground quarter, walks the same diagonal rows as
                    // drawGroundPart from the map origin and marks every visited tile in the
                    // occlusion grid.
                    int startX = viewData[5];
                    int startY = viewData[6];
                    int tilesPerRow = mapPixelW / (halfTileW << 1) + 3;
                    int tilesPerCol = mapPixelH / halfTileH + 12;

                    for (int row = 0; row < tilesPerCol; row++) {
                        int currentY = startY;
                        int currentX = startX;

                        // Odd rows decrease the start y and even rows increase the start x, while
                        // each column increases both by one, so successive rows cover neighbouring
                        // diagonals.
                        if ((row & 1) == 1) {
                            startY--;
                        } else {
                            startX++;
                        }

                        for (int col = 0; col < tilesPerRow; col++) {
                            currentY++;
                            currentX++;
                            markOcclusion(currentX, currentY);
                        }
                    }
                }
            } else if (step == 30) {
                flushCache();
            } else if (step == 31) {
                // Registers the frame ids for every object kind. Once a kind-123 object has been
                // seen, kinds 5000 and 5001 are also registered after the last object, and that
                // object's path is built for getCodeAt.
                boolean hasWindmill = false;
                int objectCount = objects.size();

                for (int i = 0; i < objectCount; i++) {
                    Sprite2 entry = (Sprite2) objects.elementAt(i);
                    SoundManager.getInstance().enqueue(Sprite2.frameIdsFor(entry.kind));

                    if (entry.kind == 123) {
                        windmillPath = entry.buildPath();
                        hasWindmill = true;
                    }

                    if (i == objectCount - 1 && hasWindmill) {
                        hasWindmill = false;
                        SoundManager.getInstance().enqueue(Sprite2.frameIdsFor(5000));
                        SoundManager.getInstance().enqueue(Sprite2.frameIdsFor(5001));
                    }
                }
            } else if (step >= 32 && step <= 34) {
                if (step == 32) {
                    // Step 33 registers kind 212, the object spawned on each wall hit.
                    SoundManager.getInstance().enqueue(Sprite2.frameIdsFor(211));
                }
                if (step == 33) {
                    SoundManager.getInstance().enqueue(Sprite2.frameIdsFor(212));
                }
                if (step == 34) {
                    // The id registered here is the one drawPredictions fetches for its dots.
                    SoundManager.getInstance().enqueue(new int[]{196795});
                }
            } else if (step >= 35 && step <= 135) {
                // Steps 35 to 135 pass 0 to 100 to the preloader, one per step.
                SoundManager.getInstance().preloadPercent(step - 35);
            } else if (step >= 136 && step <= 160) {
                if (step == 136) {
                    // Clears any hint left over from the previous round.
                    infoTextTimer = 0;
                }

                // HUD animations are created once and kept across loads while hudLoaded is true;
                // later loads only rewind them at step 161.
                if (!hudLoaded) {
                    if (step == 137) {
                        holedBanner = new TileCursor(262165);
                        holedBanner.seek(0);
                        holedBanner.setMode(1);
                    } else if (step == 138) {
                        aceBanner = new TileCursor(262168);
                        aceBanner.seek(0);
                        aceBanner.setMode(1);
                    } else if (step == 139) {
                        hudPanel = new TileCursor(196824);
                    } else if (step == 140) {
                        modeIcon = new TileCursor(196830);
                    } else if (step == 141) {
                        modeIcon.seek(0);
                    } else if (step == 142) {
                        // Frames 0 to 4 of the mode icon follow modes 1 to 5. drawStatus also
                        // switches mode 4's icon between frames 0 and 3 itself.
                        switch (gameMode) {
                            case 1:
                                modeIcon.rewind(0);
                                break;
                            case 2:
                                modeIcon.rewind(1);
                                break;
                            case 3:
                                modeIcon.rewind(2);
                                break;
                            case 4:
                                modeIcon.rewind(3);
                                break;
                            case 5:
                                modeIcon.rewind(4);
                                break;
                            default:
                                break;
                        }
                    } else if (step == 143) {
                        // Each mode has its own countdown resource. Mode 4 also gets a second one
                        // for its stroke countdown, drawn on the second HUD row.
                        switch (gameMode) {
                            case 1:
                                countdownAnim = new TileCursor(196826);
                                break;
                            case 2:
                                countdownAnim = new TileCursor(196836);
                                break;
                            case 3:
                                countdownAnim = new TileCursor(196833);
                                break;
                            case 4:
                                countdownAnim = new TileCursor(196822);
                                altCountdownAnim = new TileCursor(196826);
                                break;
                            case 5:
                                countdownAnim = new TileCursor(196823);
                                break;
                            default:
                                break;
                        }

                        countdownAnim.seek(0);
                        countdownAnim.setMode(1);

                        if (altCountdownAnim != null) {
                            altCountdownAnim.seek(0);
                            altCountdownAnim.setMode(1);
                        }
                    } else if (step == 144) {
                        powerBar = new TileCursor(196829);
                    } else if (step == 145) {
                        powerFill = new TileCursor(196827);
                    } else if (step == 146) {
                        lastPowerMark = new TileCursor(196963);
                    } else if (step == 147) {
                        messageAnim = new TileCursor(-1);
                        messageAnim.seek(0);
                        messageAnim.setMode(1);
                    } else if (step == 148) {
                        launchPrompt = new TileCursor(262160);
                        launchPrompt.seek(0);
                        launchPrompt.setMode(-1);
                    } else if (step == 149) {
                        textBox = new TileCursor(262216);
                    } else if (step == 150) {
                        boostAnim = new TileCursor(196868);
                        boostAnim.seek(0);
                        boostAnim.setMode(1);
                    } else if (step == 151) {
                        helpAnim = new TileCursor(262222);
                    }
                }

                if (step >= 152 && step <= 162 && !extrasLoaded) {
                }
            } else if (step == 161) {
                // Reused HUD animations are rewound to frame 0 so a new round plays them from the
                // start.
                if (hudLoaded) {
                    holedBanner.seek(0);
                    aceBanner.seek(0);
                    countdownAnim.seek(0);
                    boostAnim.seek(0);

                    if (altCountdownAnim != null) {
                        altCountdownAnim.seek(0);
                    }

                    if (messageAnim != null) {
                        messageAnim.seek(0);
                    }

                    if (launchPrompt != null) {
                        launchPrompt.seek(0);
                    }
                }
            } else if (step == 162 && readyToPlay) {
                // Marks HUD and extras as loaded during a first round, so later loads skip
                // creating them.
                hudLoaded = true;
                extrasLoaded = true;
            }
        }

        // Every step is also offered to buildMenu, which acts only on steps 163 to 167.
        if (readyToPlay && !ChallengeScreen.isPhoneMode()) {
            buildMenu(step);
        }
    }

    /**
     * Drops the level tables, images and objects so the next load starts empty. render returns
     * early while walls is null.
     */
    public void releaseResources() {
        layerImages = null;
        overlayImage = null;
        flushCache();
        areas = null;
        walls = null;
        wallHitTicks = null;
        aimZones = null;
        levelData = null;

        if (objects != null) {
            for (int i = 0; i < objects.size(); i++) {
                ((Sprite2) objects.elementAt(i)).release();
            }

            objects = null;
        }

        // The hud's labels are reset before the reference is dropped.
        releaseOptionIcon();
        GameCanvas.doNothing();
        extrasLoaded = false;
        statusText = null;

        if (hud != null) {
            hud.resetLabels();
            hud = null;
        }
    }

    /**
     * Disposes every HUD animation and the menu, nulling each one so a second call does nothing.
     */
    public void disposeHud() {
        if (holedBanner != null) {
            holedBanner.dispose();
            holedBanner = null;
        }
        if (aceBanner != null) {
            aceBanner.dispose();
            aceBanner = null;
        }
        if (hudPanel != null) {
            hudPanel.dispose();
            hudPanel = null;
        }
        if (modeIcon != null) {
            modeIcon.dispose();
            modeIcon = null;
        }
        if (countdownAnim != null) {
            countdownAnim.dispose();
            countdownAnim = null;
        }
        if (altCountdownAnim != null) {
            altCountdownAnim.dispose();
            altCountdownAnim = null;
        }
        if (powerBar != null) {
            powerBar.dispose();
            powerBar = null;
        }
        if (powerFill != null) {
            powerFill.dispose();
            powerFill = null;
        }
        if (lastPowerMark != null) {
            lastPowerMark.dispose();
            lastPowerMark = null;
        }
        if (messageAnim != null) {
            messageAnim.dispose();
            messageAnim = null;
        }
        if (launchPrompt != null) {
            launchPrompt.dispose();
            launchPrompt = null;
        }
        if (textBox != null) {
            textBox.dispose();
            textBox = null;
        }
        if (scoreAnim != null) {
            scoreAnim.dispose();
            scoreAnim = null;
        }
        if (helpAnim != null) {
            helpAnim.dispose();
            helpAnim = null;
        }
        if (menu != null) {
            menu.dispose();
            menu = null;
        }
    }

    /**
     * Clears the sprite cache used for tiles and the canvas caches.
     */
    public static void flushCache() {
        uiFactory.clearCache();
        GameCanvas.clearCaches();
    }

    /**
     * All sizes derive from one tile sprite. A span of 32 gives tileH 16, halfTileW 16, halfTileH
     * 8 and a map image of 1024 by 512 pixels for the 64 by 64 tile map.
     */
    public RaceGameEngine() {
        NONE = -1;
        pendingStateChange = -1;
        cameraTargetX = 0;
        cameraTargetY = 0;
        cameraFloorY = 0;
        ZERO = 0;
        ONE = 1;
        trajectory = new int[10][4];
        applyingPatch = false;
        gates = new Sprite2[8];
        gateCount = 0;
        digitBuffer = new int[10];
        selectedIndex = -1;
        trainingMode = false;
        menuOffsets = new int[]{50, -1, -1, -1, 50};
        menuItemCounts = new int[]{6, 3, 3, 3, 2};
        // uiFactory is static, so creating another engine replaces the cache that all instances
        // draw through.
        uiFactory = new SpriteCache();
        FixedMath.initTables();
        tileW = new TileCursor(ImageCache.getSprite(196759, true), true).getSpan();
        tileH = tileW / 2;
        halfTileW = tileW >> 1;
        halfTileH = tileH >> 1;
        mapPixelW = tileW * 64 >> 1;
        mapPixelH = tileH * 64 >> 1;
    }

    /**
     * Builds the ground image over several load steps. Step 24 creates it once, step 25 fills it
     * with the theme colour, and steps 26 to 29 each draw a quarter of the tile rows. The loops
     * allow a grid of images, here a single one.
     */
    private final boolean paintLayer(int step) {
        int layerW = mapPixelW / 1;
        int layerH = mapPixelH / 1;

        if (step == 24 && layerImages == null) {
            layerImages = new Image[1][1];

            for (int row = 0; row < 1; row++) {
                for (int col = 0; col < 1; col++) {
                    layerImages[row][col] = Image.createImage(mapPixelW / 1 + 0 * halfTileW, mapPixelH / 1);
                }
            }
        }

        if (step >= 25 && step <= 29) {
            for (int row = 0; row < 1; row++) {
                for (int col = 0; col < 1; col++) {
                    Graphics g = layerImages[row][col].getGraphics();

                    if (step == 25) {
                        switch (theme) {
                            case 0:
                                g.setColor(2928210);
                                break;
                            case 1:
                                g.setColor(2064698);
                                break;
                            case 2:
                                g.setColor(8905467);
                                break;
                            case 3:
                                g.setColor(3821698);
                                break;
                            default:
                                break;
                        }

                        g.fillRect(0, 0, layerW, layerH);
                    }

                    // The single image starts at the map's top-left, so the camera is 0 while
                    // painting. updateCamera replaces these values once play starts.
                    cameraX = layerW * col;
                    cameraY = layerH * row;

                    if (step >= 26 && step <= 29) {
                        drawGroundPart(step, g);
                    }
                }
            }
        }

        return true;
    }

    /**
     * Every state change goes through here except the direct leaving states. It stamps
     * stateStartTick so getElapsedTicks restarts, and records nextGameState for resume.
     */
    public void changeGameState(int newState) {
        this.gameState = newState;
        nextGameState = this.gameState;
        stateStartTick = tick;

        Debug.log("Engine.changeGameState(" + newState + ")");

        switch (newState) {
            case 0: {
                // Entering aiming moves the character sprite to the ball, resets the cup, ball and
                // character animations, re-aims from any zone, and clears the charge.
                aimCursor.x = ball.x;
                aimCursor.y = ball.y;
                aimCursor.z = ball.z;

                Sprite2 cup = findObject(1);
                if (cup != null) {
                    cup.setAnimation(1);
                }

                ball.setAnimation(1);
                aimCursor.setAnimation(1);
                applyZoneEffects();

                shotPower = 0;
                currentPower = 0;
                break;
            }

            case 1:
                shotPower = 0;
                currentPower = 0;
                break;

            case 2:
                aimCursor.setAnimation(5);
                infoTextTimer = 0;
                break;

            case 5:
                ball.setAnimation(7);
                break;

            case 6:
                aimCursor.setAnimation(11);
                // Moves the character 1000 world units back on both axes. screenXOf turns that
                // into about two half-tile widths to the left on the same row, and z is taken from
                // the terrain there.
                aimCursor.x = ball.x - 1000;
                aimCursor.y = ball.y - 1000;
                aimCursor.z = getTileHeight(aimCursor.x, aimCursor.y);

                timedRound = false;
                timedRoundEnd = false;

                if (!pendingExit) {
                    pendingExit = true;
                }
                break;

            case 7:
                aimCursor.setAnimation(12);
                aimCursor.x = ball.x - 1000;
                aimCursor.y = ball.y - 1000;
                aimCursor.z = getTileHeight(aimCursor.x, aimCursor.y);

                timedRound = false;
                timedRoundEnd = false;

                if (!pendingExit) {
                    pendingExit = true;
                }

                // State 7 also starts a music cue.
                GameCanvas.playMusic(131074, 1);
                break;

            case 9:
                // State 9 shows the stroke-limit menu, which is built immediately.
                buildLimitMenu();
                break;

            case 17:
                ball.setAnimation(4);
                break;

            case 19:
                // State 19 waits for a fresh press. Clearing keyMask drops any held bits,
                // including the press-only launch bit.
                launchPromptActive = true;
                keyMask = 0;
                break;

            default:
                break;
        }
    }

    /**
     * Returns the first object of the given kind in list order, or null if there is none.
     */
    private Sprite2 findObject(int kind) {
        int size = objects.size();

        for (int i = 0; i < size; i++) {
            Sprite2 obj = (Sprite2) objects.elementAt(i);
            if (obj.kind == kind) {
                return obj;
            }
        }

        return null;
    }

    /**
     * Reads the table built from the kind-123 object at load step 31. The table is static and
     * shared with the sprite code.
     */
    public static int getCodeAt(int x, int y) {
        return windmillPath[x][y];
    }

    public final int getTick() {
        return tick;
    }

    private final int getElapsedTicks() {
        return tick - stateStartTick;
    }

    /**
     * Runs one fixed step of the round's state machine, with input as the held-key mask, and
     * returns the state after the step.
     */
    private int updateGameState(int input, int delta) {
        switch (gameState) {
            case 0:
                if (!introActive) {
                    if (checkTimeUp()) {
                        endRound();
                        pendingStateChange = 5;
                        break;
                    }

                    // The ball's rest position becomes the point resetBall returns it to after it
                    // is lost.
                    viewData[2] = ball.x;
                    viewData[3] = ball.y;

                    if (!pendingExit) {
                        // Aiming is held back until the player responds to the hints. While hint
                        // 185 shows, nothing happens. Otherwise the first turn key (or spinHint)
                        // switches the hint to 187, after which turning and charging work. Once
                        // pendingExit is set, this gating is skipped.
                        if (lastStateId == 185) {
                            return gameState;
                        }

                        if (lastStateId != 187 && (input & 0x40) == 0 && (input & 0x80) == 0 && !spinHint) {
                            return gameState;
                        }

                        if (lastStateId != 187) {
                            showInfo(187);
                        }
                    }

                    // Holding a turn key speeds up rotation. The counter grows by one per tick up
                    // to 60, and a quarter of it is added to the angle, so after 20 ticks the aim
                    // moves 5 units per tick, and at most 15.
                    if ((input & 0x40) != 0) {
                        if (spinCounterStatic < 0) {
                            spinCounterStatic = 0;
                        }
                        if (spinCounterStatic < 60) {
                            spinCounterStatic++;
                        }
                        aimCursor.angle += spinCounterStatic >> 2;
                        break;
                    }

                    if ((input & 0x80) != 0) {
                        if (spinCounterStatic > 0) {
                            spinCounterStatic = 0;
                        }
                        if (spinCounterStatic > -60) {
                            spinCounterStatic--;
                        }
                        aimCursor.angle += spinCounterStatic >> 2;
                        break;
                    }

                    // Holding the charge key starts state 1. With neither turn key held, the
                    // rotation speed resets.
                    if ((input & 0x400) != 0) {
                        changeGameState(1);
                        break;
                    }

                    spinCounterStatic = 0;
                }
                break;

            case 1: {
                if (checkTimeUp()) {
                    endRound();
                    pendingStateChange = 5;
                    break;
                }

                // The first 150 ms of the hold is a grace period: releasing within it returns to
                // aiming without a shot.
                int held = tick - stateStartTick;

                if (held < 150) {
                    if ((input & 0x400) == 0) {
                        changeGameState(0);
                    }
                    break;
                }

                held -= 150;
                // Power oscillates 0..1023..0 while the key is held.
                int power = 333 * held >> 9 & 0x7ff;
                // Worked values: 1000 ms of charging gives 333000 >> 9 = 650, and 2000 ms gives
                // 1300, folded to 747. The peak of 1023 comes at about 1573 ms.
                if (power > 1023) {
                    power = 2047 - power;
                }
                currentPower = power;
                // powerScale is a percentage, so power 700 at 90 becomes 630.
                int scaledPower = power * powerScale / 100;

                if ((input & 0x400) == 0) {
                    // Releasing records the current fill frame for the last-shot marker, then
                    // state 2 plays the swing before the strike.
                    lastPowerMark.rewind(powerFill.getIndex());
                    changeGameState(2);
                    break;
                }

                shotPower = scaledPower;
                break;
            }

            case 2:
                if (checkTimeUp()) {
                    endRound();
                    pendingStateChange = 5;
                    break;
                }

                // State 2 waits for the character's swing animation (5) to end before striking.
                if (aimCursor.state != 5) {
                    changeGameState(3);

                    // The first shot starts the mode-2 timer, since updateTimeLeft counts down
                    // only after this. Mode 2 also shows a single blink.
                    if (!started) {
                        started = true;
                        if (gameMode == 2) {
                            singleBlink = true;
                            timedRound = true;
                            timeLeftAlt = 200;
                        }
                    }

                    if (currentPower < 512) {
                        aimCursor.setAnimation(1);
                    }
                }
                break;

            case 3:
                // State 3 lasts one tick. This physics step applies shotPower, then the stroke is
                // counted and rolling begins.
                simulateObject(ball);
                keyMask = 0;
                strokes++;
                currentPower = 0;

                // Short holes lose points per stroke: with a limit of 5, each stroke costs 1000 /
                // 15 = 66. Limits of 10 or more use drainHoleScore instead.
                if (!isLongHole()) {
                    holeScore -= 1000 / (3 * strokeLimit);
                }

                changeGameState(4);
                break;

            case 4:
                simulateObject(ball);

                // The ball is at rest when the physics step left its speed at zero. A lost ball
                // (state 17) or a ball held by the windmill defers this.
                if (ball.speed == 0 && gameState != 17 && !ballInWindmill) {
                    // Outside mode 2, using the last stroke ends the round as a failure. Mode 2
                    // checks only the timer. Otherwise play returns to aiming.
                    if (gameMode != 2 && strokes == strokeLimit) {
                        endRound();
                        pendingStateChange = 5;
                    } else if (checkTimeUp()) {
                        endRound();
                        pendingStateChange = 5;
                    } else {
                        changeGameState(0);
                    }
                }

                // Training shortcut: puts the ball on the cup with a small vertical speed and
                // steps it once, so the cup capture in checkObjectCollisions runs.
                if (trainingMode && (input & 0x1000) != 0) {
                    Sprite2 cup = findObject(1);

                    if (cup != null) {
                        ball.x = cup.x;
                        ball.y = cup.y;
                        ball.z = cup.z;
                    }

                    ball.vx = 0;
                    ball.vy = 0;
                    ball.vz = 10;

                    if (strokes < 1) {
                        strokes = 1;
                    }

                    changeGameState(4);
                    simulateObject(ball);
                }
                break;

            case 5:
                // Holds the holed state for 2000 ms, then stores the ball position and moves to
                // the banner state.
                if (getElapsedTicks() > 2000) {
                    viewData[2] = ball.x;
                    viewData[3] = ball.y;
                    changeGameState(20);
                }
                break;

            case 6:
                // The success state waits for the character animation set on entry to finish, and
                // for the matching banner: the one-stroke banner after a single stroke outside
                // mode 3, the normal banner otherwise.
                if (aimCursor.state != 11
                        && (gameMode == 3 && holedBanner.isFinished()
                        || gameMode != 3 && strokes == 1 && aceBanner.isFinished()
                        || strokes > 1 && holedBanner.isFinished())) {
                    // Holing in fewer strokes than allowed lowers the next mode-5 limit by one,
                    // never below 3: a limit of 5 holed in 3 proposes 4.
                    if (strokes < strokeLimit && strokeLimit > 3) {
                        nextStrokeLimit--;
                    }

                    changeGameState(10);
                    needsRefresh = true;
                    onRoundEnd();
                }
                break;

            case 7:
                if (aimCursor.state != 12) {
                    // In phone mode, a failure offers the retry menu. Otherwise a mode-5 failure
                    // raises the next limit by one, up to 7, and the result menu follows.
                    if (offerRetry) {
                        changeGameState(11);
                    } else {
                        if (gameMode == 5 && strokeLimit < 7) {
                            nextStrokeLimit++;
                        }
                        changeGameState(10);
                    }

                    needsRefresh = true;
                    onRoundEnd();
                }
                break;

            case 15:
                // State 15 starts play from the level start. That point becomes the reset
                // position, the ball is stepped once to settle, and mode 3 begins its long blink.
                viewData[2] = viewData[7];
                viewData[3] = viewData[8];
                simulateObject(ball);

                changeGameState(0);
                applyZoneEffects();

                if (gameMode == 3) {
                    timedRound = true;
                    timeLeftAlt = 3000;
                }

                needsRefresh = true;
                break;

            case 17:
                // A lost ball stays in state 17 until its own state reaches 7. It then returns to
                // the last rest position and rolls again.
                if (ball.state == 7) {
                    resetBall();
                    changeGameState(4);
                }
                break;

            case 18:
                // After a teleport, the ball pauses for 1000 ms before rolling.
                if (getElapsedTicks() > 1000) {
                    ball.setAnimation(1);
                    changeGameState(4);
                }
                break;

            case 19:
                // Fires on the press-only bit, so a key held from before cannot launch. The launch
                // strength follows the launcher's animation phase.
                if ((input & 0x4000000) != 0) {
                    launchPromptActive = false;
                    boostActive = true;
                    ball.vx = 0;

                    int animLength = activeLauncher.anim.getFrameTotal();
                    int animTime = activeLauncher.elapsedTime() % animLength;
                    // strength traces a triangle over one loop of the animation. With length 800,
                    // time 0 gives 2000, time 200 gives 0 and time 400 gives -2000, so the timing
                    // of the press sets both direction and force along the launcher's axis.
                    int strength = (Math.abs(animLength / 2 - animTime) - animLength / 4) * 2000 / (animLength / 4);

                    if (activeLauncher.kind == 42) {
                        ball.vy = strength;
                    } else if (activeLauncher.kind == 43) {
                        ball.vy = -strength;
                    } else if (activeLauncher.kind == 44) {
                        ball.vx = strength;
                    } else if (activeLauncher.kind == 41) {
                        ball.vx = -strength;
                    }

                    // Vertical speed is largest mid-loop: with length 800 it is 20000 at time 400
                    // and 14000 at time 0. The ball starts 15000 above the launcher at the speed
                    // cap of 1700.
                    ball.vz = 20000 - Math.abs(animLength / 2 - animTime) * 2000 * 3 / (animLength / 2);
                    ball.speed = 1700;
                    ball.z = activeLauncher.z + 15000;

                    keyMask = 0;

                    activeLauncher.setAnimation(10);

                    simulateObject(ball);
                    changeGameState(4);
                }
                break;

            case 20:
                // The banner state counts holes in one only in mode 3, where setupStrokeLimit
                // allows a single stroke. It starts a music cue for a one-stroke hole, and the
                // pending 4 moves play to state 6 on the next tick.
                bannerActive = true;

                if (gameMode == 3) {
                    holesInOne++;
                }

                if (strokes == 1) {
                    GameCanvas.playMusic(131072, 1);
                }

                pendingStateChange = 4;
                break;

            default:
                break;
        }

        return gameState;
    }

    /**
     * Runs once when a round's end state is entered. The result path updates progress and session
     * totals and builds the result menu; the retry path builds the retry menu.
     */
    private void onRoundEnd() {
        switch (gameState) {
            case 10:
                if (ChallengeScreen.isPhoneMode()) {
                    if (Player2.isComplete()) {
                        Player2.complete();
                    }
                } else {
                    // Outside phone mode, stars are updated first and the round is finished only
                    // once the goal is reached.
                    GameLevelController.updateStars();

                    if (GameLevelController.isAtGoal()) {
                        GameLevelController.finishRound();
                    }
                }
                hud.resetLabels();
                accumulateStats();
                buildResultMenu();
                break;

            case 11:
                buildRetryMenu();
                break;

            default:
                break;
        }
    }

    public void setScreenSize(int a, int b) {
        viewData[0] = a;
        viewData[1] = b;
    }

    /**
     * Call this only after loadLevel has created aimCursor. It sets the sprite up again in place
     * with the golfer kind, then reloads the portrait for the current character.
     */
    public void setGolfer(int golferKind, int powerPercent, int dir) {
        powerScale = powerPercent;
        screenDir = dir;

        aimCursor.setup(aimCursor.x, aimCursor.y, aimCursor.z, aimCursor.angle, golferKind);
        loadPortrait();
    }

    public int getStrokes() {
        return strokes;
    }

    public void initStage(int step) {
        // Step 6 parses the level bytes, which configureLevel selected and step 2 loaded.
        if (step == 6) {
            loadLevel(new DataInputStream(new ByteArrayInputStream(levelData)));
        } else if (step == 7) {
            // Step 7 makes the level start the reset point and restarts the clock; holeScore
            // starts at 1000.
            viewData[2] = viewData[7];
            viewData[3] = viewData[8];

            elapsedTicks = 0;
            tick = 0;
            stateStartTick = 0;

            strokes = 0;
            holeScore = 1000;

            statTicks = 0;
            introActive = true;

            ballInWindmill = false;
        }
    }

    private void setupRound(int step) {
        if (step == 15) {
            resetObjects();
        }

        // Chooses the first state. Phone mode and repeat rounds start play (15), the first round
        // of a session opens the intro menu (8), and repeat mode-5 rounds open the limit menu (9).
        // Any change still pending from the previous round is dropped.
        if (step == 16) {
            if (ChallengeScreen.isPhoneMode()) {
                changeGameState(15);
            } else if (readyToPlay) {
                changeGameState(8);
            } else if (gameMode == 5) {
                changeGameState(9);
            } else {
                changeGameState(15);
            }

            pendingStateChange = -1;
        } else if (step >= 17 && step <= 19) {
            placeObjects(step);
        } else if (step == 20) {
            // Re-aims from any zone the start position lies in.
            applyZoneEffects();
        }
    }

    private void resetObjects() {
        for (int i = 0; i < objects.size(); i++) {
            Sprite2 obj = (Sprite2) objects.elementAt(i);

            if (obj != null) {
                obj.setAnimation(1);
            }
        }
    }

    /**
     * Step 17 moves the camera and hides rendering, step 18 drops every object onto the terrain,
     * and step 19 puts the ball at its reset point.
     */
    private void placeObjects(int step) {
        if (step == 17) {
            updateCamera(0);
            renderReady = false;
        } else if (step == 18) {
            int size = objects.size();

            for (int i = 0; i < size; i++) {
                Sprite2 obj = (Sprite2) objects.elementAt(i);
                obj.z = getTileHeight(obj.x, obj.y);
            }
        }

        if (step == 19) {
            resetBall();
        }
    }

    /**
     * Runs at the start of each tick, so end-of-round transitions requested in the previous tick
     * take effect before new input is read.
     */
    public void applyPendingState() {
        if (pendingStateChange == -1) {
            return;
        }

        int pending = pendingStateChange;
        pendingStateChange = -1;

        switch (pending) {
            case 4:
                changeGameState(6);
                break;

            case 5:
                changeGameState(7);
                break;

            default:
                break;
        }
    }

    /**
     * Menu states 8 to 10 show one soft key and the retry menu shows two. Play shows one, plus one
     * more during the intro.
     */
    private void updateSoftKeys() {
        GameCanvas.resetSoftKeys();

        if (gameState != 8 && gameState != 9 && gameState != 10) {
            if (gameState == 11) {
                GameCanvas.showSoftKey(2, 0);
                GameCanvas.showSoftKey(7, 0);
            } else {
                if (gameState == 0 && introActive) {
                    GameCanvas.showSoftKey(14, 0);
                }

                GameCanvas.showSoftKey(9, 0);
            }
        } else {
            GameCanvas.showSoftKey(1, 0);
        }
    }

    /**
     * Frame entry point. A pending input flag is handled on its own, and the simulation does not
     * advance in that frame. Otherwise animations and timers advance by the real delta, and the
     * state machine runs in fixed 20 ms ticks. Returns gameState, which is 12, 13, 14 or 21 after
     * the leaving actions.
     */
    public int updateFrame(int delta) {
        if (paused) {
            paused = false;
        }

        if (backPressed) {
            backPressed = false;

            // Back from the intro menu goes to the limit menu in mode 5, or straight to play
            // otherwise. From the limit menu it starts play, and from the result menu it leaves
            // with state 12.
            if (gameState == 8) {
                if (gameMode == 5) {
                    changeGameState(9);
                } else {
                    changeGameState(15);
                    needsRefresh = true;
                }
            } else if (gameState == 9) {
                changeGameState(15);
                needsRefresh = true;
            } else if (gameState == 10) {
                renderReady = false;
                readyToPlay = false;
                // Leaving states are assigned directly, not through changeGameState, so
                // nextGameState keeps the last played state.
                gameState = 12;
            }
        } else if (altBackPressed) {
            altBackPressed = false;

            if (gameState == 11) {
                renderReady = false;
                readyToPlay = false;
                gameState = 13;
            }
        } else if (menuPressed) {
            menuPressed = false;

            if (gameState == 11) {
                renderReady = false;
                readyToPlay = false;
                gameState = 14;
            }
        } else if (exitPressed) {
            exitPressed = false;
            GameCanvas.stopMusic();
            OverlayManager.reset();
            hud.setPendingExit(true);
            hud.showExitScreen();
            paused = true;
            GameCanvas.setSoftKeyLabel(13, GameCanvas.getText(6));
            gameState = 21;
        } else if (dropInCupPressed) {
            dropInCupPressed = false;
            needsRefresh = true;
            dropBallInCup();
        } else if (giveUpPressed) {
            giveUpPressed = false;
            needsRefresh = true;
            giveUpHole();
        } else {
            // Menus receive the frame delta for their own animation.
            if ((gameState == 8 || gameState == 9 || gameState == 10 || gameState == 11) && menu != null) {
                menu.getItemBounds(delta);
            }

            updateObjects(delta);
            drainHoleScore(delta);
            updateBanners(delta);
            updateEffects(delta);

            elapsedTicks += delta;

            if (elapsedTicks >= 5000) {
                needsRefresh = true;
            }

            // These clamps keep tick within 120 ms behind and 20 ms ahead of real time, so one
            // frame runs at most six ticks. Example: with tick 1000, a delta of 35 runs two ticks
            // and ends at tick 1040; a following delta of 15 runs one tick.
            if (tick < elapsedTicks - 120) {
                tick = elapsedTicks - 120;
            }

            if (tick > elapsedTicks + 20) {
                tick = elapsedTicks + 20;
            }

            // Fixed 20 ms simulation steps.
            while (tick < elapsedTicks) {
                tick += 20;
                applyPendingState();
                updateGameState(keyMask, delta);
                sortObjects();

                // In phone mode, gates are switched open on every tick.
                if (ChallengeScreen.isPhoneMode()) {
                    openGates();
                }

                updateCamera(keyMask);
                checkRenderReady();
            }
        }

        // Soft keys are rebuilt only when some step flagged a change.
        if (needsRefresh) {
            updateSoftKeys();
            needsRefresh = false;
        }

        return gameState;
    }

    /**
     * Training action: counts at least one stroke and completes the mode-4 collectible count. It
     * then sets the cup to animation 2 and drops the ball on it with one physics step, so the
     * normal cup capture follows.
     */
    private void dropBallInCup() {
        infoTextTimer = 0;

        if (strokes == 0) {
            strokes = 1;
        }

        if (gameMode == 4) {
            itemsCollected = 14;
        }

        Object spare = null;
        Sprite2 cup = findObject(1);
        cup.setAnimation(2);
        ball.x = cup.x;
        ball.y = cup.y;
        ball.z = cup.z;
        ball.vx = 0;
        ball.vy = 0;
        ball.vz = 10;
        changeGameState(4);
        simulateObject(ball);

        if (gameMode == 4) {
            openGates();
        }
    }

    /**
     * Training action: ends the round as a failure, by emptying the timer in mode 2 or using up
     * the strokes otherwise. The pending 5 leads to state 7.
     */
    private void giveUpHole() {
        endRound();
        infoTextTimer = 0;

        if (gameMode == 2) {
            timeLeft = 0;
        } else {
            strokes = strokeLimit;
        }

        pendingStateChange = 5;
    }

    /**
     * Advances whichever banner state 6 waits on and clears bannerActive when it finishes. The
     * boost animation rewinds after each play.
     */
    private void updateBanners(int delta) {
        if (bannerActive) {
            if (gameMode != 3 && strokes == 1) {
                aceBanner.advance(delta);

                if (aceBanner.isFinished()) {
                    bannerActive = false;
                }
            } else {
                holedBanner.advance(delta);

                if (holedBanner.isFinished()) {
                    bannerActive = false;
                }
            }
        }

        if (boostActive) {
            boostAnim.advance(delta);

            if (boostAnim.isFinished()) {
                boostActive = false;
                boostAnim.rewind(0);
            }
        }
    }

    /**
     * Runs every frame with the real delta. It handles the mode-2 timer, the countdown and blink
     * animations, the countdown triggers, the alert and launch prompt, and the ticker timer.
     */
    private void updateEffects(int delta) {
        if (gameMode == 2 && gameState != 8 && gameState != 10 && gameState != 11 && gameState != 5
                && gameState != 20 && gameState != 6 && gameState != 7) {
            // The timer runs only during play: not in menus, not in end states, and not while the
            // ball sits in the cup.
            updateTimeLeft(delta);
            updateScore(true);
        }

        if (countdownActive) {
            countdownAnim.advance(delta);

            // When a countdown ends, blinking starts. Modes 1 and 2 set their own on-phase
            // lengths, mode 4 starts only from its second countdown, and modes 3 and 5 keep
            // whatever timeLeftAlt holds.
            if (countdownAnim.isFinished()) {
                countdownActive = false;

                if (gameMode != 4) {
                    timedRound = true;

                    if (gameMode == 1) {
                        timeLeftAlt = 300;
                    } else if (gameMode == 2) {
                        timeLeftAlt = 200;
                    }
                }
            }
        }

        if (altCountdownActive) {
            altCountdownAnim.advance(delta);

            if (altCountdownAnim.isFinished()) {
                altCountdownActive = false;

                if (gameMode == 4) {
                    timedRound = true;
                    timeLeftAlt = 300;
                }
            }
        }

        // Blinking of the mode icon: alternating on and off phases.
        if (timedRound || timedRoundEnd) {
            // Phase lengths in ms (on/off): modes 1 and 4 use 300/150, mode 2 200/100, mode 3
            // 3000/300, mode 5 300/150. A singleBlink cycle stops after its first off phase;
            // otherwise the cycle repeats until an end state clears both flags.
            timeLeftAlt -= delta;

            if (timeLeftAlt <= 0) {
                if (timedRound) {
                    timedRound = false;
                    timedRoundEnd = true;

                    if (gameMode != 1 && gameMode != 4) {
                        if (gameMode == 2) {
                            timeLeftAlt = 100;
                        } else if (gameMode == 3) {
                            timeLeftAlt = 300;
                        } else if (gameMode == 5) {
                            timeLeftAlt = 150;
                        }
                    } else {
                        timeLeftAlt = 150;
                    }
                } else if (timedRoundEnd) {
                    timedRoundEnd = false;

                    if (singleBlink) {
                        singleBlink = false;
                    } else {
                        timedRound = true;

                        if (gameMode != 1 && gameMode != 4) {
                            if (gameMode == 2) {
                                timeLeftAlt = 200;
                            } else if (gameMode == 3) {
                                timeLeftAlt = 3000;
                            } else if (gameMode == 5) {
                                timeLeftAlt = 300;
                            }
                        } else {
                            timeLeftAlt = 300;
                        }
                    }
                }
            }
        }

        // Countdown triggers fire only while no blink cycle runs: one stroke left while aiming
        // (modes 1 and 5, and mode 4's second row), five seconds left (mode 2), or the collectible
        // count reached (mode 4). Once the repeating blink has started, they no longer fire.
        switch (gameMode) {
            case 1:
                if (getGameState() == 0 && strokes == strokeLimit - 1 && !timedRound && !timedRoundEnd) {
                    countdownActive = true;
                }
                break;

            case 2:
                if (secondsLeft == 5 && !timedRound && !timedRoundEnd) {
                    countdownActive = true;
                }
                break;

            case 4:
                if (itemsCollected == getPhaseLength() && !timedRound && !timedRoundEnd) {
                    countdownActive = true;
                }

                if (getGameState() == 0 && strokes == strokeLimit - 1 && !timedRound && !timedRoundEnd) {
                    altCountdownActive = true;
                }
                break;

            case 5:
                if (getGameState() == 0 && strokes == strokeLimit - 1 && !timedRound && !timedRoundEnd) {
                    countdownActive = true;
                }
                break;

            default:
                break;
        }

        if (alertActive) {
            messageAnim.advance(delta);

            if (messageAnim.isFinished()) {
                alertActive = false;
            }
        }

        if (launchPromptActive) {
            launchPrompt.advance(delta);
        }

        // The ticker counts down only after the intro, so a hint shown during the intro waits.
        if (!introActive && infoTextTimer > 0) {
            infoTextTimer -= delta;
        }
    }

    /**
     * Counts down only after the first shot and never goes below zero.
     */
    private void updateTimeLeft(int delta) {
        if (started && timeLeft > 0) {
            timeLeft -= delta;

            if (timeLeft < 0) {
                timeLeft = 0;
            }
        }
    }

    /**
     * Rebuilds whole seconds from the timer digits ChallengeScreen derives from timeLeft, rounding
     * any remaining fraction up. Digits 0, 4 and 7 with a non-zero fourth digit give 48. A drop
     * from the previous value counts one second used.
     */
    private void updateScore(boolean flag) {
        int previous = secondsLeft;

        ChallengeScreen.setTimerValue(timeLeft);

        secondsLeft = 0;
        secondsLeft += 100 * ChallengeScreen.getDigit(0);
        secondsLeft += 10 * ChallengeScreen.getDigit(1);
        secondsLeft += ChallengeScreen.getDigit(2);

        if (ChallengeScreen.getDigit(3) > 0) {
            secondsLeft++;
        }

        if (previous > secondsLeft) {
            secondsUsed++;
        }
    }

    /**
     * Points the aim at a zone's target when the ball's tile lies inside the zone rectangle
     * (minimum inclusive, maximum exclusive). The +512 aims at the centre of the target tile, and
     * a later zone in the list wins. Also clears the charge.
     */
    public void applyZoneEffects() {
        int tx = ball.x >> 10;
        int ty = ball.y >> 10;

        if (aimZones != null) {
            int zoneCount = aimZones.length;

            for (int i = 0; i < zoneCount; i++) {
                byte[] zone = aimZones[i];
                byte minX = zone[1];
                byte maxX = zone[3];
                byte maxY = zone[2];
                byte minY = zone[4];

                if (tx >= minX && tx < maxX && ty >= minY && ty < maxY) {
                    aimCursor.angle = FixedMath.atan2((zone[0] << 10) + 512 - ball.x, (zone[5] << 10) + 512 - ball.y);
                }
            }
        }

        shotPower = 0;
    }

    /**
     * Pushes obj off the level walls after a move from (prevX, prevY). Each wall is a segment in
     * half-tile units treated as a capsule of radius 400: along its length the ball reflects off
     * the line, and near its ends off a point. Returns true if any wall changed the velocity.
     */
    private final boolean checkWallCollisions(Sprite2 obj, int prevX, int prevY) {
        boolean blocked = false;
        int bestDist = Integer.MAX_VALUE;

        int wallCount = walls.length;

        for (int i = 0; i < wallCount; i++) {
            short[] wall = walls[i];

            int x1 = wall[1] << 9;
            int y1 = wall[2] << 9;
            int x2 = wall[3] << 9;
            int y2 = wall[4] << 9;

            // The cached length is stored divided by 256, so later calls see it rounded down to a
            // multiple of 256; zero means it has not been computed yet.
            int cachedLen = (wall[0] & 0xff) << 8;

            int minX;
            int maxX;

            if (x1 < x2) {
                minX = x1;
                maxX = x2;
            } else {
                minX = x2;
                maxX = x1;
            }

            int minY;
            int maxY;

            if (y1 < y2) {
                minY = y1;
                maxY = y2;
            } else {
                minY = y2;
                maxY = y1;
            }

            // A 600-unit margin around the segment's box skips walls the ball cannot reach in this
            // tick.
            minX -= 600;
            minY -= 600;
            maxX += 600;
            maxY += 600;

            if (obj.x >= minX && obj.x <= maxX && obj.y >= minY && obj.y <= maxY) {
                int bounce = 0;

                // The wall type sets an extra push along the ball's direction after a side hit:
                // none for type 0, 130 for type 1, 200 for type 2. Type 4 walls are ignored here
                // and not drawn.
                switch (wall[5]) {
                    case 0:
                        bounce = 0;
                        break;

                    case 1:
                        bounce = 130;
                        break;

                    case 2:
                        bounce = 200;
                        break;

                    case 4:
                        continue;

                    default:
                        break;
                }

                int dx = x2 - x1;
                int dy = y2 - y1;

                if (cachedLen == 0) {
                    cachedLen = FixedMath.sqrt(dx * dx + dy * dy) | 1;
                    wall[0] = (short) (byte) (cachedLen >> 8);
                }

                // nx and ny form the wall direction with length 1024. cross is the signed distance
                // from the line and dot the position along it, both in world units.
                int nx = (dx << 10) / cachedLen;
                int ny = (dy << 10) / cachedLen;

                int fromX = prevX - x1;
                int fromY = prevY - y1;

                int objDx = obj.x - x1;
                int objDy = obj.y - y1;

                int cross = objDy * nx - objDx * ny >> 10;
                int dot = objDx * nx + objDy * ny >> 10;

                if (dot < 0) {
                    // Near the first end point.
                    int ex = obj.x - x1;
                    int ey = obj.y - y1;
                    int dist = ex * ex + ey * ey;

                    // A wall reacts only if it is closer than any wall already handled in this
                    // call, so a farther wall later in the list is skipped.
                    if (dist <= 160000 && dist < bestDist) {
                        bestDist = dist;

                        int vx = prevX - x1;
                        int vy = prevY - y1;
                        int vlen = FixedMath.sqrt(vx * vx + vy * vy) | 1;
                        int ux = (vx << 10) / vlen;
                        int uy = (vy << 10) / vlen;

                        int vdot = obj.vx * ux + obj.vy * uy >> 10;
                        int vcross = obj.vy * ux - obj.vx * uy >> 10;

                        // u points from the end point back to where the ball came from, so a
                        // negative vdot means the ball is moving toward the end. Adding 1.875
                        // times the approach reflects it at 7/8 strength, and the sideways part
                        // loses 1/8: a vdot of -256 becomes +224.
                        if (vdot < 0) {
                            int rx = -vdot * 480 >> 8;
                            int ry = -vcross * 32 >> 8;

                            obj.vx += rx * ux - ry * uy >> 10;
                            obj.vy += rx * uy + ry * ux >> 10;

                            blocked = true;

                            // A type-2 wall hit by the ball becomes type 4. The probe (kind 207)
                            // never changes walls, so prediction leaves the level unchanged.
                            if (wall[5] == 2 && obj.kind != 207) {
                                wall[5] = 4;
                            }
                        }
                    }
                } else if (dot <= cachedLen) {
                    // Along the segment.
                    int dist = cross * cross;

                    if (dist <= 160000 && dist < bestDist) {
                        bestDist = dist;

                        int normalV = obj.vy * nx - obj.vx * ny >> 10;
                        int tangentV = obj.vx * nx + obj.vy * ny >> 10;

                        // Reacts only when the normal part of the velocity points toward the line
                        // (opposite sign to cross). It then reflects that part at 7/8 and trims
                        // the tangent by 1/8, as at the end points.
                        if (normalV * cross < 0) {
                            int rn = -normalV * 480 >> 8;
                            int rt = -tangentV * 32 >> 8;

                            if (wall[5] == 2 && obj.kind != 207) {
                                wall[5] = 4;
                            }

                            // Type-1 walls remember the hit tick for the flash in drawWalls.
                            if (wall[5] == 1 && obj.kind != 207) {
                                wallHitTicks[i] = tick;
                            }

                            obj.vx += rt * nx - rn * ny >> 10;
                            obj.vy += rt * ny + rn * nx >> 10;

                            // The extra push uses the direction divided by the speed measured
                            // before the hit, so at speed 800 a type-1 wall adds up to about 130
                            // along the new direction.
                            int dirX = (obj.vx << 10) / obj.speed;
                            int dirY = (obj.vy << 10) / obj.speed;

                            obj.vx += bounce * dirX >> 10;
                            obj.vy += bounce * dirY >> 10;

                            blocked = true;
                        }
                    }
                } else {
                    // Near the second end point.
                    int ex = obj.x - x2;
                    int ey = obj.y - y2;
                    int dist = ex * ex + ey * ey;

                    if (dist <= 160000 && dist < bestDist) {
                        bestDist = dist;

                        int vx = prevX - x2;
                        int vy = prevY - y2;
                        int vlen = FixedMath.sqrt(vx * vx + vy * vy) | 1;
                        int ux = (vx << 10) / vlen;
                        int uy = (vy << 10) / vlen;

                        int vdot = obj.vx * ux + obj.vy * uy >> 10;
                        int vcross = obj.vy * ux - obj.vx * uy >> 10;

                        if (vdot < 0) {
                            int rx = -vdot * 480 >> 8;
                            int ry = -vcross * 32 >> 8;

                            obj.vx += rx * ux - ry * uy >> 10;
                            obj.vy += rx * uy + ry * ux >> 10;

                            blocked = true;

                            if (wall[5] == 2 && obj.kind != 207) {
                                wall[5] = 4;
                            }
                        }
                    }
                }
            }
        }

        return blocked;
    }

    /**
     * Handles contacts between obj and every other solid object. It returns true only for gate
     * reflections; the other effects act through velocity or state changes. The probe reacts only
     * to gate kinds, so the preview follows closed gates but triggers nothing else.
     */
    private final boolean checkObjectCollisions(Sprite2 obj) {
        boolean hit = false;

        int count = objects.size();

        for (int i = 0; i < count; i++) {
            Sprite2 other = (Sprite2) objects.elementAt(i);

            if (other != obj && other.solid != 0 && (obj.kind != 207 || other.kind == 25 || other.kind == 24
                    || other.kind == 33 || other.kind == 32 || other.kind == 29 || other.kind == 28
                    || other.kind == 38 || other.kind == 37)) {
                int otherKind = other.kind;
                int otherX = other.x;
                int otherY = other.y;

                // Objects more than 10000 world units (just under ten terrain units) above the
                // ground touch nothing.
                if (obj.z - getTileHeight(obj.x, obj.y) <= 10000) {
                    switch (otherKind) {
                        case 1:
                        case 2: {
                            // The radii are 850 and 500 world units, just under one tile and half
                            // a tile. The ring between them pulls the ball in, and the inner disc
                            // slows it by 1/32 per tick and captures it once its speed drops below
                            // 500.
                            int outerRadiusSq = 722500;
                            int innerRadiusSq = 250000;

                            int dx = otherX - obj.x;
                            int dy = otherY - obj.y;
                            int dist2 = dx * dx + dy * dy;

                            if (dist2 < outerRadiusSq) {
                                if (dist2 >= innerRadiusSq) {
                                    // Pulled towards the target.
                                    obj.speed |= 1;

                                    int pull;
                                    if (gameMode == 3) {
                                        pull = 100;
                                    } else {
                                        pull = 45;
                                    }

                                    int side = 0;
                                    int len = FixedMath.sqrt(dx * dx + dy * dy) | 1;
                                    int ux = (dx << 10) / len;
                                    int uy = (dy << 10) / len;

                                    obj.vx += ux * pull + uy * side >> 10;
                                    obj.vy += uy * pull - ux * side >> 10;

                                    obj.speed = FixedMath.sqrt(obj.vx * obj.vx + obj.vy * obj.vy);

                                    if (obj.speed > 1700) {
                                        obj.rescale(1700);
                                    }
                                    continue;
                                }

                                obj.vx = obj.vx * 31 >> 5;
                                obj.vy = obj.vy * 31 >> 5;

                                if (obj.speed < 500) {
                                    // Kind 1 ends the hole: its value is added to holeScore and
                                    // state 5 follows. The state check stops this from repeating
                                    // while the ball stays inside.
                                    if (otherKind == 1 && gameState != 5) {
                                        holeScore += other.getValue();
                                        changeGameState(5);
                                        other.setAnimation(2);
                                        GameCanvas.playMusic(65542, 1);
                                    }

                                    // Kind 2 teleports the ball to the kind-3 object linked by
                                    // linkPairs, stops it, and pauses it in state 18.
                                    if (otherKind == 2) {
                                        Sprite2 target = other.linked;

                                        if (target != null) {
                                            obj.x = target.x;
                                            obj.y = target.y;
                                            obj.z = getTileHeight(obj.x, obj.y);

                                            obj.vx = 0;
                                            obj.vy = 0;
                                            obj.vz = 0;

                                            changeGameState(18);

                                            other.setAnimation(10);
                                            target.setAnimation(10);

                                            GameCanvas.playMusic(131073, 1);
                                        }
                                    }
                                }
                            }
                            break;
                        }

                        case 4:
                        case 5:
                            // Only kind 5 in state 1 reacts here: it and any linked object switch
                            // to animation 10.
                            if (other.checkCollision(obj) && otherKind != 4 && otherKind == 5 && other.state == 1) {
                                other.setAnimation(10);
                                Sprite2 target = other.linked;

                                if (target != null) {
                                    target.setAnimation(10);
                                }
                            }
                            break;

                        case 12:
                            // Kinds 12 (bonus time) and 13 (collectible) act only while in state 1
                            // and are then set to animation 4. Phone mode skips both, and
                            // drawObjects hides them there.
                            if (!ChallengeScreen.isPhoneMode() && other.checkCollision(obj) && other.state == 1) {
                                addBonusTime();
                                other.setAnimation(4);
                            }
                            break;

                        case 13:
                            if (!ChallengeScreen.isPhoneMode() && other.checkCollision(obj) && other.state == 1) {
                                collectItem();
                                other.setAnimation(4);
                            }
                            break;

                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                            // Pushers add a fixed velocity on each tick of overlap: 14 +y, 17 -y,
                            // 16 +x and 15 -x by 40; 18 -y, 21 +y, 20 -x and 19 +x by 30. Setting
                            // the low speed bit stops state 4 from treating the ball as at rest in
                            // this tick.
                            if (other.checkCollision(obj)) {
                                if (other.state == 1) {
                                    other.setAnimation(10);
                                }

                                if (otherKind == 14) {
                                    obj.vy += 40;
                                    obj.speed |= 1;
                                } else if (otherKind == 17) {
                                    obj.vy -= 40;
                                    obj.speed |= 1;
                                } else if (otherKind == 16) {
                                    obj.vx += 40;
                                    obj.speed |= 1;
                                } else if (otherKind == 15) {
                                    obj.vx -= 40;
                                    obj.speed |= 1;
                                } else if (otherKind == 18) {
                                    obj.vy -= 30;
                                    obj.speed |= 1;
                                } else if (otherKind == 21) {
                                    obj.vy += 30;
                                    obj.speed |= 1;
                                } else if (otherKind == 20) {
                                    obj.vx -= 30;
                                    obj.speed |= 1;
                                } else if (otherKind == 19) {
                                    obj.vx += 30;
                                    obj.speed |= 1;
                                }
                            }
                            break;

                        case 22:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                        case 35:
                        case 36:
                        case 37:
                        case 38:
                            if (other.checkCollision(obj)) {
                                // Three groups share this case. Kinds 22, 26, 30 and 35 throw the
                                // ball upward after 3000 ms in state 1. Kinds 27, 31 and 36
                                // trigger and then lose the ball. The remaining gate kinds reflect
                                // the ball while they are closed (state 1).
                                if (otherKind != 22 && otherKind != 30 && otherKind != 26 && otherKind != 35) {
                                    if (otherKind != 27 && otherKind != 31 && otherKind != 36) {
                                        if ((otherKind == 24 || otherKind == 32 || otherKind == 28 || otherKind == 37)
                                                && other.state == 1) {
                                            // x-reflecting gates flip vx and y-reflecting gates
                                            // flip vy, then move the ball one step back out.
                                            obj.vx = -obj.vx;
                                            obj.x += obj.vx;
                                            hit = true;
                                        }

                                        if ((otherKind == 25 || otherKind == 33 || otherKind == 29 || otherKind == 38)
                                                && other.state == 1) {
                                            obj.vy = -obj.vy;
                                            obj.y += obj.vy;
                                            hit = true;
                                        }
                                        break;
                                    }

                                    if (other.state == 1) {
                                        other.setAnimation(10);
                                    }

                                    // The ball is lost once the object has been in state 10 for
                                    // over 200 ms, or the ball has nearly stopped. Ball flag 0x40
                                    // is set for kind 31 and flag 8 for the others before state
                                    // 17.
                                    if (other.state == 10 && (other.elapsedTime() > 200 || obj.speed < 34)
                                            && gameState != 17) {
                                        if (otherKind == 31) {
                                            ball.flags |= 0x40;
                                        } else {
                                            ball.flags |= 8;
                                        }

                                        changeGameState(17);
                                    }
                                    break;
                                }

                                // An object in this group that has stayed in state 1 for over 3000
                                // ms raises the ball's height and vertical speed by 10000 each.
                                if (other.state == 1 && other.elapsedTime() > 3000) {
                                    obj.vz = 10000;
                                    obj.z += 10000;
                                    other.setAnimation(10);
                                }
                            }
                            break;

                        case 23:
                        case 40:
                            // Kinds 23 and 40 arm on contact and lose the ball with flag 0x20 once
                            // in state 10.
                            if (other.checkCollision(obj)) {
                                if (other.state == 1) {
                                    other.setAnimation(8);
                                }

                                if (other.state == 10 && gameState != 17) {
                                    ball.flags |= 0x20;
                                    changeGameState(17);
                                }
                            }
                            break;

                        case 34:
                            // Kind 34 loses the ball with flag 0x40 after being in state 8 for
                            // over 400 ms.
                            if (other.checkCollision(obj)) {
                                if (other.state == 1) {
                                    other.setAnimation(8);
                                }

                                if (other.state == 8 && other.elapsedTime() > 400) {
                                    other.setAnimation(10);

                                    if (gameState != 17) {
                                        ball.flags |= 0x40;
                                        changeGameState(17);
                                    }
                                }
                            }
                            break;

                        case 41:
                        case 42:
                        case 43:
                        case 44:
                            // Launchers capture the ball: it is stopped at the launcher's position
                            // and parked far below ground until state 19 launches it.
                            if (other.checkCollision(obj) && other.state == 1) {
                                activeLauncher = other;

                                other.setAnimation(9);

                                ball.vx = 0;
                                ball.vy = 0;
                                ball.vz = 0;
                                ball.x = otherX;
                                ball.y = otherY;
                                ball.z = -150000;

                                changeGameState(19);
                            }
                            break;

                        case 123:
                            // A slow ball between 3.5 and 6.5 tiles from a kind-123 object is held
                            // there with speed 0.
                            if (other.checkCollision(obj) && obj.speed < 20) {
                                int absX = Math.abs(other.x - obj.x);
                                int absY = Math.abs(other.y - obj.y);
                                int dist = FixedMath.sqrt(absX * absX + absY * absY);

                                if (dist < 6656 && dist > 3584) {
                                    ballInWindmill = true;
                                    obj.speed = 0;
                                }
                            }
                            break;

                        case 5000:
                        case 5001:
                            // The two objects added alongside a kind-123 object lose the ball on
                            // contact with flag 0x20.
                            if (other.checkCollision(obj) && gameState != 17) {
                                ball.flags |= 0x20;
                                changeGameState(17);
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        return hit;
    }

    /**
     * Moves the static camera once per tick. During the intro the camera first jumps to the cup,
     * then glides to the ball; during play it keeps its target inside a dead zone. It finally
     * clamps to the map, and ends the intro once the camera stops moving.
     */
    private void updateCamera(int input) {
        int cameraSpeed = tileW >> 2;
        int camX = cameraX;
        int camY = cameraY;
        // Default dead zone as screen fractions: x from 30% to 70% and y from 40% to 80%. On a 240
        // by 320 screen that is x 72..168 and y 128..256.
        int top = viewData[1] * 4 / 10;
        int bottom = viewData[1] * 8 / 10;
        int left = viewData[0] * 3 / 10;
        int right = viewData[0] * 7 / 10;

        int targetX = cameraTargetX;
        int targetY = cameraTargetY;

        // On the first intro tick outside aiming, the target is the cup's offset from the screen
        // centre. hudReady makes this happen once, and lets checkRenderReady start drawing.
        if (introActive && gameState != 0 && !hudReady) {
            Sprite2 cup = findObject(1);

            if (cup != null) {
                targetX = cup.screenX() - (GameCanvas.getCanvasWidth() >> 1);
                targetY = cup.screenY() - (GameCanvas.getCanvasHeight() >> 1);
                hudReady = true;
            }
        } else if (gameState == 0) {
            if (introActive) {
                if (skipIntroPressed) {
                    // Skipping triples the glide speed toward the ball.
                    cameraSpeed *= 3;
                    targetX = ball.screenX() - (GameCanvas.getCanvasWidth() >> 1);
                    targetY = ball.screenY() - (GameCanvas.getCanvasHeight() >> 1);
                } else if (getElapsedTicks() >= 2000) {
                    targetX = ball.screenX() - (GameCanvas.getCanvasWidth() >> 1);
                    targetY = ball.screenY() - (GameCanvas.getCanvasHeight() >> 1);
                }
            } else {
                // In play, the target is the ball's screen position, compared with the dead zone
                // below.
                targetX = ball.screenX();
                targetY = ball.screenY();
            }
        } else if (gameState == 4 || gameState == 5) {
            targetX = ball.screenX();
            targetY = ball.screenY();
        }

        if (gameState == 0) {
            if (introActive) {
                if (skipIntroPressed || getElapsedTicks() >= 2000) {
                    top = viewData[1] * 6 / 10;
                    bottom = viewData[1] * 7 / 10;
                    left = viewData[0] * 4 / 10;
                    right = viewData[0] * 6 / 10;
                }
            } else {
                // Look ahead in the aiming direction.
                int cx = FixedMath.cos(aimCursor.angle) * 2;
                int cy = FixedMath.sin(aimCursor.angle) * 2;

                // Turns the aim direction into screen axes the way screenXOf and screenYOf do (x +
                // y across, x - y down), at the same scale, shifting the target ahead of the ball.
                targetX += (cx + cy) * tileW >> 11;
                targetY += (cx - cy) * tileH >> 11;
            }
        }

        // Outside aiming, launching and the end states, the camera follows exactly. During the
        // intro it jumps to the target; otherwise it moves just enough to bring the target back
        // inside the dead zone.
        if (gameState != 0 && gameState != 19 && gameState != 6 && gameState != 7) {
            if (introActive) {
                if (targetX > 0) {
                    camX += targetX - camX;
                } else if (targetX < 0) {
                    camX -= camX - targetX;
                }

                if (targetY > 0) {
                    camY += targetY - camY;
                } else if (targetY < 0) {
                    camY -= camY - targetY;
                }
            } else {
                if (targetX > right) {
                    camX += targetX - right;
                }

                if (targetY > bottom) {
                    camY += targetY - bottom;
                }

                if (targetX < left) {
                    camX -= left - targetX;
                }

                if (targetY < top) {
                    camY -= top - targetY;
                }
            }
        } else {
            if (gameState == 6 || gameState == 7) {
                // End states use a band of two tile heights either side of the dead zone's bottom
                // edge.
                top = bottom - tileH * 2;
                bottom += tileH * 2;
            }

            if (gameState == 0 && introActive) {
                if (!skipIntroPressed && getElapsedTicks() < 2000) {
                    if (targetX > 0) {
                        camX += targetX - camX;
                    } else if (targetX < 0) {
                        camX -= camX - targetX;
                    }

                    if (targetY > 0) {
                        camY += targetY - camY;
                    } else if (targetY < 0) {
                        camY -= camY - targetY;
                    }
                } else {
                    // Intro glide: moves cameraSpeed per tick on each axis while the offset is
                    // larger than that, so the approach stops within one step of centred.
                    if (targetX > cameraSpeed) {
                        camX += cameraSpeed;
                    }

                    if (targetY > cameraSpeed) {
                        camY += cameraSpeed;
                    }

                    if (targetX < -cameraSpeed) {
                        camX -= cameraSpeed;
                    }

                    if (targetY < -cameraSpeed) {
                        camY -= cameraSpeed;
                    }
                }
            } else {
                // Panning while hint 185 shows advances the hint to 186.
                if (!pendingExit && ((input & 1) != 0 || (input & 2) != 0 || (input & 4) != 0 || (input & 8) != 0)
                        && lastStateId == 185) {
                    showInfo(186);
                }

                if (gameState != 6 && gameState != 7) {
                    // Key bits 1, 2, 4 and 8 each pan along both screen axes at once. With no pan
                    // key, the camera drifts one step per tick toward the ball, or toward the
                    // launcher in state 19, while it is outside the dead zone.
                    if ((input & 1) != 0) {
                        camX -= cameraSpeed;
                        camY -= cameraSpeed;
                    } else if ((input & 2) != 0) {
                        camX += cameraSpeed;
                        camY -= cameraSpeed;
                    } else if ((input & 4) != 0) {
                        camX -= cameraSpeed;
                        camY += cameraSpeed;

                        // Panning down past 0 releases a raised floor.
                        if (cameraFloorY != 0 && camY >= 0) {
                            cameraFloorY = 0;
                        }
                    } else if ((input & 8) != 0) {
                        camX += cameraSpeed;
                        camY += cameraSpeed;

                        if (cameraFloorY != 0 && camY >= 0) {
                            cameraFloorY = 0;
                        }
                    } else {
                        if (gameState == 19) {
                            targetX = screenXOf(activeLauncher.x, activeLauncher.y, activeLauncher.z);
                            targetY = screenYOf(activeLauncher.x, activeLauncher.y, activeLauncher.z);
                        }

                        if (targetX > right) {
                            camX += cameraSpeed;
                        }

                        if (targetY > bottom) {
                            camY += cameraSpeed;
                        }

                        if (targetX < left) {
                            camX -= cameraSpeed;
                        }

                        if (targetY < top) {
                            camY -= cameraSpeed;
                        }
                    }
                }
            }
        }

        // Clamps to the map image, with 0 and cameraFloorY at the top-left and image size minus
        // screen size at the bottom-right. Load step 10 makes the image at least screen-sized, so
        // the upper limits are not negative once that step has run.
        if (camX < 0) {
            camX = 0;
        }

        if (camY < cameraFloorY) {
            camY = cameraFloorY;
        }

        if (camX > mapPixelW - viewData[0]) {
            camX = mapPixelW - viewData[0];
        }

        if (camY > mapPixelH - viewData[1]) {
            camY = mapPixelH - viewData[1];
        }

        cameraX = camX;
        cameraY = camY;

        // The intro ends once the camera has settled on the ball.
        if (introActive && gameState == 0 && (skipIntroPressed || getElapsedTicks() >= 2000)
                && cameraX == lastCameraX && cameraY == lastCameraY) {
            // At the end of the intro, normal control resumes, the first hint (185) is shown
            // unless the round is already ending, and keys held during the intro are dropped.
            introActive = false;
            needsRefresh = true;
            skipIntroPressed = false;

            if (!pendingExit) {
                statusText = GameCanvas.getText(187);
                showInfo(185);
            }

            keyMask = 0;
        }

        // The previous camera position lets the next tick detect that the camera has settled.
        lastCameraX = cameraX;
        lastCameraY = cameraY;

        cameraTargetX = targetX;
        cameraTargetY = targetY;
    }

    /**
     * One 20 ms physics step in fixed point: positions use 1024 per tile, each step moves by a
     * quarter of the velocity, and speed is capped at 1700. Returns 1 when a wall or object
     * contact happened or the object was lost; predictTrajectory uses this to end a segment.
     */
    public final int simulateObject(Sprite2 obj) {
        if (obj.speed > 1700) {
            obj.rescale(1700);
        }

        short[][] map = heightMap;
        int mapW = 64;
        int mapH = 64;

        int ox = obj.x;
        int oy = obj.y;
        int oz = obj.z;
        int tx = ox >> 10;
        int ty = oy >> 10;
        int surface = 0;
        int groundZ = 0;

        if (tx >= 0 && ty >= 0 && tx < mapW && ty < mapH) {
            // Cell layout is height in the low byte and surface in the high byte. Slope kinds add
            // the height gained across the tile: kind 2 at x fraction 512 adds 2048, half of the
            // 4096 a slope tile climbs.
            short cell = map[ty][tx];
            groundZ = (cell & 0xff) << 10;
            surface = cell >> 8 & 0xff;

            switch (surface) {
                case 2:
                case 16:
                    groundZ += (ox & 0x3ff) << 2;
                    break;

                case 3:
                case 17:
                    groundZ += (oy & 0x3ff) << 2;
                    break;

                case 4:
                case 18:
                    groundZ += 1024 - (oy & 0x3ff) << 2;
                    break;

                case 5:
                case 19:
                    groundZ += 1024 - (ox & 0x3ff) << 2;
                    break;

                default:
                    break;
            }
        }

        int heightAbove = oz - groundZ;
        obj.speed = FixedMath.sqrt(obj.vx * obj.vx + obj.vy * obj.vy);

        // Very slow objects come to rest: a ground speed below 20 with a vertical speed below 5 in
        // magnitude zeroes all motion.
        if (obj.speed < 20 && obj.vz * obj.vz < 25) {
            obj.speed = 0;
            obj.vx = 0;
            obj.vy = 0;
            obj.vz = 0;
        }

        // A large vertical speed keeps the object flagged as moving even when its ground speed is
        // zero.
        if (obj.vz > 375 || obj.vz < -375) {
            obj.speed |= 1;
        }

        int accX = 0;
        int accY = 0;

        // Friction is 4 (1 on surface 20, 10 on surface 21) and acts against the direction of
        // motion, so vx 30 at speed 30 loses 4 per tick. The clamps below make friction stop the
        // object rather than reverse it.
        if (obj.speed > 0) {
            int friction;

            if (surface == 21) {
                friction = 10;
            } else if (surface == 20) {
                friction = 1;
            } else {
                friction = 4;
            }

            accX = -((obj.vx << 10) / obj.speed) * friction >> 10;

            if (accX > 0 && accX > -obj.vx || accX < 0 && accX < -obj.vx) {
                accX = -obj.vx;
            }

            accY = -((obj.vy << 10) / obj.speed) * friction >> 10;

            if (accY > 0 && accY > -obj.vy || accY < 0 && accY < -obj.vy) {
                accY = -obj.vy;
            }
        }

        // On or near the ground, slopes 2 to 5 accelerate the object by 8 toward their low side,
        // and kinds 16 to 19 force a speed of at least 400 toward their high side.
        if (heightAbove < 256) {
            switch (surface) {
                case 2:
                    accX -= 8;
                    break;

                case 3:
                    accY -= 8;
                    break;

                case 4:
                    accY += 8;
                    break;

                case 5:
                    accX += 8;
                    break;

                case 16:
                    if (obj.vx < 400) {
                        obj.vx = 400;
                    }
                    break;

                case 17:
                    if (obj.vy < 400) {
                        obj.vy = 400;
                    }
                    break;

                case 18:
                    if (obj.vy > -400) {
                        obj.vy = -400;
                    }
                    break;

                case 19:
                    if (obj.vx > -400) {
                        obj.vx = -400;
                    }
                    break;

                default:
                    break;
            }
        }

        // The strike tick adds the shot along the aim angle; on surface 21 the ball is also raised
        // by 500.
        if (gameState == 3) {
            accX += shotPower * FixedMath.cos(aimCursor.angle) >> 9;
            accY += shotPower * FixedMath.sin(aimCursor.angle) >> 9;

            obj.speed |= 1;

            if (surface == 21) {
                obj.z += 500;
            }
        }

        obj.vx += accX;
        obj.vy += accY;
        // Quarter steps: a velocity of 1700 moves 425 units, about 0.4 tile, per tick.
        obj.x = ox + (obj.vx >> 2);
        obj.y = oy + (obj.vy >> 2);
        obj.z = oz + (obj.vz >> 2);

        int nx = obj.x >> 10;
        int ny = obj.y >> 10;
        int newGroundZ = 0;
        int newSurface = 0;

        if (nx >= 0 && ny >= 0 && nx < 64 && ny < 64) {
            // Bounce off raised tiles, one axis at a time.
            int wallHeight = map[ty][nx] & 0xff;
            // reach is the object's height in terrain units plus 5, so at z 3072 a tile of height
            // 9 or more blocks. x is tested on the old row and y on the new column. A blocked axis
            // reverses at 3/4 speed and keeps its old coordinate.
            int reach = (obj.z >> 10) + 5;

            if (wallHeight > reach) {
                obj.vx = -obj.vx * 3 >> 2;
                obj.x = ox;
                nx = ox >> 10;
            }

            newGroundZ = map[ny][nx] & 0xff;

            if (newGroundZ > reach) {
                obj.vy = -obj.vy * 3 >> 2;
                obj.y = oy;
                ny = oy >> 10;
            }
        }

        // Ground under the new position, with the slope share added and the moving bit set on any
        // slope.
        if (nx >= 0 && ny >= 0 && nx < 64 && ny < 64) {
            short cell = map[ny][nx];
            newGroundZ = (cell & 0xff) << 10;
            newSurface = cell >> 8 & 0xff;

            switch (newSurface) {
                case 2:
                case 16:
                    newGroundZ += (obj.x & 0x3ff) << 2;
                    obj.speed |= 1;
                    break;

                case 3:
                case 17:
                    newGroundZ += (obj.y & 0x3ff) << 2;
                    obj.speed |= 1;
                    break;

                case 4:
                case 18:
                    newGroundZ += 1023 - (obj.y & 0x3ff) << 2;
                    obj.speed |= 1;
                    break;

                case 5:
                case 19:
                    newGroundZ += 1023 - (obj.x & 0x3ff) << 2;
                    obj.speed |= 1;
                    break;

                default:
                    break;
            }
        }

        int newHeightAbove = obj.z - newGroundZ;

        // More than 256 units above the ground, gravity removes 500 per tick. Just above the
        // ground, vertical speed eases by half the gap.
        if (newHeightAbove > 256) {
            obj.vz -= 500;
            obj.speed |= 1;
        } else if (newHeightAbove > 0) {
            obj.vz -= newHeightAbove >> 1;
        } else {
            // At or below the ground the surface decides. Flat kinds bounce up at half the impact
            // speed (vz -2000 becomes 1000). Slopes push up by four times the depth, or by 12384
            // below 3096. Kinds 6 and 21 stop vertical motion. Any other kind loses the ball,
            // including the theme base kinds 7 and 14 and off-map cells (surface 0).
            switch (newSurface) {
                case 1:
                case 8:
                case 9:
                case 10:
                case 11:
                case 20:
                case 22:
                    if (obj.vz < 0) {
                        obj.vz = -obj.vz >> 1;
                    }
                    obj.z = newGroundZ;
                    break;

                case 2:
                case 3:
                case 4:
                case 5:
                case 16:
                case 17:
                case 18:
                case 19:
                    if (newHeightAbove > -3096) {
                        obj.vz -= newHeightAbove << 2;
                    } else {
                        obj.vz += 12384;
                    }
                    obj.z = newGroundZ;
                    break;

                case 6:
                case 21:
                    obj.vz = 0;
                    obj.z = newGroundZ;
                    break;

                default:
                    // The probe simply stops here. The ball sets flag 0x10 on surface 14 and
                    // enters state 17, and the state check keeps this from repeating.
                    if (obj.kind == 207) {
                        obj.vx = 0;
                        obj.vy = 0;
                        obj.vz = 0;
                        return 1;
                    }

                    if (gameState != 17) {
                        if (newSurface == 14) {
                            ball.flags |= 0x10;
                        }
                        changeGameState(17);
                        obj.z = getTileHeight(obj.x, obj.y);
                    }
                    return 1;
            }
        }

        boolean wallHit = false;

        // Walls are checked only when the object is moving and within 8192 units (eight terrain
        // units) of the ground before and after the step. Each ball wall hit adds 10 to holeScore
        // and spawns a kind-212 object carrying that value.
        if (obj.speed > 0 && heightAbove < 8192 && newHeightAbove < 8192) {
            wallHit = checkWallCollisions(obj, ox, oy);

            if (wallHit && obj.kind != 207) {
                this.holeScore += 10;
                spawnObject(obj.x, obj.y, obj.z, 212).value = 10;
            }
        }

        // Objects are checked only if no wall was hit in this step.
        int hit = !wallHit && !checkObjectCollisions(obj) ? 0 : 1;

        if (obj.kind != 207 && hit != 0) {
            // Contact sounds play only for the real ball, not the probe.
            GameCanvas.playMusic(-1, 1);
        }

        if (hit != 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns the ball to its last rest position with a slight downward speed and the moving bit
     * set, so physics settles it onto the terrain.
     */
    public static final void resetBall() {
        ball.setAnimation(1);
        aimCursor.setAnimation(1);
        ball.x = viewData[2];
        ball.y = viewData[3];
        ball.z = getTileHeight(ball.x, ball.y);
        ball.vx = 0;
        ball.vy = 0;
        ball.vz = -100;
        ball.speed = 1;
        ballInWindmill = false;
    }

    /**
     * Surface kind at a tile. It returns the theme's base kind (7 or 14) off the map, on row or
     * column 0, or before heightMap exists.
     */
    public final int getTileType(int tx, int ty) {
        int kind = 7;

        switch (theme) {
            case 0:
                kind = 7;
                break;

            case 1:
                kind = 7;
                break;

            case 2:
                kind = 14;
                break;

            case 3:
                kind = 14;
                break;

            default:
                break;
        }

        if (tx > 0 && tx < 64 && ty > 0 && ty < 64 && heightMap != null) {
            kind = heightMap[ty][tx] >> 8 & 0xff;
        }

        return kind;
    }

    /**
     * Terrain height in world z at a world position. Inside a tile it is the cell height times
     * 1024 plus the slope share; on an exact tile corner it is the highest of the four tiles
     * meeting there.
     */
    public static final int getTileHeight(int x, int y) {
        if (heightMap == null) {
            return 0;
        }

        int tx = x >> 10;
        int ty = y >> 10;
        int unusedA = 0;
        int height = 0;

        if (tx > 0 && tx < 64 && ty > 0 && ty < 64) {
            if ((x & 0x3ff) == 0 && (y & 0x3ff) == 0) {
                // Exactly on a corner: take the highest of the four touching tiles.
                short cell = heightMap[ty][tx];
                int kind = cell >> 8 & 0xff;
                int best = cell & 0xff;
                // The corner is this cell's low-x, low-y corner, so kinds that are high at low x
                // (5, 19) or low y (4, 18) add their 4-unit rise.
                if (kind == 5 || kind == 4 || kind == 19 || kind == 18) {
                    best += 4;
                }

                // The corner lies on the north cell's high-y edge at its low x, so kinds rising
                // with y (3, 17) or high at low x (5, 19) count their rise.
                short north = heightMap[ty - 1][tx];
                int northKind = north >> 8 & 0xff;
                int northHeight = north & 0xff;
                if (northKind == 5 || northKind == 3 || northKind == 19 || northKind == 17) {
                    northHeight += 4;
                }

                // The corner lies on the west cell's high-x edge at its low y, so kinds rising
                // with x (2, 16) or high at low y (4, 18) count their rise.
                short west = heightMap[ty][tx - 1];
                int westKind = west >> 8 & 0xff;
                int westHeight = west & 0xff;
                if (westKind == 4 || westKind == 2 || westKind == 18 || westKind == 16) {
                    westHeight += 4;
                }

                // The corner is the diagonal cell's high-x, high-y corner, so kinds rising with x
                // or y (2, 3, 16, 17) count their rise.
                short corner = heightMap[ty - 1][tx - 1];
                int cornerKind = corner >> 8 & 0xff;
                int cornerHeight = corner & 0xff;
                if (cornerKind == 2 || cornerKind == 3 || cornerKind == 16 || cornerKind == 17) {
                    cornerHeight += 4;
                }

                if (best < northHeight) {
                    best = northHeight;
                }
                if (best < westHeight) {
                    best = westHeight;
                }
                if (best < cornerHeight) {
                    best = cornerHeight;
                }

                height = best << 10;
            } else {
                short cell = heightMap[ty][tx];
                int kind = cell >> 8 & 0xff;
                // Example: height 3, kind 2 and x fraction 512 give 3072 + 2048 = 5120. Surface 0
                // adds nothing.
                height = (cell & 0xff) << 10;

                if (kind != 0) {
                    int slope = 0;

                    switch (kind) {
                        case 2:
                        case 16:
                            slope = x & 0x3ff;
                            break;

                        case 3:
                        case 17:
                            slope = y & 0x3ff;
                            break;

                        case 4:
                        case 18:
                            slope = 1023 - (y & 0x3ff);
                            break;

                        case 5:
                        case 19:
                            slope = 1023 - (x & 0x3ff);
                            break;

                        default:
                            break;
                    }

                    height += slope << 2;
                }
            }
        }

        return height;
    }

    /**
     * Holes with 10 or more allowed strokes score by time instead of by stroke.
     */
    public boolean isLongHole() {
        return strokeLimit >= 10;
    }

    /**
     * On long holes, after the first stroke, each second of aiming, charging or rolling takes off
     * 1000 / strokeLimit points: a limit of 12 drains 83 per second.
     */
    private void drainHoleScore(int delta) {
        if (isLongHole() && strokes > 0 && (gameState == 0 || gameState == 1 || gameState == 3 || gameState == 4)) {
            statTicks += delta;

            if (statTicks > 1000) {
                statTicks -= 1000;
                holeScore -= 1000 / strokeLimit;
            }
        }
    }

    /**
     * Fills trajectory with ten points by stepping the probe from the ball along the aim at a
     * fixed speed of 1360, two physics steps per point. Rescaling before every step cancels
     * friction, so the preview keeps a constant speed.
     */
    void predictTrajectory(int a) {
        int stepsPerPoint = 2;
        int launchSpeed = 1360;

        probe.x = ball.x;
        probe.y = ball.y;
        probe.z = ball.z;
        probe.vx = 1360 * FixedMath.cos(aimCursor.angle) >> 9;
        probe.vy = 1360 * FixedMath.sin(aimCursor.angle) >> 9;
        probe.vz = 0;

        for (int i = 0; i < 10; i++) {
            int step = 0;

            while (step < 2) {
                step++;
                probe.rescale(1360);
                int result = simulateObject(probe);

                // A contact ends the current point early, so the dot sits at the bounce.
                if (step == 2 || result == 1) {
                    trajectory[i][0] = probe.x;
                    trajectory[i][1] = probe.y;
                    trajectory[i][2] = probe.z;
                    break;
                }
            }
        }
    }

    /**
     * Draws the ten stored points with the sprite registered at load step 34.
     */
    void drawPredictions(int a, Graphics g) {
        int count = 10;

        for (int i = 0; i < count; i++) {
            int px = trajectory[i][0];
            int py = trajectory[i][1];
            int pz = trajectory[i][2];
            int sx = screenXOf(px, py, pz);
            int sy = screenYOf(px, py, pz);

            TileCursor dot = SoundManager.getInstance().fetchSprite(196795);
            // -tick >>> 7 treats the negated tick as unsigned, keeping the value non-negative for
            // the modulo. It drops by one every 128 ms, and each dot adds its index, so the frame
            // pattern shifts along the path.
            dot.rewind(((-tick >>> 7) + i) % dot.getFrameCount());
            dot.draw(g, sx, sy);
        }
    }

    /**
     * Links each kind-2 object to the first kind-3 object after it in the list; teleport contact
     * moves the ball to that partner.
     */
    private void linkPairs() {
        int count = objects.size();

        for (int i = 0; i < count; i++) {
            Sprite2 a = (Sprite2) objects.elementAt(i);

            if (a.kind == 5) {
            }

            if (a.kind == 2) {
                for (int j = i + 1; j < count; j++) {
                    Sprite2 b = (Sprite2) objects.elementAt(j);

                    if (b.kind == 3) {
                        a.linked = b;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Parses the level bytes in order: areas, walls, objects, aim zones, start position, theme,
     * map origin, stroke limit and goal. With mirrorMap set, coordinates are reflected with the
     * axes swapped, which needs slope kinds remapped. Creates the ball, probe and character, then
     * picks sprite tables by theme. A read failure is printed and ends parsing, leaving later
     * fields as they were.
     */
    private final void loadLevel(DataInputStream stream) {
        int offset = 0;
        int mapW = 64;
        int mapH = 65;

        try {
            int areaCount = stream.readUnsignedByte();
            areas = new short[areaCount][6];

            for (int i = 0; i < areaCount; i++) {
                short[] area = new short[6];
                // Area bytes arrive as kind, x1, y2, x2, y1, height and are stored as [kind, x1,
                // y1, x2, y2, height].
                area[0] = (short) stream.readUnsignedByte();
                area[1] = (short) stream.readUnsignedByte();
                area[4] = (short) stream.readUnsignedByte();
                area[3] = (short) stream.readUnsignedByte();
                area[2] = (short) stream.readUnsignedByte();
                area[5] = (short) stream.readUnsignedByte();

                // Mirroring maps x to 64 minus y and y to 65 minus x, swapping which corner comes
                // first.
                if (mirrorMap) {
                    byte x2 = (byte) (mapW - area[2]);
                    byte y2 = (byte) (mapH - area[1]);
                    byte x1 = (byte) (mapW - area[4]);
                    byte y1 = (byte) (mapH - area[3]);

                    area[1] = (short) x1;
                    area[2] = (short) y1;
                    area[3] = (short) x2;
                    area[4] = (short) y2;

                    // Slopes change direction when mirrored.
                    switch (area[0]) {
                        case 2:
                            area[0] = 4;
                            break;
                        case 3:
                            area[0] = 5;
                            break;
                        case 4:
                            area[0] = 2;
                            break;
                        case 5:
                            area[0] = 3;
                            break;
                        case 10:
                            area[0] = 11;
                            break;
                        case 11:
                            area[0] = 10;
                            break;
                        case 16:
                            area[0] = 18;
                            break;
                        case 17:
                            area[0] = 19;
                            break;
                        case 18:
                            area[0] = 16;
                            break;
                        case 19:
                            area[0] = 17;
                            break;
                        default:
                            break;
                    }
                }

                areas[i] = area;
            }

            int wallCount = stream.read();
            walls = new short[wallCount][6];
            wallHitTicks = new int[wallCount];

            for (int i = 0; i < wallCount; i++) {
                short[] wall = new short[6];
                // Walls arrive as x1, y1, x2, y2 and type, in half-tile units. The length slot
                // stays 0 until checkWallCollisions fills it.
                wall[1] = (short) (stream.readUnsignedByte() >> 0);
                wall[2] = (short) (stream.readUnsignedByte() >> 0);
                wall[3] = (short) (stream.readUnsignedByte() >> 0);
                wall[4] = (short) (stream.readUnsignedByte() >> 0);
                wall[5] = (short) stream.readUnsignedByte();

                if (mirrorMap) {
                    byte x2 = (byte) ((mapW << 1) - wall[2]);
                    byte y2 = (byte) ((mapH << 1) - wall[1]);
                    byte x1 = (byte) ((mapW << 1) - wall[4]);
                    byte y1 = (byte) ((mapH << 1) - wall[3]);

                    wall[1] = (short) x1;
                    wall[2] = (short) y1;
                    wall[3] = (short) x2;
                    wall[4] = (short) y2;
                }

                walls[i] = wall;
            }

            int objectCount = stream.read();
            objects = new Vector();

            // Twenty default sprites are placed ahead of the level's objects.
            for (int i = 0; i < 20; i++) {
                objects.addElement(new Sprite2(this));
            }

            boolean hasWindmill = false;
            int windmillX = 0;
            int windmillY = 0;
            int windmillZ = 0;

            for (int i = 0; i < objectCount; i++) {
                // Each object arrives as x and y in half tiles, then z, angle and kind; << 9 turns
                // the position into world units.
                short ox = (short) (stream.readUnsignedByte() >> 0);
                short oy = (short) (stream.readUnsignedByte() >> 0);

                if (mirrorMap) {
                    byte mx = (byte) ((mapW - 1 << 1) - oy);
                    byte my = (byte) ((mapH - 1 << 1) - ox);
                    ox = mx;
                    oy = my;
                }

                short oz = (short) stream.readUnsignedByte();
                short angle = (short) stream.readUnsignedByte();
                short kind = (short) stream.readUnsignedByte();

                Sprite2 obj = new Sprite2(this, ox << 9, oy << 9, oz, angle, kind);

                switch (obj.kind) {
                    case 1:
                        objects.addElement(obj);
                        break;

                    case 13:
                        // Collectibles are dropped unless configureLevel enabled them.
                        if (collectiblesEnabled) {
                            objects.addElement(obj);
                        }
                        break;

                    case 24:
                    case 25:
                    case 28:
                    case 29:
                    case 32:
                    case 33:
                    case 37:
                    case 38:
                        // Gate kinds are also recorded in gates.
                        objects.addElement(obj);
                        gates[gateCount] = obj;
                        gateCount++;
                        break;

                    case 123:
                        objects.addElement(obj);
                        hasWindmill = true;
                        windmillX = obj.x;
                        windmillY = obj.y;
                        windmillZ = obj.z;
                        break;

                    case 130:
                    case 131:
                    case 132:
                    case 133:
                        obj.value = signValue;
                        objects.addElement(obj);
                        break;

                    default:
                        objects.addElement(obj);
                        break;
                }
            }

            // A kind-123 object gets two companion objects, kinds 5000 and 5001, at its position.
            if (hasWindmill) {
                int spare = 0;
                objects.addElement(new Sprite2(this, windmillX, windmillY, windmillZ, 0, 5000));
                objects.addElement(new Sprite2(this, windmillX, windmillY, windmillZ, 0, 5001));
            }

            // Linking runs after all additions, so list order decides the teleport pairs.
            linkPairs();

            int zoneCount = stream.read();
            aimZones = new byte[zoneCount][6];

            for (int i = 0; i < zoneCount; i++) {
                byte[] zone = new byte[6];
                // Zone bytes arrive as min x, min y, max x, max y, target x, target y. They are
                // stored as [target x, min x, max y, max x, min y, target y], the layout
                // applyZoneEffects reads.
                zone[1] = (byte) stream.read();
                zone[4] = (byte) stream.read();
                zone[3] = (byte) stream.read();
                zone[2] = (byte) stream.read();
                zone[0] = (byte) stream.read();
                zone[5] = (byte) stream.read();

                if (mirrorMap) {
                    byte m1 = (byte) (mapW - 1 - zone[1]);
                    byte m2 = (byte) (mapH - 1 - zone[2]);
                    byte m3 = (byte) (mapW - 1 - zone[3]);
                    byte m4 = (byte) (mapH - 1 - zone[4]);
                    byte m0 = (byte) (mapW - 1 - zone[0]);
                    byte m5 = (byte) (mapH - 1 - zone[5]);

                    zone[1] = m4;
                    zone[2] = m3;
                    zone[3] = m2;
                    zone[4] = m1;
                    zone[0] = m5;
                    zone[5] = m0;
                }

                aimZones[i] = zone;
            }

            byte startX = (byte) stream.read();
            byte startY = (byte) stream.read();

            if (mirrorMap) {
                byte mx = (byte) ((mapW << 1) - startY);
                byte my = (byte) ((mapH - 1 << 1) - startX);
                startX = mx;
                startY = my;
            }

            // The start is given in half tiles and is shifted half a tile along +x and -y: bytes
            // 10 and 10 give 5632 and 4608.
            viewData[7] = (startX << 9 >> 0) + 512;
            viewData[8] = (startY << 9 >> 0) - 512;

            // Ball (kind 206) and probe (kind 207) start at the start point.
            ball = new Sprite2(this, viewData[7], viewData[8], 512, 0, 206);
            probe = new Sprite2(this, viewData[7], viewData[8], 512, 0, 207);

            int character = SaveState.getCurrent();

            // The character sprite depends on the saved current character, 0 or 1.
            switch (character) {
                case 0:
                    aimCursor = new Sprite2(this, viewData[7], viewData[8], 512, 0, 198);
                    break;

                case 1:
                    aimCursor = new Sprite2(this, viewData[7], viewData[8], 512, 0, 199);
                    break;

                default:
                    break;
            }

            // Values from SaveState go to setGolfer as golfer kind, power percentage and
            // direction, in that order.
            setGolfer(SaveState.getLabelId(character), SaveState.getSpriteId(character),
                    SaveState.getRowHeight(character));
            // Ball and character join the list after the level's objects, and sortObjects orders
            // them with the rest.
            objects.addElement(ball);
            objects.addElement(aimCursor);
            theme = stream.read();
            // Map origin in tiles: each byte is sign-extended and halved, so 40 becomes 20.
            viewData[5] = (byte) stream.read() >> 1 >> 0;
            viewData[6] = (byte) stream.read() >> 1 >> 0;

            if (mirrorMap) {
                int mx = mapW - viewData[6];
                int my = mapH - viewData[5];
                viewData[5] = mx - 32;
                viewData[6] = my - 32;
            }

            // The level's stroke limit, which setupStrokeLimit may override at load step 21.
            strokeLimit = (byte) stream.read();
            // The goal is a 16-bit big-endian value: bytes 1 and 44 give 300.
            int goal = ((byte) stream.read() & 0xff) << 8 | (byte) stream.read() & 0xff;
            viewData[9] = goal;
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Kind-0 tiles pick from this 4 by 4 pattern by position (see getSpriteFrame).
        groundSprites = new int[]{196774, 196801, 196774, 196801, 196752, 196794, 196752, 196794, 196774, 196801,
                196774, 196801, 196752, 196794, 196752, 196794};

        // Tile sprites are indexed by surface kind. drawTile also uses indices 24 to 29 as side
        // pieces, and the entries for kinds 16 to 20 are -1.
        switch (theme) {
            case 0:
                tileSprites = new int[]{196794, 196759, 196771, 196797, 196765, 196707, 196748, 196817, 196787, 196701,
                        196684, 196810, 196689, 196808, 196743, 196676, -1, -1, -1, -1, -1, 196748, 196689, 196751,
                        196818, 196725, 196789, 196675, 196804, 196683, 196808};
                break;

            case 1:
                tileSprites = new int[]{196794, 196696, 196741, 196709, 196702, 196708, 196748, 196817, 196695, 196782,
                        196711, 196694, 196689, 196808, 196743, 196676, -1, -1, -1, -1, -1, 196748, 196689, 196751,
                        196819, 196777, 196783, 196690, 196703, 196811, 196808};
                break;

            case 2:
                tileSprites = new int[]{196794, 196729, 196745, 196769, 196755, 196785, 196748, 196817, 196773, 196710,
                        196688, 196693, 196689, 196808, 196743, 196676, -1, -1, -1, -1, -1, 196748, 196689, 196751,
                        196681, 196746, 196735, 196798, 196803, 196802, 196808};
                break;

            case 3:
                tileSprites = new int[]{196794, 196680, 196686, 196747, 196779, 196736, 196748, 196817, 196757, 196806,
                        196791, 196799, 196689, 196808, 196743, 196676, -1, -1, -1, -1, -1, 196748, 196689, 196751,
                        196812, 196788, 196780, 196814, 196715, 196742, 196808};
                break;

            default:
                break;
        }
    }

    /**
     * Builds the terrain across load steps 8 to 14. It allocates the height map, fills it with the
     * theme's base kind at height 0, widens the map image to the screen, and rasterises areas in
     * list order, so later areas overwrite earlier ones. It then allocates and accumulates
     * shading.
     */
    private final boolean buildStage(int step) {
        int mapW = 64;
        int mapH = 64;

        if (step == 8) {
            heightMap = new short[mapH][mapW];
        } else if (step == 9) {
            int baseKind = getTileType(-1, -1);

            for (int x = 0; x < mapW; x++) {
                for (int y = 0; y < mapH; y++) {
                    heightMap[y][x] = (short) (baseKind << 8);
                }
            }
        } else if (step == 10) {
            // The map image must cover the screen so updateCamera's upper clamps are not negative.
            if (mapPixelH < viewData[1]) {
                mapPixelH = viewData[1];
            }
            if (mapPixelW < viewData[0]) {
                mapPixelW = viewData[0];
            }
        } else if (step == 11) {
            int areaCount = areas.length;

            for (int i = 0; i < areaCount; i++) {
                short[] area = areas[i];
                short x1 = area[1];
                short y1 = area[2];
                short x2 = area[3];
                short y2 = area[4];
                short baseHeight = area[5];
                short kind = area[0];

                // Corners may arrive in either order. They are sorted so the loops run from low to
                // high, with the upper bound excluded.
                if (x1 > x2) {
                    short swap = x1;
                    x1 = x2;
                    x2 = swap;
                }

                if (y1 > y2) {
                    short swap = y1;
                    y1 = y2;
                    y2 = swap;
                }

                for (int y = y1; y < y2; y++) {
                    for (int x = x1; x < x2; x++) {
                        int rise = 0;

                        // Row and column 0 are never written, so they keep the base kind.
                        if (x > 0 && x < 64 && y > 0 && y < 64) {
                            short cellKind = kind;
                            int flatKind = 1;

                            // Diagonal kinds fill only one half of the area; the diagonal itself keeps the kind.
                            switch (kind) {
                                // Slopes gain 4 units per tile from their low side: a kind-2 area
                                // three tiles wide with base height 2 gets 2, 6 and 10, and
                                // getTileHeight interpolates between them.
                                case 2:
                                case 16:
                                    rise = x - x1 << 2;
                                    break;

                                case 3:
                                case 17:
                                    rise = y - y1 << 2;
                                    break;

                                case 4:
                                case 18:
                                    rise = y2 - y - 1 << 2;
                                    break;

                                case 5:
                                case 19:
                                    rise = x2 - x - 1 << 2;
                                    break;

                                // In a 4 by 4 kind-8 area, cell (1, 2) from its corner becomes
                                // flat kind 1, cell (2, 1) keeps what an earlier area wrote, and
                                // cell (2, 2) keeps kind 8.
                                case 8: {
                                    int dx = x - x1;
                                    int dy = y - y1;

                                    if (dx - dy < 0) {
                                        cellKind = (short) flatKind;
                                    } else if (dx - dy != 0) {
                                        continue;
                                    }
                                    break;
                                }

                                case 9: {
                                    int dx = x - x1;
                                    int dy = y - y1;

                                    if (dx - dy > 0) {
                                        cellKind = (short) flatKind;
                                    } else if (dx - dy != 0) {
                                        continue;
                                    }
                                    break;
                                }

                                // Kinds 10 and 11 split along the anti-diagonal, where dx + dy
                                // equals the width minus one.
                                case 10: {
                                    int dx = x - x1;
                                    int dy = y - y1;
                                    int span = x2 - x1 - 1;

                                    if (dx + dy > span) {
                                        cellKind = (short) flatKind;
                                    } else if (dx + dy != span) {
                                        continue;
                                    }
                                    break;
                                }

                                case 11: {
                                    int dx = x - x1;
                                    int dy = y - y1;
                                    int span = x2 - x1 - 1;

                                    if (dx + dy < span) {
                                        cellKind = (short) flatKind;
                                    } else if (dx + dy != span) {
                                        continue;
                                    }
                                    break;
                                }

                                default:
                                    break;
                            }

                            // Height and kind are packed with (rise + base) & 0xff in the low byte
                            // and the kind in the high byte.
                            heightMap[y][x] = (short) (rise + baseHeight & 0xff | cellKind << 8);
                        }
                    }
                }
            }
        } else if (step == 12) {
            shadeMap = new int[mapH][mapW];
        } else if (step == 13) {
        } else if (step == 14) {
            // Step 14 places each object on the terrain and lets kinds 200 to 205 add a round
            // patch of shading, which is negative for 200, 201 and 204.
            int defaultRadius = 5;

            for (int i = 0; i < objects.size(); i++) {
                Sprite2 obj = (Sprite2) objects.elementAt(i);
                obj.z = getTileHeight(obj.x, obj.y);

                int sign = 1;
                int radius;

                switch (obj.kind) {
                    case 200:
                        radius = 4;
                        sign = -1;
                        break;

                    case 201:
                        radius = 6;
                        sign = -1;
                        break;

                    case 202:
                        radius = 4;
                        break;

                    case 203:
                        radius = 6;
                        break;

                    case 204:
                        radius = 8;
                        sign = -1;
                        break;

                    case 205:
                        radius = 8;
                        break;

                    default:
                        continue;
                }

                for (int dy = -radius; dy <= radius; dy++) {
                    for (int dx = -radius; dx <= radius; dx++) {
                        int cx = dx + (obj.x >> 10);
                        int cy = dy + (obj.y >> 10);

                        if (cx >= 0 && cx < mapW && cy >= 0 && cy < mapH) {
                            // Shade falls off from 2(r - 1)^2 at the centre: radius 4 gives 18 at
                            // the centre, 9 three tiles along one axis, and 0 at (3, 3).
                            int shade = (radius - 1) * (radius - 1) * 2 - dx * dx - dy * dy;

                            if (shade < 0) {
                                shade = 0;
                            }

                            int value = shade * sign + shadeMap[cy][cx];
                            shadeMap[cy][cx] = value;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Reuses the first object in state 7 by setting it up in place, or else appends a new one. The
     * object is returned so the caller can set its value.
     */
    public Sprite2 spawnObject(int x, int y, int z, int kind) {
        Sprite2 result = null;
        int size = objects.size();

        for (int i = 0; i < size; i++) {
            Sprite2 obj = (Sprite2) objects.elementAt(i);

            if (obj.state == 7) {
                obj.setup(x, y, z, 0, kind);
                result = obj;
                break;
            }
        }

        if (result == null) {
            result = new Sprite2(this, x, y, z, 0, kind);
            objects.addElement(result);
        }

        return result;
    }

    /**
     * Runs each object's think and one bubble pass over draw order. An object moves ahead of its
     * predecessor if it has flag bit 1 and the predecessor does not, or if its x - y is smaller
     * and the predecessor lacks bit 1. With one pass per tick, the order settles over successive
     * ticks, and each object thinks once per pass.
     */
    private void sortObjects() {
        for (int i = 0; i < objects.size(); i++) {
            Sprite2 current = (Sprite2) objects.elementAt(i);
            current.think();

            if (i > 0) {
                Sprite2 previous = (Sprite2) objects.elementAt(i - 1);

                if ((current.flags & 1) != 0 && (previous.flags & 1) == 0
                        || current.x - current.y < previous.x - previous.y && (previous.flags & 1) == 0) {
                    objects.setElementAt(previous, i);
                    objects.setElementAt(current, i - 1);
                }
            }
        }
    }

    /**
     * Object animations advance by real frame time, independent of the fixed ticks.
     */
    private void updateObjects(int delta) {
        for (int i = 0; i < objects.size(); i++) {
            ((Sprite2) objects.elementAt(i)).advance(delta);
        }
    }

    /**
     * Draws in list order, so the order from sortObjects decides which sprite covers which. Phone
     * mode hides kinds 12 and 13.
     */
    private void drawObjects(Graphics g) {
        for (int i = 0; i < objects.size(); i++) {
            Sprite2 obj = (Sprite2) objects.elementAt(i);

            if (ChallengeScreen.isPhoneMode()) {
                if (obj.kind != 12 && obj.kind != 13) {
                    obj.render(g);
                }
            } else {
                obj.render(g);
            }
        }
    }

    public void setRenderReady(boolean a) {
        renderReady = a;
    }

    /**
     * Drawing starts once the opening view is ready. In phone mode, and in repeat rounds outside
     * mode 5, that is when the intro has its cup target. On the first attempt it is when the intro
     * menu is up, and in mode 5 when the limit menu is up.
     */
    private void checkRenderReady() {
        if (!renderReady) {
            if (ChallengeScreen.isPhoneMode()) {
                if (introActive && hudReady) {
                    renderReady = true;
                }
            } else if (GameLevelController.isFirstAttempt()) {
                if (gameState == 8) {
                    renderReady = true;
                    needsRefresh = true;
                }
            } else if (gameMode == 5) {
                if (gameState == 9) {
                    renderReady = true;
                    needsRefresh = true;
                }
            } else if (introActive && hudReady) {
                renderReady = true;
            }
        }
    }

    /**
     * Draw order: ground image, conveyor lines, walls, trajectory dots while aiming or charging,
     * objects, banners, HUD, then the menu. The trajectory is recomputed only while aiming, so it
     * stays fixed while power charges.
     */
    public void render(Graphics g) {
        if (renderReady) {
            if (walls == null) {
                return;
            }

            int layerW = mapPixelW / 1;
            int layerH = mapPixelH / 1;

            for (int row = 0; row < 1; row++) {
                for (int col = 0; col < 1; col++) {
                    int x = col * layerW - cameraX;
                    int y = row * layerH - cameraY;

                    // The image is drawn only if it overlaps the screen.
                    if (0 < x + layerW && 0 < y + layerH && viewData[0] > x && viewData[1] > y
                            && layerImages[row][col] != null) {
                        g.drawImage(layerImages[row][col], x, y, 0);
                    }
                }
            }

            drawConveyors(g);
            drawWalls(walls, g);

            if (gameState == 0) {
                predictTrajectory(0);
                drawPredictions(screenDir, g);
            }

            if (gameState == 1) {
                drawPredictions(screenDir, g);
            }

            drawObjects(g);
            drawOverlays(g);
            drawStatus(g);

            if (gameState == 8 || gameState == 9 || gameState == 10 || gameState == 11) {
                drawMenu(g);
            }
        }
    }

    /**
     * Banners are drawn at the first kind-1 object; setting i to size ends the search.
     */
    private void drawOverlays(Graphics g) {
        if (bannerActive) {
            int x = 0;
            int y = 0;
            int size = objects.size();

            for (int i = 0; i < size; i++) {
                Sprite2 obj = (Sprite2) objects.elementAt(i);

                if (obj.kind == 1) {
                    x = screenXOf(obj.x, obj.y, obj.z);
                    y = screenYOf(obj.x, obj.y, obj.z);
                    i = size;
                }
            }

            if (gameMode != 3 && strokes == 1) {
                aceBanner.draw(g, x, y);
            } else {
                holedBanner.draw(g, x, y);
            }
        }

        // The boost animation is drawn at the launcher plus Sprite2's shared draw offset.
        if (boostActive) {
            int sx = screenXOf(activeLauncher.x, activeLauncher.y, activeLauncher.z);
            int sy = screenYOf(activeLauncher.x, activeLauncher.y, activeLauncher.z);

            int x = sx + Sprite2.drawOffset.getX();
            int y = sy + Sprite2.drawOffset.getY();
            boostAnim.draw(g, x, y);
        }
    }

    /**
     * Draws the HUD only once both fonts are set. It shows the mode's counter in the panel, the
     * mode icon with its blink, countdowns, the power bar while charging, the bonus alert, the
     * launch prompt and the scrolling hint.
     */
    private void drawStatus(Graphics g) {
        int width = GameCanvas.getCanvasWidth();
        int height = GameCanvas.getCanvasHeight();

        if (bottomSkin != null && midSkin != null) {
            int lineHeight = bottomSkin.getLineHeight();
            midSkin.getLineHeight();

            String line = null;
            String secondLine = null;

            int unusedA = 0;
            int unusedB = 0;
            int secondRowOffset = 0;

            switch (gameMode) {
                case 1:
                    line = strokes + "/" + strokeLimit;
                    break;

                case 2:
                    line = "" + secondsLeft;
                    break;

                case 3:
                    line = strokes + "/" + strokeLimit;
                    break;

                case 4:
                    line = itemsCollected + "/" + 14;
                    secondLine = strokes + "/" + strokeLimit;
                    break;

                case 5:
                    line = strokes + "/" + strokeLimit;
                    break;

                default:
                    break;
            }

            // Mode 4 draws a second panel row near the bottom, above the soft-key line, for its
            // stroke count.
            if (gameMode == 4) {
                secondRowOffset = height - 2 - hud.getSoftKeyFont().getLineHeight() - hudPanel.getFlags();
            }

            hudPanel.draw(g, 0, 0);

            if (gameMode == 4) {
                hudPanel.draw(g, 0, secondRowOffset);
            }

            Tile textArea = hudPanel.getTile(0);

            int textX = textArea.getX() + (textArea.getWidth() >> 1);
            int textY = textArea.getY() + (textArea.getHeight() - lineHeight >> 1);

            // Text is centred in the panel's first tile.
            bottomSkin.drawString(g, line, textX, textY, 17);

            if (gameMode == 4) {
                bottomSkin.drawString(g, secondLine, textX, textY + secondRowOffset, 17);
            }

            Tile iconArea = hudPanel.getTile(1);

            int iconX = iconArea.getX();
            int iconY = iconArea.getY();

            // Outside mode 4, the icon is hidden during the blink's off phase; mode 4's top icon
            // always shows.
            if (gameMode != 4) {
                if (!timedRound && !timedRoundEnd) {
                    modeIcon.draw(g, iconX, iconY);
                } else if (timedRound) {
                    modeIcon.draw(g, iconX, iconY);
                }
            } else {
                modeIcon.draw(g, iconX, iconY);
            }

            if (countdownActive) {
                countdownAnim.draw(g, iconX, iconY);
            }

            // The second row borrows modeIcon at frame 0, then restores frame 3, the frame set for
            // mode 4 at load step 142.
            if (gameMode == 4) {
                int secondIconY = iconY + secondRowOffset;
                modeIcon.rewind(0);

                if (!timedRound && !timedRoundEnd) {
                    modeIcon.draw(g, iconX, secondIconY);
                } else if (timedRound) {
                    modeIcon.draw(g, iconX, secondIconY);
                }

                modeIcon.rewind(3);

                if (altCountdownActive) {
                    altCountdownAnim.draw(g, iconX, secondIconY);
                }
            }

            if (getGameState() == 1) {
                powerBar.draw(g, 0, 0);

                int unusedC = 24;
                int fill = getPower() * 25 / 1023;

                if (fill > 0) {
                    powerFill.rewind(fill - 1);
                    powerFill.draw(g, 0, 0);
                }

                if (strokes > 0) {
                    lastPowerMark.draw(g, 0, 0);
                }
            }

            if (alertActive) {
                messageAnim.draw(g, hudX, hudY);
            }

            if (gatesOpened) {
            }

            if (launchPromptActive) {
                int px = width >> 1;
                int py = height - 2 - hud.getSoftKeyFont().getLineHeight();
                launchPrompt.draw(g, px, py);
            }

            if (infoTextTimer > 0 && textBox != null) {
                int boxHeight = textBox.getHeight();
                int boxWidth = textBox.getSpan();
                int infoLength = infoText.length() * 1000;

                g.setClip((width >> 1) - (boxWidth >> 1), height - boxHeight, boxWidth, textBox.getFlags() + 5);

                // The ticker text scrolls from right to left.
                int textLeft = (width >> 1) + (boxWidth >> 1)
                        - (midSkin.getStringWidth(infoText) + boxWidth) * (infoLength - infoTextTimer) / infoLength;

                midSkin.drawString(g, infoText, textLeft, height - boxHeight, 20);

                g.setClip(0, 0, width, height);

                if (textLeft < (width >> 1) - (boxWidth >> 1) - midSkin.getStringWidth(infoText)) {
                    infoTextTimer = infoLength;
                }
            }
            return;
        }
    }

    public void showInfo(int textId) {
        infoText = GameCanvas.getText(textId);
        infoTextTimer = infoText.length() * 1000;
        lastStateId = textId;
    }

    public void drawNumber(Graphics g, int spriteId, int value, int x, int y) {
        TileCursor digits = SoundManager.getInstance().fetchSprite(spriteId);
        int base = 10;
        int count = 0;

        do {
            digitBuffer[count] = Math.abs(value % 10);
            value /= 10;
            count++;
        } while (value != 0 && count < digitBuffer.length);

        int digitWidth = digits.getSpan();
        int totalWidth = digitWidth * count;

        for (int i = 0; i < count; i++) {
            digits.rewind(digitBuffer[i]);
            digits.draw(g, x + totalWidth / 2 - digitWidth / 2 - i * digitWidth, y);
        }
    }

    public boolean drawGroundPart(int part, Graphics g) {
        part -= 26;

        int layerW = mapPixelW / 1 + 0 * halfTileW;
        int layerH = mapPixelH / 1;

        int camTileX = cameraX / tileW;
        int camTileY = cameraY / tileH;
        int tilesPerRow = layerW / (halfTileW << 1) + 3;
        int rows = layerH / halfTileH + 12;

        int rowStartX = viewData[5] - 2 + camTileX + camTileY;
        int rowStartY = viewData[6] - 1 + camTileX - camTileY;

        // Each of the four parts draws a quarter of the rows.
        int firstRow = rows * part >> 2;
        int lastRow = rows * (part + 1) >> 2;

        for (int row = 0; row < rows; row++) {
            int ty = rowStartY;
            int tx = rowStartX;

            if ((row & 1) == 1) {
                rowStartY--;
            } else {
                rowStartX++;
            }

            for (int col = 0; col < tilesPerRow; col++) {
                ty++;
                tx++;

                if (row >= firstRow && row <= lastRow) {
                    drawTile(tx, ty, 0, g);
                }
            }
        }

        return true;
    }

    private static int getSpriteFrame(int kind, int x, int y) {
        if (kind >= tileSprites.length) {
            kind = 0;
        }

        int frame;

        if (kind == 0) {
            frame = groundSprites[(x & 3) + (y << 2) & 0xf];
        } else {
            frame = tileSprites[kind];
        }

        return frame;
    }

    private void drawTile(int tx, int ty, int layer, Graphics g) {
        int originX = viewData[5];
        int originY = viewData[6];

        int spare = 0;

        int tileKind = getTileType(tx, ty);
        int screenX = (tx + ty - originX - originY + 1) * halfTileW - cameraX;
        int screenY = (tx - ty - originX + originY - 1) * halfTileH - cameraY;

        int frame = getSpriteFrame(tileKind, tx, ty);
        int shade = 128;

        boolean visible = false;

        if (tx > 1 && tx < 63 && ty > 1 && ty < 63) {
            short tile = heightMap[ty][tx];
            int surface = tile >> 8 & 0xff;
            visible = true;
            shade = 127 + shadeMap[ty][tx];

            if (shade > 200) {
                shade = 200;
            }

            if (shade < 0) {
                shade = 0;
            }

            int sideShade = shade;
            int tileHeight = (tile & 0xff) * halfTileH >> 2;
            int northHeight = (heightMap[ty - 1][tx] & 0xff) * halfTileH >> 2;
            int eastHeight = (heightMap[ty][tx + 1] & 0xff) * halfTileH >> 2;
            screenY -= tileHeight;

            int relX = tx - originX;
            int relY = ty - originY;

            int northX = (relX + relY - 1 + 1) * halfTileW - cameraX;
            int northY = (relX - relY + 1 - 1) * halfTileH - northHeight - cameraY;

            int eastX = (relX + 1 + relY + 1) * halfTileW - cameraX;
            int eastY = (relX + 1 - relY - 1) * halfTileH - eastHeight - cameraY;

            int mapX = relX + originX;
            int mapY = relY + originY;

            frame = getSpriteFrame(surface, mapX, mapY);

            int wallY = screenY + halfTileH;
            int wallStep = tileH;

            switch (surface) {
                case 8:
                    if (canStand(mapX + 1, mapY - 1)) {
                        uiFactory.drawCached(g, screenX, northY,
                                getSpriteFrame(getTileType(mapX + 1, mapY - 1), mapX, mapY), shade);
                    }

                    while (wallY < northY) {
                        uiFactory.drawCached(g, northX + halfTileW, wallY, getSpriteFrame(24, mapX, mapY), sideShade);
                        wallY += wallStep;

                        if (wallY >= northY) {
                            uiFactory.drawCached(g, screenX, northY, getSpriteFrame(25, mapX, mapY), sideShade);
                        }
                    }
                    break;

                case 10:
                    if (canStand(mapX - 1, mapY - 1)) {
                        uiFactory.drawCached(g, screenX, northY,
                                getSpriteFrame(getTileType(mapX - 1, mapY - 1), mapX, mapY), shade);
                    }
                    break;

                case 11:
                    if (canStand(mapX + 1, mapY + 1)) {
                        uiFactory.drawCached(g, screenX, eastY,
                                getSpriteFrame(getTileType(mapX + 1, mapY + 1), mapX, mapY), shade);
                    }
                    break;

                default:
                    break;
            }

            int northKind = getTileType(mapX, mapY - 1);
            int eastKind = getTileType(mapX + 1, mapY);

            if (surface != 8) {
                if (surface != 10) {
                    if (tileHeight > northHeight || tileHeight == northHeight && (northKind == 4 || eastKind == 3)) {
                        uiFactory.drawCached(g, screenX, screenY + halfTileH, getSpriteFrame(26, mapX, mapY), shade);
                        uiFactory.drawCached(g, northX, northY + halfTileH, getSpriteFrame(27, mapX, mapY), sideShade);
                    }

                    while (wallY < northY) {
                        if (wallY <= northY - tileH) {
                            uiFactory.drawCached(g, northX + halfTileW, wallY, getSpriteFrame(26, mapX, mapY), shade);
                        }

                        wallY += wallStep;

                        if (wallY >= northY) {
                            if (northY - screenY > tileH) {
                                uiFactory.drawCached(g, northX + halfTileW, northY - tileH,
                                        getSpriteFrame(26, mapX, mapY), shade);
                            }

                            uiFactory.drawCached(g, northX, northY + halfTileH, getSpriteFrame(27, mapX, mapY),
                                    sideShade);
                        }
                    }
                }

                if (surface != 11) {
                    if (tileHeight > eastHeight || tileHeight == eastHeight && (eastKind == 5 || eastKind == 2)) {
                        uiFactory.drawCached(g, screenX, screenY + halfTileH, getSpriteFrame(28, mapX, mapY), shade);
                        uiFactory.drawCached(g, eastX, eastY + halfTileH, getSpriteFrame(29, mapX, mapY), sideShade);
                    }

                    int eastWallY = screenY + halfTileH;

                    while (eastWallY < eastY) {
                        if (eastWallY <= eastY - tileH) {
                            uiFactory.drawCached(g, eastX - halfTileW, eastWallY, getSpriteFrame(28, mapX, mapY), shade);
                        }

                        eastWallY += wallStep;

                        if (eastWallY >= eastY) {
                            if (eastY - screenY > tileH) {
                                uiFactory.drawCached(g, eastX - halfTileW, eastY - tileH,
                                        getSpriteFrame(28, mapX, mapY), shade);
                            }

                            uiFactory.drawCached(g, eastX, eastY + halfTileH, getSpriteFrame(29, mapX, mapY),
                                    sideShade);
                        }
                    }
                }
            }
        }

        if (visible) {
            uiFactory.drawCached(g, screenX, screenY + halfTileH, frame, shade);
        }
    }

    private void markOcclusion(int tx, int ty) {
        int ox = viewData[5];
        int oy = viewData[6];

        int spare = 0;

        if (tx > 1 && tx < 63 && ty > 1 && ty < 63) {
            short tile = heightMap[ty][tx];

            if (occlusion != null) {
                int x = tx + ty - ox - oy + 1;
                int y = tx - ty - ox + oy - 1;
                int h = (tile & 0xff) >> 2;

                if (h > 0) {
                    h--;
                }

                for (int level = 0; level <= h; level++) {
                    if (x > 0 && y - level >= 0 && x < occlusion[0].length && y < occlusion.length) {
                        occlusion[y - level][x] = (short) (tx - ty);
                        occlusion[y - level][x - 1] = (short) (tx - ty);
                    }
                }
            }
        }
    }

    private boolean canStand(int a, int b) {
        return true;
    }

    public boolean isVisible(int x, int y, int z, int base, int unused) {
        boolean visible = true;

        int cellX = (x + cameraX) / halfTileW;
        int cellY = (y + cameraY) / halfTileH;

        if (cellX >= 0 && cellY >= 0 && cellX < occlusion[0].length && cellY < occlusion.length
                && occlusion[cellY][cellX] > (z - base >> 10) + 1) {
            visible = false;
        }

        return visible;
    }

    void drawConveyors(Graphics g) {
        int areaCount = areas.length;
        cameraX = -cameraX;
        cameraY = -cameraY;

        for (int i = 0; i < areaCount; i++) {
            short[] area = areas[i];
            short kind = area[0];

            if (kind == 16 || kind == 18 || kind == 17 || kind == 19) {
                int x1 = area[1] - viewData[5];
                int y1 = area[2] - viewData[6] + 1;
                int x2 = area[3] - viewData[5];
                int y2 = area[4] - viewData[6] + 1;
                short baseHeight = area[5];
                int phase = tick * 3 & 0x7ff;
                int liftPhase = phase << 2;

                switch (kind) {
                    case 16: {
                        int offset = 0;
                        int startFx = y1 << 10;
                        int endFx = y2 << 10;

                        for (int along = x1; along < x2; along += 2) {
                            int pos = (along << 10) + phase;
                            int heightFx = (offset + baseHeight << 10) + liftPhase;
                            offset += 8;

                            int lift = heightFx * halfTileH >> 2 >> 10;
                            int sx1 = (pos + startFx) * halfTileW >> 10;
                            int sx2 = (pos + endFx) * halfTileW >> 10;
                            int sy1 = (pos - startFx) * halfTileH >> 10;
                            int sy2 = (pos - endFx) * halfTileH >> 10;
                            int ry1 = sy1 + halfTileH;
                            int ry2 = sy2 + halfTileH;
                            int px1 = sx1 + cameraX;
                            int py1 = ry1 + cameraY;
                            int px2 = sx2 + cameraX;
                            int py2 = ry2 + cameraY;

                            g.setColor(13678079);
                            g.drawLine(px1 - halfTileW, py1 - lift - 2, px2 - halfTileW, py2 - lift - 2);
                            g.setColor(9064167);
                            g.drawLine(px1 - halfTileW, py1 - lift - 1, px2 - halfTileW, py2 - lift - 1);
                            g.setColor(3276926);
                            g.drawLine(px1 - halfTileW, py1 - lift, px2 - halfTileW, py2 - lift);
                        }
                        break;
                    }

                    case 17: {
                        int offset = 0;
                        int startFx = x1 << 10;
                        int endFx = x2 << 10;

                        for (int along = y1; along < y2; along += 2) {
                            int pos = (along << 10) + phase;
                            int heightFx = (offset + baseHeight << 10) + liftPhase;
                            offset += 8;

                            int lift = heightFx * halfTileH >> 2 >> 10;
                            int sx1 = (startFx + pos) * halfTileW >> 10;
                            int sx2 = (endFx + pos) * halfTileW >> 10;
                            int sy1 = (startFx - pos) * halfTileH >> 10;
                            int sy2 = (endFx - pos) * halfTileH >> 10;
                            int ry1 = sy1 + halfTileH;
                            int ry2 = sy2 + halfTileH;
                            int px1 = sx1 + cameraX;
                            int py1 = ry1 + cameraY;
                            int px2 = sx2 + cameraX;
                            int py2 = ry2 + cameraY;

                            g.setColor(13678079);
                            g.drawLine(px1 - halfTileW, py1 - lift - 2, px2 - halfTileW, py2 - lift - 2);
                            g.setColor(9064167);
                            g.drawLine(px1 - halfTileW, py1 - lift - 1, px2 - halfTileW, py2 - lift - 1);
                            g.setColor(3276926);
                            g.drawLine(px1 - halfTileW, py1 - lift, px2 - halfTileW, py2 - lift);
                        }
                        break;
                    }

                    case 18: {
                        int offset = 0;
                        int startFx = x1 << 10;
                        int endFx = x2 << 10;
                        int topHeight = baseHeight + (y2 - y1 - 2 << 2);

                        for (int along = y1 + 2; along < y2 + 2; along += 2) {
                            int pos = (along << 10) - phase;
                            int heightFx = (offset + topHeight << 10) + liftPhase;
                            offset -= 8;

                            int lift = heightFx * halfTileH >> 2 >> 10;
                            int sx1 = (startFx + pos) * halfTileW >> 10;
                            int sx2 = (endFx + pos) * halfTileW >> 10;
                            int sy1 = (startFx - pos) * halfTileH >> 10;
                            int sy2 = (endFx - pos) * halfTileH >> 10;
                            int ry1 = sy1 + halfTileH;
                            int ry2 = sy2 + halfTileH;
                            int px1 = sx1 + cameraX;
                            int py1 = ry1 + cameraY;
                            int px2 = sx2 + cameraX;
                            int py2 = ry2 + cameraY;

                            g.setColor(13678079);
                            g.drawLine(px1 - halfTileW, py1 - lift - 2, px2 - halfTileW, py2 - lift - 2);
                            g.setColor(9064167);
                            g.drawLine(px1 - halfTileW, py1 - lift - 1, px2 - halfTileW, py2 - lift - 1);
                            g.setColor(3276926);
                            g.drawLine(px1 - halfTileW, py1 - lift, px2 - halfTileW, py2 - lift);
                        }
                        break;
                    }

                    case 19: {
                        int offset = 0;
                        int startFx = y1 << 10;
                        int endFx = y2 << 10;
                        int topHeight = baseHeight + (x2 - x1 - 2 << 2);

                        for (int along = x1 + 2; along < x2 + 2; along += 2) {
                            int pos = (along << 10) - phase;
                            int heightFx = (offset + topHeight << 10) + liftPhase;
                            offset -= 8;

                            int lift = heightFx * halfTileH >> 2 >> 10;
                            int sx1 = (pos + startFx) * halfTileW >> 10;
                            int sx2 = (pos + endFx) * halfTileW >> 10;
                            int sy1 = (pos - startFx) * halfTileH >> 10;
                            int sy2 = (pos - endFx) * halfTileH >> 10;
                            int ry1 = sy1 + halfTileH;
                            int ry2 = sy2 + halfTileH;
                            int px1 = sx1 + cameraX;
                            int py1 = ry1 + cameraY;
                            int px2 = sx2 + cameraX;
                            int py2 = ry2 + cameraY;

                            g.setColor(13678079);
                            g.drawLine(px1 - halfTileW, py1 - lift - 2, px2 - halfTileW, py2 - lift - 2);
                            g.setColor(9064167);
                            g.drawLine(px1 - halfTileW, py1 - lift - 1, px2 - halfTileW, py2 - lift - 1);
                            g.setColor(3276926);
                            g.drawLine(px1 - halfTileW, py1 - lift, px2 - halfTileW, py2 - lift);
                        }
                        break;
                    }

                    default:
                        break;
                }
            }
        }

        cameraX = -cameraX;
        cameraY = -cameraY;
    }

    boolean drawWalls(short[][] lines, Graphics g) {
        if (lines == null) {
            return true;
        }

        int pulse = tick << 1 & 0x7ff;

        if (pulse > 1023) {
            pulse = 2047 - pulse;
        }

        for (int row = 0; row < halfTileH; row++) {
            int unusedA = 0;
            int unusedB = 0;
            int count = lines.length;

            for (int i = 0; i < count; i++) {
                int fromColor;
                int toColor;

                switch (lines[i][5]) {
                    case 0:
                        fromColor = 14786560;
                        toColor = 14810880;
                        break;

                    case 1:
                        if (tick - wallHitTicks[i] > 200) {
                            fromColor = FixedMath.lerpColor(7733248, 7753472, 1024, pulse);
                            toColor = FixedMath.lerpColor(16712194, 16755456, 1024, pulse);
                            break;
                        }
                        fromColor = 234880362;
                        toColor = 16775403;
                        break;

                    case 2:
                        fromColor = 1638400;
                        toColor = 14745600;
                        break;

                    case 3:
                        fromColor = 7864320;
                        toColor = 14745600;
                        break;

                    default:
                        continue;
                }

                g.setColor(FixedMath.lerpColor(fromColor, toColor, halfTileH - 1, row));

                short[] wall = walls[i];
                int x1 = wall[1] << 9;
                int y1 = wall[2] << 9;
                int x2 = wall[3] << 9;
                int y2 = wall[4] << 9;

                int lift1 = getTileHeight(x1, y1) * halfTileH >> 12;
                int rx1 = x1 - (viewData[5] << 10);
                int ry1 = y1 - (viewData[6] << 10);
                int sx1 = ((rx1 + ry1) * halfTileW >> 10) - cameraX;
                int sy1 = ((rx1 - ry1) * halfTileH >> 10) - lift1 - cameraY;

                int lift2 = getTileHeight(x2, y2) * halfTileH >> 12;
                int rx2 = x2 - (viewData[5] << 10);
                int ry2 = y2 - (viewData[6] << 10);
                int sx2 = ((rx2 + ry2) * halfTileW >> 10) - cameraX;
                int sy2 = ((rx2 - ry2) * halfTileH >> 10) - lift2 - cameraY;

                if (sx2 == sx1 && sy2 == sy1) {
                    sx2++;
                    sy2++;
                }

                g.drawLine(sx1, sy1 - row, sx2, sy2 - row);
                g.drawLine(sx1 + 1, sy1 - row, sx2 + 1, sy2 - row);
            }
        }

        return true;
    }

    public static int screenXOf(int x, int y, int z) {
        int origin = (viewData[5] + viewData[6]) * halfTileW;
        return ((x + y) * halfTileW >> 10) - origin - cameraX;
    }

    public static int screenYOf(int x, int y, int z) {
        int origin = (viewData[5] - viewData[6]) * halfTileH;
        int lift = z * halfTileH >> 12;
        return ((x - y) * halfTileH >> 10) - origin - cameraY - lift;
    }

    public boolean isInMenu() {
        if (gameState != 8 && gameState != 10 && gameState != 11 && gameState != 9) {
            return false;
        }
        return true;
    }

    public void onKeyEvent(int keyCode, int action) {
        handleKey(keyCode, action, GameCanvas.mapKeyCode(keyCode));
    }

    public void handleKey(int keyCode, int action, int key) {
        if (action != 0 && action != 1) {
            if (action == 3) {
                if (keyCode == 1) {
                    backPressed = true;
                } else if (keyCode == 2) {
                    altBackPressed = true;
                } else if (keyCode == 7) {
                    menuPressed = true;
                } else if (keyCode == 14) {
                    skipIntroPressed = true;
                } else if (keyCode == 13 || keyCode == 9) {
                    exitPressed = true;
                }
            }
        } else {
            if (menu != null) {
                menu.pointerPressed(keyCode, action);
            }

            if (gameState != 8 && gameState != 9 && gameState != 10 && gameState != 11) {
                if (introActive) {
                    if (action == 0 && key == 53) {
                        skipIntroPressed = true;
                    }
                } else {
                    int bits = 0;
                    int pressOnly = 0;

                    switch (key) {
                        case 48:
                            bits = 2048;
                            break;
                        case 49:
                            bits = 1;
                            break;
                        case 50:
                            bits = 272;
                            break;
                        case 51:
                            bits = 2;
                            break;
                        case 52:
                            bits = 4194368;
                            break;
                        case 53:
                            bits = 1024;
                            pressOnly = 67108864;
                            break;
                        case 54:
                            bits = 8388736;
                            break;
                        case 55:
                            bits = 4;
                            break;
                        case 56:
                            bits = 544;
                            break;
                        case 57:
                            bits = 8;
                            break;
                        default:
                            break;
                    }

                    if (action == 0) {
                        keyMask |= bits | pressOnly;
                    } else if (action == 1) {
                        keyMask &= ~bits;
                    }

                    if (action == 0) {
                        if (keyCode == 50 && gameState == 0 && trainingMode) {
                            dropInCupPressed = true;
                        }

                        if (keyCode == 56 && gameState == 0 && trainingMode) {
                            giveUpPressed = true;
                        }
                    }
                }
            } else if (renderReady && action == 0 && key == 53
                    && (gameState == 11 || gameState == 8 || gameState == 9 || gameState == 10)) {
                backPressed = true;

                if (gameState == 11) {
                    altBackPressed = true;
                }
            }
        }
    }

    public void resume() {
        clearInput();
        gameState = nextGameState;
        renderReady = true;

        if (gameState == 1) {
            changeGameState(0);
        }

        needsRefresh = true;
    }

    public void clearInput() {
        keyMask = 0;
    }

    public void setTrainingMode(boolean a) {
        trainingMode = a;
    }

    public void initSession() {
        readyToPlay = true;
        sessionStrokes = 0;
        sessionSecondsUsed = 0;
        bonusPoints = 0;
        sessionItems = 0;
        holesInOne = 0;
        sessionStrokeLimit = 0;
    }

    private void accumulateStats() {
        addSessionStrokes();
        addSessionSeconds();
        addSessionItems();
    }

    private void addSessionStrokes() {
        sessionStrokes += strokes;
    }

    private void addSessionSeconds() {
        if (gameMode == 2) {
            sessionSecondsUsed += secondsUsed;
        }
    }

    private void addSessionItems() {
        if (gameMode == 4) {
            sessionItems += itemsCollected;
        }
    }

    private void endRound() {
        if (ChallengeScreen.isPhoneMode()) {
            offerRetry = true;
        } else {
            GameLevelController.setStarOverride(0);
            offerRetry = false;
        }
    }

    private void loadPortrait() {
        if (portraitAnim != null) {
            portraitAnim.dispose();
            portraitAnim = null;
        }

        switch (SaveState.getCurrent()) {
            case 0:
                portraitAnim = new TileCursor(196863);
                break;

            case 1:
                portraitAnim = new TileCursor(196864);
                break;

            default:
                break;
        }
    }

    private int countLoadStepsInternal() {
        int count = 0;

        if (!ChallengeScreen.isPhoneMode()) {
            count++;
            count++;
            count++;
            count++;
            count++;
        }

        return count;
    }

    private void buildMenu(int step) {
        switch (step) {
            case 163:
                offerRetry = false;
                break;

            case 164:
                starOnAnim = new TileCursor(196856);
                starOffAnim = new TileCursor(196857);

                if (gameMode == 2) {
                    optionIconAnim = new TileCursor(196860);
                }
                break;

            case 165:
                menu = new ScrollMenu();
                menu.addItem(1, 7, 1);
                menu.setCompact();
                break;

            case 166: {
                int goal = GameLevelController.getGoal();
                String levelName = GameCanvas.getText(GameLevelController.getLevelNameTextId());
                String modeName = null;

                switch (gameMode) {
                    case 1:
                        modeName = GameCanvas.getText(113);
                        break;
                    case 2:
                        modeName = GameCanvas.getText(114);
                        break;
                    case 3:
                        modeName = GameCanvas.getText(115);
                        break;
                    case 4:
                        modeName = GameCanvas.getText(116);
                        break;
                    case 5:
                        modeName = GameCanvas.getText(117);
                        break;
                    default:
                        break;
                }

                String[] args = new String[1];
                Object spare = null;

                menu.addChoice(0, 1, GameCanvas.getText(118), (Image[]) null, 0);
                menu.addChoice(1, 1, levelName, (Image[]) null, 0);
                menu.addChoice(2, 1, "\\n" + modeName + "\\n", (Image[]) null, 0);

                switch (gameMode) {
                    case 1: {
                        args[0] = "" + strokeLimit;
                        String text = GameCanvas.replacePlaceholders(GameCanvas.getText(120), args);
                        menu.addChoice(3, 1, text, (Image[]) null, 0);
                        menu.addChoice(4, 1, "\\n" + GameCanvas.getText(121), (Image[]) null, 0);
                        break;
                    }

                    case 2: {
                        args[0] = "50";
                        String text = GameCanvas.replacePlaceholders(GameCanvas.getText(122), args);
                        menu.addChoice(3, 1, text + "\\n", (Image[]) null, 0);
                        menu.setItemLayout(4, 1, null, optionIconAnim, 0);
                        args[0] = "5";
                        String bonusText = GameCanvas.replacePlaceholders(GameCanvas.getText(123), args);
                        menu.addChoice(5, 1, bonusText, (Image[]) null, 0);
                        menu.addChoice(6, 1, "\\n" + GameCanvas.getText(124), (Image[]) null, 0);
                        break;
                    }

                    case 3:
                        menu.addChoice(3, 1, GameCanvas.getText(125), (Image[]) null, 0);
                        break;

                    case 4: {
                        Object spare2 = null;
                        String[] pair = new String[2];
                        pair[0] = "8";
                        pair[1] = "6";
                        String text = GameCanvas.replacePlaceholders(GameCanvas.getText(126), pair);
                        menu.addChoice(3, 1, text, (Image[]) null, 0);
                        menu.addChoice(4, 1, "\\n" + GameCanvas.getText(127), (Image[]) null, 0);
                        break;
                    }

                    case 5: {
                        args[0] = "" + goal;
                        String text = GameCanvas.replacePlaceholders(GameCanvas.getText(128), args);
                        menu.addChoice(3, 1, text, (Image[]) null, 0);
                        menu.addChoice(4, 1, "\\n" + GameCanvas.getText(129), (Image[]) null, 1);
                        break;
                    }

                    default:
                        break;
                }
                break;
            }

            case 167:
                layoutMenu();
                break;

            default:
                break;
        }
    }

    private void buildLimitMenu() {
        menu = new ScrollMenu();
        menu.addItem(1, 4, 1);
        Object spareA = null;
        Object spareB = null;

        if (gameMode == 5) {
            String[] args = new String[1];

            if (SaveState.getCurrent() == 0) {
                if (readyToPlay) {
                    menu.addChoice(0, 1, GameCanvas.getText(137), (Image[]) null, 0);
                    String template = GameCanvas.getText(138);
                    args[0] = "" + strokeLimit;
                    String text = GameCanvas.replacePlaceholders(template, args);
                    menu.addChoice(1, 1, "\\n" + text, (Image[]) null, 0);
                    menu.addChoice(2, 1, "\\n" + GameCanvas.getText(139), (Image[]) null, 0);
                } else {
                    menu.addChoice(0, 1, GameCanvas.getText(140), (Image[]) null, 0);
                    String template = GameCanvas.getText(141);
                    args[0] = "" + nextStrokeLimit;
                    String text = GameCanvas.replacePlaceholders(template, args);
                    menu.addChoice(1, 1, "\\n" + text, (Image[]) null, 0);
                    menu.addChoice(2, 1, "\\n" + GameCanvas.getText(142), (Image[]) null, 0);
                }
            } else if (readyToPlay) {
                menu.addChoice(0, 1, GameCanvas.getText(130), (Image[]) null, 0);
                String template = GameCanvas.getText(131);
                args[0] = "" + strokeLimit;
                String text = GameCanvas.replacePlaceholders(template, args);
                menu.addChoice(1, 1, "\\n" + text, (Image[]) null, 0);
                menu.addChoice(2, 1, "\\n" + GameCanvas.getText(132), (Image[]) null, 0);
            } else {
                menu.addChoice(0, 1, GameCanvas.getText(133), (Image[]) null, 0);
                menu.addChoice(1, 1, "\\n" + GameCanvas.getText(134), (Image[]) null, 0);
                String template = GameCanvas.getText(135);
                args[0] = "" + nextStrokeLimit;
                String text = GameCanvas.replacePlaceholders(template, args);
                menu.addChoice(2, 1, "\\n" + text, (Image[]) null, 0);
                menu.addChoice(3, 1, "\\n" + GameCanvas.getText(136), (Image[]) null, 0);
            }
        }

        layoutMenu();
    }

    private void buildResultMenu() {
        menu = new ScrollMenu();
        menu.addItem(1, 7, 1);

        int spareA = 0;
        int mode;

        if (ChallengeScreen.isPhoneMode()) {
            mode = 1;
        } else {
            mode = GameLevelController.getGameType();
        }

        int spareB = 0;
        int spareC = 0;
        Object spareD = null;
        Object spareE = null;

        if (ChallengeScreen.isPhoneMode()) {
            int score = Player2.getScore();
            int maxScore = Player2.getCount();
            Object spareF = null;
            String[] args = new String[2];

            if (Player2.isComplete()) {
                showExtraMenu = true;
            } else {
                showExtraMenu = false;
            }

            menu.addChoice(0, 1, GameCanvas.getText(61), (Image[]) null, 0);
            String template = GameCanvas.getText(143);
            args[0] = "" + score;
            args[1] = "" + maxScore;

            String text = GameCanvas.replacePlaceholders(template, args);
            menu.addChoice(1, 1, "\\n" + text, (Image[]) null, 0);

            switch (Player2.getMode()) {
                case 0:
                    text = GameCanvas.getText(101);
                    break;
                case 1:
                    text = GameCanvas.getText(102);
                    break;
                case 2:
                    text = GameCanvas.getText(103);
                    break;
                default:
                    break;
            }

            menu.addChoice(2, 1, text, (Image[]) null, 0);

            if (showExtraMenu) {
                String totalTemplate = GameCanvas.getText(119);
                args[0] = "" + Player2.getTotalScore();
                args[1] = "" + Player2.getTotalMax();
                String totalText = GameCanvas.replacePlaceholders(totalTemplate, args);
                menu.addChoice(3, 1, "\\n" + totalText, (Image[]) null, 0);
                menu.addChoice(4, 1, "\\n" + GameCanvas.getText(65), (Image[]) null, 0);
            } else {
                String lapTemplate = GameCanvas.getText(144);
                args[0] = "" + strokes;
                args[1] = "" + strokeLimit;
                String lapText = GameCanvas.replacePlaceholders(lapTemplate, args);
                menu.addChoice(3, 1, "\\n" + lapText, (Image[]) null, 0);
            }
        } else {
            int row = 0;
            menu.setCompact();

            String levelName = GameCanvas.getText(GameLevelController.getLevelNameTextId());
            String modeName = null;

            switch (mode) {
                case 1:
                    modeName = GameCanvas.getText(113);
                    break;
                case 2:
                    modeName = GameCanvas.getText(114);
                    break;
                case 3:
                    modeName = GameCanvas.getText(115);
                    break;
                case 4:
                    modeName = GameCanvas.getText(116);
                    break;
                case 5:
                    modeName = GameCanvas.getText(117);
                    break;
                default:
                    break;
            }

            int bestScore = GameLevelController.getAttemptCount();
            int goal = GameLevelController.getGoal();
            Object spareF = null;
            String[] args = new String[2];

            if (GameLevelController.isAtGoal()) {
                showExtraMenu = true;
            } else {
                showExtraMenu = false;
            }

            menu.addChoice(0, 1, levelName, (Image[]) null, 0);
            menu.addChoice(1, 1, "", (Image[]) null, 0);
            menu.addChoice(2, 1, modeName, (Image[]) null, 0);

            if (!showExtraMenu) {
                String template = GameCanvas.getText(143);
                args[0] = "" + bestScore;
                args[1] = "" + goal;
                String text = GameCanvas.replacePlaceholders(template, args);
                menu.addChoice(3, 1, text, (Image[]) null, 0);
            }

            switch (mode) {
                case 1: {
                    String template = GameCanvas.getText(144);

                    if (showExtraMenu) {
                        args[0] = "" + sessionStrokes;
                        args[1] = "" + GameLevelController.getPointsPerStar();
                    } else {
                        args[0] = "" + strokes;
                        args[1] = "" + strokeLimit;
                    }

                    String text = GameCanvas.replacePlaceholders(template, args);

                    if (showExtraMenu) {
                        menu.addChoice(3, 1, "\\n" + text, (Image[]) null, 0);
                        row = 4;
                        break;
                    }

                    menu.addChoice(4, 1, "\\n" + text, (Image[]) null, 0);
                    row = 5;
                    break;
                }

                case 2: {
                    String template;

                    if (showExtraMenu) {
                        args[0] = "" + sessionSecondsUsed;
                        args[1] = "" + GameLevelController.getBonusPoints();
                        template = GameCanvas.getText(146);
                    } else {
                        Object spareG = null;
                        args = new String[1];
                        args[0] = "" + secondsLeft;
                        template = GameCanvas.getText(145);
                    }

                    String text = GameCanvas.replacePlaceholders(template, args);

                    if (showExtraMenu) {
                        menu.addChoice(3, 1, "\\n" + text, (Image[]) null, 0);
                        row = 4;
                    } else {
                        menu.addChoice(4, 1, "\\n" + text, (Image[]) null, 0);
                        row = 5;
                    }

                    if (showExtraMenu && bonusPoints > 0) {
                        Object spareG = null;
                        String[] bonusArgs = new String[1];
                        bonusArgs[0] = "" + bonusPoints;
                        String bonusText = GameCanvas.replacePlaceholders(GameCanvas.getText(147), bonusArgs);
                        menu.addChoice(4, 1, bonusText, (Image[]) null, 0);
                        row = 5;
                    }
                    break;
                }

                case 3: {
                    Object spareG = null;
                    String[] hitArgs = new String[1];
                    hitArgs[0] = "" + holesInOne;
                    String text = GameCanvas.replacePlaceholders(GameCanvas.getText(148), hitArgs);

                    if (showExtraMenu) {
                        menu.addChoice(3, 1, "\\n" + text, (Image[]) null, 0);
                        row = 4;
                        break;
                    }

                    menu.addChoice(4, 1, "\\n" + text, (Image[]) null, 0);
                    row = 5;
                    break;
                }

                case 4: {
                    String template = GameCanvas.getText(149);

                    if (showExtraMenu) {
                        args[0] = "" + sessionItems;
                        args[1] = "" + goal * 14;
                    } else {
                        args[0] = "" + itemsCollected;
                        args[1] = "14";
                    }

                    String text = GameCanvas.replacePlaceholders(template, args);

                    if (showExtraMenu) {
                        menu.addChoice(3, 1, "\\n" + text, (Image[]) null, 0);
                        row = 4;
                        break;
                    }

                    menu.addChoice(4, 1, "\\n" + text, (Image[]) null, 0);
                    row = 5;
                    break;
                }

                case 5: {
                    if (showExtraMenu) {
                        args[0] = "" + sessionStrokes;
                        args[1] = "" + sessionStrokeLimit;
                    } else {
                        args[0] = "" + strokes;
                        args[1] = "" + strokeLimit;
                    }

                    String text = GameCanvas.replacePlaceholders(GameCanvas.getText(144), args);

                    if (showExtraMenu) {
                        menu.addChoice(3, 1, "\\n" + text, (Image[]) null, 0);
                        row = 4;
                        break;
                    }

                    menu.addChoice(4, 1, "\\n" + text, (Image[]) null, 0);
                    row = 5;
                    break;
                }

                default:
                    break;
            }

            if (gameMode != 3 || gameMode == 3 && showExtraMenu) {
                int spareH = 0;
                int stars;
                String label;

                if (showExtraMenu) {
                    stars = GameLevelController.getBestScore();
                    label = GameCanvas.getText(151);
                } else {
                    stars = GameLevelController.getRoundStars();
                    label = GameCanvas.getText(150);
                }

                menu.addChoice(row, 1, "\\n" + label, (Image[]) null, 0);

                TileCursor[] icons = new TileCursor[5];

                for (int i = 0; i < stars; i++) {
                    icons[i] = starOnAnim;
                    starOnCount++;
                }

                for (int i = stars; i < 5; i++) {
                    icons[i] = starOffAnim;
                    starOffCount++;
                }

                menu.setGridItemLayout(row + 1, menuOffsets, menuItemCounts, null, icons);
            }
        }

        layoutMenu();

        if (showExtraMenu) {
            GameCanvas.playMusic(131072, 1);
        }
    }

    private void buildRetryMenu() {
        menu = new ScrollMenu();
        menu.addItem(1, 8, 1);

        int spareA = 0;
        int spareB = 0;
        Object spareC = null;
        Object spareD = null;

        if (ChallengeScreen.isPhoneMode()) {
            int score = Player2.getScore();
            int maxScore = Player2.getCount();
            Object spareE = null;
            String[] args = new String[2];

            menu.addChoice(0, 1, GameCanvas.getText(61), (Image[]) null, 0);
            String template = GameCanvas.getText(143);
            args[0] = "" + score;
            args[1] = "" + maxScore;

            String text = GameCanvas.replacePlaceholders(template, args);
            menu.addChoice(1, 1, "\\n" + text, (Image[]) null, 0);

            switch (Player2.getMode()) {
                case 0:
                    text = GameCanvas.getText(101);
                    break;
                case 1:
                    text = GameCanvas.getText(102);
                    break;
                case 2:
                    text = GameCanvas.getText(103);
                    break;
                default:
                    break;
            }

            menu.addChoice(2, 1, text + "\\n", (Image[]) null, 0);
            menu.addChoice(3, 1, GameCanvas.getText(152), (Image[]) null, 0);
            menu.addChoice(4, 1, GameCanvas.getText(153) + "\\n", (Image[]) null, 0);
            menu.addChoice(5, 1, GameCanvas.getText(154), (Image[]) null, 0);
            menu.addChoice(6, 1, GameCanvas.getText(155) + "\\n", (Image[]) null, 0);
            menu.addChoice(7, 1, GameCanvas.getText(156), (Image[]) null, 0);
        }

        layoutMenu();
    }

    private void layoutMenu() {
        TileCursor frame = hud.getFrameSprite();

        int width = GameCanvas.getCanvasWidth();
        int height = GameCanvas.getCanvasHeight();

        menuHeight = height - 2 - hud.getSoftKeyFont().getLineHeight();
        menuY = height - menuHeight >> 2;

        menuHeight -= frame.getSpriteSize(1) + frame.getSpriteSize(5);

        int labelCount = 0;

        if (hud.getLabel(0) != null) {
            labelCount++;

            if (hud.getLabel(1) != null) {
                labelCount++;
            }
        }

        for (int i = 0; i < labelCount; i++) {
            menuHeight -= rowHeight;
            menuY += rowHeight;
            menuHeight -= frame.getSpriteSize(1) >> 1;
            menuY += frame.getSpriteSize(1) >> 1;
        }

        if (labelCount == 0) {
            menuHeight -= 54;
            menuY += 27;
        }

        menu.setViewport(15, menuY, width - 30, menuHeight);

        // Short content is centred vertically.
        if (!menu.isScrollable()) {
            int preferred = menu.getPreferredHeight(width - 30, menuHeight);
            menu.setViewport(15, (height - preferred >> 1) - 10, width - 30, preferred);
        }

        menu.applyFonts(topSkin, midSkin, topSkin);
        menu.applyDefaultStyle();
    }

    private void releaseOptionIcon() {
        if (optionIconAnim != null) {
            optionIconAnim.dispose();
            optionIconAnim = null;
        }
    }

    public void releaseStarIcons() {
        if (starOnAnim != null) {
            starOnAnim.dispose();
            starOnAnim = null;
        }
        if (starOffAnim != null) {
            starOffAnim.dispose();
            starOffAnim = null;
        }
    }

    private void drawMenu(Graphics g) {
        drawMenuPanel(g);

        if (hud.getLabel(0) != null) {
            int x = GameCanvas.getCanvasWidth() >> 1;
            int y = rowHeight >> 2;

            hud.drawLabels(g, 0, x, y, topSkin);
        }

        if (gameMode != 5 || gameState != 8) {
            int x = 0;
            int y = menuY + menuHeight - 7 + hud.getFrameSprite().getSpriteSize(1);
            portraitAnim.draw(g, x, y);
        }

        if (!ChallengeScreen.isPhoneMode()) {
        }
    }

    private void drawMenuPanel(Graphics g) {
        menu.paint(g);

        int x = menu.getLastX();
        int y = menu.getLastY();
        int w = menu.getWidth();
        int h = menu.getHeight();

        hud.drawBorder(g, x, y, w, h);
    }

    private void setupStrokeLimit() {
        if (ChallengeScreen.isPhoneMode()) {
            int laps = 5;
            int level = Player2.getMode();

            if (level > 1) {
                laps -= 2;
            } else if (level == 1) {
                laps--;
            }

            setStrokeLimit(laps);
        } else {
            int mode = GameLevelController.getGameType();

            if (mode == 4) {
                setStrokeLimit(8);
            } else if (mode == 3) {
                setStrokeLimit(1);
            } else if (mode == 5) {
                int spare = 0;
                int laps;

                if (readyToPlay) {
                    laps = 5;
                    setStrokeLimit(laps);
                    nextStrokeLimit = strokeLimit;
                } else {
                    laps = nextStrokeLimit;
                    setStrokeLimit(nextStrokeLimit);
                }

                sessionStrokeLimit += laps;
            }
        }
    }

    public int getWorldMusicId() {
        int soundId = -1;
        int spareA = 0;
        int spareB = 0;
        int world;

        if (ChallengeScreen.isPhoneMode()) {
            world = Player2.getWorldOf(Player2.getCurrentLevel());
        } else {
            GameLevelController.getStage();
            world = GameLevelController.getWorld();
        }

        switch (world) {
            case 1:
                soundId = 65538;
                break;

            case 2:
                soundId = 65539;
                break;

            case 3:
                soundId = 65540;
                break;

            case 4:
                soundId = 65541;
                break;

            default:
                break;
        }

        return soundId;
    }
}

/*
 * Routes every node of a menu graph to the module that runs it, by node number: loading steps,
 * frame updates, key events and painting each dispatch on that number. Each update returns a
 * transition id, and setCurrent then performs the action that id stands for. The constructor sets
 * up the fonts, the engine and the trial page, then loads the "save" bundle or resets to defaults.
 * A few flags are set by key events, flushAll or setCurrent and are read and cleared once by the
 * next update. The data menus are built through callbacks that number their items with itemNo,
 * which setGeometry resets and the add methods advance.
 */
import java.io.EOFException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The host of the menu graph (r2/3): hands each node to its screen module,
// builds the data menus and performs the graph's actions.
public class ChallengeScreen implements Host {
    // nodes of the graph: data menus, then the screens
    static final int MAIN = 0, OPTIONS = 1, HELP = 2, PAUSE = 3, DIFF = 4;
    /**
     * Only MAIN, HELP, PAUSE and DIFF report a cache in hasCache; every other node, OPTIONS
     * included, does not.
     */
    static final int CHAR = 5, LEVELS = 6, GAME = 7, POPUP = 8, TEXT = 9, AWARDS = 10, MORE = 11, TRIAL = 12, EXIT = 13;

    public static boolean debugMode;
    public static boolean paused;
    public static Image lastImage;
    public static int exitPage;
    public static boolean vibrationOn;
    public static boolean musicOn;

    private static boolean phoneMode;
    private static boolean homeFlag;
    private static boolean recordMode;
    /**
     * Holds up to eight decimal digits, filled by setDigits; setTimerValue uses only the first
     * six.
     */
    private static int[] digits = new int[8];
    /**
     * Both volumes start at 3. The constructor pushes them to GameCanvas, attach copies them into
     * the options menu, and ids 60 and 61 read them back.
     */
    private static int musicVolume = 3;
    private static int soundVolume = 3;

    private GameFont accent, plain, white;
    private RaceGameEngine engine;
    private TileCursor frame;
    private Screen trial;
    private String[] labels = new String[2];
    private String labelText;
    private ScrollMenu shown;
    /**
     * Set on every transition before the new node starts; clear() reads it, and -1 matches no
     * node.
     */
    static int node = -1;
    /**
     * Next free item index of the menu being built. Hidden entries do not take a number, so the
     * visible items stay contiguous.
     */
    private int itemNo;
    /**
     * Set to 1 by id 36 and to 0 by id 52. It picks MapScreen's start state and whether leaving
     * AWARDS goes on with the game.
     */
    private int awardsFrom;
    /**
     * Each flag below is set by an event and cleared by the code that acts on it. pendingExit
     * makes updateHole return 65 on the next hole frame.
     */
    private boolean pendingExit;
    /**
     * Set by id 62. It makes GAME need no load steps and makes the next entry to GAME resume the
     * engine.
     */
    private boolean resuming;
    /**
     * True while a hole's HUD and resources are loaded; select frees them once, on leaving for a
     * node that does not keep them.
     */
    private boolean holeLoaded;
    /**
     * Set by the EXIT page's key 5 and turned into -3 by the next update.
     */
    private boolean exitBack;
    /**
     * Set by flushAll and checked first in update, so it preempts every node.
     */
    private boolean trialOut;
    /**
     * Records that a finished phone session has a pending award, shown after the result popup by
     * nextPopup.
     */
    private boolean awardNext;

    public ChallengeScreen(GameMidlet owner, GameFont accent, GameFont plain, GameFont yellow, GameFont white) {
        this.accent = accent;
        this.plain = plain;
        this.white = white;
        for (int i = 0; i < 4; i++) {
            CarouselView.initIndicator(i);
        }
        frame = new TileCursor(196721);
        engine = new RaceGameEngine();
        engine.setSkins(accent, plain, white);
        engine.setScreenSize(GameCanvas.getCanvasWidth(), GameCanvas.getCanvasHeight());
        GameCanvas.setMusicVolume(musicVolume);
        GameCanvas.setPlayerVolume(soundVolume);
        trial = GameCanvas.getSettings();
        trial.handleCommand(2);
        // The reads run in the same order saveChallenge writes: SaveState, then
        // GameLevelController, then MapScreen flags.
        ByteStream in = GameCanvas.loadBundle("save");
        if (in != null) {
            try {
                SaveState.load(in);
                GameLevelController.loadState(in);
                MapScreen.loadFlags(in);
                // A fully read bundle ends construction here; the defaults below are skipped.
                return;
            } catch (EOFException e) {
            }
        }
        // A missing bundle or one that ends early (EOFException) falls through to these resets,
        // which replace anything partly loaded.
        SaveState.reset(ByteStream.forWriting());
        GameLevelController.initDefaultState(ByteStream.forWriting());
        MapScreen.saveState(ByteStream.forWriting(), true, true);
    }

    // ---- static flags and helpers used by the screens

    public static boolean isPhoneMode() { return phoneMode; }
    public static void setGameOver(boolean b) { }
    public static boolean isGameFlagG() { return false; }
    public static boolean isGameFlagH() { return false; }
    public static boolean isGameFlagI() { return false; }
    public static int measureText(String s, GameFont f) { return f.getStringWidth(s); }
    public static boolean isRecordMode() { return recordMode; }
    public static void setRecordFlag(boolean b) { recordMode = b; }
    public static void setAllUnlocked(boolean b) { }
    public static boolean isHomeFlag() { return homeFlag; }
    public static void setHomeFlag(boolean b) { homeFlag = b; }

    // stores the n decimal digits of value, most significant first
    public static void setDigits(int value, int n) {
        // Fills from index n-1 down, so the least significant digit lands last. Example:
        // setDigits(1234, 6) gives 0,0,1,2,3,4, and 1234567 with n = 6 keeps only 2,3,4,5,6,7.
        for (int i = n - 1; i >= 0; i--) {
            digits[i] = value % 10;
            value /= 10;
        }
    }

    /**
     * No carry: a digit at 9 becomes 10.
     */
    public static void incrementCounter(int i) { digits[i]++; }
    public static void setTimerValue(int ms) { setDigits(ms, 6); }
    public static int getDigit(int i) { return digits[i]; }

    // ---- services for the screens

    public RaceGameEngine getBoardView() { return engine; }
    public TileCursor getFrameSprite() { return frame; }
    public GameFont getSoftKeyFont() { return white; }
    public Font getPanelFont() { return Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL); }
    public int getAwardsFrom() { return awardsFrom; }
    // flags the screens set that nothing in the game reads (as with setGameOver, setAllUnlocked)
    public void clearFlagO() { }
    public void setFlagJ(boolean b) { }
    public void clearFlagP() { }
    public void setFlagK(boolean b) { }
    public void setPendingExit(boolean b) { pendingExit = b; }
    public void showExitScreen() { GameCanvas.resetSoftKeys(); }

    // the level was chosen: its first hole

    public void drawBorder(Graphics g, int x, int y, int w, int h) {
        // Resets the clip to the whole canvas so the border can be drawn outside the menu's own
        // clip.
        g.setClip(0, 0, GameCanvas.getCanvasWidth(), GameCanvas.getCanvasHeight());
        g.setColor(0x404040);
        // The outline runs from x-1 to x+w and from y-1 to y+h, one pixel outside the w by h area.
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
    }

    public void setLabel(int slot, String text, Object extra) {
        // Only the text is kept; slot and extra are ignored, and layoutLabels must run before the
        // labels change.
        labelText = text;
    }

    public void layoutLabels(int slot, GameFont f) {
        // Wraps to the canvas width less 20. Only the first two lines are kept; any further lines
        // are dropped, and a missing second line leaves null.
        String[] lines = ScrollMenu.splitText(labelText, f, GameCanvas.getCanvasWidth() - 20);
        for (int i = 0; i < 2; i++) {
            labels[i] = i < lines.length ? lines[i] : null;
        }
    }

    public String getLabel(int i) { return labels[i]; }

    public void drawLabels(Graphics g, int slot, int x, int y, GameFont f) {
        // Starts at slot and stops at the first null, so slot's line is drawn at y.
        for (int i = slot; i < 2 && labels[i] != null; i++) {
            f.drawString(g, labels[i], x, y + (i - slot) * f.getLineHeight(), Graphics.HCENTER | Graphics.TOP);
        }
    }

    public void resetLabels() {
        labels[0] = labels[1] = null;
        labelText = null;
    }

    public void saveChallenge() {
        // Written in the order the constructor reads it back.
        ByteStream out = ByteStream.forWriting();
        SaveState.save(out);
        GameLevelController.saveState(out);
        MapScreen.saveFlags(out);
        GameCanvas.writeBundle("save", out, 0);
    }

    // per hole: the engine's round set up for the next hole of the level or session
    public void startHole() {
        // In phone mode each call advances the Player2 session, which first adds the previous
        // hole's strokes.
        engine.requestRestart();
        engine.resetRound();
        if (phoneMode) {
            engine.configureLevel(Player2.nextHole(), false, Player2.getScore());
        } else {
            engine.configureLevel(GameLevelController.getStageStartIndex(), true, GameLevelController.getStage());
        }
    }

    // ---- Host: loading

    public int getLoadSteps(int n) {
        // Nodes not listed load in zero steps. GAME needs none when resuming, so the engine keeps
        // its loaded round.
        switch (n) {
            case CHAR: return MainMenu.getCount();
            case LEVELS: return GameLevelController.getLoadStepCount();
            case GAME: return resuming ? 0 : engine.countLoadSteps();
            case POPUP: return GameStateController.getStepCount();
            case AWARDS: return MapScreen.getStateCount();
            case MORE: return 1;
        }
        return 0;
    }

    public void loadStep(int n, int step) {
        switch (n) {
            case CHAR: MainMenu.initStage(step, accent, plain); break;
            case LEVELS: GameLevelController.initLevel(0, step, accent, white, this); break;
            case GAME: engine.handleStep(step, this); break;
            case POPUP: GameStateController.buildStep(step); break;
            case AWARDS: MapScreen.initStage(step, plain, this); break;
            case MORE: AdMenu.initMenus(); break;
        }
    }

    /**
     * No node is given a pump share.
     */
    public int getPumpShare(int n) { return 0; }

    // resource group 0: the popups' shared forms and fonts
    public int getSharedSteps(int type) { return GameStateController.getSharedStepCount(); }

    public void loadSharedStep(int type, int step) {
        // Steps are numbered from 0 here but passed to bindResources from 1.
        GameStateController.bindResources(step + 1, accent, plain, this);
    }

    public boolean isLinked(int a, int b) { return false; }
    public boolean isSelectable(int n) { return true; }
    public void retype(int type, int newType) { }
    public void setActive(int n, boolean loading) { }

    // ---- Host: entering and leaving nodes

    public void select(int from, int to) {
        // The node being left is disposed first, whatever the destination.
        switch (from) {
            case CHAR: MainMenu.dispose(); break;
            case LEVELS: GameLevelController.stopLevel(); break;
            case POPUP: GameStateController.dispose(); break;
            case AWARDS: MapScreen.releaseOverlay(true); break;
        }
        // PAUSE and TEXT keep the hole loaded, so pausing or a text popup returns to the same
        // round. Any other destination stops the music and frees the HUD, resources and star
        // icons, once.
        if (holeLoaded && to != GAME && to != PAUSE && to != TEXT) {
            holeLoaded = false;
            GameCanvas.stopMusic();
            engine.disposeHud();
            engine.setHudLoaded(false);
            engine.releaseResources();
            engine.releaseStarIcons();
        }
    }

    public void transition(int from, int to, Menu m) {
        // node is set before the new module starts, so clear() already sees it.
        node = to;
        // Overlays are dropped on every transition.
        OverlayManager.reset();
        switch (to) {
            case CHAR: MainMenu.start(this); break;
            case LEVELS: GameLevelController.resetLevelVars(); break;
            case POPUP:
            case TEXT: GameStateController.restart(); break;
            case AWARDS:
                MapScreen.startLevel(awardsFrom == 0 ? 0 : MapScreen.state);
                break;
            case EXIT:
                // Page 4 with soft keys 1 and 5, the two keys the EXIT case of handleKey answers.
                exitPage = 4;
                GameCanvas.resetSoftKeys();
                GameCanvas.showSoftKey(1, 0);
                GameCanvas.showSoftKey(5, 0);
                break;
            case GAME:
                // A resumed hole restarts the engine where it stopped; a fresh one marks the hole
                // loaded so select can free it later. Music starts in both cases.
                if (resuming) {
                    resuming = false;
                    engine.resume();
                } else {
                    holeLoaded = true;
                }
                GameCanvas.playMusic(engine.getWorldMusicId(), -1);
                break;
        }
    }

    public boolean hasCache(int n) {
        return n == MAIN || n == HELP || n == PAUSE || n == DIFF;
    }

    /**
     * The same answer for every node: animated only in phone mode.
     */
    public boolean isAnimated(int n) { return phoneMode; }

    // actions of the graph's transition ids
    public void setCurrent(int n, int id) {
        switch (id) {
            case 21: GameStateController.setState(1); break;
            case 36: awardsFrom = 1; break;
            case 37: GameStateController.setState(10); break;
            case 50: phoneMode = false; break;
            case 51: phoneMode = true; break;
            case 52: awardsFrom = 0; break;
            case 56: trial.handleCommand(4); break;
            case 58: GameStateController.setState(11); break;
            case 59:
            case 63: GameStateController.setState(12); break;
            // Reads the option value from the menu recorded by attach, stores it as the volume and
            // applies it.
            case 60: GameCanvas.setMusicVolume(musicVolume = shown.getOptionValue(0)); break;
            case 61: GameCanvas.setPlayerVolume(soundVolume = shown.getOptionValue(1)); break;
            case 62: resuming = true; break;
            case 47:
            case 66: startHole(); break;
            case 69:
            case 70:
            // Ids 69, 70 and 71 start a session at difficulty 0, 1 and 2.
            case 71: Player2.start(id - 69, engine); break;
        }
    }

    // ---- Host: frames

    public int update(int n, int dt) {
        // Overlays and the trial's clock run every frame, whatever the node.
        OverlayManager.dispatchEvent(dt);
        trial.tick(dt);
        if (trialOut) {
            trialOut = false;
            return 68;
        }
        switch (n) {
            case CHAR: return MainMenu.update(dt);
            case LEVELS: return GameLevelController.update(dt);
            case POPUP:
            case TEXT: return nextPopup(GameStateController.update(dt));
            case AWARDS: {
                // opened by an award popup: leaving goes on with the game, as the first time
                int r = MapScreen.update(dt);
                // Example: r = -3 with awardsFrom = 1 returns 38 in phone mode and 39 otherwise;
                // any other r is passed through.
                return r == -3 && awardsFrom == 1 ? (phoneMode ? 38 : 39) : r;
            }
            // A nonzero AdMenu result goes back (-3); otherwise -1, as for nodes with no result.
            case MORE: return AdMenu.processInput(dt) != 0 ? -3 : -1;
            case TRIAL: {
                int r = trial.update(dt);
                // Trial results 2 and 4 both map to id 49; anything else stays on the page.
                return r == 2 || r == 4 ? 49 : -1;
            }
            case EXIT:
                if (exitBack) {
                    exitBack = false;
                    // Leaving clears the page before returning -3.
                    exitPage = 0;
                    return -3;
                }
                return -1;
            case GAME: return updateHole(dt);
        }
        return -1;
    }

    // an award won with the session or the level is shown after its result or unlock popup
    private int nextPopup(int id) {
        // Id 41 with a pending session award switches the popup to state 9 and returns 72 instead.
        if (id == 41 && awardNext) {
            awardNext = false;
            GameStateController.setState(9);
            return 72;
        }
        // Id 42 with a filled first slot switches to state 10 and returns 72; every other id
        // passes through unchanged.
        if (id == 42 && MapScreen.getSlotIds()[0] != -1) {
            GameStateController.setState(10);
            return 72;
        }
        return id;
    }

    private int updateHole(int dt) {
        // The engine frame runs before pendingExit is checked, so the frame that sees the exit
        // still advances.
        int state = engine.updateFrame(dt);
        if (pendingExit) {
            pendingExit = false;
            return 65;
        }
        // Engine state 12 ends a hole. In phone mode, 66 starts the next hole until the session
        // count is reached.
        if (state == 12) {
            if (phoneMode) {
                if (!Player2.isComplete()) {
                    return 66;
                }
                // The award flag is set before saving; state 6 shows the session result first, and
                // nextPopup shows the award after it.
                awardNext = MapScreen.getPendingCode() != -1;
                saveChallenge();
                GameStateController.setState(6);
                return 72;
            }
            // In career mode, 66 starts the next stage until the goal is reached.
            if (!GameLevelController.isAtGoal()) {
                GameLevelController.incrementStage();
                return 66;
            }
            // The save follows the unlock attempt, so an unlock is stored. The popups are then
            // chosen in order: unlock (5), else a filled slot (10), else id 67.
            boolean unlocked = GameLevelController.tryUnlockWorld();
            saveChallenge();
            if (unlocked) {
                GameStateController.setState(5);
                return 72;
            }
            if (MapScreen.getSlotIds()[0] != -1) {
                GameStateController.setState(10);
                return 72;
            }
            return 67;
        }
        // State 13 opens popup 7; state 14 returns 64; any other state stays on the hole (-1).
        if (state == 13) {
            GameStateController.setState(7);
            return 72;
        }
        return state == 14 ? 64 : -1;
    }

    public void handleKey(int n, int key, int type) {
        switch (n) {
            case CHAR: MainMenu.handleInput(key, type); break;
            case LEVELS: GameLevelController.handleInput(key, type); break;
            case GAME: engine.onKeyEvent(key, type); break;
            case POPUP:
            case TEXT: GameStateController.handleInput(key, type); break;
            case AWARDS: MapScreen.onInput(key, type); break;
            case MORE: AdMenu.dispatchKey(key, type); break;
            case TRIAL: trial.pointerEvent(key, type); break;
            case EXIT:
                // Only type 3 events count here. Key 5 is deferred to update through exitBack,
                // while key 1 clears the page and sets paused directly.
                if (type == 3 && key == 5) {
                    exitBack = true;
                } else if (type == 3 && key == 1) {
                    exitPage = 0;
                    paused = true;
                }
                break;
        }
    }

    public void paint(int n, Graphics g) {
        int w = GameCanvas.getCanvasWidth();
        int h = GameCanvas.getCanvasHeight();
        // The whole canvas is filled first, the node's module paints over it, and overlays are
        // drawn last on top.
        g.setClip(0, 0, w, h);
        g.setColor(0x206020);
        g.fillRect(0, 0, w, h);
        switch (n) {
            case CHAR: MainMenu.paint(g); break;
            case LEVELS: GameLevelController.paint(g); break;
            case GAME: engine.render(g); break;
            case POPUP:
            case TEXT: GameStateController.paint(g); break;
            case AWARDS: MapScreen.paint(g); break;
            case MORE: AdMenu.paint(g); break;
            case TRIAL: trial.paint(g); break;
        }
        OverlayManager.render(g);
    }

    public void paintMenu(int n, Graphics g, Menu m) {
        // Every menu given to this host is treated as a ScrollMenu; the border goes round where it
        // was last drawn.
        ScrollMenu sm = (ScrollMenu) m;
        sm.paint(g);
        drawBorder(g, sm.getLastX(), sm.getLastY(), sm.getWidth(), sm.getHeight());
    }

    public void drawLoading(Graphics g, int pct) {
        // A negative percentage draws a full bar.
        DCChallenge.drawProgressBar(pct < 0 ? 100 : pct);
    }

    public void clear() {
        // Pending input is cleared only while the game node is current.
        if (node == GAME) {
            engine.clearInput();
        }
    }

    // the trial's time ran out: its page, now offering only buy or exit
    public void flushAll() {
        // Read on the next update, which then returns 68.
        trialOut = true;
    }

    // ---- Host: building the data menus

    // main menu entries shown only when their page exists: more games (5), the trial (6)
    private boolean hidden(int n, int index) {
        // Only in MAIN: entry 5 is hidden when config string 5 is null, and entry 6 when the trial
        // has no label.
        return n == MAIN && (index == 5 && GameCanvas.getConfigString(5) == null
                || index == 6 && trial.getLabel() == null);
    }

    public void attach(int n, Menu m, int phase) {
        // Phase 2 records the menu for setCurrent. OPTIONS is then seeded with the current
        // volumes.
        if (phase == 2) {
            shown = (ScrollMenu) m;
            if (n == OPTIONS) {
                shown.setOptionValue(0, musicVolume);
                shown.setOptionValue(1, soundVolume);
            }
        }
    }

    public void setGeometry(int n, Menu m, int mode, int count, int align) {
        itemNo = 0;
        // Counts only visible entries. Example: seven MAIN entries, with neither the more-games
        // setting nor a trial label, give 5.
        int visible = count;
        for (int i = 0; i < count; i++) {
            if (hidden(n, i)) {
                visible--;
            }
        }
        m.addItem(mode, visible, align);
    }

    public void setFlags(int n, Menu m, int style) {
        ((ScrollMenu) m).setStyle(style);
    }

    public String label(int n, int textId, int item) {
        // Text id -1 gives no label.
        return textId == -1 ? null : GameCanvas.getText(textId);
    }

    public void setTitle(int n, Menu m, String text, TileCursor sprite, int align) {
        ((ScrollMenu) m).setTitleLayout(text, sprite, align);
    }

    public void setTitle(int n, Menu m, String text, Image icon, int align) {
        m.addText(text, icon, align);
    }

    public void setKind(int n, Menu m, int command, int slot) {
        // -1 means the item has no command.
        if (command != -1) {
            m.addCommand(command, slot);
        }
    }

    public void addItem(int n, Menu m, int index, int type, String label, TileCursor sprite, Image[] icons, int value) {
        // Skipped before itemNo advances, so no index is left empty.
        if (hidden(n, index)) {
            return;
        }
        // Entries with a sprite use ScrollMenu's layout item; the others become plain choices.
        if (sprite != null) {
            ((ScrollMenu) m).setItemLayout(itemNo++, type, label, sprite, value);
        } else {
            m.addChoice(itemNo++, type, label, icons, value);
        }
    }

    public void addChoice(int n, Menu m, int index, String label, TileCursor sprite, Image[] icons, String[] names, TileCursor optSprite, Image[] optIcons, int value) {
        ((ScrollMenu) m).setOptionItem(itemNo++, label, icons, names, optIcons, value);
    }

    /**
     * Passed as a start and a span: low 0 and high 5 give span 5.
     */
    public void addSlider(int n, Menu m, int index, String label, TileCursor sprite, Image[] icons, int low, int high, int value) {
        ((ScrollMenu) m).setSliderItem(itemNo++, label, icons, low, high - low, value);
    }

    // a panel between the top and the soft-key bar, shrunk to its items and centred
    public void commit(int n, Menu m) {
        ScrollMenu sm = (ScrollMenu) m;
        // The panel is inset 15 on each side and starts at 10. Its height leaves room for the
        // soft-key bar: one line of the white font plus 22.
        int w = GameCanvas.getCanvasWidth() - 30;
        int h = GameCanvas.getCanvasHeight() - 2 - white.getLineHeight() - 20;
        sm.setViewport(15, 10, w, h);
        // A menu that fits shrinks to its preferred height and is centred. Example: h = 174 and ah
        // = 100 give y = 10 + 37 = 47.
        if (!sm.isScrollable()) {
            int ah = sm.getPreferredHeight(w, h);
            sm.setViewport(15, 10 + (h - ah >> 1), w, ah);
        }
    }
}

/*
 * Serves as the full-screen canvas and static service hub of the game: it buffers key events from
 * the platform callbacks and later hands them to the midlet through flushPendingKeys, paints
 * soft-key labels around the midlet's own frame, and loads packed resources, images, localized
 * strings, sounds and record-store saves. Resource ids carry a pack number in the upper 16 bits
 * and an entry index in the lower 16. Each pack is read whole into resourceData, and readResource
 * slices entries out of it using an offset table. Nearly all state is static and shared, so
 * setMidlet must create the instance before init runs, and init must run before any loader or
 * soft-key call.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements PlayerListener {
    private static GameMidlet midlet;
    /**
     * Cleared by setPaused(true) and set by setPaused(false). While it is false, hideNotify pauses
     * the midlet.
     */
    private static boolean active;
    /**
     * Set by setPaused(true) so that the next showNotify, caused by setDisplay, does not call
     * startApp. That showNotify clears it again.
     */
    private static boolean resumeSuppressed;
    private static int leftSoftKeyId;
    private static String leftSoftKeyText;
    private static Image leftSoftKeyImage;
    private static int leftSoftKeyValue;
    private static int rightSoftKeyId;
    private static String rightSoftKeyText;
    private static Image rightSoftKeyImage;
    private static int rightSoftKeyValue;
    /**
     * Holds the soft-key definitions. The tag in the high byte of each key selects the kind of
     * value: 0 for the numeric value, 16777216 for the label, 33554432 for the image and 50331648
     * for the importance. The soft-key id sits in the low bits.
     */
    private static Hashtable resourceTable;
    private static Font font;
    /**
     * True only inside forceRepaint. A paint that arrives at any other time draws nothing for the
     * normal game screen.
     */
    private static boolean painting;
    public static GameCanvas instance;
    /**
     * Keys currently held down. pressedCount is the index of the last entry, so -1 means empty.
     * Unlike the three event queues below, this array grows when it is full.
     */
    private static int[] pressedKeys;
    private static int pressedCount;
    /**
     * Presses waiting for flushPendingKeys. pressedQueue, releasedKeys and repeatedKeys each keep
     * at most 5 entries, and further events are dropped until the next flush.
     */
    private static int[] pressedQueue;
    private static int pressedQueueSize;
    private static int[] releasedKeys;
    private static int releasedCount;
    private static int[] repeatedKeys;
    private static int repeatedCount;
    public static boolean pendingPress;
    public static boolean pendingRelease;
    public static boolean pendingRepeat;
    private static GameFont textRenderer;
    /**
     * Minimum row height used for text. setTextRenderer only ever raises it.
     */
    private static int lineHeight;
    private static final String[] mimeTypes;
    private static final String[] fileExtensions;
    private static Player musicPlayer;
    private static int musicResId;
    private static Player player;
    private static int playerResId;
    private static int loopCount;
    private static int musicVolume;
    private static int playerVolume;
    private static boolean muted;
    private static RateControl rateControl;
    private static MIDIControl midiControl;
    private static int[] channelVolumes;
    private static int playbackRate;
    private static int masterVolume;
    private static boolean rateEnabled;
    private static boolean volumeEnabled;
    private static boolean channelVolumeEnabled;
    /**
     * Selects how loadResource reads a pack. Only format 0 is handled: a length-prefixed
     * whole-file read.
     */
    private static int dataFormat;
    /**
     * Name of the pack currently held in resourceData. loadResource skips reading when the same
     * name is asked for again.
     */
    private static String loadedName;
    private static byte[] resourceData;
    /**
     * Shared by loadImage, which stores decoded Image objects, and by loadBytes and
     * loadBundleById, which store raw byte arrays. All three key their entries by resource id.
     */
    private static Hashtable imageCache;
    private static Hashtable stringCache;
    private static int langId;
    private static String[] defaultTexts;
    private static String[] configStrings;
    private static final char[] minusSigns;
    public static String resourcePrefix;
    private static boolean writeLocked;
    private static Screen settings;
    private static Renderable helper;
    private static int delay;
    private static final int[] keyCodeMap;

    /**
     * Count fields start at -1 because each one holds the index of the last used slot, not a size.
     */
    public GameCanvas() {
        pressedKeys = new int[5];
        pressedQueue = new int[5];
        releasedKeys = new int[5];
        repeatedKeys = new int[5];
        pressedCount = -1;
        pressedQueueSize = -1;
        releasedCount = -1;
        repeatedCount = -1;
    }

    public static int getCanvasHeight() {
        return instance.getHeight();
    }

    /**
     * Returns null for id -1. Otherwise it wraps the raw entry bytes that loadBytes returns, which
     * are cached.
     */
    public static DataInputStream openDataStream(final int id) {
        DataInputStream dis = null;
        if (id != -1) {
            dis = new DataInputStream(new ByteArrayInputStream(loadBytes(id)));
        }
        return dis;
    }

    /**
     * Normalizes a key code onto the digit-key codes. Codes 48 to 57, 42 and 35 pass through
     * unchanged. Any other code goes through the platform's game-action mapping, so FIRE becomes
     * 53, UP 50, DOWN 56, LEFT 52 and RIGHT 54. Everything else becomes 0, including the code
     * -11111, which is not looked up at all.
     */
    public static int mapKeyCode(final int code) {
        int normalizedCode = code;
        if ((code < 48 || code > 57) && code != 42 && code != 35) {
            int action = 0;
            try {
                // getGameAction can throw for codes the device does not know. The empty catch
                // below then leaves action at 0, so the result is 0.
                if (code != -11111) {
                    action = instance.getGameAction(code);
                }
            } catch (final Exception e) {}
            normalizedCode = 0;
            if (action != 0) {
                if (action == FIRE) {
                    normalizedCode = 53;
                }
                else if (action == UP) {
                    normalizedCode = 50;
                }
                else if (action == DOWN) {
                    normalizedCode = 56;
                }
                else if (action == LEFT) {
                    normalizedCode = 52;
                }
                else if (action == RIGHT) {
                    normalizedCode = 54;
                }
            }
        }
        return normalizedCode;
    }

    /**
     * Builds, prefetches, loops, sets the volume of and starts a player in one step. Any failure,
     * including a null player from createPlayer, is swallowed, and the result may then be null or
     * a player that never started.
     */
    private static Player startPlayer(final int resId, final int loopCount, final int volume) {
        Player ret = null;
        try {
            ret = createPlayer(resId);
            // 300 is Player.PREFETCHED, so prefetch is only requested when the player has not
            // reached that state yet.
            if (ret.getState() != 300) {
                ret.prefetch();
            }
            ret.setLoopCount(loopCount);
            final VolumeControl vol = (VolumeControl)ret.getControl("VolumeControl");
            if (vol != null) {
                // The volume is scaled by 20, so a volume of 3 gives level 60 on the 0 to 100
                // VolumeControl scale.
                vol.setLevel(volume * 20);
            }
            ret.start();
        }
        catch (final Exception ex) {}
        return ret;
    }

    /**
     * Side 1 is the left soft key and side 3 is the right one. Any other side, or an empty slot,
     * yields -1.
     */
    public static int getSoftKeyId(final int side) {
        int id = -1;
        if (side == 1) {
            id = leftSoftKeyId;
        }
        else if (side == 3) {
            id = rightSoftKeyId;
        }
        return id;
    }

    public static void setTextRenderer(final GameFont renderer) {
        GameCanvas.textRenderer = renderer;
        if (GameCanvas.textRenderer != null) {
            // Adds 2 pixels of padding above and 2 below the renderer's own line height.
            final int height = GameCanvas.textRenderer.getLineHeight() + 2 + 2;
            if (height > GameCanvas.lineHeight) {
                GameCanvas.lineHeight = height;
            }
        }
    }

    /**
     * A volume of 0 also stops any music that is playing, so muting does not leave a track
     * running.
     */
    public static void setMusicVolume(final int v) {
        GameCanvas.musicVolume = v;
        if (GameCanvas.musicVolume == 0) {
            stopMusic();
        }
    }

    /**
     * Draws each occupied soft-key slot in the bottom corners, 2 pixels in from the edges. A slot
     * uses its image if it has one, otherwise the custom text renderer, otherwise the outlined
     * system font.
     */
    private void paintSoftKeys(final Graphics g) {
        final int width = getCanvasWidth();
        final int height = getCanvasHeight();
        g.setClip(0, 0, width, height);
        final int y = height - 2;
        g.setFont(font);
        if (leftSoftKeyId != -1) {
            if (leftSoftKeyImage != null) {
                // Anchor 20 is TOP|LEFT. Subtracting the image height makes the image's bottom
                // edge rest on y.
                g.drawImage(leftSoftKeyImage, 2, y - leftSoftKeyImage.getHeight(), 20);
            }
            else if (textRenderer != null) {
                textRenderer.drawString(g, leftSoftKeyText, 2, y, 36);
            }
            else {
                // Without a custom renderer, the label is drawn in black at four 1-pixel offsets
                // and then in white in the centre, which gives an outlined label. Anchor 36 is
                // BOTTOM|LEFT.
                final int x = 3;
                final int y2 = y - 1;
                g.setColor(0);
                g.drawString(leftSoftKeyText, x - 1, y2, 36);
                g.drawString(leftSoftKeyText, x, y2 - 1, 36);
                g.drawString(leftSoftKeyText, x + 1, y2, 36);
                g.drawString(leftSoftKeyText, x, y2 + 1, 36);
                g.setColor(16777215);
                g.drawString(leftSoftKeyText, x, y2, 36);
            }
        }
        if (rightSoftKeyId != -1) {
            if (rightSoftKeyImage != null) {
                g.drawImage(rightSoftKeyImage, width - 2 - rightSoftKeyImage.getWidth(), y - rightSoftKeyImage.getHeight(), 20);
            }
            else if (textRenderer != null) {
                textRenderer.drawString(g, rightSoftKeyText, getCanvasWidth() - 2 - textRenderer.getStringWidth(rightSoftKeyText), y, 36);
            }
            else {
                // Anchor 40 is BOTTOM|RIGHT, so the label's right edge sits 2 pixels from the
                // screen edge.
                final int x = width - 2;
                final int y2 = y - 1;
                g.setColor(0);
                g.drawString(rightSoftKeyText, x - 1, y2, 40);
                g.drawString(rightSoftKeyText, x, y2 - 1, 40);
                g.drawString(rightSoftKeyText, x + 1, y2, 40);
                g.drawString(rightSoftKeyText, x, y2 + 1, 40);
                g.setColor(16777215);
                g.drawString(rightSoftKeyText, x, y2, 40);
            }
        }
    }

    /**
     * Stores the label in resourceTable so later showSoftKey calls pick it up. If the key is
     * currently shown, the visible text is also updated at once.
     */
    public static void setSoftKeyLabel(final int which, final String text) {
        resourceTable.put(new Integer(16777216 | which), text);
        if (leftSoftKeyId == which) {
            GameCanvas.leftSoftKeyText = text;
        }
        if (rightSoftKeyId == which) {
            GameCanvas.rightSoftKeyText = text;
        }
    }

    /**
     * Removes every copy of code from the held-key list by sliding later entries left by the
     * number of matches found so far. For example, [A,B] with A released becomes [B], and
     * pressedCount goes from 1 to 0. The release itself is queued and handled in flushPendingKeys.
     */
    protected void keyReleased(final int code) {
        int n = 0;
        for (int i = 0; i <= pressedCount; ++i) {
            if (pressedKeys[i] == code) {
                ++n;
            }
            if (i + n <= pressedCount) {
                pressedKeys[i] = pressedKeys[i + n];
            }
        }
        pressedCount -= n;
        if (releasedCount < 4) {
            releasedKeys[++releasedCount] = code;
        }
        GameCanvas.pendingRelease = true;
    }

    /**
     * Delivers the queued events to the midlet in a fixed order: presses first, then releases,
     * then repeats. The handleKey action is 0 for a press, 1 for a release, 2 for a repeat and 3
     * for a soft-key activation. Each queue is emptied after it is delivered.
     */
    public static void flushPendingKeys() {
        if (GameCanvas.pendingPress) {
            for (int i = 0; i <= pressedQueueSize; ++i) {
                // Every delivered press unmutes sound through setMuteState(3).
                setMuteState(3);
                final int key = pressedQueue[i];
                // Codes -6 and -7 are the left and right soft keys. They report the id of the soft
                // key currently shown in that slot, and nothing happens when the slot is empty.
                if (key == -6) {
                    if (leftSoftKeyId != -1) {
                        midlet.handleKey(leftSoftKeyId, 3);
                    }
                }
                else if (key == -7) {
                    if (rightSoftKeyId != -1) {
                        midlet.handleKey(rightSoftKeyId, 3);
                    }
                }
                else {
                    midlet.handleKey(key, 0);
                }
            }
            GameCanvas.pendingPress = false;
            pressedQueueSize = -1;
        }
        if (GameCanvas.pendingRelease) {
            for (int i = 0; i <= releasedCount; ++i) {
                final int key = releasedKeys[i];
                int n = 0;
                // Releases that arrive through the queue remove the key from the held list again.
                // Releases of the soft-key codes are not forwarded to the midlet.
                for (int j = 0; j <= pressedCount; ++j) {
                    if (pressedKeys[j] == key) {
                        ++n;
                    }
                    if (j + n <= pressedCount) {
                        pressedKeys[j] = pressedKeys[j + n];
                    }
                }
                pressedCount -= n;
                if (key != -6 && key != -7) {
                    midlet.handleKey(key, 1);
                }
            }
            GameCanvas.pendingRelease = false;
            releasedCount = -1;
        }
        if (GameCanvas.pendingRepeat) {
            for (int i = 0; i <= repeatedCount; ++i) {
                final int key = repeatedKeys[i];
                midlet.handleKey(key, 2);
            }
            GameCanvas.pendingRepeat = false;
            repeatedCount = -1;
        }
    }

    public static int getResourceValue(final int key) {
        // Reads the importance stored by putResource. An id that was never registered makes the
        // cast throw, because get returns null.
        return ((Integer)resourceTable.get(new Integer(50331648 | key))).intValue();
    }

    /**
     * Decodes an image once and then serves it from imageCache. The raw bytes come from loadBytes,
     * which caches them under the same id in the same table.
     */
    public static Image loadImage(final int id) {
        Image image = null;
        if (id != -1) {
            image = (Image)imageCache.get(new Integer(id));
            if (image == null) {
                final byte[] bytes = loadBytes(id);
                image = Image.createImage(bytes, 0, bytes.length);
                imageCache.put(new Integer(id), image);
            }
        }
        return image;
    }

    public static void resetSoftKeys() {
        GameCanvas.leftSoftKeyId = -1;
        GameCanvas.leftSoftKeyImage = null;
        GameCanvas.leftSoftKeyText = null;
        GameCanvas.rightSoftKeyId = -1;
        GameCanvas.rightSoftKeyImage = null;
        GameCanvas.rightSoftKeyText = null;
    }

    public static int getLineHeight() {
        return GameCanvas.lineHeight;
    }

    public static int getPlayerVolume() {
        return GameCanvas.playerVolume;
    }

    public static void doNothing() {
    }

    /**
     * Dropping loadedName forces the next loadResource to read its pack from the jar again.
     */
    public static void clearCaches() {
        imageCache.clear();
        stringCache.clear();
        loadedName = null;
        resourceData = null;
    }

    /**
     * Soft-key repeats are ignored. Other repeats are queued for flushPendingKeys, up to 5 at a
     * time.
     */
    protected void keyRepeated(final int code) {
        if (code != -6 && code != -7) {
            if (repeatedCount < 4) {
                repeatedKeys[++repeatedCount] = code;
            }
            GameCanvas.pendingRepeat = true;
        }
    }

    /**
     * State 0 sends a release for every held key, empties the held list and mutes sound. State 3
     * unmutes. Any other state does nothing.
     */
    public static void setMuteState(final int state) {
        if (state == 0) {
            for (int i = 0; i <= pressedCount; ++i) {
                midlet.handleKey(pressedKeys[i], 1);
            }
            pressedCount = -1;
        }
        if (state == 0) {
            GameCanvas.muted = true;
        }
        if (state == 3) {
            GameCanvas.muted = false;
        }
    }

    /**
     * Does nothing while muted or while playerVolume is 0. Otherwise the stored settings are
     * reset, the previous sound is stopped, and the new sound is started. The stored settings are
     * then pushed onto the new player.
     */
    public static void playSound(final int id, final int loops) {
        if (muted) {
            return;
        }
        if (playerVolume == 0) {
            return;
        }
        if (id != -1) {
            applyPendingSettings();
            stopPlayer();
            loopCount = loops;
            player = startPlayer(id, loops, playerVolume);
            reapplyVolumes();
            playerResId = id;
        }
    }

    private static void refreshRateControl() {
        if (player != null) {
            rateControl = (RateControl)player.getControl("RateControl");
        }
        else {
            rateControl = null;
        }
    }

    /**
     * The MIME type comes from getPlayerType, so the listed ids play as audio/wav and all others
     * as audio/midi. Any exception yields null.
     */
    private static Player createPlayer(final int id) {
        try {
            final Player player = Manager.createPlayer(new ByteArrayInputStream(loadBytes(id)), GameCanvas.mimeTypes[getPlayerType(id)]);
            player.addPlayerListener(GameCanvas.instance);
            return player;
        }
        catch (final Exception e) {
            return null;
        }
    }

    private static void closePlayer(final Player player) {
        if (player != null) {
            try {
                player.stop();
                player.deallocate();
                player.close();
            }
            catch (final Exception ex) {}
        }
    }

    /**
     * Reads record 1 of the named store, because writeRecord leaves exactly one record in the
     * store. A missing store or any other failure returns null.
     */
    public static byte[] readRecord(final String name) {
        GameMidlet.suppressStats();
        byte[] data = null;
        try {
            final RecordStore rs = RecordStore.openRecordStore(name, false);
            try {
                data = rs.getRecord(1);
            }
            finally {
                rs.closeRecordStore();
            }
        }
        catch (final Exception ex) {}
        return data;
    }

    /**
     * Closes the sound player but keeps the player reference and playerResId. This lets
     * restartPlayer build it again later.
     */
    public static void releasePlayer() {
        if (player != null) {
            closePlayer(player);
        }
    }

    /**
     * Unlike releasePlayer, this forgets the sound completely and resets the stored rate to 10,
     * the normal-speed value on the setPlaybackRate scale.
     */
    public static void stopPlayer() {
        closePlayer(player);
        GameCanvas.playerResId = -1;
        player = null;
        GameCanvas.playbackRate = 10;
    }

    /**
     * Ids are 1-based. For example, id 5 reads slot 4 and is then passed through resolveOverrides.
     */
    public static String getConfigString(final int id) {
        String value = GameCanvas.configStrings[id - 1];
        if (id == 5) {
            value = resolveOverrides(value);
        }
        return value;
    }

    /**
     * Falls back to 100000, which is normal speed on the RateControl milli-percent scale, when
     * there is no player or no rate control.
     */
    public static int getMaxRate() {
        if (player != null) {
            refreshRateControl();
            if (rateControl != null) {
                return rateControl.getMaxRate();
            }
        }
        return 100000;
    }

    public static void init() {
        GameMidlet.suppressStats();
        // Fills configStrings first from the jar resource named resourcePrefix plus "p", then from
        // numbered application properties 1 to 25. Properties that are present override the file
        // values.
        GameCanvas.configStrings = new String[25];
        if (!"null".equals("null")) {
            GameCanvas.resourcePrefix = "null";
        }
        try {
            final Class cls = instance.getClass();
            InputStream is = cls.getResourceAsStream(new StringBuffer().append(GameCanvas.resourcePrefix).append("p").toString());
            if (is != null) {
                final DataInputStream dis = new DataInputStream(is);
                try {
                    // Each record is a one-byte 1-based id followed by a UTF string. End of file
                    // is the only normal way out of this loop.
                    while (true) {
                        final int id = dis.readByte();
                        final String value = dis.readUTF();
                        GameCanvas.configStrings[id - 1] = value;
                    }
                }
                catch (final EOFException eOFException) {
                    dis.close();
                }
            }
        }
        catch (final Exception ex) {}
        for (int i = 1; i <= 25; ++i) {
            final String prop = GameMidlet.getInstance().getAppProperty(new StringBuffer().append("DCHOC-").append(i).toString());
            if (prop != null) {
                GameCanvas.configStrings[i - 1] = prop;
            }
        }
        // The caches must exist before getText runs on the next lines.
        GameCanvas.imageCache = new Hashtable();
        GameCanvas.stringCache = new Hashtable();
        GameCanvas.defaultTexts = new String[1];
        GameCanvas.defaultTexts[0] = getText(1);
        GameCanvas.resourceTable = new Hashtable();
        GameCanvas.leftSoftKeyId = -1;
        GameCanvas.rightSoftKeyId = -1;
        // Face 32, style 1 and size 8 are proportional, bold and small. The line height adds 6
        // pixels of padding to the font height.
        GameCanvas.font = Font.getFont(32, 1, 8);
        GameCanvas.lineHeight = GameCanvas.font.getHeight() + 2 + 2 + 2;
    }

    /**
     * Reads the whole pack file into resourceData. The first 4 bytes hold the big-endian total
     * file length, header included, and the rest is read in a loop until that many bytes have
     * arrived. Returns false, with loadedName left null, when the file is missing or reading
     * fails.
     */
    public static boolean loadResource(final String name) {
        boolean loaded = false;
        if (name.equals(GameCanvas.loadedName)) {
            loaded = true;
        }
        else {
            GameMidlet.suppressStats();
            GameCanvas.loadedName = null;
            resourceData = null;
            try {
                switch (GameCanvas.dataFormat) {
                    case 0: {
                        GameCanvas.resourceData = new byte[4];
                        final Class cls = instance.getClass();
                        InputStream is = cls.getResourceAsStream(new StringBuffer().append(GameCanvas.resourcePrefix).append(name).toString());
                        if (is != null) {
                            is.read(GameCanvas.resourceData, 0, 4);
                            final int length = readInt(0);
                            int len = 4;
                            // The array is sized to the full length but the first 4 bytes are not
                            // filled again, so offsets inside the pack count from the start of the
                            // file.
                            GameCanvas.resourceData = new byte[length];
                            while (len < length) {
                                len += is.read(GameCanvas.resourceData, len, length - len);
                            }
                            is.close();
                            GameCanvas.loadedName = name;
                            loaded = true;
                            break;
                        }
                        break;
                    }
                }
            }
            catch (final Exception ex) {}
        }
        return loaded;
    }

    /**
     * The canvas is created only once. Later calls just replace the midlet that receives keys and
     * paint calls.
     */
    public static void setMidlet(final GameMidlet midlet) {
        if (GameCanvas.instance == null) {
            GameCanvas.instance = new GameCanvas();
        }
        GameCanvas.midlet = midlet;
    }

    /**
     * With one value only "%U" is replaced. With several values "%0U", "%1U" and so on are
     * replaced in order. For example, "Score %0U of %1U" with {"3","5"} gives "Score 3 of 5". Only
     * the first occurrence of each placeholder changes, and a failure returns the text as far as
     * it got.
     */
    public static String replacePlaceholders(String text, final String[] values) {
        try {
            if (values.length == 1) {
                text = replaceFirst(text, "%U", values[0]);
            }
            else {
                for (int i = 0; i < values.length; ++i) {
                    text = replaceFirst(text, new StringBuffer().append("%").append(i).append("U").toString(), values[i]);
                }
            }
        }
        catch (final Exception ex) {}
        return text;
    }

    /**
     * Resets each enabled setting to its default before a new sound starts: no channel overrides
     * (-1), master level 127 and rate value 10.
     */
    private static void applyPendingSettings() {
        if (GameCanvas.channelVolumeEnabled) {
            GameCanvas.channelVolumes = new int[16];
            for (int i = 0; i < 16; ++i) {
                GameCanvas.channelVolumes[i] = -1;
            }
        }
        if (GameCanvas.volumeEnabled) {
            GameCanvas.masterVolume = 127;
        }
        if (GameCanvas.rateEnabled) {
            GameCanvas.playbackRate = 10;
        }
    }

    /**
     * While the challenge screen is paused, only the soft keys do anything. The left one asks the
     * platform to open a web address, and both set the midlet's finished flag.
     */
    protected void keyPressed(final int code) {
        if (ChallengeScreen.paused) {
            if (code == -6) {
                System.out.println("left");
                try {
                    GameMidlet.instance.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                GameMidlet.getInstance().finished = true;
            }
            if (code == -7) {
                System.out.println("right");
                GameMidlet.getInstance().finished = true;
            }
            return;
        }
        pressedCount++;
        // The held-key list grows by one slot at a time, so simultaneous presses are never lost.
        // The press queue, by contrast, stops at 5 entries.
        if (pressedCount >= pressedKeys.length) {
            final int[] old = pressedKeys;
            pressedKeys = new int[pressedKeys.length + 1];
            System.arraycopy(old, 0, pressedKeys, 0, old.length);
        }
        pressedKeys[pressedCount] = code;
        if (pressedQueueSize < 4) {
            pressedQueue[++pressedQueueSize] = code;
        }
        GameCanvas.pendingPress = true;
    }

    /**
     * Uses its own player, separate from the sound player, so music and an effect can run
     * together. Music is not given the stored rate and channel settings.
     */
    public static void playMusic(final int id, final int loops) {
        if (GameCanvas.muted) {
            return;
        }
        if (musicVolume == 0) {
            return;
        }
        if (id != -1) {
            stopMusic();
            musicPlayer = startPlayer(id, loops, musicVolume);
            GameCanvas.musicResId = id;
        }
    }

    /**
     * Chooses one of three screens. The paused challenge screen shows a centred image with fixed
     * text and two soft-key labels. Exit page 4 shows a confirmation prompt. Otherwise the midlet
     * frame, the soft keys and the midlet overlay are drawn, but only during forceRepaint.
     */
    public void paint(final Graphics g) {
        if (ChallengeScreen.paused) {
            if (ChallengeScreen.lastImage == null) {
                try {
                    ChallengeScreen.lastImage = Image.createImage("/last.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            g.setColor(0);
            g.fillRect(0, 0, getCanvasWidth(), getCanvasHeight());
            g.drawImage(ChallengeScreen.lastImage, (getCanvasWidth() -  ChallengeScreen.lastImage.getWidth()) / 2, (getCanvasHeight() - ChallengeScreen.lastImage.getHeight()) / 2, 0);
            g.setColor(0xFFFFFF);
            g.drawString("更多精彩游戏", getCanvasWidth() / 2, getCanvasHeight() / 2 - 40, Graphics.HCENTER | Graphics.TOP);
            g.drawString("尽在游戏频道", getCanvasWidth() / 2, getCanvasHeight() / 2 - 10, Graphics.HCENTER | Graphics.TOP);
            g.drawString("wap.mobilegames.example", getCanvasWidth() / 2, getCanvasHeight() / 2 + 20, Graphics.HCENTER | Graphics.TOP);
            g.drawString("确定", 3, getCanvasHeight() - 3, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString("退出", getCanvasWidth() - 3, getCanvasHeight() - 3, Graphics.RIGHT | Graphics.BOTTOM);
            return;
        }
        if (ChallengeScreen.exitPage == 4) {
            g.setClip(0, 0, getCanvasWidth(), getCanvasHeight());
            g.setColor(0);
            g.fillRect(0, 0, getCanvasWidth(), getCanvasHeight());
            g.setColor(255, 255, 255);
            g.drawString("确定退出", getCanvasWidth() / 2, getCanvasHeight() / 2, 17);
            g.setColor(255, 255, 255);
            g.drawString("是", 3, getHeight() - 3, 36);
            g.drawString("否", getWidth() - 3, getHeight() - 3, 40);
            return;
        }
        if (GameCanvas.painting) {
            GameCanvas.midlet.paintFrame(g);
            paintSoftKeys(g);
            GameCanvas.midlet.paintOverlay(g);
        }
    }

    /**
     * Maps a value onto the player rate. Values below 10 move linearly from the minimum rate (at
     * least 10000) at 1 up to 100000 at 10, and values above 10 move from 100000 up to the maximum
     * rate (at most 1000000) at 100. For example, with a minimum of 50000, value 5 gives 50000 +
     * 50000*4/9 = 72222.
     */
    public static void setPlaybackRate(final int value) {
        if (player != null) {
            refreshRateControl();
            if (rateControl != null) {
                if (value < 10) {
                    final int minRate = Math.max(getMinRate(), 10000);
                    GameCanvas.playbackRate = minRate + (100000 - minRate) * (value - 1) / 9;
                }
                else if (value > 10) {
                    final int maxRate = Math.min(getMaxRate(), 1000000);
                    GameCanvas.playbackRate = 100000 + (maxRate - 100000) * (value - 10) / 90;
                }
                else {
                    GameCanvas.playbackRate = 100000;
                }
                rateControl.setRate(GameCanvas.playbackRate);
            }
        }
    }

    public static int getMinRate() {
        if (player != null) {
            refreshRateControl();
            if (rateControl != null) {
                return rateControl.getMinRate();
            }
        }
        return 100000;
    }

    /**
     * Scales the level by the player volume. For example, playerVolume 3 with value 50 gives level
     * 3*20*50/100 = 30. The value is only stored when the player exposes a VolumeControl.
     */
    public static void setMasterVolume(final int value) {
        if (player != null) {
            final VolumeControl vol = (VolumeControl)player.getControl("VolumeControl");
            if (vol != null) {
                vol.setLevel(GameCanvas.playerVolume * 20 * value / 100);
                GameCanvas.masterVolume = value;
            }
        }
    }

    /**
     * Reads a big-endian 32-bit int from the loaded pack. The & 0xFF masks stop sign extension of
     * the signed bytes.
     */
    private static int readInt(final int offset) {
        return (resourceData[offset] & 0xFF) << 24 | (resourceData[offset + 1] & 0xFF) << 16 | (resourceData[offset + 2] & 0xFF) << 8 | (resourceData[offset + 3] & 0xFF);
    }

    /**
     * Registers a soft key under four tagged keys. The label is looked up now through
     * getText(value), so it is fixed at registration time.
     */
    public static void putResource(final int which, final int value, final Image image, final int importance) {
        resourceTable.put(new Integer(0 | which), new Integer(value));
        resourceTable.put(new Integer(16777216 | which), getText(value));
        if (image != null) {
            resourceTable.put(new Integer(33554432 | which), image);
        }
        resourceTable.put(new Integer(50331648 | which), new Integer(importance));
    }

    /**
     * Looks up a text id in a table where the row is the button and the column is the number
     * parsed from config string 22. Id -2 gives an empty string. A one-character text is treated
     * as absent, and the result is "" instead of null.
     */
    public static String getButtonText(final int button) {
        String result = null;
        final int[][] ids = { { -1, -2, -2, -2, -2 }, { -1, -2, -2, -2, -1 }, { -1, 218, -2, 219, 220 } };
        final String conv = getConfigString(22);
        if (conv != null) {
            final int n = Integer.parseInt(conv);
            final int id = ids[button][n];
            result = getText(id);
            if (result != null && result.length() == 1) {
                result = null;
            }
        }
        return (result != null) ? result : "";
    }

    public static String getAppProperty(final String key) {
        return GameMidlet.getInstance().getAppProperty(key);
    }

    /**
     * Returns cached bytes when present. Otherwise it splits the id, for example 131073 into pack
     * "r2" and entry 1, loads that pack and copies the entry out of it.
     */
    public static byte[] loadBytes(final int id) {
        byte[] data = null;
        if (id != -1) {
            data = (byte[])imageCache.get(new Integer(id));
            if (data == null) {
                final int resource = id >>> 16;
                final int entry = id & 0xFFFF;
                loadResource(new StringBuffer().append("r").append(resource).toString());
                data = readResource(entry);
                imageCache.put(new Integer(id), data);
            }
        }
        return data;
    }

    /**
     * The argument has the opposite sense of the field: passing true unlocks writing.
     */
    public static void setWriteLocked(final boolean writable) {
        GameCanvas.writeLocked = !writable;
    }

    public void playerUpdate(final Player p, final String event, final Object obj) {
    }

    /**
     * Splits base on "!.!" into elements. Each element can be replaced by the application property
     * suffixed with its index, and a property equal to config slot 25 turns the element into
     * "none". The pieces are rejoined with "!.!". If every element ends up as "none", or base is
     * empty, the result is null.
     */
    private static String resolveOverrides(final String base) {
        String result = null;
        if (base != null) {
            final String subst = GameCanvas.configStrings[24];
            int allNone = 1;
            int elements = 0;
            int sep;
            // The first pass only counts elements so the array can be sized. "a!.!b" gives 2.
            for (int cur = 0; cur < base.length(); cur = sep + "!.!".length()) {
                ++elements;
                sep = base.indexOf("!.!", cur);
                if (sep == -1) {
                    sep = base.length();
                }
            }
            final String[] all = new String[elements];
            int cur = 0;
            for (int idx = 0; idx < all.length; ++idx) {
                int end = base.indexOf("!.!", cur);
                if (end == -1) {
                    end = base.length();
                }
                String value = base.substring(cur, end);
                String prop = getAppProperty(new StringBuffer().append("DCHOC-GMG-").append(idx).toString());
                if (prop != null && !prop.equals("")) {
                    if (prop.equals(subst)) {
                        prop = "none";
                    }
                    value = prop;
                }
                if (!value.equals("none") && allNone != 0) {
                    allNone = 0;
                }
                all[idx] = value;
                cur = end + "!.!".length();
            }
            if (allNone == 0) {
                result = all[0];
                for (int i = 1; i < all.length; ++i) {
                    result = new StringBuffer().append(result).append("!.!").append(all[i]).toString();
                }
            }
        }
        return result;
    }

    /**
     * Pack layout: bytes 4 to 7 hold the entry count, and from byte 8 there is one 4-byte start
     * offset per entry. An entry runs to the next entry's offset, and the last entry runs to the
     * end of the pack. The slice is returned as a copy.
     */
    private static byte[] readResource(final int entry) {
        final int len = resourceData.length;
        final int num = readInt(4);
        final int offs = readInt(8 + entry * 4);
        final int length = (entry == num - 1) ? (len - offs) : (readInt(8 + entry * 4 + 4) - offs);
        byte[] data = new byte[length];
        System.arraycopy(resourceData, offs, data, 0, length);
        return data;
    }

    /**
     * Pushes the stored settings onto a newly started player. Channel volumes of -1 are skipped,
     * and the master volume is only applied when it differs from 100.
     */
    private static void reapplyVolumes() {
        if (GameCanvas.channelVolumeEnabled && midiControl != null) {
            for (int i = 0; i < GameCanvas.channelVolumes.length; ++i) {
                if (GameCanvas.channelVolumes[i] != -1) {
                    setChannelVolume(i, GameCanvas.channelVolumes[i]);
                }
            }
        }
        if (GameCanvas.volumeEnabled && masterVolume != 100) {
            setMasterVolume(masterVolume);
        }
        if (GameCanvas.rateEnabled) {
            setPlaybackRate(GameCanvas.playbackRate);
        }
    }

    public static GameCanvas getFrameMeter() {
        return instance;
    }

    // nothing reads the frame times back
    public void addSample(int frameTime) {
    }

    /**
     * Sets the painting flag around a synchronous repaint. serviceRepaints makes paint run before
     * the flag is cleared, so the normal game frame is drawn only through this call.
     */
    public static void forceRepaint() {
        GameCanvas.painting = true;
        instance.repaint();
        instance.serviceRepaints();
        GameCanvas.painting = false;
    }

    /**
     * A set vibration flag swallows exactly one show notification. Otherwise the midlet is
     * restarted, unless setPaused(true) asked for this showing to be skipped.
     */
    protected void showNotify() {
        if (ChallengeScreen.vibrationOn) {
            ChallengeScreen.vibrationOn = false;
        } else {
            try {
                if (GameCanvas.resumeSuppressed) {
                    GameCanvas.resumeSuppressed = false;
                }
                else {
                    GameCanvas.midlet.startApp();
                }
            }
            catch (final Throwable throwable) {}
        }
    }

    private static String replaceFirst(final String string, final String pattern, final String replacement) {
        final int i = string.indexOf(pattern);
        if (i >= 0) {
            return new StringBuffer().append(string.substring(0, i)).append(replacement).append(string.substring(i + pattern.length())).toString();
        }
        return string;
    }

    /**
     * A volume of 0 drops the sound. Any other volume closes the current player and restarts the
     * same sound so the new level takes effect.
     */
    public static void setPlayerVolume(final int value) {
        GameCanvas.playerVolume = value;
        if (GameCanvas.playerVolume == 0) {
            stopPlayer();
        }
        else {
            closePlayer(player);
            restartPlayer();
        }
    }

    /**
     * Only restarts when a player reference exists. It is rebuilt from the remembered id and loop
     * count, because a closed player cannot be started again.
     */
    public static void restartPlayer() {
        if (GameCanvas.muted) {
            return;
        }
        if (GameCanvas.playerVolume == 0) {
            return;
        }
        if (player != null) {
            player = startPlayer(GameCanvas.playerResId, GameCanvas.loopCount, GameCanvas.playerVolume);
        }
    }

    public static int getCanvasWidth() {
        return instance.getWidth();
    }

    /**
     * Side 1 places the key left. Any side other than 0 or 1 places it right. Side 0 chooses by
     * importance: importance 0 or 1 takes the left slot, displacing a left key only when it has a
     * lower value, and otherwise goes right. Higher importance goes right when that slot is empty
     * or when it beats the current right key, and otherwise goes left.
     */
    public static void showSoftKey(final int which, final int side) {
        final String text = (String)resourceTable.get(new Integer(16777216 | which));
        final Image image = (Image)resourceTable.get(new Integer(33554432 | which));
        final int importance = ((Integer)resourceTable.get(new Integer(50331648 | which))).intValue();
        boolean put = true;
        int move = -1;
        if (side == 0) {
            if (importance == 0 || importance == 1) {
                if (GameCanvas.leftSoftKeyId != -1) {
                    if (importance < leftSoftKeyValue) {
                        move = GameCanvas.leftSoftKeyId;
                    }
                    else {
                        put = false;
                    }
                }
            }
            else if (rightSoftKeyId == -1) {
                put = false;
            }
            else if (importance > rightSoftKeyValue) {
                move = rightSoftKeyId;
                put = false;
            }
            // A displaced key is shown again on the other side. resetSoftKeys clears both slots
            // first, so afterwards only the displaced key and the new one are shown.
            if (move != -1) {
                resetSoftKeys();
                if (put) {
                    showSoftKey(move, 3);
                }
                else {
                    showSoftKey(move, 1);
                }
            }
        }
        else if (side != 1) {
            put = false;
        }
        if (put) {
            GameCanvas.leftSoftKeyId = which;
            GameCanvas.leftSoftKeyImage = image;
            GameCanvas.leftSoftKeyText = text;
            GameCanvas.leftSoftKeyValue = importance;
        }
        else {
            GameCanvas.rightSoftKeyId = which;
            GameCanvas.rightSoftKeyImage = image;
            GameCanvas.rightSoftKeyText = text;
            GameCanvas.rightSoftKeyValue = importance;
        }
    }

    /**
     * A few ids return fixed text before any lookup. Id -1 gives null and -2 gives "". Other ids
     * are read as a UTF string from pack "l<langId>_<pack>" and cached. A failed read returns null
     * and is not cached, so it is retried on the next call.
     */
    public static String getText(final int id) {
		if (id == 72) {
			return "按4和6来瞄准.按5开始蓄力,松开发射.按1, 3, 7, 9来查看整个场地.按标明的软键可以暂停游戏.在暂停的菜单中可以返回主菜单.";
		}

        if (id == 52) {
            return "更多游戏";
        }
        if (id == 223) {
            return "确定";
        }

        if (id == 211) {
            return "在简单难度下完成快速竞赛模式";
        }

        if (id == 186) {
            return "按 4 和 6 瞄准";
        }

        if (id == 27) {
            return "载入中...";
        }

        if (id == 46) {
            return "中等";
        }


		String text = null;
		if (id == -1) {
			return null;
		}
		if (id == -2) {
			return "";
		}
		text = (String)GameCanvas.stringCache.get(new Integer(id));
		if (text == null) {
			try {
				final int resource = id >>> 16;
				final int entry = id & 0xFFFF;
				loadResource(new StringBuffer().append("l").append(langId).append("_").append(resource).toString());
				final byte[] data = readResource(entry);
				final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
				text = dis.readUTF();
				dis.close();
			}
			catch (final Exception ex) {}
			if (text != null) {
				GameCanvas.stringCache.put(new Integer(id), text);
			}
		}
		return text;
	}

    public static void stopMusic() {
        closePlayer(musicPlayer);
        musicPlayer = null;
        GameCanvas.musicResId = -1;
    }

    public static ByteStream loadBundle(final String name) {
        final byte[] data = readRecord(name);
        if (data != null) {
            return ByteStream.forReading(data, 0, data.length);
        }
        return null;
    }

    /**
     * When writing is locked, only target 1 may write. The store is deleted first so the new data
     * becomes its only record, record 1, which is what readRecord reads. Null data just deletes
     * the store.
     */
    public static void writeRecord(final String name, final byte[] data, final int target) {
        GameMidlet.suppressStats();
        if (GameCanvas.writeLocked && target != 1) {
            return;
        }
        try {
            RecordStore.deleteRecordStore(name);
        }
        catch (final Exception ex) {}
        if (data != null) {
            try {
                final RecordStore rs = RecordStore.openRecordStore(name, true);
                try {
                    rs.addRecord(data, 0, data.length);
                }
                finally {
                    rs.closeRecordStore();
                }
            }
            catch (final Exception ex2) {}
        }
    }

    /**
     * The value is only remembered when it was actually sent, so reapplyVolumes restores only
     * levels that took effect.
     */
    public static void setChannelVolume(final int channel, final int value) {
        if (player != null && midiControl != null) {
            midiControl.setChannelVolume(channel, value);
            GameCanvas.channelVolumes[channel] = value;
        }
    }

    public static void writeBundle(final String name, final ByteStream bundle, final int target) {
        final byte[] bytes = (bundle != null) ? bundle.toByteArray() : null;
        writeRecord(name, bytes, target);
    }

    /**
     * Wraps cached bytes when present. Otherwise it reads the pack directly, using the same offset
     * rules as readResource, and caches a byte copy under the id.
     */
    public static ByteStream loadBundleById(final int id) {
        ByteStream bundle = null;
        if (id != -1) {
            final byte[] bytes = (byte[])imageCache.get(new Integer(id));
            if (bytes != null) {
                bundle = ByteStream.forReading(bytes, 0, bytes.length);
            }
            if (bundle == null) {
                final int resource = id >>> 16;
                final int entry = id & 0xFFFF;
                loadResource(new StringBuffer().append("r").append(resource).toString());
                final int len = resourceData.length;
                final int num = readInt(4);
                final int offs = readInt(8 + entry * 4);
                final int length = (entry == num - 1) ? (len - offs) : (readInt(8 + entry * 4 + 4) - offs);
                bundle = ByteStream.forReading(resourceData, offs, length);
                imageCache.put(new Integer(id), bundle.toByteArray());
            }
        }
        return bundle;
    }

    /**
     * A set music flag swallows exactly one hide notification. Otherwise the midlet is paused
     * while the canvas is not marked active.
     */
    protected void hideNotify() {
        if (ChallengeScreen.musicOn) {
            ChallengeScreen.musicOn = false;
        } else {
            try {
                if (!GameCanvas.active) {
                    GameCanvas.midlet.pauseApp();
                }
            }
            catch (final Throwable throwable) {}
        }
    }

    /**
     * Pausing marks the canvas inactive and shows it. resumeSuppressed stops the resulting
     * showNotify from calling startApp.
     */
    public static void setPaused(final boolean paused) {
        if (paused) {
            GameCanvas.active = false;
            GameCanvas.resumeSuppressed = true;
            GameMidlet.setDisplay(instance);
        }
        else {
            GameCanvas.active = true;
        }
    }

    public static GameFont getTextRenderer() {
        return GameCanvas.textRenderer;
    }

    public static Screen getSettings() {
        if (GameCanvas.settings == null) {
            GameCanvas.settings = new TrialScreen();
        }
        return GameCanvas.settings;
    }

    public static Renderable getHelper() {
        if (GameCanvas.helper == null) {
            GameCanvas.helper = new DefaultHelper();
        }
        return GameCanvas.helper;
    }

    /**
     * Selects an index into mimeTypes: 1 (wav) for the listed resource ids and 0 (midi) for all
     * others.
     */
    private static int getPlayerType(final int id) {
        int type = 0;
        switch (id) {
            case 65542:
            case 131072:
            case 131073:
            case 131074: {
                type = 1;
                break;
            }
        }
        return type;
    }

    static {
        GameCanvas.pendingPress = false;
        GameCanvas.pendingRelease = false;
        GameCanvas.pendingRepeat = false;
        // mimeTypes and fileExtensions are parallel arrays, and each index names one audio format.
        mimeTypes = new String[] { "audio/midi", "audio/wav", "audio/amr", "audio/mpeg" };
        fileExtensions = new String[] { ".mid", ".wav", ".amr", ".mp3" };
        GameCanvas.rateEnabled = false;
        GameCanvas.volumeEnabled = false;
        GameCanvas.channelVolumeEnabled = false;
        minusSigns = new char[] { '#', '\u2212', '-' };
        GameCanvas.resourcePrefix = "";
        delay = 1000;
        keyCodeMap = new int[] { 65536, 65537, 65538, 65539, 65540, 65541, 65542, 131072, 131073, 131074 };
    }
}

/*
 * Drives a game midlet that spreads its startup over several frames, then passes updates,
 * painting, keys and lifecycle events to the active MenuController. Until ready is set, each
 * updateFrame call runs one step of advanceLoading. The steps build palettes, text styles and menu
 * cursors, then the challenge screen and tile resources, and finally drain the ImageCache build
 * queue. paintFrame draws a progress bar over both phases. Loading steps fill its first half, and
 * the layer's reported progress fills the second half until it reports -1, after which the layer
 * itself is drawn.
 */
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCChallenge extends GameMidlet implements GameListener {
    private MenuController stageLayer;
    private MenuController currentLayer;
    /**
     * Layer to show next. updateFrame moves it into currentLayer before stepping, and the loader
     * sets it to stageLayer once loading finishes.
     */
    private MenuController pendingLayer;
    private boolean ready;
    private boolean loading;
    private int stepCount;
    private int stepIndex;
    /**
     * Second-phase progress read from the current layer. Once it reads -1, updateFrame stops
     * polling, so -1 is final and paintFrame draws the layer instead of the bar.
     */
    private int progress;
    private boolean resourcesLoaded;
    private GameFont plainStyle;
    private GameFont yellowStyle;
    private GameFont whiteStyle;
    private GameFont accentStyle;
    /**
     * Bar geometry is computed on the first drawProgressBar call and kept for later calls; a
     * barHeight of zero marks it as not yet computed.
     */
    private static int barTop;
    private static int barHeight;
    private TileCursor overlay;

    public void updateFrame(int delta) {
        if (!this.ready) {
            advanceLoading();
            return;
        }
        if (this.pendingLayer != this.currentLayer) {
            this.currentLayer = this.pendingLayer;
        }
        if (this.currentLayer != null) {
            this.currentLayer.step(delta);
            // Polling stops after the layer first reports -1, so later getProgress values are
            // ignored.
            if (this.progress != -1) {
                this.progress = this.currentLayer.getProgress();
            }
        }
    }

    // Runs one loading step per frame so the progress bar can be drawn in between.
    private void advanceLoading() {
        // The first call only arms the loader and runs no step, so startup takes eight calls: one
        // to arm, six steps and one to finish.
        if (!this.loading) {
            this.stepCount = 6;
            this.stepIndex = 0;
            this.loading = true;
            return;
        }
        if (this.stepIndex < this.stepCount) {
            switch (this.stepIndex) {
                case 0:
                    setupPalettes();
                    break;
                case 1:
                    createTextStyles();
                    break;
                case 2:
                    createSprites();
                    break;
                case 3:
                    // Needs the four text styles from step 1; if that step failed, they are passed
                    // as null.
                    this.stageLayer = new MenuController(131075, new ChallengeScreen(this, this.accentStyle, this.plainStyle, this.yellowStyle, this.whiteStyle));
                    break;
                case 4:
                    loadTiles();
                    break;
                case 5:
                    // The bound is re-read on each pass, and runNextOp drops the count to zero
                    // after the last entry, which ends the loop. With three queued builds, i runs
                    // 0, 1 and 2, then the count is 0 and the loop exits.
                    for (int i = 0; i < ImageCache.getPendingCount(); i++) {
                        ImageCache.runNextOp();
                    }
                    break;
            }
            this.stepIndex++;
            return;
        }
        // Reached on the call after the last step. The prepared screen becomes pendingLayer and is
        // swapped in on the next update.
        this.ready = true;
        this.loading = false;
        this.pendingLayer = this.stageLayer;
        initTiming();
    }

    private void setupPalettes() {
        ImageCache.loadPalettes();
    }

    private void createTextStyles() {
        // An IOException from any stream leaves the later styles unassigned and skips registering
        // the defaults.
        try {
            Image plainImage = null;
            Image yellowImage = null;
            Image whiteImage = null;
            Image accentImage = null;
            Font plainFont = null;
            Font titleFont = null;
            Font bodyFont = null;
            Font rightFont = null;
            int whiteDataId = -1;
            int plainImageId = -1;
            int whiteImageId = -1;
            int accentDataId = -1;
            plainImage = GameCanvas.loadImage(whiteDataId);
            yellowImage = GameCanvas.loadImage(plainImageId);
            whiteImage = GameCanvas.loadImage(whiteImageId);
            // The accent image reuses the white image. The yellow and accent styles get identical
            // arguments, each with its own freshly opened data stream.
            accentImage = whiteImage;
            // These are MIDP constants for a proportional face at small size; only titleFont uses
            // the plain style, and the others are bold.
            plainFont = Font.getFont(32, 1, 8);
            titleFont = Font.getFont(32, 0, 8);
            bodyFont = Font.getFont(32, 1, 8);
            rightFont = Font.getFont(32, 1, 8);
            this.yellowStyle = new GameFont(accentImage, GameCanvas.openDataStream(accentDataId), rightFont, 16776960, 0);
            this.plainStyle = new GameFont(yellowImage, GameCanvas.openDataStream(plainImageId), titleFont, 0, -1);
            this.whiteStyle = new GameFont(whiteImage, GameCanvas.openDataStream(whiteDataId), bodyFont, 16777215, 0);
            this.accentStyle = new GameFont(accentImage, GameCanvas.openDataStream(accentDataId), rightFont, 16776960, 0);
            ScrollMenu.setDefaultFonts(this.accentStyle, this.plainStyle, this.whiteStyle);
            GameCanvas.setTextRenderer(this.whiteStyle);
        } catch (IOException ex) {
        }
    }

    private void createSprites() {
        // Each cursor is built from three resource ids; the first is used for the normal look and
        // the second for the selected one.
        TileCursor normal = new TileCursor(new int[]{196647, 196649, 196648});
        TileCursor selected = new TileCursor(new int[]{196650, 196652, 196651});
        ScrollMenu.initLayouts(normal, selected);
    }

    // Each record is 11 bytes long.
    private void loadTiles() {
        DataReader table = GameCanvas.loadBundleById(1114150);
        int pos = 0;
        int tableSize = table.readVarInt();
        try {
            // Stops when the size from the header is used up or the stream ends early; either way,
            // resourcesLoaded is set afterwards.
            while (pos < tableSize) {
                int command = table.readCompactInt();
                int textId = table.readLength();
                boolean isCached = table.readCompactInt() == 1;
                int imageId = table.readLength();
                int priority = table.readCompactInt();
                pos += 11;
                ImageBuffer buffer = null;
                // An image id of -1 registers the resource with a null Image. Cached ids go
                // through ImageCache, so repeated ids get the same decoded buffer.
                if (imageId != -1) {
                    if (isCached) {
                        buffer = ImageCache.getCachedImage(imageId);
                    } else {
                        buffer = new ImageBuffer(imageId);
                    }
                }
                Image img = null;
                if (buffer != null) {
                    img = buffer.getImage();
                }
                GameCanvas.putResource(command, textId, img, priority);
            }
        } catch (EOFException ex) {
        }
        this.resourcesLoaded = true;
    }

    public void paintOverlay(Graphics g) {
        if (this.currentLayer != null) {
            this.currentLayer.paintBase(g);
        }
    }

    public void paintFrame(Graphics g) {
        GameCanvas.getHelper().paint(g);
        if (this.loading) {
            // Loading fills 0 to 50 percent; after three of six steps this gives 3*50/6 = 25.
            drawProgressBar(this.stepIndex * 50 / this.stepCount);
        } else if (this.currentLayer != null) {
            if (this.progress != -1) {
                // Layer progress from 0 to 100 maps onto 50 to 100; for example, 60 draws 50 + 30
                // = 80.
                drawProgressBar(50 + (this.progress >> 1));
                return;
            }
            // The overlay is released on the first frame the layer is drawn normally.
            if (this.overlay != null) {
                this.overlay.dispose();
                this.overlay = null;
            }
            this.currentLayer.draw(g);
        }
    }

    public void handleKey(int key, int action) {
        // Keys are dropped while loading, and onLifecycle likewise ignores events during that
        // phase.
        if (this.loading) {
            return;
        }
        if (this.currentLayer != null) {
            this.currentLayer.handleKey(key, action);
        }
    }

    public void onLifecycle(int event) {
        if (this.loading) {
            return;
        }
        if (this.currentLayer != null) {
            // Only events 1 and 5 are forwarded; other values are ignored.
            if (event == 1) {
                this.currentLayer.release();
            } else if (event == 5) {
                this.currentLayer.flush();
            }
        }
    }

    public static void drawProgressBar(int pct) {
        Renderable painter = GameCanvas.getHelper();
        painter.setRotation(16777215);
        painter.setBounds(0, 0, GameCanvas.getCanvasWidth(), GameCanvas.getCanvasHeight());
        if (barHeight == 0) {
            // Height is 8/208 of the canvas height with a floor of 5 pixels; for example, 320 high
            // gives 2560/208 = 12. The bar is then centred vertically.
            barHeight = (GameCanvas.getCanvasHeight() << 3) / 208;
            if (barHeight < 5) {
                barHeight = 5;
            }
            barTop = GameCanvas.getCanvasHeight() - barHeight >> 1;
        }
        // Width is half the canvas, centred; a 176-wide canvas gives an 88-wide bar starting at x
        // = 44.
        int barWidth = GameCanvas.getCanvasWidth() * 88 / 176;
        int barLeft = GameCanvas.getCanvasWidth() - barWidth >> 1;
        int filledH = barHeight;
        int filledTop = barTop;
        // The fill sits 2 pixels inside the frame; at 50 percent on an 88-wide bar it is 84*50/100
        // = 42 pixels wide.
        int filledWidth = (barWidth - 4) * pct / 100;
        painter.setRotation(0);
        painter.clipRect(barLeft, filledTop, barWidth - 1, filledH - 1);
        painter.setBounds(barLeft + 2, filledTop + 2, filledWidth, filledH - 4);
    }
}

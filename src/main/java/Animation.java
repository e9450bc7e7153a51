import java.io.DataInputStream;
import java.io.IOException;

/**
 * An animation (sprite) resource: frames with durations, a bounding box with an anchor, a draw list of
 * images and named rectangles per frame. Shared through ImageCache's cache, so release() frees nothing.
 *
 * Record format (one resource entry, big-endian; every field is s16 except the s32 pixel id):
 *   flags                  bit 0 = looping (otherwise played once)
 *   originX originY        anchor position inside the bounding box
 *   width height           bounding box
 *   frameCount             >= 1
 *   per frame:
 *     duration size        duration in ms (>= 1); size = the frame's part size (border width of frame sprites)
 *     tileCount, per tile: x y pixelId(s32) format flip
 *                          an image drawn at anchor + (x, y); pixelId/format/flip as for
 *                          ImageCache.registerImage (format 253 = pixelId is a PNG, 254 RGB, 255 RGBA,
 *                          else a palette number; flip bit 0 = mirror x, bit 1 = mirror y)
 *     rectCount, per rect: x y w h    rectangles relative to the anchor (TileCursor.getTile)
 * Id -1 gives an empty animation: one frame of duration 1 that draws nothing.
 */
public class Animation {
    private boolean looping;
    private int originX;
    private int originY;
    private int width;
    private int height;
    private int total;
    private int[] starts;
    private int[] durations;
    private AnimationFrame[] frames;

    public Animation(int resId, boolean preload) throws IOException {
        DataInputStream in = GameCanvas.openDataStream(resId);
        if (in == null) {
            frames = new AnimationFrame[] { new AnimationFrame(0, new int[0][], new Tile[0]) };
            starts = new int[1];
            durations = new int[] { 1 };
            total = 1;
            return;
        }
        looping = (in.readShort() & 1) != 0;
        originX = in.readShort();
        originY = in.readShort();
        width = in.readShort();
        height = in.readShort();
        int n = in.readShort();
        frames = new AnimationFrame[n];
        starts = new int[n];
        durations = new int[n];
        int[] handle = new int[2];
        for (int f = 0; f < n; f++) {
            durations[f] = in.readShort();
            starts[f] = total;
            total += durations[f];
            int size = in.readShort();
            int[][] data = new int[in.readShort()][];
            for (int i = 0; i < data.length; i++) {
                int x = in.readShort();
                int y = in.readShort();
                int pixelId = in.readInt();
                int format = in.readShort();
                ImageCache.registerImage(pixelId, format, in.readShort(), 1, preload, handle);
                data[i] = new int[] { 1, x, y, handle[0], handle[1] };
            }
            Tile[] rects = new Tile[in.readShort()];
            for (int i = 0; i < rects.length; i++) {
                rects[i] = new Tile(in.readShort(), in.readShort(), in.readShort(), in.readShort());
            }
            frames[f] = new AnimationFrame(size, data, rects);
        }
        in.close();
    }

    /** Shared instance: nothing to free. */
    public void release() {
    }

    public int getFrameCount() {
        return frames.length;
    }

    public int getFrameDuration(int frame) {
        return durations[frame];
    }

    public int getTotalDuration() {
        return total;
    }

    public int getFrameStart(int frame) {
        return starts[frame];
    }

    public AnimationFrame getFrame(int frame) {
        return frames[frame];
    }

    public boolean isLooping() {
        return looping;
    }

    public int getOriginX() {
        return originX;
    }

    public int getOriginY() {
        return originY;
    }

    /** Bounding box width. */
    public int getBufferWidth() {
        return width;
    }

    /** Bounding box height. */
    public int getBufferHeight() {
        return height;
    }

    public boolean isCacheable() {
        return false;
    }

    /** Draws the frame active at time (ms) with the anchor at (x, y). */
    public void draw(int x, int y, int time) {
        int f = frames.length - 1;
        time %= total;
        while (starts[f] > time) {
            f--;
        }
        int[][] tiles = frames[f].getTileData();
        Renderable helper = GameCanvas.getHelper();
        for (int i = 0; i < tiles.length; i++) {
            int[] t = tiles[i];
            helper.drawFrame(ImageCache.getImageSlot(t[3]), x + t[1], y + t[2], t[4] & 3, 20);
        }
    }

    /** Animation tracks are not stored: the neutral value of each track (0 tint, 3/4 scale, else offset). */
    public int getTrackValue(int track, int time, boolean loop) {
        if (track == 0) {
            return -8355712;
        }
        return (track == 3 || track == 4) ? 1024 : 0;
    }
}

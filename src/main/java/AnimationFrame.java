/** One frame of an Animation: its draw list, its rectangles and its size. */
public class AnimationFrame {
    private int size;
    private int[][] tileData;
    private Tile[] tiles;

    public AnimationFrame(int size, int[][] tileData, Tile[] tiles) {
        this.size = size;
        this.tileData = tileData;
        this.tiles = tiles;
    }

    /** Draw list; each entry is {1, x, y, image slot, mirror flags}. */
    public int[][] getTileData() {
        return tileData;
    }

    public Tile[] getTiles() {
        return tiles;
    }

    public Tile getTile(int i) {
        return tiles[i];
    }

    public int getSize() {
        return size;
    }

    /** Frames keep no pre-rendered image (Animation.isCacheable() is false). */
    public ImageBuffer getCache() {
        return null;
    }

    public boolean isCacheDirty() {
        return true;
    }
}

/** A named rectangle of an animation frame, relative to the animation's anchor. */
public class Tile {
    private int x;
    private int y;
    private int width;
    private int height;

    /**
     * Fixed at construction; there are no setters.
     */
    public Tile(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}

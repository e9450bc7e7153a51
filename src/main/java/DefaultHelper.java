/*
 * Draws onto whichever Graphics was last set by paint, setSource or stop, shifting every primitive
 * by the moveTo translation. Colour, angle, scale and state are only stored and read back; drawing
 * ignores them. start and stop save and restore the Graphics with all stored values on one stack,
 * so calls must nest in pairs.
 */
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

/**
 * The Renderable used by GameCanvas.getHelper(): draws on a Graphics with a translation, a colour-modulate
 * value, an angle and x/y scale (kept for TileCursor; drawing ignores them) and a state stack.
 */
public class DefaultHelper implements Renderable {
    /**
     * Index 3 (both mirrors) maps to 3, a half-turn, which equals mirroring in both axes.
     */
    private static final int[] MIRROR = { 0, 2, 1, 3 }; // bit0 mirror x, bit1 mirror y -> Sprite.TRANS_*
    private Graphics g;
    private int tx;
    private int ty;
    /**
     * Starts at, and reset restores, the value Animation.getTrackValue reports as neutral for
     * track 0.
     */
    private int colour = -8355712;
    private int angle;
    /**
     * Same as the neutral value Animation reports for scale tracks 3 and 4.
     */
    private int scaleX = 1024;
    private int scaleY = 1024;
    private int state;
    private Stack saved = new Stack();

    public void paint(Graphics g) {
        // Only g and the translation are reset per paint; colour, scale and state carry over until
        // reset.
        this.g = g;
        tx = ty = 0;
    }

    public void setSource(ImageBuffer buffer) {
        // Later drawing goes into the buffer until paint or stop replaces g.
        g = buffer.getGraphics();
    }

    public void drawFrame(ImageBuffer buffer, int x, int y, int transform, int anchor) {
        // A null buffer draws nothing; otherwise the region starting at the buffer's clip origin,
        // with its width and height, is drawn.
        if (buffer != null) {
            g.drawRegion(buffer.getImage(), buffer.getClipX(), buffer.getClipY(), buffer.getWidth(),
                    buffer.getHeight(), MIRROR[transform & 3], tx + x, ty + y, anchor);
        }
    }

    public void moveTo(int x, int y) {
        tx = x;
        ty = y;
    }

    public int getWidth() {
        // Returns the x translation from moveTo, not a size.
        return tx;
    }

    public int getHeight() {
        return ty;
    }

    public void setFrame(int c) {
        colour = c;
    }

    public void setAlpha(int a) {
        angle = a;
    }

    public void setOffset(int sx, int sy) {
        scaleX = sx;
        scaleY = sy;
    }

    public void reset() {
        // Leaves g and the saved stack untouched.
        tx = ty = angle = state = 0;
        colour = -8355712;
        scaleX = scaleY = 1024;
    }

    /** Fills a rectangle in the current colour. */
    public void setBounds(int x, int y, int w, int h) {
        g.fillRect(tx + x, ty + y, w, h);
    }

    public void fillRect(int x, int y, int w, int h) {
        setBounds(x, y, w, h);
    }

    /** Outlines a rectangle (Graphics.drawRect convention). */
    public void clipRect(int x, int y, int w, int h) {
        g.drawRect(tx + x, ty + y, w, h);
    }

    /** Sets the draw colour. */
    public void setRotation(int rgb) {
        g.setColor(rgb);
    }

    public void setScale(int s) {
    }

    public int getFrame() {
        return scaleY;
    }

    public int getDirection() {
        return scaleX;
    }

    public int getCount() {
        return colour;
    }

    public int getSpeed() {
        return angle;
    }

    public boolean accept(ImageBuffer buffer) {
        return false;
    }

    public int getDuration() {
        return 0;
    }

    public int getState() {
        return state;
    }

    public void setState(int s) {
        state = s;
    }

    public void start() {
        // g is pushed first so stop pops the int array before it; stop without a matching start
        // throws EmptyStackException.
        saved.push(g);
        saved.push(new int[] { tx, ty, colour, angle, scaleX, scaleY, state });
    }

    public void stop() {
        int[] s = (int[]) saved.pop();
        g = (Graphics) saved.pop();
        tx = s[0];
        ty = s[1];
        colour = s[2];
        angle = s[3];
        scaleX = s[4];
        scaleY = s[5];
        state = s[6];
    }

    public void translate(int ox, int oy, int w, int h) {
    }

    public void scroll(int dx, int dy, int w, int h) {
    }

    public int getMinX() {
        return 0;
    }

    public int getMinY() {
        return 0;
    }

    public int getMaxX() {
        return 0;
    }

    public int getMaxY() {
        return 0;
    }

    public void readPixels(int[] pixels, int x, int y) {
    }

    public void writePixels(int[] pixels, int x, int y) {
    }

    public void tile(int x, int y, int w, int h) {
    }

    public int getAnchor() {
        return 0;
    }

    public int getPadding() {
        return 0;
    }

    /** Off-screen buffers are drawn into as they are: MIDP mutable images cannot be cleared to transparent. */
    public void place(ImageBuffer buffer, int w, int h) {
    }
}

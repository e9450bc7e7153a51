/*
 * Declares the operations a drawable object offers: painting onto a Graphics, taking an
 * ImageBuffer source, position, size, frame and transform setters, start, stop and state control,
 * scrolling, pixel reads and writes, and extent queries. Only the contract is defined here, so an
 * implementer must supply every method.
 */
import javax.microedition.lcdui.Graphics;

public interface Renderable {

  public abstract void paint(Graphics g);

  public abstract void setSource(ImageBuffer imageBuffer);

  /**
   * drawFrame takes the ImageBuffer to draw plus a position and int transform and anchor values.
   */
  public abstract void drawFrame(ImageBuffer imageBuffer, int x, int y, int transform, int anchor);

  public abstract void moveTo(int x, int y);

  public abstract int getWidth();

  public abstract int getHeight();

  public abstract void setFrame(int colour);

  public abstract void setAlpha(int angle);

  public abstract void setOffset(int scaleX, int scaleY);

  public abstract void reset();

  public abstract void setBounds(int x, int y, int w, int h);

  public abstract void fillRect(int x, int y, int w, int h);

  public abstract void clipRect(int x, int y, int w, int h);

  public abstract void setRotation(int r);

  public abstract void setScale(int s);

  public abstract int getFrame();

  public abstract int getDirection();

  public abstract int getCount();

  public abstract int getSpeed();

  public abstract boolean accept(ImageBuffer imageBuffer);

  public abstract int getDuration();

  public abstract int getState();

  public abstract void setState(int state);

  public abstract void start();

  public abstract void stop();

  public abstract void translate(int ox, int oy, int w, int h);

  public abstract void scroll(int dx, int dy, int w, int h);

  /**
   * The four extent getters are paired as a minimum and a maximum along x and along y.
   */
  public abstract int getMinX();

  public abstract int getMinY();

  public abstract int getMaxX();

  public abstract int getMaxY();

  public abstract void readPixels(int[] pixels, int x, int y);

  public abstract void writePixels(int[] pixels, int x, int y);

  public abstract void tile(int x, int y, int w, int h);

  public abstract int getAnchor();

  public abstract int getPadding();

  public abstract void place(ImageBuffer imageBuffer, int w, int h);
}

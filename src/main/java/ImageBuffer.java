/*
 * Wraps an image and, when it is mutable, its Graphics, with an optional sub-rectangle that later
 * calls treat as the whole surface. While the rectangle is set, width and height report its size
 * and getRGB reads relative to its corner. A rectangle with zero width or height means none, and
 * the Graphics clip then covers the full image. The class also holds a private copy of a pixel
 * array and a frame table.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageBuffer
{
  private Image image;
  private Graphics graphics;
  private int[] buffer;
  private int[][] frames;
  private int clipX;
  private int clipY;
  private int clipWidth;
  private int clipHeight;
  
  public ImageBuffer(Image image)
  {
    this.image = image;
    if (image.isMutable()) {
      this.graphics = image.getGraphics();
    }
  }
  
  public ImageBuffer(int width, int height)
  {
    this.image = Image.createImage(width, height);
    this.graphics = this.image.getGraphics();
  }
  
  public ImageBuffer(int resId)
  {
    this(GameCanvas.loadImage(resId));
  }
  
  public void setFrames(int[][] frames)
  {
    this.frames = frames;
  }
  
  public int[][] getFrames()
  {
    return this.frames;
  }
  
  public int[] getBuffer()
  {
    return this.buffer;
  }
  
  public void setBuffer(int[] buffer)
  {
    if (buffer != null)
    {
      int size = buffer.length;
      // The copy reuses the held array when sizes match and reallocates only when they differ.
      if (this.buffer == null || this.buffer.length != size) {
        this.buffer = new int[size];
      }
      for (int i = size; --i >= 0; this.buffer[i] = buffer[i]) {}
    }
    else
    {
      this.buffer = null;
    }
  }
  
  public void setClip(int x, int y, int width, int height)
  {
    this.clipX = x;
    this.clipY = y;
    this.clipWidth = width;
    this.clipHeight = height;
    // Immutable images have no Graphics, so for them only the stored rectangle changes.
    if (isMutable()) {
      if (hasClip()) {
        this.graphics.setClip(x, y, width, height);
      } else {
        this.graphics.setClip(0, 0, this.image.getWidth(), this.image.getHeight());
      }
    }
  }
  
  public void resetClip()
  {
    setClip(0, 0, 0, 0);
  }
  
  public boolean hasClip()
  {
    return (this.clipWidth != 0) && (this.clipHeight != 0);
  }
  
  public int getClipX()
  {
    return this.clipX;
  }
  
  public int getClipY()
  {
    return this.clipY;
  }
  
  public int getClipWidth()
  {
    return this.clipWidth;
  }
  
  public int getClipHeight()
  {
    return this.clipHeight;
  }
  
  public Image getImage()
  {
    return this.image;
  }
  
  public Graphics getGraphics()
  {
    return this.graphics;
  }
  
  public int getHeight()
  {
    if (this.clipHeight != 0) {
      return this.clipHeight;
    }
    return this.image.getHeight();
  }
  
  public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height)
  {
    if (hasClip())
    {
      // With a rectangle at 10,20, a read at 0,0 becomes a read at 10,20 of the image.
      x += this.clipX;
      y += this.clipY;
    }
    this.image.getRGB(rgbData, offset, scanlength, x, y, width, height);
  }
  
  public int getWidth()
  {
    if (this.clipWidth != 0) {
      return this.clipWidth;
    }
    return this.image.getWidth();
  }
  
  public boolean isMutable()
  {
    return this.image.isMutable();
  }
}

/*
 * Plays an animation, or one of several layer animations, by tracking a frame index and a
 * fixed-point offset inside that frame. It draws the current frame either directly or through an
 * offscreen image. advance moves time by frame durations, counts completed cycles and stops on the
 * end frame when the repeat count runs out; seek and setMode rebuild a position by rewinding and
 * replaying. Initialising takes a reference on the animations through ImageCache, and dispose
 * releases them. Offscreen images come from a shared static pool.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TileCursor
{
  private Animation[] layers;
  private Animation layer;
  private int index;
  /**
   * Time already spent in the current frame, with shift fraction bits, so 1024 is one time unit.
   */
  private int offset;
  private boolean loop;
  /**
   * Mode -2 takes looping from the animation, -1 repeats without end, and a positive value plays
   * that many passes. The repeat count starts from it, where 0 means finished.
   */
  private int mode;
  private int repeatCount;
  private boolean reversed;
  private static boolean enabled = true;
  private static Vector activeBuffers;
  private static Vector freeBuffers;
  public static int shift = 10;
  
  /**
   * This is computed once when the class loads, so it does not follow later changes to shift.
   */
  public static int one = 1 << shift;
  private int scale;
  private int loopCount;
  
  public TileCursor(int resId)
  {
    this(ImageCache.getSprite(resId));
  }
  
  public TileCursor(int[] resIds)
  {
    this(ImageCache.getSprites(resIds));
  }
  
  public TileCursor(Animation[] layers)
  {
    this.scale = one;
    if (layers.length == 1) {
      init(null, layers[0], -2);
    } else {
      init(layers, null, -2);
    }
  }
  
  public TileCursor(Animation layer)
  {
    this.scale = one;
    init(null, layer, -2);
  }
  
  /**
   * The flag picks the mode: true gives -1 (repeat without end) and false gives 1 (play once).
   */
  public TileCursor(Animation[] layers, boolean reverse)
  {
    this.scale = one;
    if (layers.length == 1) {
      init(null, layers[0], reverse ? -1 : 1);
    } else {
      init(layers, null, reverse ? -1 : 1);
    }
  }
  
  public TileCursor(Animation layer, boolean reverse)
  {
    this.scale = one;
    init(null, layer, reverse ? -1 : 1);
  }
  
  public TileCursor()
  {
    this.scale = one;
  }
  
  public TileCursor copy()
  {
    if (this.mode == -2)
    {
      if (this.layers == null) {
        return new TileCursor(this.layer);
      }
      return new TileCursor(this.layers);
    }
    if (this.layers == null) {
      return new TileCursor(this.layer, this.mode == -1);
    }
    return new TileCursor(this.layers, this.mode == -1);
  }
  
  /**
   * Drops the references on the previous animations before taking one on each new one, then starts
   * on the first layer with loop on.
   */
  private void init(Animation[] layers, Animation layer, int mode)
  {
    if (this.layers != null) {
      dispose();
    } else if (this.layer != null) {
      this.layer.release();
    }
    this.layers = layers;
    if (layers != null)
    {
      for (int i = layers.length; --i >= 0; ImageCache.touchSprite(layers[i], 1)) {}
    }
    else
    {
      ImageCache.touchSprite(layer, 1);
      this.layer = layer;
    }
    setLayerAndMode(0, mode, true);
  }
  
  public void copyTo(TileCursor dest)
  {
    dest.init(this.layers, this.layer, this.mode);
  }
  
  public int getFrameCount()
  {
    return this.layer.getFrameCount();
  }
  
  public int getFrameTotal()
  {
    return this.layer.getTotalDuration();
  }
  
  public int getPosition()
  {
    return this.layer.getFrameStart(this.index) + (this.offset >> shift);
  }
  
  public Animation getLayer()
  {
    return this.layer;
  }
  
  public Tile[] getTiles()
  {
    return this.layer.getFrame(this.index).getTiles();
  }
  
  public Tile getTile(int section)
  {
    return this.layer.getFrame(this.index).getTile(section);
  }
  
  /**
   * offset is in time units. A repeating animation wraps it by the cycle length and records the
   * whole cycles, so a 30-unit cycle and offset 75 play 15 units and set loopCount to 2. Otherwise
   * the offset is clamped to the end.
   */
  public void seek(int offset)
  {
    int target = offset;
    int cycleLength = getFrameTotal();
    boolean validPosition = isRepeating();
    if (validPosition) {
      target %= cycleLength;
    } else if (target > cycleLength) {
      target = cycleLength;
    }
    rewind(0);
    
    // Replays at normal speed with loop off, so leftover time carries across frame boundaries.
    boolean saveLoop = this.loop;
    int saveScale = this.scale;
    this.loop = false;
    this.scale = one;
    
    advance(target);
    
    this.scale = saveScale;
    this.loop = saveLoop;
    if (validPosition) {
      this.loopCount = (offset / cycleLength);
    }
  }
  
  /**
   * A positive count is multiplied by scale before it is added to the fixed-point offset.
   */
  public void advance(int count)
  {
    int n = count;
    if (n > 0)
    {
      n *= this.scale;
      if ((n == 0) && (this.scale > 0)) {
        n = 1;
      }
    }
    if (!this.reversed)
    {
      int tile = this.layer.getFrameDuration(this.index);
      int total = tile << shift;
      this.offset += n;
      // Moves one frame per pass while the offset covers the frame, keeping the remainder. With
      // durations 2 and 3, advancing 3 from the start leaves frame 1 with one unit done.
      while (this.offset >> shift >= tile)
      {
        this.offset -= total;
        // With loop set, the remainder is dropped, so one call moves at most one frame unless a
        // frame has zero duration.
        if (this.loop) {
          this.offset = 0;
        }
        int frameCount = this.layer.getFrameCount();
        this.index += 1;
        if (this.index >= frameCount)
        {
          if (this.repeatCount > 0) {
            this.repeatCount -= 1;
          }
          // When the last pass ends, the cursor parks on the final sub-unit of the last frame, so
          // isFinished turns true and that frame stays shown.
          if (this.repeatCount == 0)
          {
            this.index = (frameCount - 1);
            this.offset = (total - 1);
            return;
          }
          this.index = 0;
          this.loopCount += 1;
        }
        tile = this.layer.getFrameDuration(this.index);
        total = tile << shift;
      }
    }
    else
    {
      this.offset -= n;
      while (this.offset < 0)
      {
        this.index -= 1;
        if (this.index == -1)
        {
          if (this.repeatCount > 0) {
            this.repeatCount -= 1;
          }
          if (this.repeatCount == 0)
          {
            this.index = 0;
            this.offset = 0;
            break;
          }
          this.index = (this.layer.getFrameCount() - 1);
          this.loopCount += 1;
        }
        int frame = this.layer.getFrameDuration(this.index);
        // A duration of Integer.MAX_VALUE is used unshifted, since shifting it would overflow.
        int frameLength = frame != Integer.MAX_VALUE ? frame << shift : frame;
        this.offset += frameLength;
        if (this.loop) {
          this.offset = (frameLength - 1);
        }
      }
    }
  }
  
  public boolean isAnimated()
  {
    return false;
  }
  
  public int getDeltaX()
  {
    if (isAnimated()) {
      return this.layer.getTrackValue(1, getPosition(), isRepeating());
    }
    return 0;
  }
  
  public int getDeltaY()
  {
    if (isAnimated()) {
      return this.layer.getTrackValue(2, getPosition(), isRepeating());
    }
    return 0;
  }
  
  /**
   * The current frame's tile data decides the path. A lone tile of type 1 draws a stored image
   * slot as is, some helper states and tile types need an offscreen pass first, and the rest is
   * drawn straight to the target.
   */
  public void drawAt(int destX, int destY)
  {
    Animation layer = this.layer;
    AnimationFrame frame = layer.getFrame(this.index);
    int[][] tiles = frame.getTileData();
    int size = tiles.length;
    
    if (size == 0) {
      return;
    }
    Renderable helper = GameCanvas.getHelper();
    int blend = helper.getCount();
    int align = helper.getSpeed();
    int flipX = helper.getDirection();
    int flipY = helper.getFrame();
    
    int animTime = getPosition();
    boolean animated = isAnimated();
    if (animated)
    {
      destX += getDeltaX();
      destY += getDeltaY();
      boolean loop = isRepeating();
      int deltaAlign = layer.getTrackValue(5, animTime, loop);
      // -8355712 means no color override is set
      if (blend == -8355712) {
        blend = layer.getTrackValue(0, animTime, loop);
      }
      int deltaFlipX = layer.getTrackValue(3, animTime, loop);
      int deltaFlipY = layer.getTrackValue(4, animTime, loop);
      
      align += deltaAlign;
      flipX = flipX * deltaFlipX >> 10;
      flipY = flipY * deltaFlipY >> 10;
    }
    if ((blend & 0xFF000000) == 0) {
      return;
    }
    if (animated)
    {
      helper.start();
      helper.setFrame(blend);
      helper.setAlpha(align);
      helper.setOffset(flipX, flipY);
    }
    int dx = layer.getOriginX();
    int dy = layer.getOriginY();
    boolean prebuilt = false;
    int transform = 0;
    boolean useCache = false;
    ImageBuffer surface = null;
    if ((size == 1) && 
      (tiles[0][0] == 1))
    {
      useCache = true;
      prebuilt = true;
      
      int[] tile = tiles[0];
      dx = -tile[1];
      dy = -tile[2];
      surface = ImageCache.getImageSlot(tile[3]);
      int flags = tile[4];
      // Bits 0 and 1 of the tile flags become transform bits 1 and 2 for drawFrame.
      if ((flags & 0x1) != 0) {
        transform = 1;
      }
      if ((flags & 0x2) != 0) {
        transform |= 2;
      }
    }
    if (!useCache)
    {
      // With these helper values, the offscreen pass is needed only if a direction, frame or speed
      // value is set and a tile is of type 1, 7 or 9, or of type 5 with differing fields 4 and 5
      // while speed is nonzero. Any other helper state uses it; setting i to size ends the scan.
      if ((blend == -8355712) && (helper.getAnchor() <= 1) && (helper.getPadding() <= 1) && (helper.getDuration() == 0))
      {
        if ((helper.getDirection() != 1024) || (helper.getFrame() != 1024) || (helper.getSpeed() != 0)) {
          for (int i = 0; i < size; i++)
          {
            int[] tile = tiles[i];
            switch (tile[0])
            {
            case 1: 
            case 7: 
            case 9: 
              useCache = true;
              i = size;
              break;
            case 5: 
              if ((tile[4] != tile[5]) && (helper.getSpeed() != 0))
              {
                useCache = true;
                i = size;
              }
              break;
            }
          }
        }
      }
      else {
        useCache = true;
      }
    }
    // Adds the completed cycles, so the layer sees elapsed time rather than the position within
    // one cycle.
    int time = animTime + getLoopCount() * layer.getTotalDuration();
    if (!useCache)
    {
      layer.draw(destX, destY, time);
      if (animated) {
        helper.stop();
      }
      return;
    }
    // The frame has to be rendered into an offscreen buffer first
    boolean sourceComplete = false;
    // When caching is enabled and the layer allows it, the frame keeps its own image, which is
    // redrawn when dirty or when helper.accept returns false. Otherwise a pooled buffer is taken
    // for this call.
    if ((isEnabled()) && (layer.isCacheable())) {
      sourceComplete = true;
    }
    if (!prebuilt)
    {
      int w = layer.getBufferWidth();
      int h = layer.getBufferHeight();
      boolean rendered = false;
      if (sourceComplete)
      {
        surface = frame.getCache();
        if (!frame.isCacheDirty()) {
          rendered = helper.accept(surface);
        }
      }
      else
      {
        surface = acquireBuffer(w, h);
      }
      if (!rendered)
      {
        helper.start();
        
        // The helper's state is saved around reset, so only its other settings are cleared before
        // drawing into the surface.
        int state = helper.getState();
        helper.reset();
        helper.setState(state);
        helper.place(surface, w, h);
        
        helper.moveTo(0, 0);
        helper.setSource(surface);
        // Drawing at the layer origin places the frame inside the buffer, which is why it is drawn
        // back at -dx, -dy below.
        layer.draw(dx, dy, time);
        helper.stop();
      }
    }
    int pdx = helper.getWidth();
    int pdy = helper.getHeight();
    helper.moveTo(destX, destY);
    // 20 is Graphics.TOP | Graphics.LEFT. The values read before the first moveTo are passed back
    // to moveTo afterwards.
    helper.drawFrame(surface, -dx, -dy, transform, 20);
    helper.moveTo(pdx, pdy);
    if ((!sourceComplete) && (!prebuilt))
    {
      // Pooled buffers go back to the free list right after use.
      activeBuffers.removeElement(surface);
      freeBuffers.addElement(surface);
    }
    if (animated) {
      helper.stop();
    }
  }
  
  public void setLayerAndMode(int layer, int mode, boolean loop)
  {
    if (this.layers != null) {
      this.layer = this.layers[layer];
    }
    this.mode = mode;
    this.loop = loop;
    if (!this.reversed) {
      rewind(0);
    } else {
      rewind(getFrameCount() - 1);
    }
  }
  
  public int getLayerIndex()
  {
    if (this.layers == null) {
      return 0;
    }
    int index = 0;
    while (this.layer != this.layers[index]) {
      index++;
    }
    return index;
  }
  
  public int getLayerCount()
  {
    if (this.layers == null) {
      return this.layer == null ? 0 : 1;
    }
    return this.layers.length;
  }
  
  public void rewind(int index)
  {
    this.index = index;
    this.loopCount = 0;
    // For mode -2, a looping animation gives an endless count and any other gives a single pass.
    if (this.mode == -2)
    {
      if (this.layer.isLooping()) {
        this.repeatCount = -1;
      } else {
        this.repeatCount = 1;
      }
    }
    else {
      this.repeatCount = this.mode;
    }
    if (!this.reversed) {
      this.offset = 0;
    } else {
      this.offset = ((this.layer.getFrameDuration(index) << shift) - 1);
    }
  }
  
  public int getIndex()
  {
    return this.index;
  }
  
  public boolean isFinished()
  {
    return this.repeatCount == 0;
  }
  
  public int getWidth()
  {
    return this.layer.getOriginX();
  }
  
  public int getHeight()
  {
    return this.layer.getOriginY();
  }
  
  public int getSpan()
  {
    return this.layer.getBufferWidth();
  }
  
  public int getFlags()
  {
    return this.layer.getBufferHeight();
  }
  
  public int getSpriteSize(int index)
  {
    return this.layer.getFrame(index).getSize();
  }
  
  public void dispose()
  {
    if (this.layers != null)
    {
      for (int i = this.layers.length; --i >= 0; this.layers[i].release()) {}
      ImageCache.clearAll();
      this.layers = null;
    }
    else if (this.layer != null)
    {
      this.layer.release();
      ImageCache.clearAll();
    }
    this.layer = null;
  }
  
  public boolean isRepeating()
  {
    if (this.repeatCount == -1) {
      return true;
    }
    return this.repeatCount > 1;
  }
  
  public static boolean isEnabled()
  {
    return enabled;
  }
  
  public void setMode(int mode)
  {
    int oldPosition = getPosition();
    setLayerAndMode(getLayerIndex(), mode, this.loop);
    seek(oldPosition);
  }
  
  public int getLoopCount()
  {
    return this.loopCount;
  }
  
  private static ImageBuffer acquireBuffer(int minWidth, int minHeight)
  {
    if (activeBuffers == null)
    {
      activeBuffers = new Vector();
      freeBuffers = new Vector();
    }
    // Reuse a free buffer that is large enough, else allocate one with some headroom
    boolean freeSlot = false;
    ImageBuffer array = null;
    int i = freeBuffers.size();
    while (--i >= 0)
    {
      array = (ImageBuffer)freeBuffers.elementAt(i);
      // The clip is cleared before measuring, so the full image size is compared.
      array.resetClip();
      if ((minWidth <= array.getWidth()) && (minHeight <= array.getHeight()))
      {
        freeBuffers.removeElementAt(i);
        freeSlot = true;
        break;
      }
    }
    if (!freeSlot)
    {
      // New buffers get 20% headroom, so a 50 by 30 request allocates 60 by 36.
      int width = minWidth * 12 / 10;
      int height = minHeight * 12 / 10;
      array = new ImageBuffer(width, height);
    }
    if ((minWidth != array.getWidth()) || (minHeight != array.getHeight()))
    {
      // Clipping to the exact request makes the buffer report the requested size to callers.
      array.setClip(0, 0, minWidth, minHeight);
    }
    activeBuffers.addElement(array);
    return array;
  }
  
  public void draw(Graphics g, int x, int y)
  {
    Renderable helper = GameCanvas.getHelper();
    helper.paint(g);
    drawAt(x, y);
  }
}

/*
 * Holds one off-screen sprite image and draws it onto a Graphics, optionally rotated, scaled and
 * blended. Callers run prepare to size and clear the image, draw into it through getGraphics, and
 * then call applyTint. applyTint copies the pixels into an ARGB array, tints them and makes
 * key-colour pixels transparent. draw resamples that array when scaled and passes it to drawPixels
 * for alpha drawing or additive or subtractive blending. The dirty flag lets an unchanged scaled
 * copy be reused across frames.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteBuffer {

  private Image image;

  private Graphics graphics;

  private Image cachedImage;

  /**
   * Slot 0 holds the source ARGB pixels, slot 1 the scaled copy, slot 2 the rotation source and
   * slot 3 the destination pixels read back for blending.
   */
  private int[][] buffers = new int[4][];

  private int originX;

  private int originY;

  private int width;

  private int height;

  private int rotation;

  private int pivotX;

  private int pivotY;

  /**
   * Scale factors use 10-bit fixed point, so 1024 means 1.0.
   */
  private int scaleX = 1024;

  private int scaleY = 1024;

  /**
   * These remember the factors used to build the cached scaled copy.
   */
  private int lastScaleX = 1024;

  private int lastScaleY = 1024;

  private int alpha;

  /**
   * Set when the source pixels or the scaled size change; draw rebuilds the scaled copy only while
   * it is set and then clears it.
   */
  private boolean dirty;

  /**
   * Shared by all instances; -1 means the colour has not been sampled yet.
   */
  private static int keyColor = -1;

  public void release() {}

  public SpriteBuffer() {
    // The fill is read back so keyColor equals the exact value getRGB returns on this device for
    // pixels cleared with that colour.
    if (keyColor == -1) {
      Image i = Image.createImage(1, 1);
      Graphics g = i.getGraphics();
      g.setColor(16711935);
      g.fillRect(0, 0, 1, 1);
      int[] sampled = new int[1];
      i.getRGB(sampled, 0, 1, 0, 0, 1, 1);
      keyColor = sampled[0];
    }
  }

  /**
   * Records the visible size and anchor. The backing image is reused unless a dimension exceeds
   * it, so it never shrinks. Returns true when a new image was made.
   */
  public boolean prepare(int w, int h, int anchorX, int anchorY, boolean forceClear) {
    originX = anchorX;
    originY = anchorY;
    width = w;
    height = h;
    int bw = 0;
    int bh = 0;
    if (image != null) {
      bw = image.getWidth();
      bh = image.getHeight();
    }
    boolean growW = w > bw;
    boolean growH = h > bh;
    boolean grew = growW || growH;
    if (grew) {
      // Only the overflowing dimension grows, and it gets 20% slack so small increases do not
      // reallocate every frame. For example, w = 100 over a 90-wide image gives 120.
      if (growW) bw = w * 120 / 100;
      if (growH) bh = h * 120 / 100;
      image = Image.createImage(bw, bh);
      graphics = image.getGraphics();
      graphics.setClip(0, 0, bw, bh);
      buffers[0] = new int[bw * bh];
      // A new image has to be cleared to the key colour whatever the caller passed, so untouched
      // pixels turn transparent.
      forceClear = true;
    }
    if (forceClear) {
      graphics.setColor(keyColor);
      graphics.fillRect(0, 0, width, height);
      dirty = true;
    }
    cachedImage = image;
    return grew;
  }

  /**
   * Reads width×height pixels (row stride width) into buffers[0], which prepare sized to at least
   * that. Each channel is then offset by the tint, and key-colour pixels become 0.
   */
  public void applyTint(int tint) {
    int alphaBits = tint & 0xFF000000;
    alpha = tint;
    int[] source = buffers[0];
    boolean isOriginal = cachedImage == image;
    cachedImage.getRGB(source, 0, width, 0, 0, width, height);
    // All colour channels are 128 here, which gives zero offsets, so only the key colour needs
    // replacing.
    if (tint == -8355712) {
      if (isOriginal) {
        for (int i = width * height; --i >= 0; ) {
          if (source[i] == keyColor) source[i] = 0;
        }
      }
    } else {
      // A channel value of 128 means no change, and other values shift by twice their distance
      // from 128. For example, red 0xC0 adds 128. A channel of 0xFF would give 254, so it is
      // snapped to 255 to let a full tint reach the maximum.
      int deltaRed = ((tint & 0xFF0000) - 8388608) << 1;
      if (deltaRed == 16646144) deltaRed = 16711680;
      int deltaGreen = ((tint & 0xFF00) - 32768) << 1;
      if (deltaGreen == 65024) deltaGreen = 65280;
      int deltaBlue = ((tint & 0xFF) - 128) << 1;
      if (deltaBlue == 254) deltaBlue = 255;
      if (isOriginal) {
        for (int i = width * height; --i >= 0; ) {
          int pixel = source[i];
          if (pixel == keyColor) {
            source[i] = 0;
            continue;
          }
          int r = (pixel & 0xFF0000) + deltaRed;
          if (r > 16711680) r = 16711680; else if (r < 0) r = 0;
          int g = (pixel & 0xFF00) + deltaGreen;
          if (g > 65280) g = 65280; else if (g < 0) g = 0;
          int b = (pixel & 0xFF) + deltaBlue;
          if (b > 255) b = 255; else if (b < 0) b = 0;
          source[i] = alphaBits | r | g | b;
        }
      } else {
        // Scales existing alpha by the tint alpha: shifted up 16, the product lands in the top
        // byte as pixelAlpha×tintAlpha/256. 255 becomes 256 so an opaque tint leaves alpha
        // unchanged.
        int a = tint >>> 24;
        if (a == 255) a = 256;
        a <<= 16;
        for (int i = width * height; --i >= 0; ) {
          int pixel = source[i];
          int r = (pixel & 0xFF0000) + deltaRed;
          if (r > 16711680) r = 16711680; else if (r < 0) r = 0;
          int g = (pixel & 0xFF00) + deltaGreen;
          if (g > 65280) g = 65280; else if (g < 0) g = 0;
          int b = (pixel & 0xFF) + deltaBlue;
          if (b > 255) b = 255; else if (b < 0) b = 0;
          source[i] = ((pixel >>> 24) * a) & 0xFF000000 | r | g | b;
        }
      }
    }
    dirty = true;
    cachedImage = image;
  }

  /**
   * Places the sprite so its anchor lands at dx, dy. When rotated, the source becomes buffers[2],
   * sized pivotX×pivotY, and the anchor is moved to match.
   */
  public void draw(Graphics g, Image dest, int blendMode, int dx, int dy) {
    int srcW = width;
    int srcH = height;
    int refX = originX;
    int refY = originY;
    int[] workBuf = buffers[0];
    if (rotation != 0) {
      int fp = 15;
      int sinR = ImageCache.sin(rotation);
      int cosR = ImageCache.cos(rotation);
      // Offsets from the centre are doubled so they stay integers for odd sizes. The rotated
      // offset is then re-centred in the pivot-sized frame.
      int cdx = (originX << 1) - width;
      int cdy = (originY << 1) - height;
      srcW = pivotX;
      srcH = pivotY;
      refX = ((cdx * cosR) - (cdy * sinR) + (srcW << fp)) >> 16;
      refY = ((cdx * sinR) + (cdy * cosR) + (srcH << fp)) >> 16;
      workBuf = buffers[2];
    }
    int fp2 = 10;
    int sx = scaleX;
    int sy = scaleY;
    if (sx != 1024 || sy != 1024) {
      // For example, srcW 40 at sx 1536 gives 60. A size that rounds to zero draws nothing.
      int scaledW = (srcW * sx) >> fp2;
      if (scaledW <= 0) return;
      int scaledH = (srcH * sy) >> fp2;
      if (scaledH <= 0) return;
      int prevW = (srcW * lastScaleX) >> fp2;
      int prevH = (srcH * lastScaleY) >> fp2;
      // A changed scaled size makes the cached copy stale even when the pixels did not change.
      dirty |= prevW != scaledW || prevH != scaledH;
      lastScaleX = sx;
      lastScaleY = sy;
      boolean needResize = buffers[1] == null || scaledW * scaledH > buffers[1].length;
      if (needResize) {
        buffers[1] = new int[scaledW * scaledH * 120 / 100];
        GameMidlet.getInstance().initTiming();
        dirty = true;
      }
      int[] scaled = buffers[1];
      if (dirty) {
        // Nearest-neighbour resampling with steps in 10-bit fixed point. For example, 40 to 60
        // gives a step of 682, so output columns read source columns 0, 0, 1, 1, 2, and so on.
        int stepX = (srcW << fp2) / scaledW;
        int stepY = (srcH << fp2) / scaledH;
        int dstOff = 0;
        int srcYFP = 0;
        int rowIdx = scaledH;
        while (--rowIdx >= 0) {
          int srcRow = (srcYFP >> fp2) * srcW;
          // srcXFP is a whole array index in fixed point, so the row start is added once per row.
          int srcXFP = srcRow << fp2;
          int colIdx = scaledW;
          while (--colIdx >= 0) {
            scaled[dstOff++] = workBuf[srcXFP >> fp2];
            srcXFP += stepX;
            // While more than 8 columns remain, each pass copies nine pixels and the counter drops
            // by nine in total.
            if (colIdx > 8) {
              scaled[dstOff++] = workBuf[srcXFP >> fp2]; srcXFP += stepX;
              scaled[dstOff++] = workBuf[srcXFP >> fp2]; srcXFP += stepX;
              scaled[dstOff++] = workBuf[srcXFP >> fp2]; srcXFP += stepX;
              scaled[dstOff++] = workBuf[srcXFP >> fp2]; srcXFP += stepX;
              scaled[dstOff++] = workBuf[srcXFP >> fp2]; srcXFP += stepX;
              scaled[dstOff++] = workBuf[srcXFP >> fp2]; srcXFP += stepX;
              scaled[dstOff++] = workBuf[srcXFP >> fp2]; srcXFP += stepX;
              scaled[dstOff++] = workBuf[srcXFP >> fp2]; srcXFP += stepX;
              colIdx -= 8;
            }
          }
          srcYFP += stepY;
        }
      }
      workBuf = scaled;
      srcW = scaledW;
      srcH = scaledH;
    }
    // The anchor offset is scaled by the same factors, so the anchor point rather than the corner
    // stays at dx, dy.
    drawPixels(g, dest, blendMode, workBuf, dx - ((refX * sx) >> fp2), dy - ((refY * sy) >> fp2), srcW, srcH);
    dirty = false;
  }

  /**
   * Mode 0 draws with source alpha. Mode 1 adds, and any other mode subtracts, the alpha-weighted
   * source colour against pixels read from dest, saturating per channel, and the result is drawn
   * opaque.
   */
  private void drawPixels(Graphics g, Image dest, int blendMode, int[] pixels, int dx, int dy, int w, int h) {
    if (blendMode == 0) {
      // clipped here: MicroEmulator's drawRGB into an image does not clip
      int x0 = Math.max(dx, g.getClipX());
      int y0 = Math.max(dy, g.getClipY());
      int x1 = Math.min(dx + w, g.getClipX() + g.getClipWidth());
      int y1 = Math.min(dy + h, g.getClipY() + g.getClipHeight());
      if (x0 < x1 && y0 < y1)
        g.drawRGB(pixels, (y0 - dy) * w + x0 - dx, w, x0, y0, x1 - x0, y1 - y0, true);
    } else {
      int destW = dest.getWidth();
      if (dx >= destW || dx + w <= 0) return;
      int destH = dest.getHeight();
      if (dy >= destH || dy + h <= 0) return;
      boolean needDest = buffers[3] == null || w * h > buffers[3].length;
      if (needDest) {
        buffers[3] = new int[w * h * 120 / 100];
        GameMidlet.getInstance().initTiming();
      }
      int[] destBuf = buffers[3];
      // These bounds clip the sprite to dest. The read offset puts that region at its own place in
      // the w-stride buffer, so its indices match pixels.
      int sx = dx < 0 ? 0 : dx;
      int ex = dx + w > destW ? dx + w - (dx + w - destW) : dx + w;
      int sy = dy < 0 ? 0 : dy;
      int ey = dy + h > destH ? dy + h - (dy + h - destH) : dy + h;
      dest.getRGB(destBuf, (sx - dx) + (sy - dy) * w, w, sx, sy, ex - sx, ey - sy);
      if (blendMode == 1) {
        for (int i = w * h; --i >= 0; ) {
          int dp = destBuf[i];
          int sp = pixels[i];
          int ba = sp >>> 24;
          // One multiply weights red and blue together, since the 0xFF00FF mask keeps each product
          // in its own 16 bits. For example, dest red 200 plus source red 100 at alpha 128 gives
          // 250, and sums above 255 clamp.
          int t = ((sp & 0xFF00FF) * ba) >> 8;
          int db = (dp & 0xFF0000) + (t & 0xFF0000);
          if (db > 16711680) db = 16711680;
          int dg = (dp & 0xFF00) + ((((sp & 0xFF00) * ba) >> 8) & 0xFF00);
          if (dg > 65280) dg = 65280;
          int dgg = (dp & 0xFF) + (t & 0xFF);
          if (dgg > 255) dgg = 255;
          destBuf[i] = db | dg | dgg;
        }
      } else {
        for (int i = w * h; --i >= 0; ) {
          int dp = destBuf[i];
          int sp = pixels[i];
          int ba = sp >>> 24;
          int t = ((sp & 0xFF00FF) * ba) >> 8;
          int db = (dp & 0xFF0000) - (t & 0xFF0000);
          if (db < 0) db = 0;
          int dg = (dp & 0xFF00) - ((((sp & 0xFF00) * ba) >> 8) & 0xFF00);
          if (dg < 0) dg = 0;
          int dgg = (dp & 0xFF) - (t & 0xFF);
          if (dgg < 0) dgg = 0;
          destBuf[i] = db | dg | dgg;
        }
      }
      g.drawRGB(destBuf, (sx - dx) + (sy - dy) * w, w, sx, sy, ex - sx, ey - sy, false);
    }
  }

  /**
   * prepare replaces this Graphics whenever it reallocates the image, so fetch it after each
   * prepare.
   */
  public Graphics getGraphics() {
    return graphics;
  }
}

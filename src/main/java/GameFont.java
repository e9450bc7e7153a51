/*
 * Draws text either from a glyph atlas image or, when no image is given, from a device Font with
 * an optional one-pixel outline. The atlas constructor reads glyph metrics from the stream into
 * parallel arrays. It maps each character to its glyph index through a power-of-two
 * open-addressing table, which measuring and drawing both use, falling back to the space glyph. In
 * font mode a shadow colour of -1 turns the outline off; otherwise the outline adds two pixels to
 * widths and line height.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameFont
{
  private Image bitmap;
  private Font font;
  private int color;
  private int shadowColor;
  private boolean shadow;
  private int spacing;
  private int ascent;
  private int descent;
  private byte[] glyphX;
  private short[] glyphY;
  private byte[] advances;
  private byte[] glyphHeights;
  private byte[] glyphTops;
  private int[] hashTable;
  
  public GameFont(Image bitmap, DataInputStream stream, Font font, int color, int shadowColor)
    throws IOException
  {
    if (bitmap != null)
    {
      this.bitmap = bitmap;
      
      int glyphs = stream.readShort();
      this.spacing = stream.readByte();
      this.ascent = stream.readByte();
      this.descent = stream.readByte();
      
      // Smallest power of two at or above glyphs*4/3, keeping the table at most three quarters
      // full and letting probes wrap with a mask; 100 glyphs give 256.
      int tableSize = 1;
      while (tableSize < glyphs * 4 / 3) {
        tableSize <<= 1;
      }
      allocTable(tableSize);
      int index = 0;
      this.glyphX = new byte[glyphs];
      this.glyphY = new short[glyphs];
      this.advances = new byte[glyphs];
      this.glyphHeights = new byte[glyphs];
      this.glyphTops = new byte[glyphs];
      while (glyphs > 0)
      {
        // The stream holds runs: a count, a starting character, then metrics for that many
        // consecutive characters. Indices are assigned from the last glyph downward.
        int glyphRange = stream.read();
        char glyph = stream.readChar();
        while (--glyphRange >= 0)
        {
          index = --glyphs;
          this.glyphX[index] = stream.readByte();
          this.glyphY[index] = stream.readShort();
          this.advances[index] = stream.readByte();
          this.glyphHeights[index] = stream.readByte();
          this.glyphTops[index] = stream.readByte();
          insert(glyph, (short)index);
          
          glyph = (char)(glyph + '\001');
        }
      }
    }
    else
    {
      this.font = font;
      this.color = color;
      this.shadowColor = shadowColor;
      this.shadow = (this.shadowColor != -1);
    }
  }
  
  /**
   * Returns -1 only when neither the character nor a space is in the table.
   */
  private int getGlyphIndex(char ch)
  {
    int index = find(ch);
    if (index == -1) {
      index = find(' ');
    }
    return index;
  }
  
  public final int getStringWidth(String text)
  {
    if (this.bitmap != null)
    {
      int width = 0;
      for (int i = 0; i < text.length(); i++)
      {
        char ch = text.charAt(i);
        int glyph = getGlyphIndex(ch);
        int advance = this.advances[glyph] + this.spacing;
        width += advance;
      }
      // A negative spacing is added back once, so three glyphs of advance 5 with spacing -1
      // measure 13 rather than 12.
      if (this.spacing < 0) {
        width -= this.spacing;
      }
      return width;
    }
    return this.font.stringWidth(text) + (this.shadow ? 2 : 0);
  }
  
  public int getCharWidth(char ch)
  {
    if (this.bitmap != null)
    {
      int glyph = getGlyphIndex(ch);
      return this.advances[glyph] + this.spacing;
    }
    return this.font.charWidth(ch);
  }
  
  public int getPadding()
  {
    if (this.bitmap != null) {
      return 0;
    }
    return this.shadow ? 2 : 0;
  }
  
  public final int getLineHeight()
  {
    if (this.bitmap != null) {
      return this.ascent + this.descent;
    }
    return this.font.getHeight() + (this.shadow ? 2 : 0);
  }
  
  public void drawString(Graphics g, String text, int x, int y, int flags)
  {
    if (this.bitmap != null)
    {
      if ((flags & Graphics.HCENTER) != 0) {
        x -= (getStringWidth(text) >> 1);
      } else if ((flags & Graphics.RIGHT) != 0) {
        x -= getStringWidth(text);
      }
      // After these steps y is the baseline: TOP adds the ascent and BOTTOM removes the descent.
      if ((flags & Graphics.TOP) != 0) {
        y += this.ascent;
      } else if ((flags & Graphics.BOTTOM) != 0) {
        y -= this.descent;
      }
      if ((flags & Graphics.VCENTER) != 0) {
        return;
      }
      GameCanvas.getHelper();
      int hx = g.getClipX();
      int hy = g.getClipY();
      int hw = g.getClipWidth();
      int hh = g.getClipHeight();
      for (int i = 0; i < text.length(); i++)
      {
        char ch = text.charAt(i);
        int glyph = getGlyphIndex(ch);
        int advance = this.advances[glyph];
        if (ch != ' ')
        {
          int top = this.glyphTops[glyph];
          int height = this.glyphHeights[glyph];
          // Masking reads the atlas x as 0..255 rather than as a signed byte.
          int xOff = this.glyphX[glyph] & 0xFF;
          
          // Clip to the glyph cell so only this glyph of the bitmap is drawn
          int clipRight = hx + hw;
          int clipBottom = hy + hh;
          int ax = Math.max(hx, x);
          int ay = Math.max(hy, y - top);
          // Width and height bottom out at zero when the glyph cell lies outside the caller's
          // clip.
          int aw = Math.max(ax, Math.min(clipRight, x + advance)) - ax;
          int ah = Math.max(ay, Math.min(clipBottom, y - top + height)) - ay;
          
          g.setClip(ax, ay, aw, ah);
          // The whole atlas is drawn shifted so the glyph's atlas position lands on the cell, and
          // the clip set above hides the rest. The caller's clip is restored after the loop.
          g.drawImage(this.bitmap, x - xOff, y - this.glyphY[glyph] - top, Graphics.TOP | Graphics.LEFT);
        }
        x += advance + this.spacing;
      }
      g.setClip(hx, hy, hw, hh);
    }
    else
    {
      g.setFont(this.font);
      int oldColor = g.getColor();
      if (this.shadow)
      {
        // The anchor is nudged one pixel inward so the outline, drawn at the four neighbouring
        // positions, stays inside the two-pixel padding.
        int offset = 1;
        if ((flags & Graphics.LEFT) != 0) {
          x += offset;
        } else if ((flags & Graphics.RIGHT) != 0) {
          x -= offset;
        }
        if ((flags & Graphics.TOP) != 0) {
          y += offset;
        } else if ((flags & Graphics.BOTTOM) != 0) {
          y -= offset;
        }
        g.setColor(this.shadowColor);
        g.drawString(text, x, y - offset, flags);
        g.drawString(text, x - offset, y, flags);
        g.drawString(text, x + offset, y, flags);
        g.drawString(text, x, y + offset, flags);
      }
      // While ScrollMenu.moreGames is set, the main text is drawn in 0xFF0000 instead of the
      // configured colour.
      if (ScrollMenu.moreGames) {
        g.setColor(16711680);
      } else {
        g.setColor(this.color);
      }
      g.drawString(text, x, y, flags);
      g.setColor(oldColor);
    }
  }
  
  private void allocTable(int capacity)
  {
    this.hashTable = new int[capacity];
  }
  
  // Open-addressing table: each entry packs the character in the high half and the glyph index in the low half
  private void insert(char key, short value)
  {
    int hash = hash(key);
    for (int i = 0; i < this.hashTable.length; i++) {
      if (this.hashTable[((hash + i) & this.hashTable.length - 1)] == 0)
      {
        // Linear probing takes the first empty slot, and a zero entry means empty.
        this.hashTable[((hash + i) & this.hashTable.length - 1)] = (key << 16 | value & 0xFFFF);
        break;
      }
    }
  }
  
  private int find(char key)
  {
    int hash = hash(key);
    for (int i = 0; i < this.hashTable.length; i++)
    {
      int value = this.hashTable[((hash + i) & this.hashTable.length - 1)];
      // An empty slot ends the probe, since insert would have used it.
      if (value == 0) {
        break;
      }
      if (value >>> 16 == key) {
        return value & 0xFFFF;
      }
    }
    return -1;
  }
  
  private int hash(char key) {
	// The product may overflow to a negative int. Callers mask it with the table size, so only the
	// low bits matter.
	return (key+0x1234)*(key+0x4321);
  }
}

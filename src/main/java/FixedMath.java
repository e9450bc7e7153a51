/**
 * Integer math on angles of 1024 units per turn (256 is a quarter turn), with sine and cosine
 * spanning -1023 to 1023, plus an integer square root, a vector angle, colour blending and 12-bit
 * fixed-point helpers. initTables builds both lookup tables. sqrt builds them itself when the root
 * table is missing. sin, cos and atan2 read the sine table directly, so initTables must run before
 * them.
 */
public class FixedMath
{
  /**
   * Entry i holds the largest r with r*r <= i*256, which is 16 times the root of i; entry 100
   * holds 160.
   */
  private static short[] sqrtTable;
  private static short[] sinTable;
  
  public static final void initTables()
  {
    if (sqrtTable == null)
    {
      sqrtTable = new short[256];
      for (int i = 0; i < 256; i++)
      {
        int value = i << 8;
        int step = 256;
        int sqrt = 0;
        while (step != 0)
        {
          sqrt ^= step;
          if (sqrt * sqrt > value) {
            sqrt ^= step;
          }
          step >>= 1;
        }
        sqrtTable[i] = ((short)sqrt);
      }
    }
    if (sinTable == null)
    {
      sinTable = new short[1024];
      int sin = 0;
      int cos = 32768;
      int coeff = 201;
      for (int i = 1; i <= 256; i++)
      {
        sin += (coeff * cos >> 15);
        cos -= (coeff * sin >> 15);
        short sample = (short)(sin >> 5);
        sample = sample > 1023 ? 1023 : sample;
        // The four mirrored writes per pass leave index j holding the cosine of angle j. The exact
        // axis values are set after the loop.
        sinTable[(256 - i)] = sample;
        sinTable[(767 + i)] = sample;
        sinTable[(255 + i)] = ((short)-sample);
        sinTable[(768 - i)] = ((short)-sample);
      }
      sinTable[0] = 1023;
      sinTable[256] = 0;
      sinTable[512] = -1023;
      sinTable[768] = 0;
    }
  }
  
  public static final int sin(int angle)
  {
    // Subtraction binds tighter than the mask, so this reads the cosine of 256 minus the angle;
    // angle 256 reads entry 0 and gives 1023.
    return sinTable[(256 - angle & 1023)];
  }
  
  public static final int cos(int angle)
  {
    return sinTable[(angle & 1023)];
  }
  
  public static final int sqrt(int src)
  {
    if (src < 0) {
      return 1;
    }
    if (sqrtTable == null) {
      initTables();
    }
    short[] table = sqrtTable;
    if (src >= 65536)
    {
      if (src >= 16777216)
      {
        int x;
        if (src >= 268435456)
        {
          if (src >= 1073741824) {
            // Each branch shifts src so the index fits the table, then shifts the entry back. At
            // or above 2^30, entry src>>24 is the root divided by 256, hence the shift by 8.
            x = table[(src >> 24)] << 8;
          } else {
            x = table[(src >> 22)] << 7;
          }
        }
        else if (src >= 67108864)
        {
          x = table[(src >> 20)] << 6;
        }
        else
        {
          x = table[(src >> 18)] << 5;
        }
        // Refine the table estimate with two Newton steps
        x = x + 1 + src / x >> 1;
        x = x + 1 + src / x >> 1;
        if (x * x > src) {
          x--;
        }
        return x;
      }
      int x;
      if (src >= 1048576)
      {
        if (src >= 4194304) {
          x = table[(src >> 16)] << 4;
        } else {
          x = table[(src >> 14)] << 3;
        }
      }
      else if (src >= 262144)
      {
        x = table[(src >> 12)] << 2;
      }
      else
      {
        x = table[(src >> 10)] << 1;
      }
      x = x + 1 + src / x >> 1;
      if (x * x > src) {
        x--;
      }
      return x;
    }
    if (src >= 256)
    {
      int x;
      if (src >= 4096)
      {
        if (src >= 16384) {
          x = table[(src >> 8)] + 1;
        } else {
          x = (table[(src >> 6)] >> 1) + 1;
        }
      }
      else if (src >= 1024)
      {
        x = (table[(src >> 4)] >> 2) + 1;
      }
      else
      {
        x = (table[(src >> 2)] >> 3) + 1;
      }
      if (x * x > src) {
        x--;
      }
      return x;
    }
    return table[src] >> 4;
  }
  
  public static final int atan2(int x, int y)
  {
    int cosine = (x << 10) / (sqrt(x * x + y * y) | 0x1);
    
    int value = 0;
    int step = 256;
    // Binary search over indices 0..511, where the table falls from 1023 to -1023, keeping the
    // largest index whose value is still at least cosine; x 0 and y 5 give cosine 0 and angle 256.
    while (step != 0)
    {
      value ^= step;
      if (sinTable[value] < cosine) {
        value ^= step;
      }
      step >>= 1;
    }
    if (y < 0) {
      return -value & 0x3FF;
    }
    return value & 0x3FF;
  }
  
  /**
   * Blends each RGB channel by value/max, so value 0 gives colorA and value equal to max gives
   * colorB. max must be nonzero, and alpha bits are dropped.
   */
  public static int lerpColor(int colorA, int colorB, int max, int value)
  {
    int aR = colorA >> 16 & 0xFF;
    int aG = colorA >> 8 & 0xFF;
    int aB = colorA & 0xFF;
    int bR = colorB >> 16 & 0xFF;
    int bG = colorB >> 8 & 0xFF;
    int bB = colorB & 0xFF;
    int cR = aR + (bR - aR) * value / max;
    int cG = aG + (bG - aG) * value / max;
    int cB = aB + (bB - aB) * value / max;
    
    return cR << 16 | cG << 8 | cB;
  }
  
  // Fixed-point helpers with 12 fraction bits (1.0 = 4096).
  public static final int mulFixed(int a, int b)
  {
    return a * b >> 12;
  }
  
  public static final int toFixed(int value)
  {
    return value << 12;
  }
}

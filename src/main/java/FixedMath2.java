// Fixed-point helpers with 12 fraction bits (1.0 = 4096).
public class FixedMath2
{
  public static final int mulFixed(int a, int b)
  {
    return a * b >> 12;
  }

  public static final int toFixed(int value)
  {
    return value << 12;
  }
}

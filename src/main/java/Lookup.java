// Sine and cosine of a 1/1024-turn angle, scaled so that 1.0 = 32768.
public class Lookup
{
  public static final int sin(int angle)
  {
    // Shifting by 5 multiplies the FixedMath value by 32 to reach the 32768 scale.
    return FixedMath.sin(angle) << 5;
  }

  public static final int cos(int angle)
  {
    return FixedMath.cos(angle) << 5;
  }
}

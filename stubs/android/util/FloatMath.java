// Stand-in for android.util.FloatMath, which Android dropped after API 22: the two members that
// GameView and BankIndicator call, on top of java.lang.Math.
package android.util;

public final class FloatMath
{
  public static float sqrt(float value)
  {
    return (float) Math.sqrt(value);
  }

  public static float floor(float value)
  {
    return (float) Math.floor(value);
  }
}

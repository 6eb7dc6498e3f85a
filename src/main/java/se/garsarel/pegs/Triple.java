/*
 * Three small integers stored as bytes, with a three-character code of one digit each: 0-9, then
 * lowercase letters. equals and hashCode use all three values.
 */
package se.garsarel.pegs;

public final class Triple
{
  private final byte first, second, third;

  public Triple(int first, int second, int third)
  {
    this.first = (byte) first;
    this.second = (byte) second;
    this.third = (byte) third;
  }

  public Triple(String code)
  {
    this(decodeDigit(code.charAt(0)), decodeDigit(code.charAt(1)), decodeDigit(code.charAt(2)));
  }

  /**
   * Values of 10 and above map to letters, e.g. 11 becomes 'b'; decodeDigit reverses this, so
   * toCode and the String constructor round-trip values 0 to 35.
   */
  private static char encodeDigit(int i)
  {
    if (i < 10)
      return (char) (i + '0');
    else
      return (char) (i + 'a' - 10);
  }

  private static int decodeDigit(char c)
  {
    if (c >= '0' && c <= '9')
      return c - '0';
    else
      return c - 'a' + 10;
  }

  public final int getFirst()
  {
    return first;
  }

  public final int getSecond()
  {
    return second;
  }

  public final int getThird()
  {
    return third;
  }

  public final String toCode()
  {
    return "" + encodeDigit(first) + encodeDigit(second) + encodeDigit(third);
  }

  @Override
  public final boolean equals(Object obj)
  {
    if (obj instanceof Triple)
    {
      Triple other = (Triple) obj;
      return third == other.third && first == other.first && second == other.second;
    }
    else
      return false;
  }

  @Override
  public final int hashCode()
  {
    final int PRIME = 31;
    int result = 1;
    result = PRIME * result + third;
    result = PRIME * result + first;
    result = PRIME * result + second;
    return result;
  }
}

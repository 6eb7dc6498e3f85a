/*
 * Elapsed-time counter on SystemClock uptime, where startTime 0 means stopped. getElapsed folds
 * the running interval into elapsed and restarts the interval, so repeated reads never count a
 * span twice.
 */
package se.garsarel.pegs;

import android.os.SystemClock;

public final class Stopwatch
{
  private long startTime, elapsed;

  public Stopwatch()
  {
    reset();
  }

  public Stopwatch(long elapsed)
  {
    reset();
    this.elapsed = elapsed;
  }

  private void reset()
  {
    elapsed = 0;
    startTime = 0;
  }

  public final boolean isRunning()
  {
    return startTime != 0;
  }

  public final long getElapsed()
  {
    long now;

    if (isRunning())
    {
      // E.g. elapsed 100, started at 1000, read at 1300: 100-1000+1300 gives 400, and startTime
      // becomes 1300.
      elapsed -= startTime;
      now = startTime = SystemClock.uptimeMillis();
      elapsed += now;
    }

    return elapsed;
  }

  public final void start()
  {
    if (!isRunning())
      startTime = SystemClock.uptimeMillis();
  }

  public final void stop()
  {
    getElapsed();
    startTime = 0;
  }
}

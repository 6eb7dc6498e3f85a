/*
 * Runnable whose run just calls refreshTimer on the activity.
 */
package se.garsarel.pegs;

final class UpdateRunnable implements Runnable
{
  final Pegs pegs;

  UpdateRunnable(Pegs pegs)
  {
    super();
    this.pegs = pegs;
  }

  public final void run()
  {
    pegs.refreshTimer();
  }
}

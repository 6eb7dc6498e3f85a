/*
 * Background thread that takes queued list rows and loads statistics for each row's current puzzle
 * if missing. After a load it asks the adapter's handler to redraw, then pauses 50 ms. An
 * interrupt ends it, including one that arrives while it is blocked in take or sleep.
 */
package se.garsarel.pegs;

final class StatsLoaderThread extends Thread
{
  final PuzzleListAdapter adapter;

  StatsLoaderThread(PuzzleListAdapter adapter)
  {
    super();
    this.adapter = adapter;
  }

  @Override
  public final void run()
  {
    while (!isInterrupted())
      try
      {
        ViewHolder holder = adapter.loadQueue.take();
        if (!holder.puzzle.hasStatistics())
        {
          holder.puzzle.getStatistics();
          adapter.uiHandler.sendEmptyMessage(0);
          // pause briefly before the next item
          Thread.sleep(50);
        }
      }
      catch (InterruptedException e)
      {
        return;
      }
  }
}

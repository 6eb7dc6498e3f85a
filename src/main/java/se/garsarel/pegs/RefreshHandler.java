/*
 * Handler that redraws the puzzle list on any message; the loader thread sends empty messages
 * after loading statistics.
 */
package se.garsarel.pegs;

import android.os.Handler;
import android.os.Message;

final class RefreshHandler extends Handler
{
  final PuzzleListAdapter adapter;

  RefreshHandler(PuzzleListAdapter adapter)
  {
    this.adapter = adapter;
  }

  @Override
  public final void handleMessage(Message msg)
  {
    adapter.notifyDataSetChanged();
  }
}

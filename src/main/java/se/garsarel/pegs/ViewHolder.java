/*
 * Holds one list row's views and the puzzle it shows, reused by getView and read by the loader
 * thread.
 */
package se.garsarel.pegs;

import android.widget.TextView;

final class ViewHolder
{
  Puzzle puzzle;

  BoardView board;

  TextView infoText, idText, bestScoreText, bestTimeText, info2Text;

  ViewHolder()
  {
    super();
  }
}

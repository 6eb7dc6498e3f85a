/*
 * Background task that records a finished game in its puzzle's statistics and database; only the
 * first record passed in is used.
 */
package se.garsarel.pegs;

import android.os.AsyncTask;

final class SaveTask extends AsyncTask<GameRecord, Integer, Void>
{
  final Puzzle puzzle;

  SaveTask(Puzzle puzzle)
  {
    super();
    this.puzzle = puzzle;
  }

  @Override
  protected final Void doInBackground(GameRecord... records)
  {
    puzzle.recordGame(records[0]);
    return null;
  }
}

/*
 * Per-puzzle aggregates stored as one statistics row: play count, solved count, score sums and row
 * ids of the best, best-with-bonus and last games. load reads the row and its games. addGame
 * updates the values in memory, and save writes the three game records before the row that
 * references their row ids.
 */
package se.garsarel.pegs;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class PuzzleStatistics
{
  private static final String[] COLUMNS = {
      "_id", "puzzle", "tries", "solved", "score_sum", "score2_sum", "best_game", "best_game2", "last_game"
  };

  public static PuzzleStatistics load(SQLiteDatabase db, long puzzleId)
  {
    PuzzleStatistics result = null;

    // The puzzle column is unique, so zero or one row comes back; anything but exactly one yields
    // null, and callers then create a fresh object.
    Cursor cur = db.query("statistics", COLUMNS, "puzzle=" + puzzleId, null, null, null, null);
    if (cur.getCount() == 1)
    {
      result = new PuzzleStatistics(puzzleId);

      cur.moveToFirst();
      // Column indexes follow the order of COLUMNS.
      result.id = cur.getLong(0);
      result.tries = cur.getInt(2);
      result.solved = cur.getInt(3);
      result.scoreSum = cur.getInt(4);
      result.score2Sum = cur.getInt(5);
      result.bestGame = GameRecord.load(db, cur.getLong(6));
      result.bestGame2 = GameRecord.load(db, cur.getLong(7));
      result.lastGame = GameRecord.load(db, cur.getLong(8));
      cur.close();
    }
    else
      cur.close();

    return result;
  }

  private long id;

  private final long puzzleId;

  private int tries, solved, scoreSum, score2Sum;

  private GameRecord bestGame, bestGame2, lastGame;

  public PuzzleStatistics(long puzzleId)
  {
    id = 0;
    this.puzzleId = puzzleId;
    tries = 0;
    solved = 0;
    scoreSum = 0;
    score2Sum = 0;
    bestGame = null;
    bestGame2 = null;
    lastGame = null;
  }

  public final int getTries()
  {
    return tries;
  }

  /**
   * true returns best_game2, ranked with compareTo's bonus flag; false returns best_game.
   */
  public final GameRecord getGame(boolean countMoves)
  {
    if (countMoves)
      return bestGame2;
    else
      return bestGame;
  }

  /**
   * Games are saved first so their row ids exist to store; all three game fields are dereferenced,
   * so they must be set.
   */
  public final void save(SQLiteDatabase db)
  {
    bestGame.save(db);
    bestGame2.save(db);
    lastGame.save(db);

    ContentValues v = new ContentValues(8);
    v.put("puzzle", puzzleId);
    v.put("tries", tries);
    v.put("solved", solved);
    v.put("score_sum", scoreSum);
    v.put("score2_sum", score2Sum);
    v.put("best_game", bestGame.getRowId());
    v.put("best_game2", bestGame2.getRowId());
    v.put("last_game", lastGame.getRowId());

    // id 0 means not yet stored: the first save inserts and keeps the new row id, and later saves
    // update that row.
    if (id > 0)
      db.update("statistics", v, "_id=" + id, null);
    else
      id = db.insert("statistics", null, v);
  }

  /**
   * Score 1 counts as solved, and score2Sum adds squares; e.g. scores 1 and 3 give scoreSum 4 and
   * score2Sum 10. A best game is replaced only by a strictly greater comparison, so ties keep the
   * earlier game.
   */
  public final void addGame(GameRecord game)
  {
    ++tries;

    int score = game.getScore();
    if (score == 1)
      ++solved;
    scoreSum += score;
    score2Sum += score * score;

    lastGame = game;

    if (lastGame.compareTo(bestGame, false) > 0)
      bestGame = lastGame;
    if (lastGame.compareTo(bestGame2, true) > 0)
      bestGame2 = lastGame;
  }

  public final GameRecord getLastGame()
  {
    return lastGame;
  }
}

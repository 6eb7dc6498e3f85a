/*
 * SQLite helper for the games and statistics tables, plus lookups over an abstract catalog of
 * groups of numbered puzzles. Subclasses supply the counts and the puzzles; findPuzzle and
 * randomPuzzle walk the first 16 groups.
 */
package se.garsarel.pegs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Random;

public abstract class PuzzleDatabase extends SQLiteOpenHelper
{
  private final Random random = new Random();

  public PuzzleDatabase(Context context)
  {
    super(context, "puzzle_collection", null, 1);
  }

  public abstract int getGroupCount();

  public abstract int getPuzzleCount(int group);

  public abstract Puzzle getPuzzle(int group, int number);

  public final Puzzle findPuzzle(long puzzleId)
  {
    // groups are scanned up to a fixed count of 16
    for (int g = 0; g < 16; ++g)
      for (int n = 0; n < getPuzzleCount(g); ++n)
      {
        Puzzle puzzle = getPuzzle(g, n);

        if (puzzle.getId() == puzzleId)
          return puzzle;
      }

    return null;
  }

  /**
   * Picks uniformly over all puzzles: draws an index below the total, then subtracts each group's
   * size until it fits. E.g. sizes 5 and 8 with draw 7 give group 1, puzzle 2. If every group is
   * empty, nextInt throws.
   */
  public final Puzzle randomPuzzle()
  {
    int group = 0;
    int puzzle = 0;

    for (int g = 0; g < 16; ++g)
      puzzle += getPuzzleCount(g);
    puzzle = random.nextInt(puzzle);
    while (puzzle >= getPuzzleCount(group))
    {
      puzzle -= getPuzzleCount(group);
      ++group;
    }

    return getPuzzle(group, puzzle);
  }

  @Override
  public void onCreate(SQLiteDatabase db)
  {
    db.execSQL("CREATE TABLE games (_id INTEGER PRIMARY KEY, puzzle INTEGER, moves TEXT"
        + ", score INTEGER, bonus_score INTEGER, time INTEGER, date INTEGER)");

    db.execSQL("CREATE TABLE statistics (_id INTEGER PRIMARY KEY, puzzle INTEGER UNIQUE"
        + ", tries INTEGER, solved INTEGER, score_sum INTEGER, score2_sum INTEGER"
        + ", best_game INTEGER, best_game2 INTEGER, last_game INTEGER)");
  }

  /**
   * Any version change drops both tables, discarding recorded games and statistics, then recreates
   * them.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    db.execSQL("DROP TABLE IF EXISTS games");
    db.execSQL("DROP TABLE IF EXISTS statistics");
    onCreate(db);
  }
}

/*
 * Board built from a digit code, with a difficulty level, an optional stored solution and
 * per-puzzle statistics. The statistics are fetched lazily from the database and updated through
 * recordGame. The id is taken from the board's hash once the cells are filled, and it keys the
 * statistics rows.
 */
package se.garsarel.pegs;

import android.database.sqlite.SQLiteDatabase;

public final class Puzzle extends Board
{
  final PuzzleDatabase database;

  private final double probability;

  private final String solution;

  private final int group, number;

  private final long puzzleId;

  private PuzzleStatistics statistics;

  protected Puzzle(PuzzleDatabase database, int shape, int width, int height, String code, double probability, String solution, int group,
      int number)
  {
    super(shape, width, height);
    this.database = database;

    // code holds one digit per cell in row-major order, so it needs at least width*height
    // characters; e.g. with width 3, cell (1,2) reads the char at index 7.
    int p = 0;
    for (int y = 0; y < height; ++y)
      for (int x = 0; x < width; ++x)
        setCell(x, y, code.charAt(p++) - '0');

    this.probability = probability;
    this.solution = solution;
    this.group = group;
    this.number = number;
    puzzleId = getHash();
    statistics = null;
  }

  /**
   * Tries the stored row first and falls back to an empty record, so statistics is non-null after
   * this call.
   */
  private void loadStatistics()
  {
    if (statistics == null)
      statistics = PuzzleStatistics.load(database.getReadableDatabase(), puzzleId);
    if (statistics == null)
      statistics = new PuzzleStatistics(puzzleId);
  }

  public final void recordGame(GameRecord record)
  {
    loadStatistics();
    // Locks on the statistics object so concurrent recordGame calls cannot interleave the count
    // update with the save.
    synchronized (statistics)
    {
      statistics.addGame(record);
      SQLiteDatabase db = database.getWritableDatabase();
      statistics.save(db);
    }
  }

  /**
   * n is log base 0.5 of the probability, truncated; probabilities below 0.0002 are clamped, which
   * caps the level at 12. E.g. probability 0.1 gives n≈3.32, level 3.
   */
  public final int getLevel()
  {
    // select the difficulty level based on probability 2^(-n)

    final double limit = 0.0002;
    double p = Math.max(probability, limit);
    double n = Math.log(p) / Math.log(0.5);

    return (int) n;
  }

  public final boolean hasSolution()
  {
    return solution != null;
  }

  public final GameRecord getSolution()
  {
    // Builds a replay record from the stored move string; returns null when no solution is stored.
    if (solution == null)
      return null;
    else
      return new GameRecord(0, puzzleId, solution, 0, 0, 0, 0);
  }

  public final int getGroup()
  {
    return group;
  }

  public final int getNumber()
  {
    return number;
  }

  public final long getId()
  {
    return puzzleId;
  }

  /**
   * Reports only whether statistics are already loaded, without the database access that
   * getStatistics may do.
   */
  public final boolean hasStatistics()
  {
    return statistics != null;
  }

  public final PuzzleStatistics getStatistics()
  {
    loadStatistics();
    return statistics;
  }
}

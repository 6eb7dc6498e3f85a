package se.garsarel.pegs;

import android.content.Context;

/**
 * The game's puzzle collection. Each puzzle is built once from its row, so the same object is
 * returned every time.
 */
public final class PatternTable extends PuzzleDatabase
{
  /**
   * One row per puzzle, by group: shape, width, height, cells (row-major, one digit a cell: 0
   * outside, 1 hole, 2 peg), probability that random play ends with one peg, solution (three
   * characters a move) or null.
   */
  private static final Object[][][] ROWS = {
      {
          // group A: the 33-hole cross board
          { 0, 7, 7, "0022200002220022222222221222222222200222000022200", 0.0,
              "311120201402322020423622233201030233432632433401243211040342453642263231462263140340421542341" },
          { 0, 7, 7, "0011100001210011222111112111111211100111000011100", 0.0304, "320343220522311" },
          { 0, 7, 7, "0011100001210011121111222221111211100121000011100", 0.00765, "323343130333301532321341" },
          { 0, 7, 7, "0022200002220011222111121211112121100111000011100", 0.000595,
              "320301401322201120422443522322243120" },
          { 0, 7, 7, "0011100001210011222111222221222222200111000011100", 0.000835,
              "320231331430040542240643622250453433412211130" },
          { 0, 7, 7, "0021200002220022222222222222222222200222000022200", 0.0,
              "323120201402322020423622233201030233432632433401243211040342453642263231462263140340421542341" },
          { 0, 7, 7, "0022200002220022222222222222222222200222000022200", 0.000015,
              "204402323200120422401223433622411143020233201043343322020542253221463431632260463340642431452241" },
      },
      {
          // group B: triangular boards
          { 1, 9, 5, "000010000000202000002020200020202020202020202", 0.00686, "225623401135734245445311511844622643040" },
          { 1, 9, 5, "000020000000102000002020200020202020202020202", 0.00351, "135402533512135734245311643040445511844" },
          { 1, 9, 5, "000020000000202000001020200020202020202020202", 0.00689, "402624220734401444135843240644623312045" },
          { 1, 9, 5, "000020000000202000002010200020202020202020202", 0.00179, "245733311511135402643221240844622643040" },
          { 1, 11, 6, "000001000000000202000000020202000002020202000202020202020202020202", 0.0143,
              "325723501235633834145412255230545611944653050a53450854722" },
          { 1, 9, 5, "000020000000202000002020200020202020202020202", 0.00464, "406225623401135734245445311511844622643040" },
      },
  };

  private final Puzzle[][] puzzles = new Puzzle[ROWS.length][];

  public PatternTable(Context context)
  {
    super(context);
    for (int g = 0; g < ROWS.length; ++g)
    {
      puzzles[g] = new Puzzle[ROWS[g].length];
      for (int n = 0; n < ROWS[g].length; ++n)
      {
        Object[] row = ROWS[g][n];
        puzzles[g][n] = new Puzzle(this, (Integer) row[0], (Integer) row[1], (Integer) row[2], (String) row[3],
            (Double) row[4], (String) row[5], g, n);
      }
    }
  }

  @Override
  public int getGroupCount()
  {
    return ROWS.length;
  }

  /**
   * 0 for groups past the table, since findPuzzle and randomPuzzle ask for all 16.
   */
  @Override
  public int getPuzzleCount(int group)
  {
    return group < ROWS.length ? ROWS[group].length : 0;
  }

  @Override
  public Puzzle getPuzzle(int group, int number)
  {
    return puzzles[group][number];
  }
}

/*
 * Checks the rule and data types directly rather than through touches: move checks on three board
 * shapes, game history, record ranking and move encoding, saved-state parsing, clock and score
 * text, the stopwatch, the whole collection and stored statistics. Tests that use the collection
 * launch first; record ranking and the formats need no activity.
 */
package se.garsarel.pegs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.SystemClock;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

/**
 * The rules, records, formats and the collection that the game's jobs rest on.
 */
public class RulesTest extends PegsTestBase
{
  /**
   * Passes only when action throws exactly type, since a subclass fails the equality check; the
   * AssertionError from fail is no RuntimeException, so it escapes the catch and fails the test.
   */
  private static void assertThrows(Class<? extends RuntimeException> type, Runnable action)
  {
    try
    {
      action.run();
      fail("expected " + type.getSimpleName());
    }
    catch (RuntimeException e)
    {
      assertEquals(type, e.getClass());
    }
  }

  @Test
  public void boardMovesFollowTheShapeAndTheHoles()
  {
    launch();
    PuzzleDatabase catalog = Pegs.getCatalog();
    // a full board allows only the removal in place, and only until there is a hole
    Game full = new Game(catalog.getPuzzle(0, 6), null);
    // Puzzle (0, 6) is the full 33-cell cross, so at first Triple(3, 1, 4) is allowed and the jump
    // Triple(3, 1, 1) is not.
    assertFalse(full.isValidMove(new Triple(3, 1, 1)));
    assertTrue(full.isValidMove(new Triple(3, 1, 4)));
    full.addMove(new Triple(3, 3, 4));
    assertFalse(full.isValidMove(new Triple(3, 1, 4)));
    assertTrue(full.isValidMove(new Triple(3, 1, 1)));
    // no jump leaves the board or lands on a peg
    Game cross = new Game(catalog.getPuzzle(0, 0), null);
    // Puzzle (0, 0) is the 32-peg start board the game screen launches with.
    assertFalse(cross.isValidMove(new Triple(3, 1, 3)));
    assertFalse(cross.isValidMove(new Triple(3, 2, 1)));
    // A null move is refused rather than thrown on.
    assertFalse(cross.isValidMove(null));
    // on the triangle, the top hole is reached along both diagonals, not straight down
    Game triangle = new Game(catalog.getPuzzle(1, 0), null);
    // Puzzle (1, 0) has its hole at (4, 0), the top of the triangle.
    assertTrue(triangle.isValidMove(new Triple(2, 2, 5)));
    assertTrue(triangle.isValidMove(new Triple(6, 2, 4)));
    assertFalse(triangle.isValidMove(new Triple(4, 2, 3)));
    assertEquals(7, triangle.getDirectionCount());
  }

  @Test
  public void gameHistoryUndoRedoAndBonus()
  {
    launch();
    Game game = new Game(Pegs.getCatalog().getPuzzle(0, 0), null);
    // Triple(3, 2, 1) is refused here, so addMove throws instead of changing the history.
    assertThrows(IllegalArgumentException.class, () -> game.addMove(new Triple(3, 2, 1)));
    // Undo with no moves made throws.
    assertThrows(IllegalStateException.class, game::undoMove);
    // The same four jumps as the drags in GameScreenTest: (3, 1), (3, 4), then (1, 3) and on from
    // (3, 3).
    game.addMove(new Triple(3, 1, 1));
    game.addMove(new Triple(3, 4, 3));
    game.addMove(new Triple(1, 3, 0));
    game.addMove(new Triple(3, 3, 3));
    // only the last move starts where the one before it ended
    assertEquals(1, game.getBonus());
    // Redo at the end of the history throws.
    assertThrows(IllegalStateException.class, game::redoMove);
    // Seeking past the 4 recorded moves throws; seekTo(1) replays one jump: 32 − 1 = 31.
    assertThrows(IllegalArgumentException.class, () -> game.seekTo(5));
    game.seekTo(1);
    assertEquals(31, game.getScore());
    // isNextMove compares with the move that redo would apply, here the second.
    assertTrue(game.isNextMove(new Triple(3, 4, 3)));
    // a new move drops the moves that could be redone
    game.addMove(new Triple(1, 2, 0));
    // seekTo(1) plus one new move gives 2: the three later moves were dropped.
    assertEquals(2, game.getTotalMoves());
    assertTrue(game.isLastMove(new Triple(1, 2, 0)));
  }

  @Test
  public void recordsRankAndEncode()
  {
    // Arguments as used here: moves text, score as pegs left, bonus, time in ms and date.
    GameRecord two = new GameRecord(0, 1, "", 2, 5, 1000, 0);
    GameRecord one = new GameRecord(0, 1, "", 1, 0, 9000, 0);
    GameRecord oneBonus = new GameRecord(0, 1, "", 1, 3, 9500, 0);
    GameRecord oneFast = new GameRecord(0, 1, "", 1, 0, 8000, 0);
    // compareTo is positive when the receiver ranks better; fewer pegs come first, so one beats
    // two though it is slower.
    assertTrue(one.compareTo(two, true) > 0);
    // Any record outranks null.
    assertTrue(one.compareTo(null, false) > 0);
    assertTrue(oneBonus.compareTo(one, true) > 0);
    // With the bonus flag, bonus 3 outranks bonus 0 despite 9500 ms; without it time decides, and
    // 9500 ms loses to 9000 ms, which 8000 ms beats.
    assertTrue(oneBonus.compareTo(one, false) < 0);
    assertTrue(oneFast.compareTo(one, false) > 0);
    assertEquals(0, one.compareTo(new GameRecord(0, 1, "", 1, 0, 9000, 0), true));
    // coordinates past 9 are letters, and a trailing part of a move is ignored
    GameRecord record = new GameRecord(0, 1, "a53b0312", 0, 0, 0, 0);
    // "a53b0312" splits into a53 and b03, leaving 2 characters over, so 2 moves; a reads as 10.
    assertEquals(2, record.getMoves().length);
    assertEquals(new Triple(10, 5, 3), record.getMoves()[0]);
    assertEquals("a53b03", record.encodeMoves());
  }

  @Test
  public void badSavedStatesAreRefused()
  {
    launch();
    assertNull(GameState.parse(null));
    // Text that isn't a state gives null rather than throwing, as does a real state whose first
    // character is changed so that it names no puzzle in the collection.
    assertNull(GameState.parse("abc"));
    // a state of a puzzle that the collection doesn't hold
    assertNull(GameState.parse("a" + pegs.game.serialize().substring(1)));
  }

  @Test
  public void clockAndScoreFormats()
  {
    // 75430 ms is 1 min 15.43 s; the flag shows hundredths.
    assertEquals("1:15.43", TextFormat.formatTime(75430, true).toString());
    // Without the flag seconds are cut, not rounded: 59999 ms gives 59.
    assertEquals("59", TextFormat.formatTime(59999, false).toString());
    // Minutes don't roll into hours: 3660000 ms is 61:00.
    assertEquals("61:00", TextFormat.formatTime(3660000, false).toString());
    // With the flag the second number follows a minus sign (U+2212); without it only the first
    // shows.
    assertEquals("3\u22122", TextFormat.formatMoves(3, 2, true).toString());
    assertEquals("3", TextFormat.formatMoves(3, 2, false).toString());

    // The stopwatch starts from 500 ms, adds the 300 ms it runs and ignores the 300 ms after stop:
    // 800.
    Stopwatch watch = new Stopwatch(500);
    watch.start();
    SystemClock.sleep(300);
    watch.stop();
    SystemClock.sleep(300);
    assertEquals(800, watch.getElapsed());
    assertFalse(watch.isRunning());
  }

  @Test
  public void everySolutionLeavesOnePegAndIdsAreUnique()
  {
    launch();
    PuzzleDatabase catalog = Pegs.getCatalog();
    Set<Long> ids = new HashSet<>();
    // Walks every group and puzzle; each id must be new and findPuzzle must return the very object
    // getPuzzle gave.
    for (int g = 0; g < catalog.getGroupCount(); ++g)
      for (int n = 0; n < catalog.getPuzzleCount(g); ++n)
      {
        Puzzle puzzle = catalog.getPuzzle(g, n);
        assertTrue(ids.add(puzzle.getId()));
        assertSame(puzzle, catalog.findPuzzle(puzzle.getId()));
        GameState solution = new GameState(puzzle.getSolution());
        // Replaying a whole solution must leave one peg; the message names the failing puzzle.
        solution.seekTo(solution.getTotalMoves());
        assertEquals(puzzle.getId() + "", 1, solution.getScore());
      }
    // Counts past the last group are 0, not an exception.
    assertEquals(0, catalog.getPuzzleCount(catalog.getGroupCount()));
    assertNull(catalog.findPuzzle(0));
    assertSame(catalog.getPuzzle(0, 0), catalog.findPuzzle(3425986714613347076L));
    // the level is log2 of 1 / probability, capped at 12
    assertEquals(5, catalog.getPuzzle(0, 1).getLevel());
    // A002's probability 0.0304 gives 1/0.0304 ≈ 32.9 and log2 ≈ 5.04, so level 5; A001's
    // probability is 0.0, so 1/0 has no finite log and the cap gives 12.
    assertEquals(12, catalog.getPuzzle(0, 0).getLevel());
  }

  @Test
  public void statisticsKeepTheBestGamesAndPersist()
  {
    launch();
    Puzzle puzzle = Pegs.getCatalog().getPuzzle(0, 1);
    // Four tries on A002: score 5, two games of 1 peg in 3000 ms with dates 2 and 4, and one of 1
    // peg with bonus 2 in 3500 ms, date 3.
    puzzle.recordGame(new GameRecord(0, puzzle.getId(), "320", 5, 0, 4000, 1));
    puzzle.recordGame(new GameRecord(0, puzzle.getId(), "", 1, 0, 3000, 2));
    puzzle.recordGame(new GameRecord(0, puzzle.getId(), "", 1, 2, 3500, 3));
    puzzle.recordGame(new GameRecord(0, puzzle.getId(), "", 1, 0, 3000, 4));
    // Read back from the database, so the checks cover what recordGame stored.
    PuzzleStatistics stored = PuzzleStatistics.load(Pegs.getCatalog().getReadableDatabase(), puzzle.getId());
    assertEquals(4, stored.getTries());
    // a tie keeps the older game; with the bonus, the game with more bonus ranks first
    assertEquals(2, stored.getGame(false).getDate());
    assertEquals(3, stored.getGame(true).getDate());
    assertEquals(4, stored.getLastGame().getDate());
    // An id with no stored row gives null.
    assertNull(PuzzleStatistics.load(Pegs.getCatalog().getReadableDatabase(), 0));
  }
}

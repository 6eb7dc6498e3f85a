/*
 * Drives the launched game screen as a player does, through the PegsTestBase helpers, and checks
 * the board, score, clock, buttons, sounds and stored results after each step. Each test launches
 * its own activity, which starts on a 32-peg board, so one jump leaves 31; tests that need another
 * board switch with pick. Preferences are flipped mid-test with setPreference and take effect on
 * the next touch, so their place among the drags matters. Results written to the database are read
 * back through count.
 */
package se.garsarel.pegs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.SeekBar;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The game screen's jobs, driven from the launcher activity by touches, keys, clicks and its
 * lifecycle.
 */
public class GameScreenTest extends PegsTestBase
{
  @Test
  public void dragJumpsChainsFlingsAndSpringsBack()
  {
    launch();
    // Peg (3, 1) passes over (3, 2) into the hole at (3, 3), and this first move starts the clock.
    drag(3, 1, 3, 2, 3, 3);
    assertEquals(31, pegCount());
    assertEquals("31", text(R.id.score_view));
    assertTrue(pegs.game.getTimer().isRunning());

    // one drag chains two jumps while multi_move is on, and only one while it is off
    drag(3, 4, 3, 2);
    // With (3, 3) emptied by the second drag and (3, 1) by the first, this drag jumps (1, 3) over
    // (2, 3), then on from (3, 3) over (3, 2): two pegs taken, 30 to 28.
    drag(1, 3, 3, 3, 3, 1);
    assertEquals(28, pegCount());
    // Two undos take back both jumps of the chain, so the board is at 30 again; the 29 after the
    // next drag proves only one jump was made.
    pegs.undo();
    pegs.undo();
    setPreference("multi_move", false);
    drag(1, 3, 3, 3, 3, 1);
    assertEquals(29, pegCount());

    // a quick flick from (3, 6) towards the hole at (3, 4) is a jump
    long down = SystemClock.uptimeMillis();
    touch(MotionEvent.ACTION_DOWN, down, view.toScreenX(3), view.toScreenY(6));
    // Up comes 20 ms after down and only half a cell on, yet it counts as the jump from (3, 6)
    // over (3, 5) into (3, 4), which the second drag emptied: 29 to 28.
    view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, view.toScreenX(3), view.toScreenY(5.5f), 0));
    assertEquals(28, pegCount());

    // a drag that matches no move springs back and vibrates, unless vibrator is off
    Vibrator vibrator = (Vibrator) pegs.getSystemService(Activity.VIBRATOR_SERVICE);
    setPreference("vibrator", false);
    // (2, 4) to (2, 1) spans three cells, so no jump matches and the peg springs back.
    drag(2, 4, 2, 1);
    assertEquals(0, shadowOf(vibrator).getMilliseconds());
    setPreference("vibrator", true);
    drag(2, 4, 2, 1);
    // The 20 ms come from this one rejected drag; the one before, with the vibrator off, added
    // nothing.
    assertEquals(20, shadowOf(vibrator).getMilliseconds());
    assertEquals(28, pegCount());
  }

  @Test
  public void tapRemovesAPegFromAFullBoard()
  {
    launch();
    // Puzzle (0, 6) has all 33 cells filled, so no jump exists until a peg is taken off.
    pick(0, 6);
    assertEquals(33, pegCount());
    long down = SystemClock.uptimeMillis();
    touch(MotionEvent.ACTION_DOWN, down, view.toScreenX(3), view.toScreenY(3));
    touch(MotionEvent.ACTION_UP, down, view.toScreenX(3), view.toScreenY(3));
    assertEquals(32, pegCount());
    // Cell value 1 is a hole in the digit code of the puzzle rows.
    assertEquals(1, view.getBoard().getCell(3, 3));
  }

  @Test
  public void draggingTheLastPegBackUndoesOnlyWithMoveBack()
  {
    launch();
    drag(3, 1, 3, 3);
    // Dragging the peg straight back to where it started counts as undo: moves made drops to 0
    // while the move stays in the history for redo.
    drag(3, 3, 3, 1);
    assertEquals(32, pegCount());
    assertEquals(0, pegs.game.getMovesMade());
    assertEquals(1, pegs.game.getTotalMoves());

    drag(3, 1, 3, 3);
    setPreference("move_back", false);
    // With move_back off, this drag would have to jump over (3, 2), which the first jump emptied,
    // so it matches nothing and the board keeps 31.
    drag(3, 3, 3, 1);
    assertEquals(31, pegCount());
  }

  @Test
  public void keysMoveTheRingSelectAndJump()
  {
    launch();
    // a key press leaves touch mode and focuses the board, as on a device
    view.requestFocusFromTouch();
    key(KeyEvent.KEYCODE_DPAD_UP);
    key(KeyEvent.KEYCODE_DPAD_UP);
    // After two ups the ring is on (3, 1), and center selects that peg.
    key(KeyEvent.KEYCODE_DPAD_CENTER);
    assertEquals(3, view.getCursorX());
    assertEquals(1, view.getCursorY());
    key(KeyEvent.KEYCODE_DPAD_DOWN);
    key(KeyEvent.KEYCODE_DPAD_DOWN);
    // Two downs bring the ring to (3, 3), and enter jumps the selected peg there over (3, 2).
    key(KeyEvent.KEYCODE_ENTER);
    assertEquals(31, pegCount());
    assertEquals(2, view.getBoard().getCell(3, 3));

    // on the triangle, up goes diagonally: from (4, 2) to a cell of row 1
    pick(1, 3);
    view.requestFocusFromTouch();
    // Puzzle (1, 3) has its one hole at (4, 2), in the middle of row 2 of the 9-wide triangle.
    key(KeyEvent.KEYCODE_DPAD_UP);
    key(KeyEvent.KEYCODE_ENTER);
    assertEquals(1, view.getCursorY());
    // Either diagonal neighbour is accepted, so only a one-cell change in x is checked.
    assertEquals(1, Math.abs(view.getCursorX() - 4));

    // Search starts the puzzle selector for a result, as the select button does.
    key(KeyEvent.KEYCODE_SEARCH);
    assertEquals(PuzzleSelector.class.getName(),
        shadowOf(pegs).getNextStartedActivityForResult().intent.getComponent().getClassName());
  }

  @Test
  public void undoRedoButtonsAndTheHint()
  {
    launch();
    assertFalse(pegs.findViewById(R.id.button_undo).isEnabled());
    drag(3, 1, 3, 3);
    assertTrue(pegs.findViewById(R.id.button_undo).isEnabled());
    assertFalse(pegs.findViewById(R.id.button_redo).isEnabled());
    // After the undo there is nothing left to undo, and redo holds the one move.
    click(R.id.button_undo);
    assertEquals(32, pegCount());
    assertFalse(pegs.findViewById(R.id.button_undo).isEnabled());
    assertTrue(pegs.findViewById(R.id.button_redo).isEnabled());
    // the redo move is marked by dots on its peg and its hole
    assertEquals(0xff222222, pixel(3, 1));
    assertEquals(0xffbbbbbb, pixel(3, 3));
    // Redo reapplies the move; at the end of the history it disables itself.
    click(R.id.button_redo);
    assertEquals(31, pegCount());
    assertFalse(pegs.findViewById(R.id.button_redo).isEnabled());
  }

  @Test
  public void moveBarStepsThroughTheGame()
  {
    launch();
    drag(3, 1, 3, 3);
    drag(3, 4, 3, 2);
    pegs.undo();
    pegs.undo();
    SeekBar bar = pegs.findViewById(R.id.game_navigator);
    // The secondary progress keeps the 2 recorded moves after both undos.
    assertEquals(2, bar.getSecondaryProgress());
    assertEquals(31, bar.getMax());
    // a user's drag on the bar to move 2
    float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 2f / 31;
    long down = SystemClock.uptimeMillis();
    // Down and up at the x of move 2: left padding plus 2/31 of the track between the paddings,
    // matching the bar's max of 31.
    bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2, 0));
    bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2, 0));
    // Seeking forward replays both recorded moves: 32 − 2 = 30 pegs.
    assertEquals(2, pegs.game.getMovesMade());
    assertEquals(30, pegCount());
  }

  @Test
  public void newGameThenUndoBringsBackTheGameLeft()
  {
    launch();
    drag(3, 1, 3, 3);
    // Three seconds on the clock, which the undo below must bring back.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    // New game resets to 32 pegs and no history, yet undo stays enabled, since UndoListener
    // restores the saved game when no moves are made.
    click(R.id.button_new_game);
    assertEquals(32, pegCount());
    assertEquals(0, pegs.game.getTotalMoves());
    assertTrue(pegs.findViewById(R.id.button_undo).isEnabled());
    click(R.id.button_undo);
    assertEquals(31, pegCount());
    assertEquals(1, pegs.game.getMovesMade());
    assertTrue(pegs.game.getElapsedTime() >= 3000);
  }

  @Test
  public void gameOverShowsPlaysAndSavesTheResult() throws Exception
  {
    launch();
    // A002 is picked first so the failed game here and the solve below count as two tries of one
    // puzzle.
    pick(0, 1);
    Puzzle cross = Pegs.getCatalog().getPuzzle(0, 1);
    // a line that strands two pegs
    drag(3, 2, 5, 2);
    drag(3, 4, 3, 2);
    // With multi_move on, this drag chains two jumps and leaves two pegs with no move; the game
    // stops with the failure sound.
    drag(2, 2, 4, 2, 6, 2);
    assertEquals("2", text(R.id.score_view));
    assertTrue(sounds().wasResourcePlayed(R.raw.sound_failure));
    assertFalse(pegs.game.isPlaying());

    // solveCross picks A002 again and waits until the solved result is stored.
    solveCross();
    assertEquals("1", text(R.id.score_view));
    assertTrue(sounds().wasResourcePlayed(R.raw.sound_success));
    // the tick is shown in its green over the board
    Bitmap board = drawBoard();
    int[] pixels = new int[board.getWidth() * board.getHeight()];
    board.getPixels(pixels, 0, board.getWidth(), 0, 0, board.getWidth(), board.getHeight());
    // More than 100 pixels of the tick colour show that it is drawn over the board.
    assertTrue(java.util.Arrays.stream(pixels).filter(p -> p == 0xff66aa22).count() > 100);
    // Both games count: two tries and two game rows, with a best score of 1.
    assertEquals(2, count("SELECT tries FROM statistics WHERE puzzle=?", cross.getId()));
    assertEquals(2, count("SELECT COUNT(*) FROM games WHERE puzzle=?", cross.getId()));
    assertEquals(1, cross.getStatistics().getGame(false).getScore());
  }

  @Test
  public void clockAndScore()
  {
    // count_moves is set before launch so the score view shows the bonus from the first draw.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putBoolean("count_moves", true).commit();
    launch();
    // Before the first move the clock reads 0 and is stopped.
    assertEquals("0", text(R.id.time_view));
    assertFalse(pegs.game.getTimer().isRunning());
    drag(3, 1, 3, 3);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(75));
    // 75 s shows as minutes and seconds, 1:15, with no hundredths while the game runs.
    assertEquals("1:15", text(R.id.time_view));
    drag(3, 4, 3, 2);
    drag(1, 3, 3, 3, 3, 1);
    // Only the chain's second jump starts where the move before it ended, so the bonus is 1, shown
    // after a minus sign (U+2212): 28 pegs, bonus 1.
    assertEquals("28\u22121", text(R.id.score_view));

    // Picking a puzzle starts a new game; the three drags below strand two pegs within a second.
    pick(0, 1);
    drag(3, 2, 5, 2);
    drag(3, 4, 3, 2);
    drag(2, 2, 4, 2, 6, 2);
    String stopped = text(R.id.time_view);
    // Once the game ends the clock shows hundredths, here under one second, and 10 s more of
    // idling leave the text unchanged.
    assertTrue(stopped, stopped.matches("0\\.\\d\\d"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    assertEquals(stopped, text(R.id.time_view));
  }

  @Test
  public void gameAndPreviousGameOutliveARestart()
  {
    launch();
    drag(3, 1, 3, 3);
    drag(3, 4, 3, 2);
    click(R.id.button_undo);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    // Full teardown; the next launch builds a new activity that must restore the game from what
    // was saved.
    controller.pause().stop().destroy();
    launch();
    assertEquals(1, pegs.game.getMovesMade());
    assertEquals(2, pegs.game.getTotalMoves());
    // Elapsed time survives, and the clock resumes for the game still in progress.
    assertTrue(pegs.game.getElapsedTime() >= 5000);
    assertTrue(pegs.game.getTimer().isRunning());

    // New game before a restart: the previous game must still be there for undo.
    click(R.id.button_new_game);
    controller.pause().stop().destroy();
    launch();
    click(R.id.button_undo);
    assertEquals(1, pegs.game.getMovesMade());

    // a new move clears the previous game, also for the next start
    click(R.id.button_new_game);
    drag(3, 1, 3, 3);
    controller.pause().stop().destroy();
    launch();
    click(R.id.button_undo);
    // Undoing the only move leaves no moves, and the previous game was dropped by that move, so
    // undo is disabled.
    assertFalse(pegs.findViewById(R.id.button_undo).isEnabled());
  }
}

/*
 * Launches the Pegs activity under Robolectric and drives it through the entry points a player
 * uses, then reads back the board, views, sounds and database. Every helper works on the pegs and
 * view fields, so launch must run first. Each touch idles the main looper, so work posted by one
 * event runs before the next.
 */
package se.garsarel.pegs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;
import java.time.Duration;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Starts the launcher activity and drives it as a player does: touches, keys and clicks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PegsTestBase
{
  /**
   * Kept so tests can pause, stop and destroy the activity and then launch again.
   */
  ActivityController<Pegs> controller;
  Pegs pegs;
  GameView view;

  void launch()
  {
    // setup takes the activity through create, start, resume and visible, so views are laid out
    // before touches are mapped to cells.
    controller = Robolectric.buildActivity(Pegs.class).setup();
    pegs = controller.get();
    view = pegs.findViewById(R.id.game_view);
  }

  void setPreference(String key, boolean value)
  {
    // commit writes at once, so the next touch already sees the new value.
    PreferenceManager.getDefaultSharedPreferences(pegs).edit().putBoolean(key, value).commit();
  }

  int pegCount()
  {
    return view.getBoard().countPegs();
  }

  String text(int id)
  {
    return ((TextView) pegs.findViewById(id)).getText().toString();
  }

  void touch(int action, long downTime, float x, float y)
  {
    // All events of one gesture share downTime; the event time is the current clock.
    view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    // 100 ms of idle per event lets posted and delayed work up to that time run before the next
    // event.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  /** One finger drag through the given cells, given as x, y pairs. */
  void drag(int... cells)
  {
    long down = SystemClock.uptimeMillis();
    touch(MotionEvent.ACTION_DOWN, down, view.toScreenX(cells[0]), view.toScreenY(cells[1]));
    // Each pair after the first becomes one move event, so at least one pair is needed.
    for (int i = 2; i < cells.length; i += 2)
      touch(MotionEvent.ACTION_MOVE, down, view.toScreenX(cells[i]), view.toScreenY(cells[i + 1]));
    // Up goes at the last cell given; with a single pair that is the start cell, which makes a
    // tap.
    touch(MotionEvent.ACTION_UP, down, view.toScreenX(cells[cells.length - 2]), view.toScreenY(cells[cells.length - 1]));
  }

  void click(int id)
  {
    pegs.findViewById(id).performClick();
  }

  /** Picks a puzzle the way the selector hands it back. */
  void pick(int group, int number)
  {
    click(R.id.button_select_puzzle);
    // The select button started PuzzleSelector for a result; the test answers that same request.
    Intent request = shadowOf(pegs).getNextStartedActivityForResult().intent;
    assertEquals(PuzzleSelector.class.getName(), request.getComponent().getClassName());
    // The answer carries the puzzle's id under puzzle_id, as the selector hands it back.
    Intent result = new Intent().putExtra("puzzle_id", Pegs.getCatalog().getPuzzle(group, number).getId());
    shadowOf(pegs).receiveResult(request, Activity.RESULT_OK, result);
  }

  ShadowSoundPool sounds() throws Exception
  {
    // soundPool is private in Pegs, so reflection reads it to reach Robolectric's shadow and the
    // sounds played.
    java.lang.reflect.Field field = Pegs.class.getDeclaredField("soundPool");
    field.setAccessible(true);
    return shadowOf((SoundPool) field.get(pegs));
  }

  Bitmap drawBoard()
  {
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    return bitmap;
  }

  int pixel(int cellX, int cellY)
  {
    // Screen coordinates of the cell are cut to whole pixels before sampling.
    return drawBoard().getPixel((int) view.toScreenX(cellX), (int) view.toScreenY(cellY));
  }

  void key(int code)
  {
    // Down then up, as one key press.
    pegs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    pegs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
  }

  long count(String sql, long puzzleId)
  {
    // The query must take the puzzle id as its only argument and return a single number.
    return DatabaseUtils.longForQuery(Pegs.getCatalog().getReadableDatabase(), sql,
        new String[] { String.valueOf(puzzleId) });
  }

  /** Plays the cross puzzle (A002) to one peg and waits for the result to be saved. */
  void solveCross() throws InterruptedException
  {
    pick(0, 1);
    drag(3, 2, 5, 2);
    drag(3, 4, 3, 2);
    drag(2, 2, 4, 2);
    drag(5, 2, 3, 2);
    drag(3, 1, 3, 3);
    long id = Pegs.getCatalog().getPuzzle(0, 1).getId();
    // The result may be stored after the last drag returns, so this polls for a solved statistics
    // row every 50 ms, at most 500 times (25 s), and goes on quietly if none appears.
    for (int i = 0; i < 500 && count("SELECT COUNT(*) FROM statistics WHERE solved > 0 AND puzzle=?", id) == 0; ++i)
      Thread.sleep(50);
  }
}

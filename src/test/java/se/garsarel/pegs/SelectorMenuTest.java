/*
 * Tests the puzzle selector, the options menu, the settings screen and the about dialog, each
 * reached from a launched game screen. The selector runs as its own activity built from the intent
 * Pegs started for a result, and its answer goes back to Pegs through receiveResult, as the system
 * would pass it. Background work such as loading statistics and filtering the list is awaited by
 * polling with sleeps and looper idles, and scrolls are run to their end by drawing frames.
 */
package se.garsarel.pegs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The puzzle selector, the options menu and the settings, reached from the game screen.
 */
public class SelectorMenuTest extends PegsTestBase
{
  /**
   * Set by openSelector; request is kept to hand the selector's result back to Pegs.
   */
  private PuzzleSelector selector;
  private Intent request;

  private void openSelector()
  {
    click(R.id.button_select_puzzle);
    request = shadowOf(pegs).getNextStartedActivityForResult().intent;
    // Built from the very intent Pegs started, so the selector sees its extras.
    selector = Robolectric.buildActivity(PuzzleSelector.class, request).setup().get();
  }

  /** Idles while drawing frames, as the display does, so that scrolls run to their end. */
  private void showFrames(View screen)
  {
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    // 60 frames of 16 ms, about one second of drawing and idling.
    for (int i = 0; i < 60; ++i)
    {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
      screen.draw(new Canvas(bitmap));
    }
  }

  private TextView rowView(ListView list, int position, int id)
  {
    // A ListView holds children only for visible rows, so the position is made relative to the
    // first visible one; a row off screen has no child.
    return (TextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id);
  }

  private String rowText(ListView list, int position, int id)
  {
    return rowView(list, position, id).getText().toString();
  }

  private Menu menu()
  {
    // A fresh menu, created and prepared as before it is shown, so enabled states follow the
    // current game.
    Menu menu = new RoboMenu(pegs);
    pegs.onCreateOptionsMenu(menu);
    pegs.onPrepareOptionsMenu(menu);
    return menu;
  }

  @Test
  public void selectorOpensPagesShowsRowsAndPicks() throws Exception
  {
    launch();
    // A002 is solved first so its row has statistics to show.
    solveCross();
    openSelector();
    ViewPager pager = selector.findViewById(R.id.ps_pager);
    BankIndicator tabs = selector.findViewById(R.id.ps_indicator);
    ListView list = selector.getPageView(0);
    assertEquals(0, pager.getCurrentItem());
    // The list opens with A002, the current puzzle at position 1, as the first visible row.
    assertEquals(1, list.getFirstVisiblePosition());
    // Row statistics load in the background; this waits up to 10 s for row 4's, then idles the
    // main looper so the results reach the rows.
    for (int i = 0; i < 500 && !Pegs.getCatalog().getPuzzle(0, 4).hasStatistics(); ++i)
      Thread.sleep(20);
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals("A002", rowText(list, 1, R.id.psi_id));
    // Level 5 follows from A002's probability of 0.0304.
    assertEquals("Level 5", rowText(list, 1, R.id.psi_info));
    assertNotNull(rowView(list, 1, R.id.psi_info).getCompoundDrawables()[0]);
    // The best score shows as an icon with empty text.
    assertEquals("", rowText(list, 1, R.id.psi_bestScore));
    assertNotNull(rowView(list, 1, R.id.psi_bestScore).getCompoundDrawables()[0]);
    // The best time is seconds with hundredths.
    assertTrue(rowText(list, 1, R.id.psi_bestTime).matches("\\d+\\.\\d\\d"));
    // One try so far gives "Played once" followed by when it was last played.
    assertTrue(rowText(list, 1, R.id.psi_info2).startsWith("Played once\nLast played\n"));
    // Row 4, A005, has no games yet.
    assertEquals("Not played", rowText(list, 4, R.id.psi_info2));

    // a swipe pages to group B, and the bar under the tabs follows
    View screen = selector.getWindow().getDecorView();
    long down = SystemClock.uptimeMillis();
    int width = pager.getWidth(), y = pager.getHeight() / 2;
    // Down at 90% of the width, five moves of 15% each down to 15%, up at 10%: a leftward swipe
    // that pages forward.
    pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, width * 0.9f, y, 0));
    for (int i = 1; i <= 5; i++)
      pager.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, width * (0.9f - 0.15f * i), y, 0));
    pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, width * 0.1f, y, 0));
    showFrames(screen);
    assertEquals(1, pager.getCurrentItem());
    Bitmap strip = Bitmap.createBitmap(tabs.getWidth(), tabs.getHeight(), Bitmap.Config.ARGB_8888);
    tabs.draw(new Canvas(strip));
    // Bottom pixel row of the indicator: under tab B's position, 3/8 of the width, it has the bar
    // colour, and under tab A's, 1/8, it has not.
    assertEquals(0xff84cd23, strip.getPixel(tabs.getWidth() * 3 / 8, tabs.getHeight() - 1));
    assertFalse(strip.getPixel(tabs.getWidth() / 8, tabs.getHeight() - 1) == 0xff84cd23);

    // a tap on tab A pages back
    tabs.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, tabs.getWidth() / 8, 5, 0));
    // A tap at tab A's position.
    tabs.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, tabs.getWidth() / 8, 5, 0));
    showFrames(screen);
    assertEquals(0, pager.getCurrentItem());
    tabs.draw(new Canvas(strip));
    assertEquals(0xff84cd23, strip.getPixel(tabs.getWidth() / 8, tabs.getHeight() - 1));

    // picking a row returns to the game on that puzzle
    list.performItemClick(rowView(list, 3, R.id.psi_id), 3, list.getItemIdAtPosition(3));
    // Clicking position 3 finishes the selector with that puzzle as its result.
    assertTrue(selector.isFinishing());
    // The selector's result code and intent go to Pegs as the system would pass them.
    shadowOf(pegs).receiveResult(request, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
    assertEquals(Pegs.getCatalog().getPuzzle(0, 3), pegs.game.getPuzzle());
  }

  @Test
  public void typingInAListFindsPuzzlesByName() throws Exception
  {
    launch();
    openSelector();
    ListView list = selector.getPageView(0);
    // The list needs focus for typed keys to reach its text filter.
    list.requestFocusFromTouch();
    // Shift with A gives the capital A of the name A005.
    selector.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_SHIFT_ON));
    for (int code : new int[] { KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_5 })
      selector.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    // Filtering runs in the background, so this polls up to 10 s until one row is left.
    for (int i = 0; i < 500 && list.getCount() > 1; ++i)
    {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals("A005", list.getTextFilter().toString());
    assertEquals(1, list.getCount());
    // The remaining row's item is the Puzzle object itself.
    assertEquals(Pegs.getCatalog().getPuzzle(0, 4), list.getItemAtPosition(0));
  }

  @Test
  public void randomPuzzleDrawsFromTheWholeCollection()
  {
    launch();
    Set<Integer> groups = new HashSet<>();
    // 40 draws; each must start a new game with no moves.
    for (int i = 0; i < 40; ++i)
    {
      shadowOf(pegs).clickMenuItem(R.id.menu_item_random_puzzle);
      groups.add(pegs.game.getPuzzle().getGroup());
      assertEquals(0, pegs.game.getTotalMoves());
    }
    // Both of the two groups came up.
    assertEquals(2, groups.size());
  }

  /** The menu item loads a game at move zero that Redo steps through to one peg. */
  private void replayToOnePeg(int item, int moves)
  {
    // The item loads its game with every move waiting for redo and none made.
    shadowOf(pegs).clickMenuItem(item);
    assertEquals(0, pegs.game.getMovesMade());
    assertEquals(moves, pegs.game.getTotalMoves());
    for (int i = 0; i < moves; ++i)
      click(R.id.button_redo);
    assertEquals(1, pegCount());
  }

  @Test
  public void showBestReplaysTheBestGame() throws Exception
  {
    launch();
    pick(0, 1);
    // Before A002 is solved there is no best game to show.
    assertFalse(menu().findItem(R.id.menu_item_show_best).isEnabled());
    solveCross();
    setPreference("count_moves", true);
    assertTrue(menu().findItem(R.id.menu_item_show_best).isEnabled());
    // solveCross played 5 drags, so the best game has 5 moves.
    replayToOnePeg(R.id.menu_item_show_best, 5);
  }

  @Test
  public void showSolutionStepsToOnePeg()
  {
    launch();
    assertTrue(menu().findItem(R.id.menu_item_show_solution).isEnabled());
    // The launched puzzle's solution, three characters a move, has 31 moves, taking 32 pegs to 1.
    replayToOnePeg(R.id.menu_item_show_solution, 31);
  }

  @Test
  public void settingsShowChangeAndTakeEffect() throws Exception
  {
    launch();
    shadowOf(pegs).clickMenuItem(R.id.menu_item_preferences);
    Intent request = shadowOf(pegs).getNextStartedActivityForResult().intent;
    assertEquals(Preferences.class.getName(), request.getComponent().getClassName());
    // Pegs is paused, as when the settings screen covers it, so resume later picks up the changes.
    controller.pause();
    PreferenceActivity settings = Robolectric.buildActivity(Preferences.class, request).setup().get();
    ListView list = settings.getListView();
    // The five keys in screen order with their defaults; only count_moves starts off.
    String[] keys = { "sound", "vibrator", "count_moves", "multi_move", "move_back" };
    boolean[] checked = { true, true, false, true, true };
    for (int i = 0; i < keys.length; ++i)
    {
      CheckBoxPreference preference = (CheckBoxPreference) list.getItemAtPosition(i);
      assertEquals(keys[i], preference.getKey());
      assertEquals(checked[i], preference.isChecked());
    }
    // a tap on count_moves and on sound turns them over
    list.performItemClick(null, 2, list.getItemIdAtPosition(2));
    // Positions 2 and 0 are count_moves and sound; each click flips its box.
    list.performItemClick(null, 0, list.getItemIdAtPosition(0));
    settings.finish();
    // Resuming Pegs applies the new settings.
    controller.resume();
    // count_moves now shows pegs and bonus: 32 pegs, bonus 0.
    assertEquals("32\u22120", text(R.id.score_view));
    // Sounds played so far are cleared so only this drag is checked.
    sounds().clearPlayed();
    drag(3, 1, 3, 3);
    // With sound off, the jump plays no move sound.
    assertFalse(sounds().wasResourcePlayed(R.raw.sound_move));
  }

  @Test
  public void aboutShowsItsDialog()
  {
    launch();
    shadowOf(pegs).clickMenuItem(R.id.menu_item_about);
    // The latest dialog Robolectric saw shown is the about box.
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals(pegs.getString(R.string.about_title), shadowOf(dialog).getTitle().toString());
    assertEquals(pegs.getText(R.string.about_message).toString(), shadowOf(dialog).getMessage().toString());
    assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    assertNotNull(((android.widget.ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The idle lets the dismissal from the OK click run.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(dialog.isShowing());
  }
}

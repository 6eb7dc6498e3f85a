/*
 * Launches the app's launcher activity under Robolectric, draws its whole window into a bitmap
 * saved as a PNG, then checks the opening state of the views and two pixels. The activity class is
 * taken from the package manager's launch intent, so the test follows whatever the manifest
 * declares. The pixel checks read that same bitmap, so drawing has to happen before the asserts.
 */
package se.garsarel.pegs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The README's start command: starts the manifest's launcher activity as a device does, at a
 * phone's size, and saves the screen as target/pegs.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest
{
  @Test
  public void launcherShowsTheStartPuzzle() throws Exception
  {
    Application app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    // setup() runs the activity through create, start, resume and visible, so the decor view is
    // laid out and has a nonzero size for the bitmap.
    Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
    View screen = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    // The path is relative to the working directory, and opening it throws if target does not
    // exist.
    try (FileOutputStream out = new FileOutputStream("target/pegs.png"))
    {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }

    GameView board = activity.findViewById(R.id.game_view);
    assertEquals(32, board.getBoard().countPegs());
    assertEquals("32", ((TextView) activity.findViewById(R.id.score_view)).getText().toString());
    assertEquals("0", ((TextView) activity.findViewById(R.id.time_view)).getText().toString());
    assertEquals(31, ((SeekBar) activity.findViewById(R.id.game_navigator)).getMax());
    assertFalse(activity.findViewById(R.id.button_undo).isEnabled());
    assertEquals("Puzzles", ((TextView) activity.findViewById(R.id.button_select_puzzle)).getText().toString());
    // the centre hole is drawn black, the peg above it red
    int[] at = new int[2];
    board.getLocationInWindow(at);
    // The decor view is drawn from its own origin, so window coordinates are bitmap coordinates;
    // this is the board's centre.
    int x = at[0] + board.getWidth() / 2, y = at[1] + board.getHeight() / 2;
    assertEquals(0xff000000, bitmap.getPixel(x, y));
    // One cell above the centre, with the float cell size truncated to whole pixels.
    int peg = bitmap.getPixel(x, y - (int) board.getCellSize());
    assertTrue(Color.red(peg) > 0x80 && Color.green(peg) < 0x80);
  }
}

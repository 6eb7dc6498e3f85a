/*
 * Seek bar listener that jumps the game to the dragged position, treating the bar's progress as a
 * move count.
 */
package se.garsarel.pegs;

import android.widget.SeekBar;

final class ProgressListener implements SeekBar.OnSeekBarChangeListener
{
  final Pegs pegs;

  ProgressListener(Pegs pegs)
  {
    super();
    this.pegs = pegs;
  }

  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    // Programmatic updates and values equal to the current move count are ignored, so syncing the
    // bar never re-enters setPosition.
    if (progress != pegs.game.getMovesMade() && fromUser)
      pegs.setPosition(progress);
  }

  public final void onStartTrackingTouch(SeekBar seekBar)
  {
  }

  public final void onStopTrackingTouch(SeekBar seekBar)
  {
  }
}

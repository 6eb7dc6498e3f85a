/*
 * Click handler that asks the activity to open the puzzle selector.
 */
package se.garsarel.pegs;

import android.view.View;

final class SelectPuzzleListener implements View.OnClickListener
{
  final Pegs pegs;

  SelectPuzzleListener(Pegs pegs)
  {
    super();
    this.pegs = pegs;
  }

  public final void onClick(View view)
  {
    pegs.openPuzzleSelector();
  }
}

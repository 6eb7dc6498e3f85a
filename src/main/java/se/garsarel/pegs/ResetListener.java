package se.garsarel.pegs;

import android.view.View;

final class ResetListener implements View.OnClickListener
{
  final Pegs pegs;

  ResetListener(Pegs pegs)
  {
    super();
    this.pegs = pegs;
  }

  /**
   * A click calls redo on the activity, whatever the class name says.
   */
  public final void onClick(View view)
  {
    pegs.redo();
  }
}

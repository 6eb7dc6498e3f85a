package se.garsarel.pegs;

import android.view.View;

final class RedoListener implements View.OnClickListener
{
  final Pegs pegs;

  RedoListener(Pegs pegs)
  {
    super();
    this.pegs = pegs;
  }

  /**
   * A click calls redo on the activity.
   */
  public final void onClick(View view)
  {
    pegs.redo();
  }
}

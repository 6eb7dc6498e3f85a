/*
 * Undo button: steps back one move when any have been made, otherwise restores the saved game.
 */
package se.garsarel.pegs;

import android.view.View;

final class UndoListener implements View.OnClickListener
{
  final Pegs pegs;

  UndoListener(Pegs pegs)
  {
    super();
    this.pegs = pegs;
  }

  public final void onClick(View view)
  {
    if (pegs.game.getMovesMade() > 0)
      pegs.undo();
    else
      pegs.restoreSavedGame();
  }
}

package se.garsarel.pegs;

import android.view.View;

final class NewGameListener implements View.OnClickListener
{
  final Pegs pegs;

  NewGameListener(Pegs pegs)
  {
    super();
    this.pegs = pegs;
  }

  public final void onClick(View view)
  {
    // The current game's countPlayerOne value becomes the new game's level.
    int level = pegs.game.countPlayerOne();
    pegs.loadGame(new GameState(level));
  }
}

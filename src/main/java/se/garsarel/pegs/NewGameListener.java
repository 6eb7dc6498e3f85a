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
    // A new game of the current game's puzzle.
    Puzzle puzzle = pegs.game.getPuzzle();
    pegs.loadGame(new GameState(puzzle));
  }
}

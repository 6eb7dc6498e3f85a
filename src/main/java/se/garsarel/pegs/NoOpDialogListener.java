/*
 * Dialog click handler with an empty body, for a button that needs a listener but no action.
 */
package se.garsarel.pegs;

import android.content.DialogInterface;

final class NoOpDialogListener implements DialogInterface.OnClickListener
{
  final Pegs pegs;

  NoOpDialogListener(Pegs pegs)
  {
    this.pegs = pegs;
  }

  public final void onClick(DialogInterface i, int j)
  {
  }
}

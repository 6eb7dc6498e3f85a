package se.garsarel.pegs;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen for the keys that Pegs reads: sound, vibrator, count_moves, multi_move and
 * move_back, with Pegs' defaults.
 */
public class Preferences extends PreferenceActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
  }
}

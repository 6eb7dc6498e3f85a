package se.garsarel.pegs;

import android.text.Html;

/**
 * Utility class for common text formatting.
 * 
 */
public final class TextFormat {

    /**
     * Create a move display with normal formatting. When counting moves, the
     * bonus is appended with smaller font after a minus sign.
     * 
     * @param score
     *            Remaining pieces
     * @param bonus
     *            Number of bonus moves
     * @param countMoves
     *            Whether moves are counted
     * @return Formatted moves left string
     */
    public static CharSequence formatMoves(int score, int bonus,
            boolean countMoves) {
        if (countMoves) {
            return Html.fromHtml(String.format("%d<small>\u2212%d</small>",
                    score, bonus));
        }
        return String.valueOf(score);
    }

    /**
     * Create a timer display. Below one minute only the seconds are shown,
     * from one minute on m:ss is used. Centiseconds can be appended after a
     * decimal point.
     * 
     * @param duration
     *            Time elapsed in milliseconds
     * @param partial
     *            Include partial seconds
     * @return Duration string
     */
    public static CharSequence formatTime(long duration, boolean partial) {
        CharSequence text;
        // For example, 75430 ms gives m=1, s=15, cs=43, shown as "1:15.43" when partial. Minutes
        // are not wrapped into hours.
        final long cs = duration / 10 % 100;
        final long s = duration / 1000 % 60;
        final long m = duration / 60000;
        if (m > 0) {
            text = String.format("%d:%02d", m, s);
        } else {
            text = String.valueOf(s);
        }
        if (partial) {
            text = Html.fromHtml(String.valueOf(text)
                    + String.format(".<small>%02d</small>", cs));
        }
        return text;
    }
}

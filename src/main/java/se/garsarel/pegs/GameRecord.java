/*
 * Holds one played game of a puzzle: its moves, pegs left, bonus count, elapsed time, creation
 * time and row in the games table. A record is built either from a live GameState, with row ID 0
 * and the current time as its date, or from a table row through load, which decodes the stored
 * move string three characters per move. save inserts a row only while the row ID is not positive,
 * then keeps the new ID. compareTo ranks two records by score, then optionally by bonus, then by
 * time.
 */
package se.garsarel.pegs;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A recorded game: the moves played on a puzzle together with score, bonus,
 * time and date, as stored in the games table.
 * 
 */
public final class GameRecord {
    /**
     * The column order fixes the cursor indices read in load, from 0 for the row ID to 6 for the
     * date.
     */
    private static final String[] COLUMNS = { "_id", "puzzle", "moves",
            "score", "bonus_score", "time", "date" };
    private final long puzzleId;
    private final Triple[] moves;
    private final int score;
    private final int bonusScore;
    private final long time;
    private final long date;
    private long rowId;

    /**
     * The move string is split into fixed three-character codes. A 9-character string gives moves
     * from offsets 0, 3 and 6, and any trailing 1 or 2 characters are dropped.
     */
    public GameRecord(long rowId, long puzzleId, String format, int score,
            int bonus, long time, long date) {
        this(rowId, puzzleId, new Triple[format.length() / 3], score, bonus,
                time, date);
        for (int i = 0; i < moves.length; ++i) {
            moves[i] = new Triple(format.substring(i * 3, i * 3 + 3));
        }
    }

    private GameRecord(long rowId, long puzzleId, Triple[] moves, int score,
            int bonus, long time, long date) {
        this.rowId = rowId;
        this.puzzleId = puzzleId;
        this.moves = moves;
        this.score = score;
        this.bonusScore = bonus;
        this.time = time;
        this.date = date;
    }

    /**
     * Copies every recorded move up to getTotalMoves, so moves that were undone but can still be
     * redone are included. Row ID 0 makes the first save insert a row.
     */
    public GameRecord(GameState snapshot) {
        this(0, snapshot.getPuzzle().getId(), new Triple[snapshot
                .getTotalMoves()], snapshot.getScore(), snapshot.getBonus(),
                snapshot.getElapsedTime(), System.currentTimeMillis());
        for (int i = 0; i < snapshot.getTotalMoves(); ++i) {
            moves[i] = snapshot.getMove(i);
        }
    }

    /**
     * Load a recorded game by its row ID.
     * 
     * @param db
     *            Database connection
     * @param gameId
     *            Saved game ID
     * @return Recorded game, or {@code null} if not found
     */
    public static GameRecord load(SQLiteDatabase db, long gameId) {
        final Cursor cursor = db.query("games", GameRecord.COLUMNS, "_id="
                + gameId, null, null, null, null);
        GameRecord record;
        // Any row count other than one gives null, and the cursor is closed on both paths before
        // returning.
        if (cursor.getCount() == 1) {
            cursor.moveToFirst();
            final long puzzleId = cursor.getLong(1);
            final String moves = cursor.getString(2);
            final int score = cursor.getInt(3);
            final int bonus = cursor.getInt(4);
            final long time = cursor.getLong(5);
            final long date = cursor.getLong(6);
            cursor.close();
            record = new GameRecord(gameId, puzzleId, moves, score, bonus,
                    time, date);
        } else {
            cursor.close();
            record = null;
        }
        return record;
    }

    /**
     * A positive result means this record is better: fewer pegs left, then, when bonus is set,
     * more bonus moves, then less time. With scores 1 and 3, other.score - score is 2. Any record
     * beats null.
     */
    public final int compareTo(GameRecord other, boolean bonus) {
        if (other == null) {
            return 1;
        }
        if (score != other.score) {
            return other.score - score;
        }
        if (bonus && bonusScore != other.bonusScore) {
            return bonusScore - other.bonusScore;
        }
        if (time != other.time) {
            return (int) (other.time - time);
        }
        return 0;
    }

    public final long getRowId() {
        return rowId;
    }

    public final void save(SQLiteDatabase db) {
        if (rowId <= 0) {
            final ContentValues cv = new ContentValues(10);
            cv.put("puzzle", puzzleId);
            cv.put("moves", encodeMoves());
            cv.put("score", score);
            cv.put("bonus_score", bonusScore);
            cv.put("time", time);
            cv.put("date", date);
            // insert returns -1 on failure, which leaves rowId non-positive, so a later save tries
            // again.
            rowId = db.insert("games", null, cv);
        }
    }

    public final long getPuzzleId() {
        return puzzleId;
    }

    public final Triple[] getMoves() {
        return moves;
    }

    public final int getScore() {
        return score;
    }

    public final int getBonusScore() {
        return bonusScore;
    }

    public final long getTime() {
        return time;
    }

    public final long getDate() {
        return date;
    }

    public final String encodeMoves() {
        String buffer = "";
        for (int i = 0; i < moves.length; ++i) {
            buffer += moves[i].toCode();
        }
        return buffer;
    }
}

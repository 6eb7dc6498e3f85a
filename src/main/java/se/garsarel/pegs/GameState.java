package se.garsarel.pegs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A game played on a puzzle, together with its timer and the best result
 * recorded for it.
 * 
 */
public final class GameState extends Game {
    private final Puzzle puzzle;
    private GameRecord bestRecord;
    private final Stopwatch timer;

    /**
     * Constructor
     * 
     * @param id
     *            Puzzle ID
     */
    public GameState(long id) {
        // Needs the catalog that Pegs.onCreate sets.
        this(Pegs.getCatalog().findPuzzle(id));
    }

    /**
     * Constructor. Given only a recorded game, a playable game is
     * constructed.
     * 
     * @param record
     *            Recorded game
     */
    public GameState(GameRecord record) {
        this(Pegs.getCatalog().findPuzzle(record.getPuzzleId()),
                record.getMoves(), record.getTime(), record);
        // The constructor replays every recorded move. Rewinding to 0 lets redo step through the
        // record.
        seekTo(0);
    }

    /**
     * Constructor. Given only a puzzle, a new game is started.
     * 
     * @param puzzle
     *            Puzzle
     */
    public GameState(Puzzle puzzle) {
        this(puzzle, null, 0, null);
    }

    /**
     * Constructor. Given an existing game and its best record, a saved game
     * can be reconstructed.
     * 
     * @param puzzle
     *            Puzzle
     * @param triples
     *            Moves made
     * @param time
     *            Elapsed time
     * @param best
     *            Best record
     */
    private GameState(Puzzle puzzle, Triple[] triples, long time,
            GameRecord best) {
        super(puzzle, triples);
        this.puzzle = puzzle;
        timer = new Stopwatch(time);
        bestRecord = best;
        // The timer starts only if the replayed moves leave the game in play.
        updateTimerState();
    }

    /**
     * Decode and create a new game state from a previously encoded string.
     * 
     * @param format
     *            Encoded state
     * @return Game state
     */
    public static GameState parse(String format) {
        if (format == null) {
            return null;
        }
        try {
            // Two characters per byte, each holding a nibble offset from 'a'. For example, 0x3C is
            // "dm". A trailing odd character is ignored, and any failure returns null.
            final byte[] data = new byte[format.length() / 2];
            for (int i = 0; i < data.length; ++i) {
                data[i] = (byte) ((format.charAt(i * 2) - 'a') * 16);
                data[i] += format.charAt(i * 2 + 1) - 'a';
            }
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                    data);
            final DataInputStream in = new DataInputStream(byteArrayInputStream);
            final long puzzleId = in.readLong();
            final String moves = in.readUTF();
            final int movesMade = in.readInt();
            final long time = in.readLong();
            final int score = in.readInt();
            final int bonus = in.readInt();
            final Puzzle puzzle = Pegs.getCatalog().findPuzzle(puzzleId);
            final GameRecord best = new GameRecord(0, puzzleId, moves, score,
                    bonus, 0, 0);
            // The moves are replayed and then rewound to movesMade.
            final GameState gameState = new GameState(puzzle, best.getMoves(),
                    time, best);
            gameState.seekTo(movesMade);
            return gameState;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Perform a move and, when the game is over, save the result if it
     * improves on the best record.
     * 
     * @param triple
     *            Move description
     */
    @Override
    public final void addMove(Triple triple) {
        super.addMove(triple);
        // Game's constructor calls this override before timer is assigned. The null check
        // therefore skips timer and record handling while the initial moves are replayed.
        if (timer != null) {
            updateTimerState();
            if (isGameOver()) {
                final GameRecord record = new GameRecord(this);
                // A positive compareTo means a better result. bestRecord changes only when the new
                // result ranks better both with and without bonus, but a result better in either
                // ranking is saved.
                final boolean betterScore = record.compareTo(bestRecord, false) > 0;
                final boolean betterWithBonus = record.compareTo(bestRecord, true) > 0;
                if (betterScore && betterWithBonus) {
                    bestRecord = record;
                }
                if (betterScore || betterWithBonus) {
                    final SaveTask task = new SaveTask(puzzle);
                    task.execute(record);
                }
            }
        }
    }

    public final Puzzle getPuzzle() {
        return puzzle;
    }

    public final Stopwatch getTimer() {
        return timer;
    }

    public final long getElapsedTime() {
        return timer.getElapsed();
    }

    /**
     * Start the timer if a game is running, stop it otherwise.
     */
    public final void updateTimerState() {
        if (isPlaying()) {
            timer.start();
        } else {
            timer.stop();
        }
    }

    public final void stopTimer() {
        timer.stop();
    }

    public final String serialize() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(
                    byteArrayOutputStream);
            out.writeLong(puzzle.getId());
            final GameRecord current = new GameRecord(this);
            out.writeUTF(current.encodeMoves());
            out.writeInt(getMovesMade());
            out.writeLong(current.getTime());
            if (bestRecord == null) {
                // Without a best record, 1000 is stored as the score, so any real game compares
                // better on score.
                out.writeInt(1000);
                out.writeInt(0);
            } else {
                out.writeInt(bestRecord.getScore());
                out.writeInt(bestRecord.getBonusScore());
            }
            byteArrayOutputStream.close();
            final byte[] data = byteArrayOutputStream.toByteArray();
            String format = "";
            for (int i = 0; i < data.length; ++i) {
                format += (char) ((data[i] & 0xff) / 16 + 'a');
                format += (char) ((data[i] & 0xf) + 'a');
            }
            return format;
        } catch (Exception e) {
            return null;
        }
    }
}

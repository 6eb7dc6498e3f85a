package se.garsarel.pegs;

/**
 * A game on a pegboard, keeping the moves made as well as the moves that can
 * be redone after stepping back.
 * 
 */
public class Game extends Board {

    /**
     * Sized to the starting peg count. Every move removes a peg, so the moves never exceed it.
     */
    private final Triple[] moves;
    private int totalMoves;
    private int movesMade;
    private boolean playing;

    public Game(Board pegBoard, Triple[] moves) {
        this(pegBoard, moves, moves == null ? 0 : moves.length);
    }

    private Game(Board board, Triple[] triples, int moveLength) {
        super(board);
        playing = false;
        totalMoves = 0;
        movesMade = 0;
        moves = new Triple[countPegs()];
        for (int i = 0; i < moveLength; ++i) {
            // Initial moves go through addMove, so any invalid move throws
            // IllegalArgumentException.
            addMove(triples[i]);
        }
    }

    public void addMove(Triple triple) {
        if (!isValidMove(triple)) {
            throw new IllegalArgumentException();
        }
        // Making a new move drops any redo history beyond this point.
        moves[movesMade++] = triple;
        totalMoves = movesMade;
        applyMove(triple.getFirst(), triple.getSecond(),
                triple.getThird());
        // playing changes only here. undoMove, redoMove and seekTo leave it as it is.
        playing = !isGameOver();
    }

    public final boolean isValidMove(Triple triple) {
        if (triple == null) {
            return false;
        }
        return canMove(triple.getFirst(), triple.getSecond(),
                triple.getThird());
    }

    public final Triple getMove(int offset) {
        if (offset < 0 || offset >= totalMoves) {
            return null;
        }
        return moves[offset];
    }

    /**
     * Evaluate the last move made and compare to a Triple.
     * 
     * @param triple
     *            Position to test
     * @return Last move
     */
    public final boolean isLastMove(Triple triple) {
        return movesMade > 0 && moves[movesMade - 1].equals(triple);
    }

    public final void seekTo(int position) {
        if (position < 0 || position > totalMoves) {
            throw new IllegalArgumentException();
        }
        // Rewinds or replays one move at a time. Entries in moves are kept, so redo can replay
        // them.
        while (position < movesMade) {
            undoMove();
        }
        while (position > movesMade) {
            redoMove();
        }
    }

    /**
     * Evaluate the next move to be made.
     * 
     * @param triple
     *            Position to test
     * @return Next move
     */
    public final boolean isNextMove(Triple triple) {
        return movesMade < totalMoves && moves[movesMade].equals(triple);
    }

    public final int getMovesMade() {
        return movesMade;
    }

    public final int getTotalMoves() {
        return totalMoves;
    }

    /**
     * Get the score of the game, the number of pegs left on the board.
     * 
     * @return Game score
     */
    public final int getScore() {
        return countPegs();
    }

    /**
     * Count the moves made that start where the previous move ended.
     * 
     * @return Bonus count
     */
    public final int getBonus() {
        int bonus = 0;
        for (int i = 1; i < movesMade; ++i) {
            final Triple prev = moves[i - 1];
            // The end point of the previous jump is its start plus twice its offset. For example,
            // (3, 1) with offset (1, 0) ends at (5, 1).
            final int endX = prev.getFirst() + getDx(prev.getThird()) * 2;
            final int endY = prev.getSecond() + getDy(prev.getThird()) * 2;
            if (endX == moves[i].getFirst() && endY == moves[i].getSecond()) {
                ++bonus;
            }
        }
        return bonus;
    }

    public final boolean isPlaying() {
        return playing;
    }

    protected final boolean isGameOver() {
        // The game is over when no peg has any valid move, including the (0, 0) removal.
        for (int y = 0; y < getHeight(); ++y) {
            for (int x = 0; x < getWidth(); ++x) {
                for (int d = 0; d < getDirectionCount(); ++d) {
                    if (canMove(x, y, d)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public final void undoMove() {
        if (movesMade == 0) {
            throw new IllegalStateException();
        }
        Triple triple = moves[--movesMade];
        revertMove(triple.getFirst(), triple.getSecond(),
                triple.getThird());
    }

    public final void redoMove() {
        if (movesMade == totalMoves) {
            throw new IllegalStateException();
        }
        Triple triple = moves[movesMade++];
        applyMove(triple.getFirst(), triple.getSecond(),
                triple.getThird());
    }
}

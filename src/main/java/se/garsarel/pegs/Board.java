package se.garsarel.pegs;

/**
 * A pegboard is a grid of cells, each holding one of three values:
 * <ol>
 * <li>{@code 0}, outside the board.</li>
 * <li>{@code 1}, an empty hole.</li>
 * <li>{@code 2}, a peg.</li>
 * </ol>
 * Every cell is indexed by its x-axis and y-axis position. A move is given by
 * a position and a direction, whose offsets depend on the shape of the board.
 */
public class Board {
    /** Shape of board */
    private final int shape;
    /**
     * Row-major storage: the cell (x, y) is at y * width + x.
     */
    private final byte[] cells;
    private final int width;
    private final int height;

    /**
     * One row per shape value. Shape 0 has four directions and shape 1 has six, and each row ends
     * with a (0, 0) entry. Any other shape value fails on array access.
     */
    private static final int[][] directionX = { { 1, 0, -1, 0, 0 },
            { 2, 1, -1, -2, -1, 1, 0 } };
    private static final int[][] directionY = { { 0, 1, 0, -1, 0 },
            { 0, 1, 1, 0, -1, -1, 0 } };

    protected Board(int shape, int width, int height) {
        this(shape, width, height, null);
    }

    /**
     * Copies the first width * height cells when they are given. Null gives all 0, meaning outside
     * the board.
     */
    private Board(int shape, int width, int height, byte[] cells) {
        this.shape = shape;
        this.width = width;
        this.height = height;
        final int size = this.height * this.width;
        this.cells = new byte[size];
        for (int i = 0; i < size; ++i) {
            if (cells == null) {
                this.cells[i] = 0;
            } else {
                this.cells[i] = cells[i];
            }
        }
    }

    public Board(Board board) {
        this(board.shape, board.width, board.height, board.cells);
    }

    private int countHoles() {
        int count = 0;
        for (int i = 0; i < width * height; ++i) {
            if (cells[i] == 1) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Get the shape of this board.
     * 
     * @return Shape of board
     */
    public final int getShape() {
        return shape;
    }

    protected final int getDx(int direction) {
        return directionX[shape][direction];
    }

    /**
     * Get the contents of a cell in the pegboard. If the cell position is out
     * of bounds, {@code 0} is returned.
     * 
     * @param x
     *            x-axis position
     * @param y
     *            y-axis position
     * @return Cell value
     */
    public final int getCell(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height) {
            return 0;
        }
        return cells[y * width + x];
    }

    /**
     * Called by subclass to set the value of a field.
     * 
     * @param x
     *            x-axis position
     * @param y
     *            y-axis position
     * @param value
     *            Cell value
     */
    protected final void setCell(int x, int y, int value) {
        if (x < 0 || x >= width || y < 0 || y >= height) {
            throw new IllegalArgumentException();
        }
        cells[y * width + x] = (byte) value;
    }

    /**
     * Get pegboard width.
     * 
     * @return Width
     */
    public final int getWidth() {
        return width;
    }

    protected final int getDy(int direction) {
        return directionY[shape][direction];
    }

    /**
     * Test whether there can be such a move made from a specific field.
     * 
     * @param x
     *            x-axis position
     * @param y
     *            y-axis position
     * @param direction
     *            Peg direction
     * @return Move ability
     */
    protected final boolean canMove(int x, int y, int direction) {
        final int dx = getDx(direction);
        final int dy = getDy(direction);
        if (getCell(x, y) != 2) {
            return false;
        }
        // The (0, 0) direction lets any peg be removed in place, but only on a board with no empty
        // holes. Cells outside the bounds read as 0, so a jump off the board fails.
        if (dx == 0 && dy == 0 && countHoles() == 0) {
            return true;
        }
        return getCell(x + dx, y + dy) == 2
                && getCell(x + dx * 2, y + dy * 2) == 1;
    }

    /**
     * Get pegboard height.
     * 
     * @return Height
     */
    public final int getHeight() {
        return height;
    }

    /**
     * Mirrors canMove for a move played backwards. The (0, 0) direction applies only when
     * exactly one hole is left.
     */
    protected final boolean canMoveBack(int x, int y, int direction) {
        final int dx = getDx(direction);
        final int dy = getDy(direction);
        if (getCell(x, y) != 1) {
            return false;
        }
        if (dx == 0 && dy == 0 && countHoles() == 1) {
            return true;
        }
        return getCell(x + dx, y + dy) == 1
                && getCell(x + dx * 2, y + dy * 2) == 2;
    }

    /**
     * Count the cells holding a peg.
     * 
     * @return Peg count
     */
    public final int countPegs() {
        int count = 0;
        for (int i = 0; i < width * height; ++i) {
            if (cells[i] == 2) {
                ++count;
            }
        }
        return count;
    }

    /**
     * For the (0, 0) direction all three writes hit the same cell and the last one wins, leaving a
     * hole. Reordering the writes changes that result.
     */
    protected final void applyMove(int x, int y, int direction) {
        final int dx = getDx(direction);
        final int dy = getDy(direction);
        setCell(x + dx * 2, y + dy * 2, 2);
        setCell(x + dx, y + dy, 1);
        setCell(x, y, 1);
    }

    /**
     * Get the number of possible move directions originating from a field.
     * 
     * @return Direction count
     */
    public final int getDirectionCount() {
        return directionX[shape].length;
    }

    /**
     * Reverses applyMove. For (0, 0) the final write puts the peg back.
     */
    protected final void revertMove(int x, int y, int direction) {
        final int dx = getDx(direction);
        final int dy = getDy(direction);
        setCell(x + dx * 2, y + dy * 2, 1);
        setCell(x + dx, y + dy, 2);
        setCell(x, y, 2);
    }

    /**
     * Get a size-preserving scale on the x axis for transforming from
     * coordinates to drawing positions.
     * 
     * @return Scale
     */
    protected final float getXScale() {
        // With the x scale 0.5 and the y scale √3/2, every shape 1 offset has length 1. For
        // example, (1, 1) becomes (0.5, 0.866) and (2, 0) becomes (1, 0).
        return shape == 1 ? 0.5f : 1f;
    }

    /**
     * Get a size-preserving scale on the y axis for transforming from
     * coordinates to drawing positions.
     * 
     * @return Scale
     */
    protected final float getYScale() {
        return shape == 1 ? 0.8660254f : 1f;
    }

    /**
     * Generate a hash code of shape, size and cells using an LCG algorithm.
     * 
     * @return Hash code
     */
    public final long getHash() {
        // Arithmetic wraps modulo 2^64. Values are folded in order (shape, width, height, then
        // cells), so any change to one of them changes the input to every later step.
        long acc = shape;
        acc = acc * 6364136223846793005L + 1442695040888963407L + width;
        acc = acc * 6364136223846793005L + 1442695040888963407L + height;
        for (int i = 0; i < width * height; ++i) {
            acc = acc * 6364136223846793005L + 1442695040888963407L + cells[i];
        }
        return acc;
    }
}

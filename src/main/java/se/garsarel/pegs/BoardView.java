/*
 * Draws a peg board in two cached layers. updateLayout fits the cells to the view and paints the
 * board outline and holes into boardBitmap; renderBoard then copies that into piecesBitmap and
 * draws each cell's peg and dots on top. Later cursor, hint or focus changes go through
 * refreshCells, which compares each cell's wanted flags with those stored in shownBoard and
 * repaints only the cells that differ. onDraw just blits piecesBitmap. Layout needs both a board
 * from setBoard and bitmaps from onSizeChanged, and whichever arrives last triggers the first full
 * render.
 */
package se.garsarel.pegs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class BoardView extends View
{
    /**
     * The paints and shaders are static and built once by the first constructor, so all instances
     * share them, including the local matrix set on a shader just before each peg is drawn.
     */
    private static Paint boardPaint = null;
    private static Paint holePaint;
    private static Paint outlinePaint;
    private static Paint pegPaint;
    private static Shader pegShader;
    private static Paint highlightPaint;
    private static Shader highlightShader;
    private Board board = null;
    private int cursorX = -1, cursorY = -1;
    private Triple hint = null;
    private float cellSize = 1.0f, cellWidth = 1.0f, cellHeight = 1.0f;
    private float offsetX = 0.0f, offsetY = 0.0f;
    /**
     * Holds the board background without pegs; refreshCells copies patches of it to erase a cell
     * before redrawing it.
     */
    private Bitmap boardBitmap = null;
    private Bitmap piecesBitmap = null;
    /**
     * Stores the flags each cell was last drawn with, not the game state.
     */
    private Board shownBoard = null;
    private final Matrix matrix = new Matrix();
    private final Path path = new Path();

    private final Paint dotPaint = new Paint();
    private final Rect dirtyRect = new Rect();

    public BoardView(Context context, AttributeSet as)
    {
        super(context, as);

        if (boardPaint == null)
        {
            boardPaint = new Paint();
            boardPaint.setAntiAlias(true);
            boardPaint.setStyle(Paint.Style.FILL);

            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.brushed);
            boardPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));

            holePaint = new Paint();
            holePaint.setAntiAlias(true);
            holePaint.setStyle(Paint.Style.FILL);
            holePaint.setColor(0xff000000);

            outlinePaint = new Paint();
            outlinePaint.setAntiAlias(true);
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setColor(0xff555555);

            pegPaint = new Paint();
            pegPaint.setAntiAlias(true);
            pegPaint.setDither(true);
            pegPaint.setStyle(Paint.Style.FILL);
            // The gradient is defined in units of one cell around the origin, with its centre
            // slightly above it; drawCell maps it onto each peg with a local matrix.
            pegShader = new RadialGradient(0.0f, -0.15f, 0.5f, 0xffff7777, 0xff660000, Shader.TileMode.CLAMP);
            pegPaint.setShader(pegShader);

            highlightPaint = new Paint();
            highlightPaint.setAntiAlias(true);
            highlightPaint.setDither(true);
            highlightPaint.setStyle(Paint.Style.FILL);
            highlightShader = new RadialGradient(0.0f, -0.15f, 0.5f, 0xffeeee99, 0xff881100, Shader.TileMode.CLAMP);
            highlightPaint.setShader(highlightShader);
        }
    }

    private void drawCell(Canvas canvas, int cellX, int cellY, int flags)
    {
        float x = toScreenX(cellX), y = toScreenY(cellY);

        // Content 2 draws a peg, using the highlight colours when cursor bit 4 is set.
        if ((flags & 3) == 2)
        {
            // Translate then scale, so the unit-sized gradient follows a peg at (x, y) of size
            // cellSize.
            matrix.setTranslate(x, y);
            matrix.preScale(cellSize, cellSize);

            if ((flags & 4) != 0)
            {
                highlightShader.setLocalMatrix(matrix);
                canvas.drawCircle(x, y, cellSize * 0.35f, highlightPaint);
            }
            else
            {
                pegShader.setLocalMatrix(matrix);
                canvas.drawCircle(x, y, cellSize * 0.35f, pegPaint);
            }
        }
        // Bits 8 or 16 mark the hint ends with a small dot. It is light grey on content 1, where
        // it sits over the black hole, and dark grey otherwise.
        if ((flags & 24) != 0)
        {
            dotPaint.setAntiAlias(true);
            dotPaint.setStyle(Paint.Style.FILL);

            if ((flags & 3) == 1)
                dotPaint.setColor(0xffbbbbbb);
            else
                dotPaint.setColor(0xff222222);

            canvas.drawCircle(x, y, cellSize * 0.06f, dotPaint);
        }
    }

    // Cell content plus 4 for the focused cursor, 8 for the hint's start and 16 for its target
    private int cellFlags(int x, int y)
    {
        int flags = board.getCell(x, y);
        if (x == cursorX && y == cursorY && isFocused()) flags |= 4;

        if (hint != null && x == hint.getFirst() && y == hint.getSecond()) flags |= 8;

        return (hint != null
                && x == hint.getFirst() + 2*board.getDx(hint.getThird())
                && y == hint.getSecond() + 2*board.getDy(hint.getThird())) ? flags | 16 : flags;
    }

    private void renderBoard()
    {
        // Rebuilds the whole top layer and records every cell's flags, so that refreshCells starts
        // from a matching state.
        piecesBitmap.eraseColor(0);
        Canvas canvas = new Canvas(piecesBitmap);
        canvas.drawBitmap(boardBitmap, 0.0f, 0.0f, null);

        for (int y = 0; y < board.getHeight(); y++) for (int x = 0; x < board.getWidth(); x++)
        {
            int flags = cellFlags(x, y);
            drawCell(canvas, x, y, flags);
            shownBoard.setCell(x, y, flags);
        }
    }

    private void updateLayout()
    {
        if (boardBitmap == null || board == null) return;

        // Each span runs between the first and last cell centres, in cell units. The 1.5 added
        // below leaves three quarters of a cell of margin on each side. A 7 by 7 board with scale
        // 1 in a 480 by 800 view gives min(480/7.5, 800/7.5) = 64 and offsetX = (480 - 384)/2 =
        // 48.
        float total_x = (board.getWidth() - 1) * board.getXScale();
        float total_y = (board.getHeight() - 1) * board.getYScale();
        cellSize = Math.min(getWidth() / (total_x + 1.5f), getHeight() / (total_y + 1.5f));
        cellWidth = cellSize * board.getXScale();
        cellHeight = cellSize * board.getYScale();
        offsetX = (getWidth() - total_x * cellSize)*0.5f;
        offsetY = (getHeight() - total_y * cellSize)*0.5f;

        boardBitmap.eraseColor(0);
        Path outlinePath = new OutlinePath(board);
        Canvas canvas = new Canvas(boardBitmap);
        outlinePaint.setStrokeWidth(0.06f * cellSize);
        // The outline path is scaled by cellSize and then shifted by the offsets to land on
        // screen.
        matrix.setScale(cellSize, cellSize);
        matrix.postTranslate(offsetX, offsetY);
        outlinePath.transform(matrix, path);
        canvas.drawPath(path, boardPaint);
        canvas.drawPath(path, outlinePaint);
        final float RADIUS = 0.43f;

        for (int row = 0; row < board.getHeight(); row++)
        {
            for (int column = 0; column < board.getWidth(); column++)
            {
                // Only cells with nonzero content get a hole.
                if (board.getCell(column, row) != 0)
                {
                    float screenX = toScreenX(column);
                    float screenY = toScreenY(row);
                    canvas.drawCircle(screenX, screenY, cellSize * RADIUS, holePaint);
                    canvas.drawCircle(screenX, screenY, cellSize * RADIUS, outlinePaint);
                }
            }
        }

        renderBoard();
        invalidate();
    }

    protected final float toScreenX(float x) { return offsetX + cellWidth * x; }
    protected final float toScreenY(float y) { return offsetY + cellHeight * y; }

    public final void setCursor(int x, int y)
    {
        // The same position needs no repaint.
        if (cursorX == x && cursorY == y) return;
        cursorX = x;
        cursorY = y;
        refreshCells();
    }

    public void setBoard(Board newBoard)
    {
        board = newBoard;
        // A new board clears the cursor and the hint. shownBoard starts as a copy so that its size
        // matches; renderBoard then fills it with flags.
        cursorX = -1;
        cursorY = -1;
        hint = null;
        shownBoard = new Board(newBoard);
        updateLayout();
    }

    public final void setHint(Triple newHint)
    {
        // Compares by reference, so an equal but new Triple still triggers a refresh.
        if (hint == newHint) return;
        hint = newHint;
        refreshCells();
    }

    protected final float getCellSize()
    {
        return cellSize;
    }

    public final Board getBoard()
    {
        return board;
    }

    public final int getCursorX()
    {
        return cursorX;
    }

    public final int getCursorY()
    {
        return cursorY;
    }

    public final void refreshCells()
    {
        // Does nothing until both setBoard and onSizeChanged have run.
        if (board == null || piecesBitmap == null) return;
        Canvas canvas = new Canvas(piecesBitmap);

        for (int y = 0; y < board.getHeight(); y++) for (int x = 0; x < board.getWidth(); x++)
        {
            int wanted = cellFlags(x, y);
            if (wanted != shownBoard.getCell(x, y))
            {
                // The repaint square is one cellSize around the cell centre: a centre of 100 with
                // size 40 gives 80 to 120. The board patch is copied back first so that the old
                // peg vanishes.
                int x1 = (int) (toScreenX(x) - cellSize * 0.5f);
                int y1 = (int) (toScreenY(y) - cellSize * 0.5f);
                int x2 = (int) (toScreenX(x) + cellSize * 0.5f);
                int y2 = (int) (toScreenY(y) + cellSize * 0.5f);
                dirtyRect.set(x1, y1, x2, y2);
                canvas.drawBitmap(boardBitmap, dirtyRect, dirtyRect, null);
                drawCell(canvas, x, y, wanted);
                shownBoard.setCell(x, y, wanted);
                invalidate(x1, y1, x2, y2);
            }
        }
    }

    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (piecesBitmap != null) canvas.drawBitmap(piecesBitmap, 0.0f, 0.0f, null);
    }

    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);

        // The bitmaps are reallocated only when the size differs, but layout reruns on every call.
        if (boardBitmap == null || boardBitmap.getWidth() != newWidth || boardBitmap.getHeight() != newHeight)
        {
            boardBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            piecesBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        }

        updateLayout();
    }

    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
    {
        // The cursor bit depends on isFocused, so a focus change can alter which cells differ.
        refreshCells();
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }
}

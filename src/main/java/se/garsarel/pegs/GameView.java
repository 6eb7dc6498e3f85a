/*
 * Adds touch and key play on top of BoardView. A drag turns into a chain of jumps or jumps back,
 * chosen by trySnapMove and approved by MoveRules. Touch samples flow from onTouchEvent to
 * handleDragMove, which tries a step and then updates a rubber-band offset; each accepted step
 * re-anchors downX/downY on the landed cell and moves the cursor. A gesture that ends with no step
 * while still stretched reports a refusal and starts a decaying shake in onDraw. The D-pad moves a
 * separate ring, Enter jumps between cursor and ring, and showMessage overlays a pop-up shape for
 * about a second.
 */
package se.garsarel.pegs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Adds touch and key input. dragState is 0 after a touch-down, rises by one per accepted step, and
 * is -1 once the gesture has ended. ringX/ringY is the key cursor ring, kept apart from the
 * base cursor.
 */
public class GameView extends BoardView
{
    /**
     * downX/downY is the anchor that touch distance is measured from, touchX/touchY is the latest
     * sample, and dragX/dragY is the rubber-band offset applied to the whole board.
     */
    private float downX, downY, dragX, dragY, touchX, touchY;
    private long touchDuration;
    private int dragState;
    private int messageOuterColor, messageMiddleColor, messageFillColor;
    /**
     * The offset at release, which is the starting amplitude of the shake.
     */
    private float releaseX, releaseY;
    private MoveRules rules = null;
    private int ringX = -1, ringY = -1;
    /**
     * Zero means that no message, or no shake, is running.
     */
    private long messageStartTime = 0;
    private final Path messagePath = new Path();
    private long shakeStartTime = 0;

    private final Paint textPaint = new Paint();
    private final Path scratchPath = new Path();

    private final RectF bounds = new RectF();
    private final Matrix messageMatrix = new Matrix();

    /**
     * Returns the move whose doubled direction step leads from the first cell to the second, or
     * null when no direction fits.
     */
    private Triple findMoveAt(int fromX, int fromY, int toX, int toY)
    {
        for (int direction = 0; direction < getBoard().getDirectionCount(); direction++)
        {
            if (toX == fromX + 2*getBoard().getDx(direction) && toY == fromY + 2*getBoard().getDy(direction))
                return new Triple(fromX, fromY, direction);
        }
        return null;
    }

    private void setDragOffset(float dragX_, float dragY_)
    {
        if (dragX == dragX_ && dragY == dragY_) return;
        dragX = dragX_;
        dragY = dragY_;
        invalidate();
    }

    /**
     * Walks up to maxStep cells from the ring, skipping zero-content cells, and stops at the board
     * edge; returns whether the ring moved. From (3, 3) going left it checks (2, 3), then (1, 3),
     * then (0, 3).
     */
    private boolean stepCursor(int dx, int dy, int maxStep)
    {
        for (int step = 1; step <= maxStep; step++)
        {
            int x = ringX + step * dx, y = ringY + step * dy;

            if (x < 0 || x >= getBoard().getWidth() || y < 0 || y >= getBoard().getHeight())
                break;
            if (getBoard().getCell(x, y) != 0)
            {
                ringX = x;
                ringY = y;
                return true;
            }
        }

        return false;
    }

    private boolean trySnapMove(boolean isFinal)
    {
        final float k = 0.9f;
        // A candidate must score below 0.9 squared cell sizes, so a gesture far from any move
        // picks nothing.
        float lowestCost = k * getCellSize() * getCellSize();
        Triple bestJump = null;
        float lowestCostBack = k * getCellSize() * getCellSize();
        Triple bestJumpBack = null;
        // When not final, the last direction index is left out.
        int dirCount = getBoard().getDirectionCount() - (isFinal ? 0 : 1);

        for (int y = 0; y < getBoard().getHeight(); y++) for (int x = 0; x < getBoard().getWidth(); x++)
        {
            for (int d = 0; d < dirCount; d++)
            {
                int fw = x + 2*getBoard().getDx(d);
                int fh = y + 2*getBoard().getDy(d);
                // Each score starts at the running minimum, so writing cost back below keeps
                // lowestCost as the best found so far.
                float cost = lowestCost;
                float costBack = lowestCostBack;

                // The first step may start anywhere; after that, a forward jump must start at the
                // cursor, where the previous step landed.
                if ((dragState == 0 || (x == getCursorX() && y == getCursorY()))
                        && getBoard().canMove(x, y, d))
                {
                    cost = alignmentCost(x, y, fw, fh);
                    if (cost < lowestCost) bestJump = new Triple(x, y, d);
                    else cost = lowestCost;
                }
                // A jump back is scored from its landing cell to its start, and after the first
                // step it must end at the cursor.
                if ((dragState == 0 || (fw == getCursorX() && fh == getCursorY()))
                        && getBoard().canMoveBack(x, y, d))
                {
                    costBack = alignmentCost(fw, fh, x, y);
                    if (costBack < lowestCostBack)
                    {
                        bestJumpBack = new Triple(x, y, d);
                        lowestCostBack = costBack;
                    }
                }
                lowestCost = cost;
            }
        }

        // The kind with the lower cost is tried first. If the rules refuse it, the other kind is
        // tried. Ties go to tryJumpBack.
        return lowestCost < lowestCostBack
                ? (tryJump(bestJump)    || tryJumpBack(bestJumpBack))
                : (tryJumpBack(bestJumpBack) || tryJump(bestJump));
    }

    /**
     * Sums the squared distances from the move's start to the down point and from its end to the
     * touch. Returns 1e9 when the gesture is more than 30 degrees off (cos 0.866). Before the
     * finger moves, the root is 0, cosine is NaN, and the test lets it through.
     */
    private float alignmentCost(int fromX, int fromY, int toX, int toY)
    {
        if (fromX != toX || fromY != toY)
        {
            float a = toScreenX(toX) - toScreenX(fromX);
            float b = toScreenY(toY) - toScreenY(fromY);
            float c = touchX - downX;
            float d = touchY - downY;
            float cosine = (a*c + b*d)/FloatMath.sqrt((a*a + b*b)*(c*c + d*d));
            if (cosine < 0.866f) return 1e9f;
        }

        float x = toScreenX(fromX) - downX;
        float y = toScreenY(fromY) - downY;
        float x_ = toScreenX(toX) - touchX;
        float y_ = toScreenY(toY) - touchY;

        return x*x + y*y + x_*x_ + y_*y_;
    }

    private boolean tryJump(Triple jump)
    {
        // MoveRules decides, given how many steps this gesture has already made.
        if (jump == null || !rules.tryMove(jump, dragState)) return false;

        int x = jump.getFirst() + 2*getBoard().getDx(jump.getThird()),
                y = jump.getSecond() + 2*getBoard().getDy(jump.getThird());
        // Moving the anchor to the landed cell makes the next step measured from there.
        downX = toScreenX(x);
        downY = toScreenY(y);
        setCursor(x, y);
        dragState++;
        return true;
    }

    private boolean tryJumpBack(Triple move)
    {
        if (move == null || !rules.tryMoveBack(move, dragState)) return false;

        // For a jump back, the cursor goes to the move's first cell, where the peg returns.
        int x = move.getFirst(), y = move.getSecond();
        downX = toScreenX(x);
        downY = toScreenY(y);
        setCursor(x, y);
        dragState++;
        return true;
    }

    private float updateDragOffset()
    {
        float dx = (touchX - downX);
        float dy = (touchY - downY);
        // The distance is in cells. Only before any step and beyond two cells is the board pulled
        // toward the finger, by 0.5*(1 - e^-(d - 2)) cells, which approaches half a cell: d = 3
        // gives about 0.32 cells.
        float dragDistance = FloatMath.sqrt(dx*dx + dy*dy)/getCellSize();

        if (dragState != 0 || dragDistance <= 2.0f)
        {
            setDragOffset(0.0f, 0.0f);
        }
        else
        {
            float f = 0.5f / dragDistance * (float) (1.0 - Math.exp(-1.0 * (dragDistance - 2.0f)));
            setDragOffset(dx * f, dy * f);
        }

        return dragDistance;
    }

    private void endDrag()
    {
        updateDragOffset();
        // A nonzero offset means the gesture stretched without a move, so the refusal is reported
        // and the shake starts from that offset.
        if (dragX != 0.0f || dragY != 0.0f)
        {
            rules.moveRefused();
            shakeStartTime = SystemClock.uptimeMillis();
            releaseX = dragX;
            releaseY = dragY;
            dragX = 0.0f;
            dragY = 0.0f;
            invalidate();
        }
        // Setting -1 makes handleDragMove ignore samples until the next touch-down.
        dragState = -1;
    }

    private void dragStep()
    {
        float distance = updateDragOffset();

        // Stretching past four cells with no step ends the gesture.
        if (dragState == 0 && distance > 4.0)
            endDrag();
    }

    private void handleDragMove()
    {
        if (dragState < 0) return;
        trySnapMove(false);
        dragStep();
    }

    public final void showMessage(int number)
    {
        // Number 1 uses a fixed polygon, and other numbers use their digits at text size 100.
        // onDraw centres and scales both, so these units only set proportions.
        if (number == 1)
        {
            messagePath.reset();
            messagePath.moveTo(63.0f, -5.5f);
            messagePath.lineTo(68.5f, 0.0f);
            messagePath.lineTo(18.0f, 50.5f);
            messagePath.lineTo(-5.5f, 27.0f);
            messagePath.lineTo(0.0f, 21.5f);
            messagePath.lineTo(18.0f, 39.5f);
            messagePath.close();
            messageOuterColor = 0xff337711;
            messageMiddleColor = 0xffdddddd;
            messageFillColor = 0xff66aa22;
        }
        else
        {
            String text = String.valueOf(number);
            textPaint.setTextSize(100.0f);
            textPaint.getTextPath(text, 0, text.length(), 0.0f, 0.0f, messagePath);
            messagePath.close();
            messageOuterColor = 0xff183b88;
            messageMiddleColor = 0xffdddddd;
            messageFillColor = 0xff2a7fcc;
        }
        messageStartTime = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    public final void setBoard(Board newBoard)
    {
        super.setBoard(newBoard);
        // The ring starts in the middle, moves to the first hole below, then to the first hole
        // above that. On a 7 by 7 board, starting at (3, 3), it finds (3, 4) and then (3, 3) when
        // those cells hold holes.
        ringX = newBoard.getWidth()/2;
        ringY = newBoard.getHeight()/2;

        stepCursor(0, 1, 100);
        stepCursor(0, -1, 100);
    }

    public final void setRules(MoveRules rules_) { rules = rules_; }

    public GameView(Context context, AttributeSet as)
    {
        super(context, as);

        setFocusable(true);
    }

    protected void onDraw(Canvas canvas)
    {
        canvas.save();
        if (shakeStartTime != 0)
        {
            long now = SystemClock.uptimeMillis();
            long shakePeriod = now - shakeStartTime;
            // Within 200 ms the offset is the release offset times -sin(1.5a)e^(-0.5a), where a =
            // 2πt/200. It starts at rest, swings through one and a half cycles while decaying, and
            // redraws each frame.
            if (shakePeriod > 200)
            {
                shakeStartTime = 0;
            }
            else
            {
                double twoPi = 2*Math.PI;
                double args = shakePeriod * twoPi/200.0;
                float f = (float) (-1.0 * Math.sin(1.5*args) * Math.exp(-0.5*args));
                canvas.translate(releaseX * f, releaseY * f);
                invalidate();
            }
        }
        else
            canvas.translate(dragX, dragY);
        // The ring is drawn inside the translated canvas so it shakes with the board; the message
        // is drawn after restore and stays still.
        super.onDraw(canvas);

        if (ringX != -1 && ringY != -1 && isFocused())
        {
            textPaint.setAntiAlias(true);
            textPaint.setColor(0xff84cd23);
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth(0.1f * getCellSize());
            canvas.drawCircle(toScreenX(ringX), toScreenY(ringY), getCellSize() * 0.47f, textPaint);
        }
        canvas.restore();

        if (messageStartTime != 0)
        {
            long now = SystemClock.uptimeMillis();
            long elapsedMillis = now - messageStartTime;

            if (elapsedMillis > 1000)
            {
                messageStartTime = 0;
            }
            else
            {
                // The size follows the smaller view side: 480 gives 1.92. For the first 1300*0.362
                // ≈ 471 ms, the scale springs from half size toward full with a damped cosine.
                float scale = 0.004f * Math.min(getWidth(), getHeight());
                if (elapsedMillis < 1300 * 0.362)
                {
                    double scale2 = 1.0 - 0.5*Math.cos(elapsedMillis * 0.015) * Math.exp(elapsedMillis * -0.007);
                    scale *= scale2;
                }

                messagePath.computeBounds(bounds, false);
                // Centres the path bounds on the origin, scales them, then moves them to the view
                // centre.
                messageMatrix.setTranslate((bounds.left + bounds.right) * -0.5f,(bounds.top + bounds.bottom) * -0.5f);
                messageMatrix.postScale(scale, scale);
                messageMatrix.postTranslate(getWidth() * 0.5f, getHeight() * 0.5f);
                messagePath.computeBounds(bounds, false);
                scratchPath.rewind();
                scratchPath.addPath(messagePath, messageMatrix);
                textPaint.setAntiAlias(true);
                textPaint.setStrokeJoin(Paint.Join.ROUND);
                // A wide outer stroke, a narrower middle stroke and a fill drawn over both give a
                // two-tone border.
                textPaint.setColor(messageOuterColor);
                textPaint.setStyle(Paint.Style.STROKE);
                textPaint.setStrokeWidth(12.0f * scale);
                canvas.drawPath(scratchPath, textPaint);
                textPaint.setColor(messageMiddleColor);
                textPaint.setStyle(Paint.Style.STROKE);
                textPaint.setStrokeWidth(7.0f * scale);
                canvas.drawPath(scratchPath, textPaint);
                textPaint.setColor(messageFillColor);
                textPaint.setStyle(Paint.Style.FILL);
                canvas.drawPath(scratchPath, textPaint);

                // Redraws every frame while springing, then asks for one redraw near the 1000 ms
                // mark so that the message can be cleared.
                if (elapsedMillis < 1300 * 0.362)
                    invalidate();
                else
                    postInvalidateDelayed(1000 - elapsedMillis);
            }
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = false;
        if (getBoard() == null || rules == null) return false;

        final int MAX_SAFE_STEP_INTO_A_DEEP_HOLE = 100;
        // Gives -1 on even rows and +1 on odd ones. On shape 1 boards, up and down first try the
        // diagonal neighbour on that side, then the other diagonal, then straight.
        int rowParity = (ringY & 1) * 2 - 1;

        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
        {
            // Enter first tries a jump from the cursor to the ring, and failing that a jump back
            // from the ring to the cursor; either way the cursor then moves to the ring.
            Triple move = findMoveAt(getCursorX(), getCursorY(), ringX, ringY);
            if (!tryJump(move))
            {
                move = findMoveAt(ringX, ringY, getCursorX(), getCursorY());
                tryJumpBack(move);
            }

            setCursor(ringX, ringY);
            result = true;
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
        {
            result = stepCursor(-1, 0, MAX_SAFE_STEP_INTO_A_DEEP_HOLE);
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
        {
            result = stepCursor(1, 0, MAX_SAFE_STEP_INTO_A_DEEP_HOLE);
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
        {
            if (getBoard().getShape() == 1)
                result = stepCursor(rowParity, -1, 1)
                        || stepCursor(-rowParity, -1, 1)
                        || stepCursor(0, -1, MAX_SAFE_STEP_INTO_A_DEEP_HOLE);
            else
                result = stepCursor(0, -1, MAX_SAFE_STEP_INTO_A_DEEP_HOLE);
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
        {
            if (getBoard().getShape() == 1)
                result = stepCursor(rowParity, 1, 1)
                        || stepCursor(-rowParity, 1, 1)
                        || stepCursor(0, 1, MAX_SAFE_STEP_INTO_A_DEEP_HOLE);
            else
                result = stepCursor(0, 1, MAX_SAFE_STEP_INTO_A_DEEP_HOLE);
        }

        if (result) invalidate();

        return result;
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        if (getBoard() == null || rules == null) return false;

        boolean result = true;
        int historySize = event.getHistorySize();
        // Historical samples are handled before the current one, so a fast move does not skip a
        // step.
        for (int index = 0; index < historySize; index++)
        {
            touchX = event.getHistoricalX(index);
            touchY = event.getHistoricalY(index);
            handleDragMove();
        }
        touchX = event.getX();
        touchY = event.getY();

        touchDuration = event.getEventTime() - event.getDownTime();

        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            downX = touchX;
            downY = touchY;
            dragState = 0;
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            handleDragMove();
        }
        else if (event.getAction() == MotionEvent.ACTION_UP && dragState == 0)
        {
            // On a release with no step, velocity in pixels per second becomes momentum in cells
            // per second.
            float x = (touchX - downX)/(touchDuration * 0.001f);
            float y = (touchY - downY)/(touchDuration * 0.001f);
            float momentum = FloatMath.sqrt(x*x + y*y)/getCellSize();

            // A fling above 5 cells per second replays the gesture. The touch point advances half
            // a cell along the velocity each round, for (momentum - 5)/2.5 rounds, and stops once
            // a move lands or the drag ends. Momentum 10 gives two rounds.
            if (momentum > 5.0f)
            {
                for (float v = 0.0f; v < momentum - 5.0f; v += 2.5f)
                {
                    if (dragState < 0 || trySnapMove(true)) break;
                    dragStep();
                    touchX += 0.5f * x / momentum;
                    touchY += 0.5f * y / momentum;
                }
            }
            else
            {
                trySnapMove(true);
            }

            // The release ends the gesture, shaking the board if it was still stretched.
            endDrag();
        }

        return result;
    }
}

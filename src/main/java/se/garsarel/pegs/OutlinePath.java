package se.garsarel.pegs;

import android.graphics.Path;

/**
 * Closed outline traced around the board's nonzero cells, with rounded corners at each turn.
 */
public final class OutlinePath extends Path
{
  private final Board board;

  private int segment;

  private int cursorX, cursorY, direction;

  public OutlinePath(Board board)
  {
    super();

    this.board = board;
    segment = 0;

    // find first cell that SEEMS to be on the board edge (left to right)
    cursorX = 0;
    cursorY = 0;
    // Scans row 0 only, so row 0 must hold at least one nonzero cell.
    while (board.getCell(cursorX, cursorY) == 0)
      ++cursorX;

    // find starting direction - the first blocked direction
    for (direction = 0; !isBlocked(0); ++direction)
      ;

    int startX = cursorX;
    int startY = cursorY;
    int startDirection = direction;

    // Each direction step is one turn of this angle, e.g. a direction count of 5 gives 4
    // directions of π/2.
    final double angle = (2.0 * Math.PI) / (board.getDirectionCount() - 1);

    // The trace stops only when both position and heading return to the start, so passing a cell
    // again with another heading does not end it.
    do
    {
      // the idea here is to follow the edge, always turning to the left
      // at sharp corners or enclosed spaces, and to the right at inner
      // corners or outer little bumps or spurs

      if (isBlocked(-1))
      {
        // draw a sharp turn to the left

        addArc(0.23f, direction * angle, -1 * angle);

        // this step should move sideways, since we are going into a tight curve!!!
        // this is in anticipation of the change in direction
        step(-1, 1, true);
      }
      else
      {
        // on shape 0 boards, only turn when the diagonal cell ahead is empty
        int side = (direction + 3) % 4;
        if (!isBlocked(0)
            && (board.getShape() != 0
                || board.getCell(cursorX + board.getDx(direction) + board.getDx(side),
                    cursorY + board.getDy(direction) + board.getDy(side)) == 0))
        {
          // draw a smooth turn to the right

          addArc(0.25f, direction * angle, 1 * angle);

          // this step should move sideways, also because of the turn to the right

          step(1, 0, true);
        }
        else
          step(0, 1, true);
      }
    }
    while (cursorX != startX || cursorY != startY || direction != startDirection);

    // Joins the last arc's end back to the first moveTo point.
    close();
  }

  /**
   * Turns by dd and moves len cells; only apply=true moves the cursor. Returns the target cell's
   * value.
   */
  private int step(int dd, int len, boolean apply)
  {
    // change direction and try to increase the position counter
    int dn = board.getDirectionCount() - 1;
    // Adding dn keeps the index non-negative for dd = -1, e.g. direction 0 with dn 4 gives 3.
    int dir = (direction + dd + dn) % dn;
    int x = cursorX + (board.getDx(dir) * len);
    int y = cursorY + (board.getDy(dir) * len);

    if (apply)
    {
      direction = dir;
      cursorX = x;
      cursorY = y;
    }

    return board.getCell(x, y);
  }

  /**
   * Draws a rounded corner at the cursor cell, with the arc running rx either side of an offset
   * corner point.
   */
  private void addArc(float radius, double prevAngle, double currAngle)
  {
    double a = currAngle / 2;
    double b = prevAngle + a;
    double c = b + a;
    final double CORRECTION = 0.63f;
    // The offset grows as the turn sharpens, by 1/cos of half the turn.
    double w = CORRECTION / Math.cos(a);

    double midP = b;
    double cornerX = board.getXScale() * cursorX + w * Math.sin(midP);
    double cornerY = board.getYScale() * cursorY - w * Math.cos(midP);

    // abs keeps the tangent length positive for left turns, where the angle is negative.
    double rx = Math.abs(radius * Math.tan(a));
    double startX = cornerX - rx * Math.cos(prevAngle);
    double startY = cornerY - rx * Math.sin(prevAngle);
    double endX = cornerX + rx * Math.cos(c);
    double endY = cornerY + rx * Math.sin(c);

    // The first arc starts the contour; later arcs join the previous end with a straight line.
    if (segment == 0)
      moveTo((float) startX, (float) startY);
    else
      lineTo((float) startX, (float) startY);

    quadTo((float) cornerX, (float) cornerY, (float) endX, (float) endY);

    ++segment;
  }

  /**
   * True when the neighbour reached by turning dd is nonzero; the cursor does not move.
   */
  private boolean isBlocked(int dd)
  {
    return (step(dd, 1, false) != 0);
  }
}

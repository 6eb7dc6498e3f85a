package se.garsarel.pegs;

/**
 * Rules checked for each move of a gesture; count is the number of moves the gesture has made.
 */
public interface MoveRules {
    public void moveRefused();

    public boolean tryMove(Triple move, int count);

    public boolean tryMoveBack(Triple move, int count);
}

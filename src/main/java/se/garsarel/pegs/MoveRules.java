package se.garsarel.pegs;

/**
 * Rules checked for each move; isValidMove also receives the middle cell's value.
 */
public interface MoveRules {
    public void reset();

    public boolean isValidMove(Triple move, int middleValue);

    public boolean isMoveAllowed(Triple move, int playerOneValue);
}

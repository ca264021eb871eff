/*
 * Holds a game reference and a set of public analysis settings (depth, limit, status, threshold,
 * enabled) with read accessors; the score is the only value kept private that callers can both
 * read and set.
 */
package chess.engine;

import chess.engine.state.GameState;

public class Analysis {
    public GameState game;
    public int maxDepth = 64;
    public boolean enabled = true;
    public int limit = 100;
    public String status = "complete";
    public int threshold = 90;
    private int score = 0;
    private boolean done = false;
    public GameState getGame() {
        return game;
    }
    public int getLimit() {
        return limit;
    }
    public String getStatus() {
        return status;
    }
    public int getScore() {
        return score;
    }
    public int getMaxDepth() {
        return maxDepth;
    }
    public boolean isEnabled() {
        return enabled;
    }
    public boolean isDone() {
        return done;
    }
    public void setScore(int score) {
        this.score = score;
    }
}

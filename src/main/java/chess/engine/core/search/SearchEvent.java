package chess.engine.core.search;

/** Sent after each finished depth: the best move so far and its score in centipawns. */
public class SearchEvent {
    public final int depth;
    public final int score;
    public final int move;

    public SearchEvent(int depth, int score, int move) {
        this.depth = depth;
        this.score = score;
        this.move = move;
    }
}

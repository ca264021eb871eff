package chess.engine.core.search;

/** Limits of one search: depth in plies and time in milliseconds; 0 means no limit. */
public class SearchLimits {
    public int depth;
    public int time;
}

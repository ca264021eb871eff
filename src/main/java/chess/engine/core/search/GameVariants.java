package chess.engine.core.search;

/** Listener of the built-in search. */
public interface GameVariants {
    /** The chosen move and the expected reply (0 if none). */
    void onMoveFound(int move, int ponder);

    void onEngineEvent(SearchEvent event);
}

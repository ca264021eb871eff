package app.engine;

/** A game with an engine behind it: it also analyses, reporting each line to its listener. */
public interface ChessEngine extends Game {
    interface InfoListener {
        void onInfo(int depth, int score, double seconds, String pv);
    }

    default void quit() {
    }

    boolean startAnalise();
}

/*
 * Adapts a Draughts game to the ChessEngine interface, with an EngineSearch that computes moves. A
 * volatile searching flag, set and cleared under this object's lock, stops moves, position changes
 * and undo while a search or analysis runs. stop() clears the flags without taking the lock, so a
 * running search can be abandoned. Before each search the searcher is given the position, and a
 * found move is applied only if no stop came in meanwhile.
 */
package f.a.engine;

import app.engine.ChessEngine;
import app.engine.Game.GameState;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.ArraysKt;

import java.util.List;

public final class EngineGame implements ChessEngine {
    private final Draughts game;
    /**
     * Receives the position through setPosition and makeMove before each search or analysis.
     */
    private final EngineSearch searcher;
    private final GameVariants.Variant variant;
    private final int level;
    /**
     * True from the start of a search or analysis until it ends or stop() runs.
     */
    private volatile boolean searching;
    private volatile boolean analysing;

    public EngineGame(int level, GameVariants.Variant type, ChessEngine.InfoListener listener) {
        this.level = level;
        this.variant = type;
        game = new Draughts(type);
        searcher = new EngineSearch(level, type, listener);
    }

    private String think(boolean isLongTime, long time) {
        synchronized (this) {
            String[] moves = game.getPossibleMoves();
            // A concurrent second call, or a position with no possible moves, gets an empty
            // string.
            if (searching || moves.length == 0) {
                return "";
            }
            // a single legal move is played without searching
            if (moves.length == 1) {
                game.makeMove(ArraysKt.first(moves));
                return ArraysKt.first(moves);
            }
            // The flag is set inside the lock so that only one thread starts a search. The long
            // search itself runs outside the lock, so getters and stop() are not blocked
            // meanwhile.
            searching = true;
            Unit unit = Unit.INSTANCE;
        }

        // hand the searcher the base position and the moves played since, or the current position
        Pair<String, List<String>> nmove = game.getLastMoveNotation();

        // Stays null when no notation pair exists, which selects the fallback below.
        Unit unit = null;
        if (nmove != null) {
            searcher.setPosition(nmove.getFirst());
            for (String move : nmove.getSecond()) {
                searcher.makeMove(move);
            }
            unit = Unit.INSTANCE;
        }
        if (unit == null) {
            searcher.setPosition(game.getPosition());
        }

        String move = "";
        // True selects the searcher's long overload, as artificialIntelligence(long depth) does;
        // false passes the value on as an int time.
        if (isLongTime) {
            move = searcher.artificialIntelligence(time);
        }
        else {
            move = searcher.artificialIntelligence((int) time);
        }

        synchronized (this) {
            // stop() and resetGame() clear the flag during the search, and its move is dropped.
            boolean stopped = !searching;
            searching = false;
            // An empty or null result, or a move the game refuses, also gives an empty string.
            if (stopped || move == null || move.length() == 0 || !game.makeMove(move)) {
                return "";
            }
            unit = Unit.INSTANCE;
        }

        return move;
    }

    @Override
    public String artificialIntelligence(int time) {
        return think(false, time);
    }

    @Override
    public String artificialIntelligence(long depth) {
        return think(true, depth);
    }


    @Override
    public String[] getHistory() {
        synchronized (this) {
            return game.getHistory();
        }
    }

    @Override
    public String[] getLastMove() {
        synchronized (this) {
            return game.getLastMove();
        }
    }

    @Override
    public boolean getPlayer() {
        synchronized (this) {
            return game.getPlayer();
        }
    }

    @Override
    public String getPosition() {
        synchronized (this) {
            return game.getPosition();
        }
    }

    @Override
    public String[] getPossibleMoves() {
        synchronized (this) {
            return game.getPossibleMoves();
        }
    }

    @Override
    public String getStartPosition() {
        synchronized (this) {
            return game.getStartPosition();
        }
    }

    @Override
    public GameState getState() {
        synchronized (this) {
            return analysing ? GameState.ENGINE_ANALISE : game.getState();
        }
    }

    @Override
    public boolean makeMove(String move) {
        synchronized (this) {
            // Refused while a search runs, so the game cannot change under the searcher.
            return !searching && game.makeMove(move);
        }
    }

    @Override
    public void quit() {
        ChessEngine.super.quit();
    }

    @Override
    public void resetGame() {
        synchronized (this) {
            // Stopping first means any move the running search returns is dropped and not played
            // on the reset game.
            if (searching) {
                stop();
            }
            game.resetGame();
        }
    }

    @Override
    public boolean setPosition(String pos) {
        synchronized (this) {
            return !searching && game.setPosition(pos);
        }
    }

    @Override
    public boolean startAnalise() {
        synchronized (this) {
            if (searching || game.getPossibleMoves().length == 0) {
                return false;
            }
            searching = true;
            analysing = true;
            Unit unit = Unit.INSTANCE;
        }

        Pair<String, List<String>> nmove = game.getLastMoveNotation();

        Unit unit = null;
        if (nmove != null) {
            searcher.setPosition(nmove.getFirst());
            for (String move : nmove.getSecond()) {
                searcher.makeMove(move);
            }
            unit = Unit.INSTANCE;
        }
        if (unit == null) {
            searcher.setPosition(game.getPosition());
        }

        // wait until the analysis ends or stop() is called
        analysing = searcher.startAnalise();
        // Polls every 100 ms, and stop() clearing either flag ends the wait.
        while (analysing && searching) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // The analysis is stopped and the flags cleared, then the interrupt is passed on
                // unchecked, because the interface method declares no checked exception.
                stop();
                throw sneakyThrow(e);
            }
        }

        synchronized (this) {
            analysing = false;
            searching = false;
            unit = Unit.INSTANCE;
        }

        // Always false, whether the analysis ended by itself or was stopped.
        return false;
    }

    @Override
    public void stop() {
        // Not synchronized, so a getter holding the lock does not block it; the volatile flags
        // make the change visible to the waiting thread.
        searching = false;
        analysing = false;
        searcher.stop();
    }

    @Override
    public boolean undoMove() {
        synchronized (this) {
            return !searching && game.undoMove();
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the checked exception is thrown unchanged.
        // The RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}

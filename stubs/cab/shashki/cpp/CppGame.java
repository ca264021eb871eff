package cab.shashki.cpp;

import app.engine.ChessEngine;
import app.engine.Game;
import cab.shashki.app.service.EngineRegistry;
import f.a.engine.EngineSearch;

/**
 * Stand-in for the native draughts engine (libshashki.so, loaded by ReLinker in ShashkiApp), which
 * can't be had here. It plays on the project's own Java rules: every draughts kind goes to
 * app.checkers.engine.ChessEngine, the Russian 8x8 rules and search, the only 8x8 draughts rules
 * the project has in Java; so the other national rules (Brazilian, Pool, Checkers, Italian, Thai,
 * Czech, Portuguese, ..., and the Canadian and Turkish kinds too) are played by the Russian ones.
 * Reversi goes to the Reversi rules beside this class. Analysis searches a copy of the position with
 * f.a.engine.EngineSearch and reports each depth to the listener. The level and the native settings
 * (notation, randomization) have no counterpart in these rules: they are taken and change nothing.
 */
public class CppGame implements ChessEngine {
    private final Game rules;
    private final InfoListener listener;
    private EngineSearch analysis;

    private CppGame(Game rules, InfoListener listener) {
        this.rules = rules;
        this.listener = listener;
    }

    public static CppGame get(int id, int level, InfoListener listener) {
        return new CppGame(id == EngineRegistry.GameKind.Reversi.getId() ? new Reversi()
                : new app.checkers.engine.ChessEngine(16), listener);
    }

    public static void setKestoAlphaNotation(boolean enabled) {
    }

    public static void setThaiRandomization(boolean enabled) {
    }

    public static void setKestoRandomization(boolean enabled) {
    }

    public static void setCakeRandomization(boolean enabled) {
    }

    /** A search over the given game, whose positions end in the side to move (8x8 draughts, Reversi). */
    static EngineSearch search(Game game, InfoListener listener) {
        return new EngineSearch(game, null, listener) {
            @Override
            protected int evaluate(String position) {
                return material(position.substring(0, position.length() - 1));
            }
        };
    }

    @Override
    public synchronized boolean startAnalise() {
        Game copy = rules instanceof Reversi ? new Reversi() : new app.checkers.engine.ChessEngine(10);
        if (analysis != null || !copy.setPosition(rules.getPosition())) {
            return false;
        }
        analysis = search(copy, listener);
        return analysis.startAnalise();
    }

    @Override
    public void stop() {
        EngineSearch running = analysis;
        if (running != null) {
            running.stop();
        }
        analysis = null;
        rules.stop();
    }

    @Override
    public String artificialIntelligence(int depth) {
        return rules.artificialIntelligence(depth);
    }

    @Override
    public String artificialIntelligence(long timeMs) {
        return rules.artificialIntelligence(timeMs);
    }

    @Override
    public String[] getHistory() {
        return rules.getHistory();
    }

    @Override
    public String[] getLastMove() {
        return rules.getLastMove();
    }

    @Override
    public boolean getPlayer() {
        return rules.getPlayer();
    }

    @Override
    public String getPosition() {
        return rules.getPosition();
    }

    @Override
    public String[] getPossibleMoves() {
        return rules.getPossibleMoves();
    }

    @Override
    public String getStartPosition() {
        return rules.getStartPosition();
    }

    @Override
    public GameState getState() {
        return analysis != null ? GameState.ENGINE_ANALISE : rules.getState();
    }

    @Override
    public boolean makeMove(String move) {
        return analysis == null && rules.makeMove(move);
    }

    @Override
    public void resetGame() {
        stop();
        rules.resetGame();
    }

    @Override
    public boolean setPosition(String position) {
        return analysis == null && rules.setPosition(position);
    }

    @Override
    public boolean undoMove() {
        return analysis == null && rules.undoMove();
    }
}

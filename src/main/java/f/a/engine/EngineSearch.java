package f.a.engine;

import app.engine.ChessEngine;
import app.engine.Game;
import cab.shashki.app.service.EngineRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain alpha-beta search over the moves of a game's rules (the project's Draughts rules unless
 * another game is handed in), scoring material: a man 100, a king 300. The search plays on its own
 * game and takes every move back. Analysis deepens one ply at a time in a thread of its own and
 * reports each finished depth to the listener.
 */
public class EngineSearch {
    private static final int WIN = 100_000;
    private static final int MAX_DEPTH = 64;
    private final Game game;
    private final GameVariants.Variant variant;
    private final ChessEngine.InfoListener listener;
    private volatile boolean stopped;
    private boolean aborted;
    private long deadline;
    private Thread analysis;

    public EngineSearch(int level, GameVariants.Variant variant, ChessEngine.InfoListener listener) {
        this(new Draughts(variant), variant, listener);
    }

    public EngineSearch(Game game, GameVariants.Variant variant, ChessEngine.InfoListener listener) {
        this.game = game;
        this.variant = variant;
        this.listener = listener;
    }

    /** The variant of a 10x10 engine id (International to Breakthrough, in the enum's order), else null. */
    public static GameVariants.Variant byId(int id) {
        int index = id - EngineRegistry.GameKind.International.getId();
        return index >= 0 && index < GameVariants.Variant.values().length ? GameVariants.Variant.values()[index] : null;
    }

    public void setPosition(String position) {
        game.setPosition(position);
    }

    public void makeMove(String move) {
        game.makeMove(move);
    }

    /** The best move at the given depth, or null when stopped or there is none. */
    public String artificialIntelligence(int depth) {
        stopped = false;
        deadline = Long.MAX_VALUE;
        List<String> pv = new ArrayList<>();
        aborted = false;
        search(Math.max(1, depth), -WIN, WIN, 0, pv);
        return aborted || pv.isEmpty() ? null : pv.get(0);
    }

    /** The best move of the deepest search finished in the given time, or null when stopped. */
    public String artificialIntelligence(long timeMs) {
        stopped = false;
        deadline = System.currentTimeMillis() + timeMs;
        String best = null;
        for (int depth = 1; depth <= MAX_DEPTH; depth++) {
            List<String> pv = new ArrayList<>();
            aborted = false;
            int score = search(depth, -WIN, WIN, 0, pv);
            if (aborted || pv.isEmpty()) {
                break;
            }
            best = pv.get(0);
            if (Math.abs(score) > WIN - MAX_DEPTH) {
                break;
            }
        }
        return stopped ? null : best;
    }

    /** Starts the analysis thread; it runs until stop() or a decided result. */
    public boolean startAnalise() {
        stop();
        stopped = false;
        deadline = Long.MAX_VALUE;
        analysis = new Thread(() -> {
            long start = System.currentTimeMillis();
            for (int depth = 1; depth <= MAX_DEPTH; depth++) {
                List<String> pv = new ArrayList<>();
                aborted = false;
                int score = search(depth, -WIN, WIN, 0, pv);
                if (aborted || pv.isEmpty()) {
                    break;
                }
                if (listener != null) {
                    listener.onInfo(depth, score, (System.currentTimeMillis() - start) / 1000.0, "pv " + String.join(" ", pv));
                }
                if (Math.abs(score) > WIN - MAX_DEPTH) {
                    break;
                }
            }
        });
        analysis.start();
        return true;
    }

    /** Ends a running search and waits for the analysis thread. */
    public void stop() {
        stopped = true;
        Thread thread = analysis;
        analysis = null;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Material from white's side; the first character of a Draughts position names the side to move. */
    protected int evaluate(String position) {
        int score = material(position.substring(1));
        return variant == GameVariants.Variant.ScanAnti ? -score : score;
    }

    protected static int material(String board) {
        int score = 0;
        for (int i = 0; i < board.length(); i++) {
            switch (board.charAt(i)) {
                case 'w': score += 100; break;
                case 'W': score += 300; break;
                case 'b': score -= 100; break;
                case 'B': score -= 300; break;
            }
        }
        return score;
    }

    /** Negamax score for the side to move; pv receives the best line found above alpha. */
    private int search(int depth, int alpha, int beta, int ply, List<String> pv) {
        Game.GameState state = game.getState();
        if (state == Game.GameState.DRAW) {
            return 0;
        }
        if (state != Game.GameState.PLAY) {
            return (state == Game.GameState.WHITE_WIN) == game.getPlayer() ? WIN - ply : ply - WIN;
        }
        if (depth <= 0) {
            int score = evaluate(game.getPosition());
            return game.getPlayer() ? score : -score;
        }
        if (stopped || System.currentTimeMillis() > deadline) {
            aborted = true;
            return 0;
        }
        List<String> line = new ArrayList<>();
        for (String move : game.getPossibleMoves()) {
            String position = game.getPosition();
            boolean side = game.getPlayer();
            game.makeMove(move);
            line.clear();
            // a side that must pass moves again, and keeps its own window
            int score = game.getPlayer() == side ? search(depth - 1, alpha, beta, ply + 1, line)
                    : -search(depth - 1, -beta, -alpha, ply + 1, line);
            // rules that refuse to take back a finished game are set back instead
            if (!game.undoMove()) {
                game.setPosition(position);
            }
            if (aborted) {
                return 0;
            }
            if (score > alpha) {
                alpha = score;
                pv.clear();
                pv.add(move);
                pv.addAll(line);
                if (alpha >= beta) {
                    break;
                }
            }
        }
        return alpha;
    }
}

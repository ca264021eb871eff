/*
 * Runs the built-in chess search. run() takes a book move when the analysis offers one; otherwise
 * it deepens one ply at a time, searching each root move with negamax alpha-beta that hands over
 * to a tactical-only quiescence search at depth zero. All of this shares the one Position, making
 * and undoing moves on it, and one move buffer per ply. stop() and the clock raise the stopped
 * flag that ends the loops. One event per finished depth goes to the listener and then the chosen
 * move, so setListener must come before run.
 */
package app.search;

import chess.engine.Analysis;
import chess.engine.Moves;
import chess.engine.Position;
import chess.engine.core.search.GameVariants;
import chess.engine.core.search.SearchEvent;
import chess.engine.core.search.SearchLimits;

import java.util.Random;

/**
 * The built-in chess search on its own board: the analysis' book first, else iterative deepening
 * alpha-beta with a capture search at the leaves, within the limits and the analysis' maxDepth.
 * The analysis score, when positive, adds up to that many centipawns of noise to each root move.
 */
public class SearchContext {
    /**
     * Mate scores are ply - MATE, so being mated at ply 2 gives -29998 and a nearer mate is worse
     * for the loser.
     */
    private static final int MATE = 30000;
    private static final int MAX_PLY = 128;
    private static final int[] VALUES = {0, 100, 320, 330, 500, 900, 0};
    private static final long CENTRE = 0x00003C3C3C3C0000L;

    private final Analysis analysis;
    private final Position board = new Position();
    /**
     * The root uses buffer 0 and search starts at ply 1, so the root list survives the whole
     * deepening.
     */
    private final int[][] moveLists = new int[MAX_PLY][256];
    private final Random random = new Random();
    private GameVariants listener;
    private SearchLimits limits = new SearchLimits();
    private volatile boolean stopped;
    private long deadline;
    private int nodes;

    public SearchContext(Analysis analysis) {
        this.analysis = analysis;
    }

    public void setListener(GameVariants listener) {
        this.listener = listener;
    }

    public void setLimits(SearchLimits limits) {
        this.limits = limits;
    }

    public Analysis analysis() {
        return analysis;
    }

    public Position board() {
        return board;
    }

    public void stop() {
        stopped = true;
    }

    public void run() {
        stopped = false;
        // A time of zero or less means no deadline.
        deadline = limits.time > 0 ? System.currentTimeMillis() + limits.time : Long.MAX_VALUE;
        // For example, an analysis maxDepth of 10 with no depth limit gives min(10, 64) = 10.
        int maxDepth = Math.max(1, Math.min(analysis.getMaxDepth(), limits.depth > 0 ? limits.depth : MAX_PLY / 2));
        int best = analysis.isEnabled() && analysis.getGame() != null ? analysis.getGame().getBookMove(board) : 0;
        int[] root = moveLists[0];
        int count = board.generateMoves(root);
        sort(root, count);
        boolean fromBook = best != 0;
        // Depth 1 is entered even after a stop, so some move is always chosen when moves exist.
        for (int depth = 1; !fromBook && count > 0 && depth <= maxDepth && (depth == 1 || !stopped); depth++) {
            int alpha = -MATE - 1, bestIndex = 0;
            for (int i = 0; i < count && !stopped; i++) {
                int noise = analysis.getScore() > 0 ? random.nextInt(analysis.getScore()) : 0;
                board.makeMove(root[i]);
                // The child window makes -child + noise > alpha exactly when child < noise -
                // alpha. For example, with alpha 50 and noise 7, the child's beta is -43.
                int score = -search(depth - 1, -MATE - 1, noise - alpha, 1) + noise;
                board.undoMove();
                // After a stop, a move from a cut-short deeper search is ignored.
                if (score > alpha && (!stopped || depth == 1)) {
                    alpha = score;
                    bestIndex = i;
                }
            }
            best = root[bestIndex];
            // This moves the best move to the front and shifts the earlier ones down one. For
            // example, [a,b,c,d] with d best becomes [d,a,b,c], so the next depth searches d
            // first.
            System.arraycopy(root, 0, root, 1, bestIndex);
            root[0] = best;
            listener.onEngineEvent(new SearchEvent(depth, alpha, best));
        }
        // With no book move and no generated moves, best is 0.
        listener.onMoveFound(best, 0);
    }

    private int search(int depth, int alpha, int beta, int ply) {
        if (board.isDraw()) {
            return 0;
        }
        if (depth <= 0 || ply >= MAX_PLY - 1) {
            return quiesce(alpha, beta, ply);
        }
        int[] moves = moveLists[ply];
        int count = board.generateMoves(moves);
        if (count == 0) {
            // When no move is generated, the position scores as mated if the side to move is in
            // check and 0 otherwise.
            return board.isInCheck() ? ply - MATE : 0;
        }
        sort(moves, count);
        for (int i = 0; i < count && !timeUp(); i++) {
            board.makeMove(moves[i]);
            int score = -search(depth - 1, -beta, -alpha, ply + 1);
            board.undoMove();
            if (score >= beta) {
                return score;
            }
            alpha = Math.max(alpha, score);
        }
        return alpha;
    }

    private int quiesce(int alpha, int beta, int ply) {
        int[] moves = moveLists[ply];
        int count = board.generateMoves(moves);
        if (count == 0) {
            return board.isInCheck() ? ply - MATE : 0;
        }
        // The side to move may stand on its static score instead of making a tactical move.
        int score = evaluate();
        if (score >= beta || ply >= MAX_PLY - 1) {
            return score;
        }
        alpha = Math.max(alpha, score);
        sort(moves, count);
        // The loop relies on sort putting tactical moves first, and it stops at the first quiet
        // one.
        for (int i = 0; i < count && Moves.isTactical(moves[i]) && !timeUp(); i++) {
            board.makeMove(moves[i]);
            score = -quiesce(-beta, -alpha, ply + 1);
            board.undoMove();
            if (score >= beta) {
                return score;
            }
            alpha = Math.max(alpha, score);
        }
        return alpha;
    }

    private boolean timeUp() {
        // The clock is read only once every 1024 nodes.
        if ((++nodes & 1023) == 0 && System.currentTimeMillis() > deadline) {
            stopped = true;
        }
        return stopped;
    }

    /** Captures and promotions first, the most valuable victim by the cheapest piece first; the rest keep their order. */
    private void sort(int[] moves, int count) {
        int[] keys = new int[count];
        for (int i = 0; i < count; i++) {
            // Tactical moves score 10000 plus the promotion value. Captures also add ten times the
            // victim's value minus the mover's code, so taking a queen outranks taking a rook by
            // 4000.
            int move = moves[i], key = Moves.isTactical(move) ? 10000 + VALUES[Moves.getPromotionPiece(move)] : 0;
            if (Moves.isCapture(move)) {
                key += 10 * VALUES[Moves.getCapturedPiece(board, move)] - Moves.getPiece(move);
            }
            int j = i;
            // The strict < keeps ties in generation order.
            for (; j > 0 && keys[j - 1] < key; j--) {
                keys[j] = keys[j - 1];
                moves[j] = moves[j - 1];
            }
            keys[j] = key;
            moves[j] = move;
        }
    }

    /** Material, pieces and pawns in the centre, advanced pawns; for the side to move. */
    private int evaluate() {
        int score = material(board.whitePieces, 0x00FFFFFF00000000L) - material(board.blackPieces, 0x00000000FFFFFF00L);
        // The score is negated for black so that it is always from the side to move, as negamax
        // needs.
        return board.isWhiteToMove() ? score : -score;
    }

    private int material(long side, long advanced) {
        // A pawn that is both central and advanced counts 100 + 10 + 15 = 125.
        return VALUES[1] * Long.bitCount(board.pawns & side) + VALUES[2] * Long.bitCount(board.knights & side)
                + VALUES[3] * Long.bitCount(board.bishops & side) + VALUES[4] * Long.bitCount(board.rooks & side)
                + VALUES[5] * Long.bitCount(board.queens & side)
                + 10 * Long.bitCount((board.pawns | board.knights | board.bishops) & side & CENTRE)
                + 15 * Long.bitCount(board.pawns & side & advanced);
    }
}

/*
 * Plays draughts on a 32-square board kept as int bitboards, one bit per playable square, and
 * implements the Game operations: set up a position from a 33-character string, list and play
 * moves by notation, undo, and let the engine choose a move by fixed-depth or time-limited search.
 * After each move, undo or set-up, refreshMoves rebuilds the legal moves, and captures are
 * compulsory, so quiet moves appear only when no capture exists. The search is a principal
 * variation alphaBeta with a transposition table, killer moves and history counters, and it ends
 * in a capture-only quiescence search. Generators and search change the shared masks in place and
 * undo every change by XOR, so each apply must be paired with a revert in reverse order. Most
 * public methods hold one ReentrantLock, while a search runs outside it and sets searching, which
 * blocks makeMove, undoMove and setPosition until it clears.
 */
package app.checkers.engine;

import app.engine.Game;
import java.util.ArrayList;
import java.util.Random;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Draughts engine working on 32-square bitboards.
 */
public class ChessEngine implements Game {
    /**
     * Bit for each square index 0 to 31, also used as 2^n for the table size; index 32 is the
     * off-board sentinel and maps to 0, so a test such as occupied & SQUARE_BITS[32] is false,
     * which ends a slide or skips a capture at the edge.
     */
    protected final static int[] SQUARE_BITS = { 1, 2, 4, 8, 16, 32, 64, 128,
            256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072,
            262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216,
            33554432, 67108864, 134217728, 268435456, 536870912, 1073741824,
            -2147483648, 0 };
    /**
     * Neighbour one step toward the eighth row and the h file, or 32 when off the board; entry 32
     * maps to itself so chained lookups stay on the sentinel. Example: square 21 (c3) gives 17
     * (d4), which gives 14 (e5).
     */
    private final static int[] ROW_NEXT_A = { 32, 32, 32, 32, 0, 1, 2, 3, 5, 6,
            7, 32, 8, 9, 10, 11, 13, 14, 15, 32, 16, 17, 18, 19, 21, 22, 23,
            32, 24, 25, 26, 27, 32 };
    /**
     * Neighbour one step toward the eighth row and the a file, with the same sentinel rule; square
     * 5 (c7) gives 0 (b8), and square 4 (a7) gives 32.
     */
    private final static int[] ROW_NEXT_B = { 32, 32, 32, 32, 32, 0, 1, 2, 4, 5,
            6, 7, 32, 8, 9, 10, 12, 13, 14, 15, 32, 16, 17, 18, 20, 21, 22, 23,
            32, 24, 25, 26, 32 };
    /**
     * Neighbour one step toward the first row and the h file; square 0 (b8) gives 5 (c7), and
     * square 3 (h8) gives 32.
     */
    private final static int[] DIAG_NEXT_A = { 5, 6, 7, 32, 8, 9, 10, 11, 13,
            14, 15, 32, 16, 17, 18, 19, 21, 22, 23, 32, 24, 25, 26, 27, 29, 30,
            31, 32, 32, 32, 32, 32, 32 };
    /**
     * Neighbour one step toward the first row and the a file; square 0 (b8) gives 4 (a7), and
     * square 23 (g3) gives 26 (f2).
     */
    private final static int[] DIAG_NEXT_B = { 4, 5, 6, 7, 32, 8, 9, 10, 12, 13,
            14, 15, 32, 16, 17, 18, 20, 21, 22, 23, 32, 24, 25, 26, 28, 29, 30,
            31, 32, 32, 32, 32, 32 };
    /**
     * The four directions in fixed order; collectJumpMoves identifies a direction by comparing the
     * table reference, so these entries must remain the same array objects.
     */
    private final static int[][] DIRECTION_TABLES = { ROW_NEXT_A, ROW_NEXT_B,
            DIAG_NEXT_A, DIAG_NEXT_B };
    /**
     * Per-square masks tested against the opponent's pieces before a king's capture search; when
     * the overlap is zero the square is skipped without entering the recursive collectors.
     */
    private final static int[] JUMP_TARGETS = { 8667680, 34144, 74432, 19022976,
            71442688, 8667904, 108032, 19022848, 71442464, 8740960, 19054784,
            38043776, 35717408, 71500608, 27657888, 38011968, 35660352,
            90203520, 46187040, 75531328, 16851520, 50545792, 101097728,
            67387936, 2245760, 6651904, 12722432, 8667680, 19022976, 54820864,
            111214592, 71442688 };
    /**
     * Per-square masks used the same way as a quick filter before a man's capture search.
     */
    private final static int[] STEP_TARGETS = { 32, 96, 192, 128, 256, 768,
            1536, 1024, 8224, 24672, 49344, 32896, 65792, 197376, 394752,
            263168, 2105344, 6316032, 12632064, 8421376, 16842752, 50528256,
            101056512, 67371008, 2097152, 6291456, 12582912, 8388608, 16777216,
            50331648, 100663296, 67108864 };
    /**
     * Man values by square from white's side; evaluate reads black men at 31 - i, so a white man
     * on 28 and a black man on 3 both count 113.
     */
    private static int[] MAN_VALUES = { 0, 0, 0, 0, 103, 105, 105, 105, 103,
            103, 105, 105, 101, 102, 102, 103, 102, 103, 103, 104, 101, 102,
            102, 102, 100, 101, 103, 103, 113, 115, 116, 109 };
    /**
     * King values by square, mirrored for black through 31 - i in the same way as MAN_VALUES.
     */
    private static int[] KING_VALUES = { 313, 314, 315, 315, 313, 316, 313, 316,
            315, 311, 315, 315, 313, 313, 315, 312, 313, 314, 313, 314, 312,
            314, 317, 311, 315, 313, 315, 313, 315, 315, 313, 315 };
    /**
     * Notation name of each square index, row by row from the eighth row (0 to 3) to the first (28
     * to 31); move strings join these names with ':'.
     */
    protected final static String[] SQUARE_NAMES = { "b8", "d8", "f8", "h8",
            "a7", "c7", "e7", "g7", "b6", "d6", "f6", "h6", "a5", "c5", "e5",
            "g5", "b4", "d4", "f4", "h4", "a3", "c3", "e3", "g3", "b2", "d2",
            "f2", "h2", "a1", "c1", "e1", "g1" };
    /**
     * 1 when white is to move, 0 for black; it is also the first index of history and the colour
     * argument of applyMove.
     */
    private int side;
    /**
     * Set bits mark empty squares: it is recomputed as the complement of both piece masks after
     * each change, and capture generators briefly flip the moving piece's bit so its start square
     * counts as empty during its own capture.
     */
    private int occupied;
    private int whiteMask;
    private int blackMask;
    /**
     * Kings of both colours; applyMove and revertMove change it only by XOR with the move's hash
     * field.
     */
    private int kingMask;
    /**
     * Pieces captured so far on the capture path being built; collectors XOR each captured bit in
     * before recursing and out afterwards, so it is back to zero when a generator returns, and a
     * non-zero value shows at least one capture was made.
     */
    private int pathBits;
    private GameState state;
    /**
     * Cached position string, rebuilt by updatePosition only when board differs from lastBoard.
     */
    private String position;
    private String startPosition;
    /**
     * Two killer moves per ply, stored as from and to squares; 32 means no killer because no real
     * square has that index, and each node clears the slots two plies below before searching a
     * child.
     */
    private int[] killerFromOne = new int[100];
    private int[] killerToOne = new int[100];
    private int[] killerFromTwo = new int[100];
    private int[] killerToTwo = new int[100];
    /**
     * History counters per side, from square and to square; raised by updateHistory, lowered by
     * penalizeHistory, halved near the short range limit and zeroed after every played move.
     */
    private short[][][] history = new short[2][32][32];
    /**
     * Side whose point of view evaluate scores as positive: 1 normally, 0 when the winning
     * condition is reversed; refreshMoves and alphaBeta also read it to decide who wins a position
     * without moves.
     */
    private final int maxSide;
    /**
     * Number of transposition entries, a power of two so that from & (tableSize - 1) gives a valid
     * index.
     */
    private int tableSize;

    // Object pooling.
    private MutableMove[] transpositions;
    /**
     * One preallocated move list per ply, so a child clearing its list never disturbs the parent's
     * iteration; 100 plies are available.
     */
    private MoveList[] moveLists;
    /**
     * Legal moves for the side to move, rebuilt by refreshMoves; moveNames holds their notation in
     * the same order.
     */
    private ArrayList<MoveNotation> moves;
    private ArrayList<String> moveNames;
    /**
     * Played moves, oldest first; undoMove pops from the end and getLastMove reads the top.
     */
    private Stack<MoveNotation> moveStack;
    /**
     * Draw detector fed by makeMove and undoMove; it is given this engine when constructed.
     */
    private DrawTracker repetition;
    private final Random random;
    /**
     * Snapshot of the masks after the last played, undone or set-up move; lastBoard holds the
     * snapshot the cached position string was built from.
     */
    private final Board board;
    private final Board lastBoard;
    /**
     * Set by stop so that a search finishing afterwards drops its result instead of playing it.
     */
    private boolean stopRequested;
    /**
     * Polled by alphaBeta, which returns 0 at once while it is true; set by stop and by the
     * timeout task, and cleared when a timed search ends or stop completes.
     */
    private volatile boolean aborted;
    /**
     * True while a search runs outside the lock; makeMove, undoMove and setPosition refuse to act
     * while it is set.
     */
    private volatile boolean searching;
    /**
     * Guards game state for the public methods; it must be reentrant because both search methods
     * call makeMove while already holding it.
     */
    private ReentrantLock lock;

    /**
     * Creates the AI core and sets the transposition table capacity.
     *
     * @param exponent power of two of the transposition table size
     */
    public ChessEngine(int exponent) {
        this(exponent, false);
    }

    /**
     * Creates the engine; with the flag set the winning condition is reversed,
     * so a side left without moves wins.
     *
     * @param exponent power of two of the transposition table size
     * @param aiBlack reverses the winning condition
     */
    public ChessEngine(int exponent, boolean aiBlack) {
        // 1 makes the side without moves lose; 0 makes it win.
        maxSide = aiBlack ? 0 : 1;
        // Exponents below 1 are raised to 1; the table then holds 2^exponent preallocated entries,
        // for example 20 gives 1,048,576.
        if (exponent < 1) {
            exponent = 1;
        }
        tableSize = SQUARE_BITS[exponent];
        transpositions = new MutableMove[tableSize];
        for (int i = 0; i < tableSize; i++) {
            transpositions[i] = new MutableMove();
        }
        // Lists for 100 plies, matching the length of the killer arrays.
        moveLists = new MoveList[100];
        for (int i = 0; i < moveLists.length; i++) {
            moveLists[i] = new MoveList();
        }
        moves = new ArrayList<MoveNotation>(24);
        moveNames = new ArrayList<String>();
        moveStack = new Stack<MoveNotation>();
        repetition = new DrawTracker(this);
        random = new Random();
        board = new Board();
        lastBoard = new Board();
        stopRequested = false;
        aborted = false;
        searching = false;
        lock = new ReentrantLock();
        // Must stay last: resetGame calls stop and setPosition, which use the lock, the boards,
        // the tracker and the lists created above.
        resetGame();
    }

    /**
     * Collects the captures of the side to move together with their notation.
     *
     * @param sink list receiving the captures
     */

    private void generateMoves(ArrayList<MoveNotation> sink) {
        // here is the mover's mask and there the opponent's; side 1 is white.
        int here = (side == 1) ? whiteMask : blackMask;
        int there = (side == 1) ? blackMask : whiteMask;
        for (int square = 0; square < 32; square++) {
            int bit = SQUARE_BITS[square];
            if ((here & bit) == 0) {
                continue;
            }
            // Kings go to the sliding capture collector and men to the one-step collector; each is
            // skipped when its quick mask shows no opponent piece near the square.
            if ((kingMask & bit) != 0) {
                if ((JUMP_TARGETS[square] & there) == 0) {
                    continue;
                }
                // Marking the origin empty lets the piece pass over or return to its start square
                // during the capture; the toggle after the branch restores it, and skipped squares
                // never toggle.
                occupied ^= bit;
                collectJumpMoves(square, square, bit, sink, "");
            } else {
                if ((STEP_TARGETS[square] & there) == 0) {
                    continue;
                }
                occupied ^= bit;
                collectKingJumpMoves(square, square, sink, "");
            }
            occupied ^= bit;
        }
    }

    /**
     * Rebuilds the legal moves and their notation; sets the win state when the
     * side to move has no move.
     */
    private void refreshMoves() {
        // Both lists are emptied first, so a finished game leaves no legal moves and makeMove
        // finds nothing to match.
        moves.clear();
        moveNames.clear();
        if (state != GameState.PLAY) {
            return;
        }
        // Captures are generated first and quiet moves only when there is none, which makes
        // capturing compulsory.
        generateMoves(moves);
        if (moves.isEmpty()) {
            // Quiet moves come from the search generators with ply 0, so their order follows
            // killer slot 0 and the history counters; MoveNotation builds their text.
            MoveList list = new MoveList();
            if (side == 1) {
                if (moves.isEmpty()) {
                    addWhiteMoves(list, 0);
                    for (Move move : list) {
                        moves.add(new MoveNotation(move));
                    }
                }
                if (moves.isEmpty()) {
                    // No move at all ends the game: with maxSide 1, white without moves gives
                    // BLACK_WIN; with maxSide 0 the same position gives WHITE_WIN.
                    state = ((maxSide == 1) ? GameState.BLACK_WIN
                            : GameState.WHITE_WIN);
                }
            } else {
                if (moves.isEmpty()) {
                    addBlackMoves(list, 0);
                    for (Move move : list) {
                        moves.add(new MoveNotation(move));
                    }
                }
                if (moves.isEmpty()) {
                    // Mirror for black: with maxSide 1, black without moves gives WHITE_WIN.
                    state = ((maxSide != 1) ? GameState.BLACK_WIN
                            : GameState.WHITE_WIN);
                }
            }
        }
        // Names are copied after any fallback, so moveNames matches moves index by index.
        for (MoveNotation notation : moves) {
            moveNames.add(notation.getNotation());
        }
    }

    /**
     * Adds black's quiet moves for ply, each scored for ordering: the ply's first killer gets
     * 16000, the second 15000, any other move its history counter for black.
     */
    private void addBlackMoves(MoveList list, int ply) {
        int bits = blackMask;
        // bits shifts right one square per step, so the loop stops after the highest black piece
        // instead of always scanning 32 squares.
        for (int square = 0; bits != 0; square++, bits >>>= 1) {
            if ((bits & 1) == 0) {
                continue;
            }
            int bit = SQUARE_BITS[square];
            if ((kingMask & bit) != 0) {
                // A king slides while the next square is empty; the sentinel 32 has no bit and
                // ends the slide at the edge. For kings the king bits of both origin and target
                // are passed.
                for (int target = ROW_NEXT_A[square]; (occupied & SQUARE_BITS[target]) != 0; target = ROW_NEXT_A[target]) {
                    short score = (square == killerFromOne[ply] && target == killerToOne[ply]) ? 16000 : ((square == killerFromTwo[ply] && target == killerToTwo[ply]) ? 15000 : history[0][square][target]);
                    // Moves with a positive score go to the front and the rest to the back, so
                    // likely good moves lead before sortTopFour runs.
                    if (score > 0) {
                        list.prependScored(square, target, bit, SQUARE_BITS[target], score);
                    } else {
                        list.addScored(square, target, bit, SQUARE_BITS[target], score);
                    }
                }
                for (int target = ROW_NEXT_B[square]; (occupied & SQUARE_BITS[target]) != 0; target = ROW_NEXT_B[target]) {
                    short score = (square == killerFromOne[ply] && target == killerToOne[ply]) ? 16000 : ((square == killerFromTwo[ply] && target == killerToTwo[ply]) ? 15000 : history[0][square][target]);
                    if (score > 0) {
                        list.prependScored(square, target, bit, SQUARE_BITS[target], score);
                    } else {
                        list.addScored(square, target, bit, SQUARE_BITS[target], score);
                    }
                }
                for (int target = DIAG_NEXT_A[square]; (occupied & SQUARE_BITS[target]) != 0; target = DIAG_NEXT_A[target]) {
                    short score = (square == killerFromOne[ply] && target == killerToOne[ply]) ? 16000 : ((square == killerFromTwo[ply] && target == killerToTwo[ply]) ? 15000 : history[0][square][target]);
                    if (score > 0) {
                        list.prependScored(square, target, bit, SQUARE_BITS[target], score);
                    } else {
                        list.addScored(square, target, bit, SQUARE_BITS[target], score);
                    }
                }
                for (int target = DIAG_NEXT_B[square]; (occupied & SQUARE_BITS[target]) != 0; target = DIAG_NEXT_B[target]) {
                    short score = (square == killerFromOne[ply] && target == killerToOne[ply]) ? 16000 : ((square == killerFromTwo[ply] && target == killerToTwo[ply]) ? 15000 : history[0][square][target]);
                    if (score > 0) {
                        list.prependScored(square, target, bit, SQUARE_BITS[target], score);
                    } else {
                        list.addScored(square, target, bit, SQUARE_BITS[target], score);
                    }
                }
            } else {
                // A black man steps only toward the first row, through the two DIAG tables.
                int target = DIAG_NEXT_A[square];
                int actual = SQUARE_BITS[target];
                if ((occupied & actual) != 0) {
                    // only a move onto the last row changes the king mask
                    if (target <= 27) {
                        // For targets 0 to 27 the king bit is dropped so kingMask stays as it is;
                        // a target of 28 to 31 keeps it, so the man is promoted.
                        actual = 0;
                    }
                    short score = (square == killerFromOne[ply] && target == killerToOne[ply]) ? 16000 : ((square == killerFromTwo[ply] && target == killerToTwo[ply]) ? 15000 : history[0][square][target]);
                    if (score > 0) {
                        list.prependScored(square, target, 0, actual, score);
                    } else {
                        list.addScored(square, target, 0, actual, score);
                    }
                }
                target = DIAG_NEXT_B[square];
                actual = SQUARE_BITS[target];
                if ((occupied & actual) != 0) {
                    if (target <= 27) {
                        actual = 0;
                    }
                    short score = (square == killerFromOne[ply] && target == killerToOne[ply]) ? 16000 : ((square == killerFromTwo[ply] && target == killerToTwo[ply]) ? 15000 : history[0][square][target]);
                    if (score > 0) {
                        list.prependScored(square, target, 0, actual, score);
                    } else {
                        list.addScored(square, target, 0, actual, score);
                    }
                }
            }
        }
        list.sortTopFour();
    }

    /**
     * White counterpart of addBlackMoves reading history[1]; white men step toward the eighth row
     * through the ROW tables and promote on squares 0 to 3.
     */
    private void addWhiteMoves(MoveList list, int ply) {
        int bits = whiteMask;
        for (int square = 0; bits != 0; square++, bits >>>= 1) {
            if ((bits & 1) == 0) {
                continue;
            }
            int bit = SQUARE_BITS[square];
            if ((kingMask & bit) != 0) {
                for (int target = ROW_NEXT_A[square]; (occupied & SQUARE_BITS[target]) != 0; target = ROW_NEXT_A[target]) {
                    short score = (square == killerFromOne[ply] && target == killerToOne[ply]) ? 16000 : ((square == killerFromTwo[ply] && target == killerToTwo[ply]) ? 15000 : history[1][square][target]);
                    if (score > 0) {
                        list.prependScored(square, target, bit, SQUARE_BITS[target], score);
                    } else {
                        list.addScored(square, target, bit, SQUARE_BITS[target], score);
                    }
                }
                for (int target = ROW_NEXT_B[square]; (occupied & SQUARE_BITS[target]) != 0; target = ROW_NEXT_B[target]) {
                    short score = (square == killerFromOne[ply] && target == killerToOne[ply]) ? 16000 : ((square == killerFromTwo[ply] && target == killerToTwo[ply]) ? 15000 : history[1][square][target]);
                    if (score > 0) {
                        list.prependScored(square, target, bit, SQUARE_BITS[target], score);
                    } else {
                        list.addScored(square, target, bit, SQUARE_BITS[target], score);
                    }
                }
                for (int target = DIAG_NEXT_A[square]; (occupied & SQUARE_BITS[target]) != 0; target = DIAG_NEXT_A[target]) {
                    short score = (square == killerFromOne[ply] && target == killerToOne[ply]) ? 16000 : ((square == killerFromTwo[ply] && target == killerToTwo[ply]) ? 15000 : history[1][square][target]);
                    if (score > 0) {
                        list.prependScored(square, target, bit, SQUARE_BITS[target], score);
                    } else {
                        list.addScored(square, target, bit, SQUARE_BITS[target], score);
                    }
                }
                for (int target = DIAG_NEXT_B[square]; (occupied & SQUARE_BITS[target]) != 0; target = DIAG_NEXT_B[target]) {
                    short score = (square == killerFromOne[ply] && target == killerToOne[ply]) ? 16000 : ((square == killerFromTwo[ply] && target == killerToTwo[ply]) ? 15000 : history[1][square][target]);
                    if (score > 0) {
                        list.prependScored(square, target, bit, SQUARE_BITS[target], score);
                    } else {
                        list.addScored(square, target, bit, SQUARE_BITS[target], score);
                    }
                }
            } else {
                int target = ROW_NEXT_A[square];
                int actual = SQUARE_BITS[target];
                if ((occupied & actual) != 0) {
                    // only a move onto the last row changes the king mask
                    if (target >= 4) {
                        // Targets 4 and above are not on the eighth row, so the king bit is
                        // cleared; a man on 4 stepping to 0 keeps it and becomes a king.
                        actual = 0;
                    }
                    short score = (square == killerFromOne[ply] && target == killerToOne[ply]) ? 16000 : ((square == killerFromTwo[ply] && target == killerToTwo[ply]) ? 15000 : history[1][square][target]);
                    if (score > 0) {
                        list.prependScored(square, target, 0, actual, score);
                    } else {
                        list.addScored(square, target, 0, actual, score);
                    }
                }
                target = ROW_NEXT_B[square];
                actual = SQUARE_BITS[target];
                if ((occupied & actual) != 0) {
                    if (target >= 4) {
                        actual = 0;
                    }
                    short score = (square == killerFromOne[ply] && target == killerToOne[ply]) ? 16000 : ((square == killerFromTwo[ply] && target == killerToTwo[ply]) ? 15000 : history[1][square][target]);
                    if (score > 0) {
                        list.prependScored(square, target, 0, actual, score);
                    } else {
                        list.addScored(square, target, 0, actual, score);
                    }
                }
            }
        }
        list.sortTopFour();
    }

    /**
     * Rewards a move in the history table; the side's table is halved once a
     * counter exceeds 14000.
     *
     * @param color side that made the move
     * @param depth bonus to add
     * @param targetMove rewarded move
     */
    private void updateHistory(int color, int depth, Move targetMove) {
        // alphaBeta passes depth * depth, so a cutoff at depth 5 adds 25; for depths up to 99 the
        // entry stays below 14000 + 9801, inside the short range.
        history[color][targetMove.fromSquare][targetMove.toSquare] += depth;
        // Halving the whole side's table keeps the relative order of its counters while making
        // room; a single entry past 14000 triggers it.
        if (history[color][targetMove.fromSquare][targetMove.toSquare] > 14000) {
            for (int i = 0; i < 32; i++) {
                for (int j = 0; j < 32; j++) {
                    history[color][i][j] >>= 1;
                }
            }
        }
    }

    /**
     * Creates an engine with the largest table exponent (between 7 and 24) for
     * which 2^(exponent + 5) does not exceed the given memory.
     *
     * @param memory available memory
     * @param aiBlack reverses the winning condition
     * @return the engine
     */

    public static ChessEngine forMemory(long memory, boolean aiBlack) {
        // Starting at 24, lowers the exponent while 2^(exponent + 5) exceeds memory: 64 MiB (2^26)
        // stops at 21, and anything under 2^12 ends at the floor of 7.
        int exponent = 24;
        while (1L << (exponent + 5) > memory && exponent > 7) {
            exponent--;
        }
        return new ChessEngine(exponent, aiBlack);
    }

    /**
     * Перемещает фигуру в ходе поиска.
     *
     * @param move move to play
     * @param side side making the move
     */
    private void applyMove(Move move, int side) {
        // Moves the piece by XOR of its from and to bits and removes captured pieces from the
        // opponent's mask; since every change is an XOR, revertMove repeats the same steps to undo
        // it.
        if (side == 1) {
            whiteMask ^= SQUARE_BITS[move.fromSquare]
                    ^ SQUARE_BITS[move.toSquare];
            blackMask ^= move.captures;
        } else {
            blackMask ^= SQUARE_BITS[move.fromSquare]
                    ^ SQUARE_BITS[move.toSquare];
            whiteMask ^= move.captures;
        }
        // Empty squares are recomputed from both masks rather than patched bit by bit.
        occupied = ~(blackMask | whiteMask);
        // Any change to the king mask is carried entirely by the move's hash field.
        kingMask ^= move.hash;
    }

    /**
     * Quiescence search: only captures are searched, other positions are
     * evaluated.
     *
     * @param alpha Alpha
     * @param beta Beta
     * @param ply distance from the root
     * @param side1 side to move
     * @return the score
     */
    private int search(int alpha, int beta, int ply, int side1) {
        // ply picks the preallocated list, so each recursion level works on its own MoveList.
        MoveList list = moveLists[ply];
        list.clear();
        // Only captures are generated; because a side with a capture must take it, there is no
        // stand-pat score and such positions are scored only through their capture lines.
        if (side1 == 1) {
            addWhiteCaptures(list);
        } else {
            addBlackCaptures(list);
        }
        // A position without captures is scored statically for the side to move, including one in
        // which that side cannot move at all.
        if (list.isEmpty()) {
            return evaluate(side1);
        }
        list.resetCursor();
        while (list.hasMoreFromCursor()) {
            Move move = list.takeNext();
            applyMove(move, side1);
            // Negamax: the child's window is negated and swapped, and its score negated back for
            // this side.
            int value = -search(-beta, -alpha, ply + 1, side1 ^ 1);
            revertMove(move, side1);
            if (value > alpha) {
                alpha = value;
                if (alpha >= beta) {
                    // A reply reaching beta ends the loop; the returned alpha is then at least
                    // beta.
                    break;
                }
            }
        }
        return alpha;
    }

    /**
     * Возвращает позицию в прежнее состояние.
     *
     * @param move move to take back
     * @param side1 side that made the move
     */
    private void revertMove(Move move, int side1) {
        // Same XOR steps as applyMove; moves must be reverted in reverse order of application for
        // the masks to come back exactly.
        if (side1 == 1) {
            whiteMask ^= SQUARE_BITS[move.fromSquare]
                    ^ SQUARE_BITS[move.toSquare];
            blackMask ^= move.captures;
        } else {
            blackMask ^= SQUARE_BITS[move.fromSquare]
                    ^ SQUARE_BITS[move.toSquare];
            whiteMask ^= move.captures;
        }
        occupied = ~(blackMask | whiteMask);
        kingMask ^= move.hash;
    }

    /**
     * Rebuilds the position string when the board changed since the last call.
     */
    private void updatePosition() {
        // Returns early when the masks match the snapshot, keeping the cached string together with
        // its last character.
        if (lastBoard.whitePieces == board.whitePieces
                && lastBoard.blackPieces == board.blackPieces
                && lastBoard.kings == board.kings) {
            return;
        }
        // One character per square: dot for empty, 'w' or 'b' for men, 'W' or 'B' for kings.
        StringBuilder buffer = new StringBuilder(
                "................................");
        for (int i = 0; i < 32; i++) {
            int bit = SQUARE_BITS[i];
            if ((board.whitePieces & bit) != 0) {
                buffer.setCharAt(i,
                        (char) (((bit & board.kings) == 0) ? 'w' : 'W'));
            } else if ((board.blackPieces & bit) != 0) {
                buffer.setCharAt(i,
                        (char) (((bit & board.kings) == 0) ? 'b' : 'B'));
            }
        }
        // A 33rd character follows, 'd' for a draw or else the side to move, the same format
        // setPosition accepts.
        if (state == GameState.DRAW) {
            buffer.append('d');
        } else if (side == 1) {
            buffer.append('w');
        } else {
            buffer.append('b');
        }
        position = buffer.toString();
        // The snapshot is taken after building so the next call can skip the rebuild.
        lastBoard.copyFrom(board);
    }

    /**
     * Records a played move.
     *
     * @param move played move
     */
    private void pushMove(MoveNotation move) {
        moveStack.push(move);
    }

    /**
     * Principal variation search with transposition table, killer moves and
     * history heuristic.
     *
     * @param alpha Alpha
     * @param beta Beta
     * @param depth The depth
     * @param side1 distance from the root
     * @param signal bit 0 is the side to move, bit 1 disables late move
     *            reduction at this node
     * @return the score
     */
    private int alphaBeta(int alpha, int beta, int depth, int side1, int signal) {
        // An aborted search unwinds with 0 at every level; the callers do not use scores from an
        // aborted run.
        if (aborted) {
            return 0;
        }
        // At the horizon the quiescence search takes over, with side1 serving as its ply.
        if (depth <= 0) {
            return search(alpha, beta, side1, signal & 1);
        }
        // Transposition key: three words built from the masks, with from and captures complemented
        // when white is to move, so the same board with the other side to move gives a different
        // key.
        int to = blackMask;
        int captures = kingMask;
        int from = whiteMask - to;
        int color = signal & 1;
        if (color == 1) {
            from ^= 0xffffffff;
            captures ^= 0xffffffff;
        }
        // The slot comes from the from word alone; the three-word match below rejects other
        // positions that share the slot.
        int index = from & (tableSize - 1);
        // Default score is a loss that becomes less bad with distance from the root: at ply 3 it
        // is -19997, so a loss further away scores higher than one at ply 1 (-19999).
        int value = side1 - 20000;
        MutableMove hashed = transpositions[index];
        // flags holds the stored search depth; an entry is used only if it was searched at least
        // this deep and matches all three key words.
        if (hashed.flags >= depth && hashed.from == from && hashed.to == to
                && hashed.captured == captures) {
            // The stored score can only raise alpha; if that alone reaches beta the node is cut
            // without searching.
            short stored = hashed.score;
            if (stored > alpha) {
                alpha = stored;
            }
            if (alpha >= beta) {
                return beta;
            }
            // Killer slots two plies down are cleared before each child, so the grandchild level
            // starts without killers left by a sibling subtree.
            killerFromOne[side1 + 2] = 32;
            killerToOne[side1 + 2] = 32;
            killerFromTwo[side1 + 2] = 32;
            killerToTwo[side1 + 2] = 32;
            // The stored move is searched first, with the full window; the entry is applied like
            // any Move.
            applyMove(hashed, color);
            int score = -alphaBeta(-beta, -alpha, depth - 1, side1 + 1,
                    signal ^ 1);
            revertMove(hashed, color);
            if (score > alpha) {
                // The entry may have been overwritten during the recursion, so the score is
                // written back only while it still holds this depth, and never from an aborted
                // search.
                if (transpositions[index].flags == depth && !aborted) {
                    transpositions[index].score = (short) score;
                }
                // The stored move becomes the first killer and the previous first killer moves to
                // the second slot.
                killerFromTwo[side1] = killerFromOne[side1];
                killerToTwo[side1] = killerToOne[side1];
                killerFromOne[side1] = hashed.fromSquare;
                killerToOne[side1] = hashed.toSquare;
                if (score >= beta) {
                    return beta;
                }
                alpha = score;
            }
            value = stored;
        }
        // chain is bit 1 of signal: when set it disables late move reduction here, and each
        // child's null-window probe runs with bit 1 cleared while full re-searches keep it set.
        boolean chain = (signal & 2) != 0;

        MoveList list = moveLists[side1];
        list.clear();
        // Reduction is possible only at depth 3 or more, outside chain nodes, and only when there
        // is no capture.
        boolean reduce = depth > 2 && !chain;
        if (color == 1) {
            addWhiteCaptures(list);
            if (list.isEmpty()) {
                addWhiteMoves(list, side1);
            } else {
                reduce = false;
            }
        } else {
            addBlackCaptures(list);
            if (list.isEmpty()) {
                addBlackMoves(list, side1);
            } else {
                reduce = false;
            }
        }
        // Reduction also needs the static score at least 112 below alpha: with alpha 50, an
        // evaluation of -70 (sum 42) keeps it and -60 (sum 52) cancels it.
        if (reduce && evaluate(color) + 112 > alpha) {
            reduce = false;
        }
        // Under the reversed rule a side without moves wins, scoring 20000 - ply so nearer wins
        // rank higher; under the normal rule the loop below is skipped and value keeps its loss
        // score.
        if (maxSide == 0 && list.size() == 0) {
            return 20000 - side1;
        }
        list.resetCursor();
        int index2 = 0;
        while (list.hasMoreFromCursor()) {
            if (aborted) {
                return 0;
            }
            Move move = list.takeNext();
            killerFromOne[side1 + 2] = 32;
            killerToOne[side1 + 2] = 32;
            killerFromTwo[side1 + 2] = 32;
            killerToTwo[side1 + 2] = 32;
            applyMove(move, color);
            int score;
            // In chain nodes each child first gets a null window at full depth, then a full-window
            // re-search when the score lands strictly between alpha and beta.
            if (chain) {
                score = -alphaBeta(-alpha - 1, -alpha, depth - 1,
                        side1 + 1, signal ^ 2 ^ 1);
                if (score > alpha && score < beta) {
                    score = -alphaBeta(-beta, -score, depth - 1, side1 + 1,
                            signal ^ 1);
                }
            } else {
                // Otherwise every move after the first is probed at depth - 2 when reduction
                // applies; a probe at or beyond either bound is used as it is, and one strictly
                // inside is re-searched at depth - 1 with the full window.
                score = (reduce && index2 > 0) ? -alphaBeta(-alpha - 1, -alpha,
                        depth - 2, side1 + 1, signal ^ 1) : -alphaBeta(-alpha
                        - 1, -alpha, depth - 1, side1 + 1, signal ^ 1);
                if (score > alpha && score < beta) {
                    score = -alphaBeta(-beta, -score, depth - 1, side1 + 1,
                            signal ^ 1);
                }
            }
            revertMove(move, color);
            // A score equal to alpha makes the move the second killer; a lower score costs it one
            // history point.
            if (score == alpha) {
                killerFromTwo[side1] = move.fromSquare;
                killerToTwo[side1] = move.toSquare;
            } else if (score < alpha) {
                penalizeHistory(color, move);
            }
            if (score > value) {
                value = score;
            }
            if (value > alpha) {
                // Deeper entries are kept: the slot is overwritten only if its stored depth is not
                // greater than this one.
                if (transpositions[index].flags <= depth) {
                    transpositions[index].load(from, to, captures, value,
                            depth, move);
                }
                killerFromTwo[side1] = killerFromOne[side1];
                killerToTwo[side1] = killerToOne[side1];
                killerFromOne[side1] = move.fromSquare;
                killerToOne[side1] = move.toSquare;
                // The move that raised alpha shifts into the first killer slot and earns depth *
                // depth history points.
                updateHistory(color, depth * depth, move);
                alpha = value;
            }
            // A cutoff returns beta itself, while a node that never reaches beta returns its best
            // value, which may lie below alpha.
            if (alpha >= beta) {
                return beta;
            }
            index2++;
        }
        return value;
    }

    /**
     * Уменьшает очки для истории.
     *
     * @param side1 side that made the move
     * @param move penalized move
     */
    private void penalizeHistory(int side1, Move move) {
        // One point per failed move; once a counter drops below -14000 the side's whole table is
        // halved, as updateHistory does for large positive values.
        history[side1][move.fromSquare][move.toSquare]--;
        if (history[side1][move.fromSquare][move.toSquare] < -14000) {
            for (int i = 0; i < 32; i++) {
                for (int j = 0; j < 32; j++) {
                    history[side1][i][j] >>= 1;
                }
            }
        }
    }

    // King capture tests along one direction: the first piece met must be white
    // (canJump*) or black (canJumpBlack*) with an empty square behind it; the
    // square of that piece is stored in target[0].
    private boolean canJumpE(int square, int[] target) {
        // From squares 0 to 7 no piece plus landing square fits in this direction toward the
        // eighth row, so they return false at once.
        if (square < 8) {
            return false;
        }
        // Slides over empty squares; a piece captured earlier on the path is neither empty nor in
        // the piece mask, so it stops the slide and cannot be jumped twice.
        int index = ROW_NEXT_A[square];
        while ((occupied & SQUARE_BITS[index]) != 0) {
            index = ROW_NEXT_A[index];
        }
        // The first non-empty square must hold a white piece and the square beyond it must be
        // empty; the sentinel 32 fails the first test.
        if ((whiteMask & SQUARE_BITS[index]) == 0
                || (occupied & SQUARE_BITS[ROW_NEXT_A[index]]) == 0) {
            return false;
        }
        // target may be null when only the existence of a capture matters.
        if (target != null) {
            target[0] = index;
        }
        return true;
    }

    private boolean canJumpF(int square, int[] target) {
        // Squares 0 to 8 have no room for a capture in this direction.
        if (square < 9) {
            return false;
        }
        int index = ROW_NEXT_B[square];
        while ((occupied & SQUARE_BITS[index]) != 0) {
            index = ROW_NEXT_B[index];
        }
        if ((whiteMask & SQUARE_BITS[index]) == 0
                || (occupied & SQUARE_BITS[ROW_NEXT_B[index]]) == 0) {
            return false;
        }
        if (target != null) {
            target[0] = index;
        }
        return true;
    }

    private boolean canJumpG(int square, int[] target) {
        // Squares 23 to 31 have no room toward the first row in this direction.
        if (square > 22) {
            return false;
        }
        int index = DIAG_NEXT_A[square];
        while ((occupied & SQUARE_BITS[index]) != 0) {
            index = DIAG_NEXT_A[index];
        }
        if ((whiteMask & SQUARE_BITS[index]) == 0
                || (occupied & SQUARE_BITS[DIAG_NEXT_A[index]]) == 0) {
            return false;
        }
        if (target != null) {
            target[0] = index;
        }
        return true;
    }

    private boolean canJumpH(int square, int[] target) {
        // Squares 24 to 31 have no room in this direction.
        if (square > 23) {
            return false;
        }
        int index = DIAG_NEXT_B[square];
        while ((occupied & SQUARE_BITS[index]) != 0) {
            index = DIAG_NEXT_B[index];
        }
        if ((whiteMask & SQUARE_BITS[index]) == 0
                || (occupied & SQUARE_BITS[DIAG_NEXT_B[index]]) == 0) {
            return false;
        }
        if (target != null) {
            target[0] = index;
        }
        return true;
    }

    /**
     * The four tests below repeat the ones above but look for a black piece to capture.
     */
    private boolean canJumpBlackE(int square, int[] target) {
        if (square < 8) {
            return false;
        }
        int index = ROW_NEXT_A[square];
        while ((occupied & SQUARE_BITS[index]) != 0) {
            index = ROW_NEXT_A[index];
        }
        if ((blackMask & SQUARE_BITS[index]) == 0
                || (occupied & SQUARE_BITS[ROW_NEXT_A[index]]) == 0) {
            return false;
        }
        if (target != null) {
            target[0] = index;
        }
        return true;
    }

    private boolean canJumpBlackF(int square, int[] target) {
        if (square < 9) {
            return false;
        }
        int index = ROW_NEXT_B[square];
        while ((occupied & SQUARE_BITS[index]) != 0) {
            index = ROW_NEXT_B[index];
        }
        if ((blackMask & SQUARE_BITS[index]) == 0
                || (occupied & SQUARE_BITS[ROW_NEXT_B[index]]) == 0) {
            return false;
        }
        if (target != null) {
            target[0] = index;
        }
        return true;
    }

    private boolean canJumpBlackG(int square, int[] target) {
        if (square > 22) {
            return false;
        }
        int index = DIAG_NEXT_A[square];
        while ((occupied & SQUARE_BITS[index]) != 0) {
            index = DIAG_NEXT_A[index];
        }
        if ((blackMask & SQUARE_BITS[index]) == 0
                || (occupied & SQUARE_BITS[DIAG_NEXT_A[index]]) == 0) {
            return false;
        }
        if (target != null) {
            target[0] = index;
        }
        return true;
    }

    private boolean canJumpBlackH(int square, int[] target) {
        if (square > 23) {
            return false;
        }
        int index = DIAG_NEXT_B[square];
        while ((occupied & SQUARE_BITS[index]) != 0) {
            index = DIAG_NEXT_B[index];
        }
        if ((blackMask & SQUARE_BITS[index]) == 0
                || (occupied & SQUARE_BITS[DIAG_NEXT_B[index]]) == 0) {
            return false;
        }
        if (target != null) {
            target[0] = index;
        }
        return true;
    }

    /**
     * Called when a position is set up, so entries from an earlier game cannot match.
     */
    private void clearTable() {
        for (int i = 0; i < tableSize; i++) {
            if (transpositions[i].from != 0) {
                transpositions[i].clear();
            }
        }
    }

    /**
     * Zeroes both sides' counters; makeMove calls it after every played move.
     */
    private void clearHistory() {
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 32; j++) {
                for (int k = 0; k < 32; k++) {
                    history[i][j][k] = 0;
                }
            }
        }
    }

    /**
     * Static evaluation of the position for the given side.
     *
     * @param side1 side to score for
     * @return The int
     */
    private int evaluate(int side1) {
        // score holds white minus black throughout; the sign for side1 is chosen only at the end.
        int white = whiteMask;
        int whiteKings = white & kingMask;
        int black = blackMask;
        int blackKings = black & kingMask;
        // A side without pieces ends the evaluation: no black pieces gives 20000 when side1 is
        // maxSide and -20000 otherwise, no white pieces the reverse, whatever material remains.
        if (black == 0) {
            return side1 == maxSide ? 20000 : -20000;
        }
        if (white == 0) {
            return side1 == maxSide ? -20000 : 20000;
        }
        int score = 0;
        int positional = 0;
        // Each piece adds its square value; black values are mirrored through 31 - i.
        for (int i = 0; i < 32; i++) {
            int bit = SQUARE_BITS[i];
            if ((whiteMask & bit) != 0) {
                score += ((bit & whiteKings) != 0) ? KING_VALUES[i]
                        : MAN_VALUES[i];
                if ((bit & whiteKings) == 0) {
                    // White men also earn (31 - i) >>> 2, which is 0 on squares 28 to 31 and rises
                    // by one per row to 7 on squares 0 to 3; after doubling, a man on square 8
                    // adds 10.
                    positional += (31 - i) >>> 2;
                }
            } else if ((blackMask & bit) != 0) {
                score -= ((bit & blackKings) != 0) ? KING_VALUES[31 - i]
                        : MAN_VALUES[31 - i];
                if ((bit & blackKings) == 0) {
                    // Black men mirror this with i >>> 2, 0 on the eighth row and 7 on the first.
                    positional -= i >>> 2;
                }
            }
        }
        score += positional << 1;
        // King terms apply only while some king exists: 64, 32 or 16 go to a side whose kings are
        // the only pieces on the matching fixed square set, white being checked first.
        if (kingMask != 0) {
            int removedBlack = blackKings;
            int removedWhite = whiteKings;
            // ^ binds tighter than |, so removedEither is white men plus every black piece and
            // removedBoth is black men plus every white piece.
            int removedEither = white ^ removedWhite | black;
            int removedBoth = black ^ removedBlack | white;
            // White earns a term only with a king on the set and no other piece of either colour
            // there; black's term is tried only when white's fails.
            if ((removedWhite & 0x11224488) != 0 && (removedEither & 0x11224488) == 0) {
                score += 64;
            } else if ((removedBlack & 0x11224488) != 0
                    && (removedBoth & 0x11224488) == 0) {
                score -= 64;
            }
            if ((removedWhite & 0x8844221) != 0 && (removedEither & 0x8844221) == 0 || (removedWhite & 0x84422110) != 0
                    && (removedEither & 0x84422110) == 0) {
                score += 32;
            } else if ((removedBlack & 0x8844221) != 0
                    && (removedBoth & 0x8844221) == 0 || (removedBlack & 0x84422110) != 0
                    && (removedBoth & 0x84422110) == 0) {
                score -= 32;
            }
            if ((removedWhite & 0x112244) != 0 && (removedEither & 0x112244) == 0 || (removedWhite & 0x22448800) != 0
                    && (removedEither & 0x22448800) == 0) {
                score += 16;
            } else if ((removedBlack & 0x112244) != 0 && (removedBoth & 0x112244) == 0
                    || (removedBlack & 0x22448800) != 0
                    && (removedBoth & 0x22448800) == 0) {
                score -= 16;
            }
        }
        // With maxSide 1 each side gets its own material minus the opponent's; with maxSide 0 the
        // sign is reversed for both, so each side prefers the opponent to hold more.
        return side1 == maxSide ? score : -score;
    }

    /**
     * Same walk as generateMoves for black, filling a MoveList for the search instead of notation.
     */
    private void addBlackCaptures(MoveList sink) {
        for (int square = 0; square < 32; square++) {
            int bit = SQUARE_BITS[square];
            if ((blackMask & bit) == 0) {
                continue;
            }
            if ((kingMask & bit) != 0) {
                if ((JUMP_TARGETS[square] & whiteMask) == 0) {
                    continue;
                }
                occupied ^= bit;
                addBlackJumps(square, square, bit, sink);
            } else {
                if ((STEP_TARGETS[square] & whiteMask) == 0) {
                    continue;
                }
                occupied ^= bit;
                addBlackKingJumps(square, square, sink);
            }
            occupied ^= bit;
        }
    }

    // Captures of a black king, continued recursively while further captures exist.
    private void addBlackJumps(int square, int origin, int hash, MoveList sink) {
        // One-element array that receives the square of the piece found by canJump*.
        int[] side = new int[1];
        // Each of the four directions below runs the same steps in its own block.
        if (canJumpE(square, side)) {
            int next = side[0];
            int edge = ROW_NEXT_A[next];
            int[] frontier = new int[6];
            int[] branching = new int[4];
            int captured = SQUARE_BITS[next];
            // The captured piece is recorded in pathBits and removed from whiteMask for the rest
            // of the path, but stays non-empty, so later slides stop at it.
            pathBits ^= captured;
            whiteMask ^= captured;
            int branchCount = 0;
            int frontierCount = 0;
            // Every empty square beyond the captured piece is a possible landing square; the slide
            // ends at the next piece or at the sentinel.
            while ((occupied & SQUARE_BITS[edge]) != 0) {
                frontier[frontierCount++] = edge;
                // A landing square becomes a branch if a further capture exists in any direction
                // except straight back, which the captured piece still blocks.
                if (canJumpE(edge, null) || canJumpF(edge, null)
                        || canJumpG(edge, null)) {
                    branching[branchCount++] = edge;
                }
                edge = ROW_NEXT_A[edge];
            }
            // With no branch the capture may end on any landing square, one move each; with
            // branches only those are followed, so a capture that can continue must continue.
            if (branchCount == 0) {
                for (int i = 0; i < frontierCount; i++) {
                    edge = frontier[i];
                    sink.add(origin, edge, hash, SQUARE_BITS[edge], pathBits,
                            pathBits & kingMask);
                }
            } else {
                // Recursion keeps origin and hash, so every finished capture reports the start
                // square and its king bit.
                for (int i = 0; i < branchCount; i++) {
                    addBlackJumps(branching[i], origin, hash, sink);
                }
            }
            // Restoring both bits before the next direction leaves the shared masks as they were
            // on entry.
            pathBits ^= captured;
            whiteMask ^= captured;
        }
        if (canJumpF(square, side)) {
            int next = side[0];
            int edge = ROW_NEXT_B[next];
            int[] frontier = new int[6];
            int[] branching = new int[4];
            int captured = SQUARE_BITS[next];
            pathBits ^= captured;
            whiteMask ^= captured;
            int branchCount = 0;
            int frontierCount = 0;
            while ((occupied & SQUARE_BITS[edge]) != 0) {
                frontier[frontierCount++] = edge;
                if (canJumpE(edge, null) || canJumpF(edge, null)
                        || canJumpH(edge, null)) {
                    branching[branchCount++] = edge;
                }
                edge = ROW_NEXT_B[edge];
            }
            if (branchCount == 0) {
                for (int i = 0; i < frontierCount; i++) {
                    edge = frontier[i];
                    sink.add(origin, edge, hash, SQUARE_BITS[edge], pathBits,
                            pathBits & kingMask);
                }
            } else {
                for (int i = 0; i < branchCount; i++) {
                    addBlackJumps(branching[i], origin, hash, sink);
                }
            }
            pathBits ^= captured;
            whiteMask ^= captured;
        }
        if (canJumpG(square, side)) {
            int next = side[0];
            int edge = DIAG_NEXT_A[next];
            int[] frontier = new int[6];
            int[] branching = new int[4];
            int captured = SQUARE_BITS[next];
            pathBits ^= captured;
            whiteMask ^= captured;
            int branchCount = 0;
            int frontierCount = 0;
            while ((occupied & SQUARE_BITS[edge]) != 0) {
                frontier[frontierCount++] = edge;
                if (canJumpE(edge, null) || canJumpG(edge, null)
                        || canJumpH(edge, null)) {
                    branching[branchCount++] = edge;
                }
                edge = DIAG_NEXT_A[edge];
            }
            if (branchCount == 0) {
                for (int i = 0; i < frontierCount; i++) {
                    edge = frontier[i];
                    sink.add(origin, edge, hash, SQUARE_BITS[edge], pathBits,
                            pathBits & kingMask);
                }
            } else {
                for (int i = 0; i < branchCount; i++) {
                    addBlackJumps(branching[i], origin, hash, sink);
                }
            }
            pathBits ^= captured;
            whiteMask ^= captured;
        }
        if (canJumpH(square, side)) {
            int next = side[0];
            int edge = DIAG_NEXT_B[next];
            int[] frontier = new int[6];
            int[] branching = new int[4];
            int captured = SQUARE_BITS[next];
            pathBits ^= captured;
            whiteMask ^= captured;
            int branchCount = 0;
            int frontierCount = 0;
            while ((occupied & SQUARE_BITS[edge]) != 0) {
                frontier[frontierCount++] = edge;
                if (canJumpF(edge, null) || canJumpG(edge, null)
                        || canJumpH(edge, null)) {
                    branching[branchCount++] = edge;
                }
                edge = DIAG_NEXT_B[edge];
            }
            if (branchCount == 0) {
                for (int i = 0; i < frontierCount; i++) {
                    edge = frontier[i];
                    sink.add(origin, edge, hash, SQUARE_BITS[edge], pathBits,
                            pathBits & kingMask);
                }
            } else {
                for (int i = 0; i < branchCount; i++) {
                    addBlackJumps(branching[i], origin, hash, sink);
                }
            }
            pathBits ^= captured;
            whiteMask ^= captured;
        }
    }

    // Captures of a black man; reaching the last row continues as a king.
    private void addBlackKingJumps(int square, int origin, MoveList sink) {
        // terminal stays true only if no capture continues from square.
        boolean terminal = true;
        for (int[] table : DIRECTION_TABLES) {
            int middle = table[square];
            // middle is the adjacent square and target the landing square two steps away;
            // off-board lookups end at the sentinel 32, whose bit is zero, so they fail the test
            // below.
            int target = table[middle];
            int captured = SQUARE_BITS[middle];
            int hash = SQUARE_BITS[target];
            if ((whiteMask & captured) == 0 || (occupied & hash) == 0) {
                continue;
            }
            pathBits ^= captured;
            whiteMask ^= captured;
            terminal = false;
            // Landing on 28 to 31 promotes during the capture; if a king capture follows,
            // addBlackJumps finishes it with hash 0, since the piece started as a man.
            if (target > 27) {
                // Only the two directions toward the eighth row are tested; canJumpG and canJumpH
                // are false for squares 28 to 31.
                if (canJumpE(target, null) || canJumpF(target, null)) {
                    addBlackJumps(target, origin, 0, sink);
                } else {
                    // Without a follow-up the move ends here, and passing the target bit as the
                    // fourth argument promotes the man.
                    sink.add(origin, target, 0, hash, pathBits, pathBits
                            & kingMask);
                }
            } else {
                addBlackKingJumps(target, origin, sink);
            }
            pathBits ^= captured;
            whiteMask ^= captured;
        }
        // A man that cannot capture further ends its move here without promotion; pathBits != 0
        // keeps the first call, at the origin, from emitting an empty capture.
        if (terminal && pathBits != 0) {
            sink.add(origin, square, 0, 0, pathBits, pathBits & kingMask);
        }
    }

    // King captures of the side to move, with their notation.
    private void collectJumpMoves(int square, int origin, int hash,
            ArrayList<MoveNotation> moves, String suffix) {
        // Same algorithm as addWhiteJumps and addBlackJumps, switched by side, but each result is
        // wrapped in a MoveNotation with its text.
        int[] found = new int[1];
        for (int[] table : DIRECTION_TABLES) {
            // The table reference selects the matching capture test: white looks for black pieces
            // and black for white ones.
            boolean captures = (side == 1) ? ((table == ROW_NEXT_A && canJumpBlackE(
                    square, found))
                    || (table == ROW_NEXT_B && canJumpBlackF(square, found))
                    || (table == DIAG_NEXT_A && canJumpBlackG(square, found)) || (table == DIAG_NEXT_B && canJumpBlackH(
                    square, found)))
                    : ((table == ROW_NEXT_A && canJumpE(square, found))
                            || (table == ROW_NEXT_B && canJumpF(square, found))
                            || (table == DIAG_NEXT_A && canJumpG(square, found)) || (table == DIAG_NEXT_B && canJumpH(
                            square, found)));
            if (!captures) {
                continue;
            }
            int captured = found[0];
            int target = table[captured];
            int[] frontier = new int[6];
            int[] branching = new int[4];
            int captureBit = SQUARE_BITS[captured];
            if (side == 1) {
                blackMask ^= captureBit;
            } else {
                whiteMask ^= captureBit;
            }
            pathBits ^= captureBit;
            int frontierCount = 0;
            int branchCount = 0;
            // Unlike the search versions, continuation is tested in all four directions; the way
            // back still fails because the captured piece blocks it.
            while ((occupied & SQUARE_BITS[target]) != 0) {
                frontier[frontierCount++] = target;
                boolean canContinue = (side == 1) ? (canJumpBlackE(target, null) || canJumpBlackF(
                        target, null)
                        || canJumpBlackG(target, null) || canJumpBlackH(
                            target, null))
                        : (canJumpE(target, null) || canJumpF(target,
                                null) || canJumpG(target, null) || canJumpH(
                                    target, null));
                if (canContinue) {
                    branching[branchCount++] = target;
                }
                target = table[target];
            }
            if (branchCount == 0) {
                for (int i = 0; i < frontierCount; i++) {
                    int jumpTarget = frontier[i];
                    Move jump = new Move(origin, jumpTarget, hash,
                            SQUARE_BITS[jumpTarget], pathBits, pathBits
                                    & kingMask);
                    // Notation is the origin name, the intermediate landings held in suffix, then
                    // the final square, joined by ':'; a king from b8 capturing twice could read
                    // b8:e5:c3.
                    String notation = SQUARE_NAMES[origin] + suffix + ":"
                            + SQUARE_NAMES[frontier[i]];
                    moves.add(new MoveNotation(jump, notation));
                }
            } else {
                for (int i = 0; i < branchCount; i++) {
                    // Each branch square is appended to the suffix before recursing, so
                    // intermediate landings appear in order.
                    String continuation = suffix + ":"
                            + SQUARE_NAMES[branching[i]];
                    collectJumpMoves(branching[i], origin, hash, moves,
                            continuation);
                }
            }
            if (side == 1) {
                blackMask ^= captureBit;
            } else {
                whiteMask ^= captureBit;
            }
            pathBits ^= captureBit;
        }
    }

    // Man captures of the side to move, with their notation; reaching the last
    // row continues as a king.
    private void collectKingJumpMoves(int square, int origin,
            ArrayList<MoveNotation> moves, String suffix) {
        boolean terminal = true;
        for (int[] table : DIRECTION_TABLES) {
            int middle = table[square];
            int target = table[middle];
            int captured = SQUARE_BITS[middle];
            int hash = SQUARE_BITS[target];
            // A capture needs an opponent piece on the adjacent square and an empty square beyond
            // it.
            boolean canJump = (side == 1) ? ((blackMask
                    & captured) != 0 && (occupied & hash) != 0)
                    : ((whiteMask & captured) != 0 && (occupied & hash) != 0);
            if (!canJump) {
                continue;
            }
            if (side == 1) {
                blackMask ^= captured;
            } else {
                whiteMask ^= captured;
            }
            pathBits ^= captured;
            terminal = false;
            // White promotes on 0 to 3 and black on 28 to 31; from the last row only the two
            // directions leading away from it can hold a capture, so only those are tested.
            boolean promotes = (side == 1) ? (target < 4) : (target > 27);
            if (promotes) {
                boolean canJumpAgain = (side == 1) ? (canJumpBlackG(target,
                        null) || canJumpBlackH(target, null)) : (canJumpE(
                        target, null) || canJumpF(target, null));
                if (canJumpAgain) {
                    String continuation = suffix + ":" + SQUARE_NAMES[target];
                    // The rest is collected as a king capture with hash 0, because the moving
                    // piece began as a man.
                    collectJumpMoves(target, origin, 0, moves, continuation);
                } else {
                    Move jump = new Move(origin, target, 0, hash, pathBits,
                            pathBits & kingMask);
                    String notation = SQUARE_NAMES[origin] + suffix + ":"
                            + SQUARE_NAMES[target];
                    moves.add(new MoveNotation(jump, notation));
                }
            } else {
                String continuation = suffix + ":" + SQUARE_NAMES[target];
                collectKingJumpMoves(target, origin, moves, continuation);
            }
            if (this.side == 1) {
                blackMask ^= captured;
            } else {
                whiteMask ^= captured;
            }
            pathBits ^= captured;
        }
        // Ends the capture here: c3 jumping d4 to e5, then d6 to c7, with nothing further, carries
        // suffix :e5:c7 and gives notation c3:e5:c7.
        if (terminal && pathBits != 0) {
            Move jump = new Move(origin, square, 0, 0, pathBits, pathBits
                    & kingMask);
            String notation = SQUARE_NAMES[origin] + suffix;
            moves.add(new MoveNotation(jump, notation));
        }
    }

    /**
     * White counterpart of addBlackCaptures, testing for black pieces.
     */
    private void addWhiteCaptures(MoveList sink) {
        for (int square = 0; square < 32; square++) {
            int bit = SQUARE_BITS[square];
            if ((whiteMask & bit) == 0) {
                continue;
            }
            if ((kingMask & bit) != 0) {
                if ((JUMP_TARGETS[square] & blackMask) == 0) {
                    continue;
                }
                occupied ^= bit;
                addWhiteJumps(square, square, bit, sink);
            } else {
                if ((STEP_TARGETS[square] & blackMask) == 0) {
                    continue;
                }
                occupied ^= bit;
                addWhiteKingJumps(square, square, sink);
            }
            occupied ^= bit;
        }
    }

    // Captures of a white king, continued recursively while further captures exist.
    private void addWhiteJumps(int square, int origin, int hash, MoveList sink) {
        // Mirror of addBlackJumps for a white king: each captured piece is removed from blackMask
        // while the path is explored.
        int[] target = new int[1];
        if (canJumpBlackE(square, target)) {
            int next = target[0];
            int edge = ROW_NEXT_A[next];
            int[] frontier = new int[6];
            int[] branching = new int[4];
            int captured = SQUARE_BITS[next];
            pathBits ^= captured;
            blackMask ^= captured;
            int branchCount = 0;
            int frontierCount = 0;
            while ((occupied & SQUARE_BITS[edge]) != 0) {
                frontier[frontierCount++] = edge;
                if (canJumpBlackE(edge, null) || canJumpBlackF(edge, null)
                        || canJumpBlackG(edge, null)) {
                    branching[branchCount++] = edge;
                }
                edge = ROW_NEXT_A[edge];
            }
            if (branchCount == 0) {
                for (int i = 0; i < frontierCount; i++) {
                    edge = frontier[i];
                    sink.add(origin, edge, hash, SQUARE_BITS[edge], pathBits,
                            pathBits & kingMask);
                }
            } else {
                for (int i = 0; i < branchCount; i++) {
                    addWhiteJumps(branching[i], origin, hash, sink);
                }
            }
            pathBits ^= captured;
            blackMask ^= captured;
        }
        if (canJumpBlackF(square, target)) {
            int next = target[0];
            int edge = ROW_NEXT_B[next];
            int[] frontier = new int[6];
            int[] branching = new int[4];
            int captured = SQUARE_BITS[next];
            pathBits ^= captured;
            blackMask ^= captured;
            int branchCount = 0;
            int frontierCount = 0;
            while ((occupied & SQUARE_BITS[edge]) != 0) {
                frontier[frontierCount++] = edge;
                if (canJumpBlackE(edge, null) || canJumpBlackF(edge, null)
                        || canJumpBlackH(edge, null)) {
                    branching[branchCount++] = edge;
                }
                edge = ROW_NEXT_B[edge];
            }
            if (branchCount == 0) {
                for (int i = 0; i < frontierCount; i++) {
                    edge = frontier[i];
                    sink.add(origin, edge, hash, SQUARE_BITS[edge], pathBits,
                            pathBits & kingMask);
                }
            } else {
                for (int i = 0; i < branchCount; i++) {
                    addWhiteJumps(branching[i], origin, hash, sink);
                }
            }
            pathBits ^= captured;
            blackMask ^= captured;
        }
        if (canJumpBlackG(square, target)) {
            int next = target[0];
            int edge = DIAG_NEXT_A[next];
            int[] frontier = new int[6];
            int[] branching = new int[4];
            int captured = SQUARE_BITS[next];
            pathBits ^= captured;
            blackMask ^= captured;
            int branchCount = 0;
            int frontierCount = 0;
            while ((occupied & SQUARE_BITS[edge]) != 0) {
                frontier[frontierCount++] = edge;
                if (canJumpBlackE(edge, null) || canJumpBlackG(edge, null)
                        || canJumpBlackH(edge, null)) {
                    branching[branchCount++] = edge;
                }
                edge = DIAG_NEXT_A[edge];
            }
            if (branchCount == 0) {
                for (int i = 0; i < frontierCount; i++) {
                    edge = frontier[i];
                    sink.add(origin, edge, hash, SQUARE_BITS[edge], pathBits,
                            pathBits & kingMask);
                }
            } else {
                for (int i = 0; i < branchCount; i++) {
                    addWhiteJumps(branching[i], origin, hash, sink);
                }
            }
            pathBits ^= captured;
            blackMask ^= captured;
        }
        if (canJumpBlackH(square, target)) {
            int next = target[0];
            int edge = DIAG_NEXT_B[next];
            int[] frontier = new int[6];
            int[] branching = new int[4];
            int captured = SQUARE_BITS[next];
            pathBits ^= captured;
            blackMask ^= captured;
            int branchCount = 0;
            int frontierCount = 0;
            while ((occupied & SQUARE_BITS[edge]) != 0) {
                frontier[frontierCount++] = edge;
                if (canJumpBlackF(edge, null) || canJumpBlackG(edge, null)
                        || canJumpBlackH(edge, null)) {
                    branching[branchCount++] = edge;
                }
                edge = DIAG_NEXT_B[edge];
            }
            if (branchCount == 0) {
                for (int i = 0; i < frontierCount; i++) {
                    edge = frontier[i];
                    sink.add(origin, edge, hash, SQUARE_BITS[edge], pathBits,
                            pathBits & kingMask);
                }
            } else {
                for (int i = 0; i < branchCount; i++) {
                    addWhiteJumps(branching[i], origin, hash, sink);
                }
            }
            pathBits ^= captured;
            blackMask ^= captured;
        }
    }

    // Captures of a white man; reaching the last row continues as a king.
    private void addWhiteKingJumps(int square, int origin, MoveList sink) {
        // Mirror of addBlackKingJumps; white promotes on squares 0 to 3 and can then capture only
        // toward the first row, hence the G and H tests.
        boolean terminal = true;
        for (int[] table : DIRECTION_TABLES) {
            int middle = table[square];
            int target = table[middle];
            int captured = SQUARE_BITS[middle];
            int hash = SQUARE_BITS[target];
            if ((blackMask & captured) == 0 || (occupied & hash) == 0) {
                continue;
            }
            pathBits ^= captured;
            blackMask ^= captured;
            terminal = false;
            if (target < 4) {
                if (canJumpBlackG(target, null) || canJumpBlackH(target, null)) {
                    addWhiteJumps(target, origin, 0, sink);
                } else {
                    sink.add(origin, target, 0, hash, pathBits, pathBits
                            & kingMask);
                }
            } else {
                addWhiteKingJumps(target, origin, sink);
            }
            pathBits ^= captured;
            blackMask ^= captured;
        }
        if (terminal && pathBits != 0) {
            sink.add(origin, square, 0, 0, pathBits, pathBits & kingMask);
        }
    }

    /**
     * Возвращает маску чёрных шашек.
     *
     * @return The int
     */
    protected int getBlackMask() {
        return blackMask;
    }

    /**
     * Возвращает маску дамок.
     *
     * @return The int
     */
    protected int getKingMask() {
        return kingMask;
    }

    /**
     * Возвращает маску белых шашек.
     *
     * @return The int
     */
    protected int getWhiteMask() {
        return whiteMask;
    }

    /**
     * Searches to the given depth, plays one of the best moves at random and
     * returns its notation; returns null when no search can start or it was
     * stopped.
     *
     * @param depth The depth
     * @return The string
     */
    @Override
    public String artificialIntelligence(int depth) {
        // The lock covers only the check and the setting of searching; the search runs unlocked so
        // stop can set aborted, while the other mutators refuse as long as searching is true.
        lock.lock();
        try {
            if (searching || moves.isEmpty() || stopRequested) {
                return null;
            }
            searching = true;
        } finally {
            lock.unlock();
        }
        ArrayList<MoveNotation> best = new ArrayList<MoveNotation>(12);
        ArrayList<MoveNotation> candidates;
        // A single legal move is played without searching.
        if (moves.size() > 1) {
            // Killer slots at plies 1 and 2 are cleared for the root's children and grandchildren.
            killerFromOne[0 + 1] = 32;
            killerToOne[0 + 1] = 32;
            killerFromTwo[0 + 1] = 32;
            killerToTwo[0 + 1] = 32;
            int alpha = -20000;
            for (int i = 0; i < moves.size(); i++) {
                MoveNotation currentMove = moves.get(i);
                killerFromOne[0 + 2] = 32;
                killerToOne[0 + 2] = 32;
                killerFromTwo[0 + 2] = 32;
                killerToTwo[0 + 2] = 32;
                applyMove(currentMove, side);
                // Each root move gets a window of width two around alpha, so a reply scoring
                // exactly alpha comes back exact and counts as a tie; the child keeps the full
                // depth because the root move uses none.
                int score = -alphaBeta(-alpha - 1, -alpha + 1, depth,
                        0 + 1, side ^ 1);
                // A score above alpha is re-searched up to the win bound with bit 1 of signal set,
                // which turns off reduction at that child.
                if (score > alpha) {
                    score = -alphaBeta(-20000, -score, depth,
                            0 + 1, side ^ 1 ^ 2);
                }
                revertMove(currentMove, side);
                // Moves equal to the best score are kept together; a better score replaces them.
                if (score == alpha) {
                    best.add(currentMove);
                }
                if (score > alpha) {
                    best.clear();
                    best.add(currentMove);
                    alpha = score;
                }
            }
            candidates = best;
        } else {
            candidates = moves;
        }
        // The lock is taken again to play the result, and being reentrant it lets makeMove acquire
        // it a second time.
        lock.lock();
        try {
            // A stop during the search discards the result and leaves the position unchanged.
            if (stopRequested) {
                searching = false;
                return null;
            }
            MoveNotation bestMove = candidates.get(random
                    .nextInt(candidates.size()));
            String notation = bestMove.getNotation();
            // searching must be cleared before makeMove, which refuses to play while it is set.
            searching = false;
            makeMove(notation);
            return notation;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Iterative deepening search limited by the given time; plays the chosen
     * move and returns its notation, or null when no search can start or it was
     * stopped.
     *
     * @param timeoutMs time limit in milliseconds
     * @return The string
     */
    @Override
    public String artificialIntelligence(long timeoutMs) {
        // Same entry check as the fixed-depth version.
        lock.lock();
        try {
            if (searching || moves.isEmpty() || stopRequested) {
                return null;
            }
            searching = true;
        } finally {
            lock.unlock();
        }
        // Fallback pick among all root moves, used when only one move exists or the first
        // iteration is already aborted.
        int index = random.nextInt(moves.size());
        ArrayList<MoveNotation> candidateList = moves;
        MoveNotation best = null;
        if (moves.size() > 1) {
            // Daemon timer: when timeoutMs expires, TimeoutTask sets aborted and alphaBeta unwinds
            // at its next check.
            Timer timer = new Timer(true);
            timer.schedule(new TimeoutTask(), timeoutMs);
            // Iterative deepening from depth 0, which is pure quiescence after the root move, up
            // to 99.
            for (int depth = 0; depth < 100; depth++) {
                ArrayList<MoveNotation> candidates = new ArrayList<MoveNotation>(
                        4);
                killerFromOne[0 + 1] = 32;
                killerToOne[0 + 1] = 32;
                killerFromTwo[0 + 1] = 32;
                killerToTwo[0 + 1] = 32;
                best = null;
                int alpha = -20000;
                for (int i = 0; i < moves.size(); i++) {
                    MoveNotation currentMove = moves.get(i);
                    killerFromOne[0 + 2] = 32;
                    killerToOne[0 + 2] = 32;
                    killerFromTwo[0 + 2] = 32;
                    killerToTwo[0 + 2] = 32;
                    applyMove(currentMove, side);
                    int score = -alphaBeta(-alpha - 1, -alpha + 1, depth,
                            0 + 1, side ^ 1);
                    if (score > alpha) {
                        score = -alphaBeta(-20000, -score, depth,
                                0 + 1, side ^ 1 ^ 2);
                    }
                    revertMove(currentMove, side);
                    if (score == alpha) {
                        candidates.add(currentMove);
                    }
                    if (score > alpha) {
                        // A root score above 19900 means a win within fewer than 100 plies; the
                        // move is kept in best so a win found in an interrupted iteration can
                        // still be played.
                        if (score > 20000 - 100) {
                            best = currentMove;
                        }
                        candidates.clear();
                        candidates.add(currentMove);
                        alpha = score;
                    }
                }
                // An aborted iteration is not used: candidateList and index keep the last
                // completed depth.
                if (aborted) {
                    break;
                }
                index = random.nextInt(candidates.size());
                // From depth 7 on, the chosen move is put at the front of moves so the next
                // iteration searches it first and raises alpha early.
                if (depth > 6) {
                    MoveNotation element = candidates.get(index);
                    moves.remove(element);
                    moves.add(0, element);
                    index = 0;
                }
                candidateList = candidates;
                // si hemos encontrado una secuencia que ganamos salimos
                if (alpha > 20000 - 100) {
                    // A completed iteration that proves a win ends deepening; best is cleared
                    // because candidateList already holds the winning choice.
                    best = null;
                    break;
                }
            }
            // best is used only when the loop ended by timeout; otherwise the choice comes from
            // candidateList.
            if (!aborted) {
                best = null;
            }
            // Cancelling the timer keeps a pending TimeoutTask from setting aborted during a later
            // search.
            timer.cancel();
        }
        lock.lock();
        String result;
        try {
            if (stopRequested) {
                aborted = false;
                searching = false;
                return null;
            }
            result = best == null ? candidateList.get(index).getNotation()
                    : best.getNotation();
            // aborted is cleared here because a timeout leaves it set, and alphaBeta would
            // otherwise return 0 at once in the next search.
            aborted = false;
            searching = false;
            makeMove(result);
            return result;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the notation of all played moves.
     *
     * @return The string []
     */
    @Override
    public String[] getHistory() {
        lock.lock();
        try {
            // Stack extends Vector, so get(i) runs from the oldest played move to the newest.
            String[] notations = new String[moveStack.size()];
            for (int i = 0; i < moveStack.size(); i++) {
                notations[i] = moveStack.get(i).getNotation();
            }
            return notations;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the path of the last played move, or null when no move was
     * played.
     *
     * @return The string []
     */
    @Override
    public String[] getLastMove() {
        lock.lock();
        try {
            return moveStack.isEmpty() ? null : moveStack.lastElement()
                    .getPath();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns true when white is to move.
     *
     * @return The boolean
     */
    @Override
    public boolean getPlayer() {
        lock.lock();
        try {
            return side == 1;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the current position string.
     *
     * @return The string
     */
    @Override
    public String getPosition() {
        lock.lock();
        try {
            // The string is rebuilt lazily, only when the board changed since it was last built.
            updatePosition();
            return position;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the notation of all legal moves.
     *
     * @return The string []
     */
    @Override
    public String[] getPossibleMoves() {
        lock.lock();
        try {
            return moveNames.toArray(new String[moveNames.size()]);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the position string the game was set up from.
     *
     * @return The string
     */
    @Override
    public String getStartPosition() {
        return startPosition;
    }

    /**
     * Returns the game state.
     *
     * @return The game state
     */
    @Override
    public GameState getState() {
        return state;
    }

    /**
     * Plays the move with the given notation if it is legal.
     *
     * @param notation move notation
     * @return The boolean
     */
    @Override
    public boolean makeMove(String notation) {
        lock.lock();
        try {
            // Refused during a search or after the game has ended.
            if (searching || state != GameState.PLAY) {
                return false;
            }
            // The notation must match exactly; the moves are compared as strings in list order and
            // the first match is played.
            for (int i = 0; i < moves.size(); i++) {
                MoveNotation currentMove = moves.get(i);
                if (currentMove.getNotation().compareTo(notation) == 0) {
                    applyMove(currentMove, side);
                    pushMove(currentMove);
                    // The tracker sees the move after the masks are updated and before the side
                    // flips; a true result turns the game into a draw.
                    if (repetition.registerMove(currentMove)) {
                        state = GameState.DRAW;
                    }
                    // side flips before refreshMoves, which generates moves for the new side.
                    side ^= 1;
                    board.set(whiteMask, blackMask, kingMask);
                    // History counters are reset after every played move, so search ordering
                    // starts afresh each turn.
                    clearHistory();
                    // With a draw recorded, refreshMoves leaves no legal moves.
                    refreshMoves();
                    return true;
                }
            }
            return false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Stops any running search and sets up the initial position.
     */
    @Override
    public final void resetGame() {
        // stop comes first because setPosition refuses while a search runs.
        stop();
        // Black men on 0 to 11, white men on 20 to 31, eight empty squares between, and the final
        // 'w' puts white to move.
        setPosition("bbbbbbbbbbbb........wwwwwwwwwwwww");
    }

    /**
     * Sets up a position from its 33-character string; returns false if the
     * string is invalid or a search is running.
     *
     * @param position The position
     * @return The boolean
     */
    @Override
    public boolean setPosition(String position) {
        lock.lock();
        try {
            if (searching) {
                return false;
            }
            // Accepts exactly 32 square characters followed by w, b or d; null or any other length
            // fails.
            if (position == null
                    || !position.matches("[wWbB.]{32}[wbd]")) {
                return false;
            }
            StringBuilder buffer = new StringBuilder(position);
            int w = 0;
            int b = 0;
            for (int i = 0; i < 32; i++) {
                if (buffer.charAt(i) == 'w' || buffer.charAt(i) == 'W') {
                    w++;
                } else if (buffer.charAt(i) == 'b' || buffer.charAt(i) == 'B') {
                    b++;
                }
            }
            // More than 12 pieces of one colour is rejected before any state changes.
            if (w > 12 || b > 12) {
                return false;
            }
            whiteMask = 0;
            blackMask = 0;
            kingMask = 0;
            // pathBits is reset as well, since the capture collectors expect it to start at zero.
            pathBits = 0;
            for (int i = 0; i < 32; i++) {
                if (buffer.charAt(i) == 'w') {
                    whiteMask |= SQUARE_BITS[i];
                } else if (buffer.charAt(i) == 'W') {
                    whiteMask |= SQUARE_BITS[i];
                    kingMask |= SQUARE_BITS[i];
                } else if (buffer.charAt(i) == 'b') {
                    blackMask |= SQUARE_BITS[i];
                } else if (buffer.charAt(i) == 'B') {
                    blackMask |= SQUARE_BITS[i];
                    kingMask |= SQUARE_BITS[i];
                }
            }
            occupied = ~(blackMask | whiteMask);
            state = GameState.PLAY;
            if (buffer.charAt(32) == 'w') {
                side = 1;
            } else if (buffer.charAt(32) == 'b') {
                side = 0;
            } else {
                // 'd' makes the game drawn and leaves side at its previous value.
                state = GameState.DRAW;
            }
            startPosition = position;
            // The given string becomes the cached position; lastBoard is set to match below, so
            // updatePosition returns it unchanged until the board changes.
            this.position = position;
            moveStack.clear();
            repetition.updateLimit();
            // Entries from the previous position are cleared so they cannot be matched.
            clearTable();
            // Runs after side and state are set: a drawn position gets no moves, and a side with
            // no moves turns state into a win at once.
            refreshMoves();
            board.set(whiteMask, blackMask, kingMask);
            lastBoard.set(whiteMask, blackMask, kingMask);
        } finally {
            lock.unlock();
        }
        return true;
    }

    /**
     * Aborts a running search and waits until it has finished.
     */
    @Override
    public final void stop() {
        lock.lock();
        try {
            // Nothing to do when no search runs.
            if (!searching) {
                return;
            }
            // stopRequested makes the search drop its result, and aborted makes alphaBeta unwind
            // quickly.
            stopRequested = true;
            aborted = true;
        } finally {
            lock.unlock();
        }
        // The lock is released while waiting, because the search needs it to finish and clear
        // searching.
        try {
            while (searching) {
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait early; the interrupt status is restored and both flags
            // are still cleared below.
            Thread.currentThread().interrupt();
        }
        // Both flags are cleared after the wait so the next search can start.
        lock.lock();
        try {
            aborted = false;
            stopRequested = false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Takes back the last move; returns false when that is not possible.
     *
     * @return The boolean
     */
    @Override
    public boolean undoMove() {
        lock.lock();
        try {
            // Undo is refused during a search, with no moves played, and after a win or a draw.
            if (searching || moveStack.isEmpty() || state != GameState.PLAY) {
                return false;
            }
            MoveNotation last = moveStack.pop();
            // side is flipped back first because revertMove needs the side that made the move.
            side ^= 1;
            repetition.undoMove(last);
            // revertMove repeats the XOR steps of applyMove, restoring the masks exactly.
            revertMove(last, side);
            board.set(whiteMask, blackMask, kingMask);
            refreshMoves();
            return true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs on the timer's thread and only sets the volatile aborted flag, which alphaBeta reads at
     * node entry and before each move.
     */
    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            aborted = true;
        }
    }
}

/*
 * Precomputes attack bitboards on every square for knights, kings, the pawns of each colour, and
 * empty-board rook and bishop rays. It also answers slider attacks for a given occupancy on
 * request. Every set comes from walk, which steps from a square along (file, rank) offsets until
 * it leaves the board. The single instance is built during class initialisation.
 */
package chess.engine.bitboard;

/**
 * Attack sets per square, in the squares of {@link BitOps}. pawnAttacks[0] are the captures of a
 * white pawn, pawnAttacks[1] those of a black pawn. Sliders walk their rays up to the first
 * occupied square, which is included.
 */
public class AttackTables {
    private static final int[][] ROOK = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final int[][] BISHOP = {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
    private static final int[][] KNIGHT = {{1, 2}, {2, 1}, {2, -1}, {1, -2}, {-1, -2}, {-2, -1}, {-2, 1}, {-1, 2}};
    private static final int[][] KING = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
    /**
     * This must stay below the step tables. Static fields initialise in textual order, and the
     * constructor reads KNIGHT, KING, ROOK and BISHOP, which would still be null above this line.
     */
    private static final AttackTables instance = new AttackTables();

    public final long[] knightAttacks = new long[64];
    public final long[] kingAttacks = new long[64];
    public final long[][] pawnAttacks = new long[2][64];
    /** Empty-board rook and bishop attacks. */
    public final long[] rookMasks = new long[64];
    public final long[] bishopMasks = new long[64];

    private AttackTables() {
        for (int square = 0; square < 64; square++) {
            knightAttacks[square] = walk(square, 0, KNIGHT, false);
            kingAttacks[square] = walk(square, 0, KING, false);
            pawnAttacks[0][square] = walk(square, 0, new int[][] {{1, 1}, {-1, 1}}, false);
            pawnAttacks[1][square] = walk(square, 0, new int[][] {{1, -1}, {-1, -1}}, false);
            rookMasks[square] = rookAttacks(square, 0);
            bishopMasks[square] = bishopAttacks(square, 0);
        }
    }

    public static AttackTables getInstance() {
        return instance;
    }

    public long rookAttacks(int square, long occupied) {
        return walk(square, occupied, ROOK, true);
    }

    public long bishopAttacks(int square, long occupied) {
        return walk(square, occupied, BISHOP, true);
    }

    private static long walk(int square, long occupied, int[][] steps, boolean slide) {
        long result = 0;
        for (int[] step : steps) {
            // Here file counts from bit 0 of the rank, so file 0 is the h-file. For example,
            // square 0 (h1) gives knight bits 10 (f2) and 17 (g3), and the other six steps leave
            // the board.
            int file = (square & 7) + step[0], rank = (square >> 3) + step[1];
            while (file >= 0 && file < 8 && rank >= 0 && rank < 8) {
                long bit = 1L << (rank * 8 + file);
                result |= bit;
                // Leapers take one step per offset. Sliders include the first occupied square
                // whatever its colour and then stop, so rookAttacks(0, bit 2) gives bits 1 and 2
                // on the rank plus the whole file up to bit 56.
                if (!slide || (bit & occupied) != 0) {
                    break;
                }
                file += step[0];
                rank += step[1];
            }
        }
        return result;
    }
}

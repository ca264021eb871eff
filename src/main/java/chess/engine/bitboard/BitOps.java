package chess.engine.bitboard;

/**
 * Square and bitboard helpers. Bit 0 is h1, bit 7 a1, bit 56 h8 and bit 63 a8, so within a rank
 * the a-file is the highest bit.
 */
public class BitOps {
    public static final String[] SQUARE_NAMES = new String[64];
    /** FILES[0] is the a-file, RANKS[0] the first rank. */
    public static final long[] FILES = new long[8];
    public static final long[] RANKS = new long[8];
    /** ROWS[r] holds the ranks above rank r, ROW_BLOCKS[r] those below it. */
    public static final long[] ROWS = new long[8];
    public static final long[] ROW_BLOCKS = new long[8];
    /** DIAGONALS[f] holds the files left of file f (toward a), ANTI_DIAGONALS[f] those right of it. */
    public static final long[] DIAGONALS = new long[8];
    public static final long[] ANTI_DIAGONALS = new long[8];

    static {
        for (int i = 0; i < 8; i++) {
            FILES[i] = 0x8080808080808080L >>> i;
            RANKS[i] = 0xFFL << (8 * i);
        }
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                if (j > i) {
                    ROWS[i] |= RANKS[j];
                    ANTI_DIAGONALS[i] |= FILES[j];
                } else if (j < i) {
                    ROW_BLOCKS[i] |= RANKS[j];
                    DIAGONALS[i] |= FILES[j];
                }
            }
        }
        for (int i = 0; i < 64; i++) {
            SQUARE_NAMES[i] = "" + (char) ('h' - (i & 7)) + (char) ('1' + (i >> 3));
        }
    }

    public static int squareIndex(long bit) {
        return Long.numberOfTrailingZeros(bit);
    }

    public static String squareName(int index) {
        return SQUARE_NAMES[index];
    }

    /** "e4" -> its index; the text is not checked. */
    public static int parseSquare(String name) {
        return ((name.charAt(1) - '1') << 3) + ('h' - name.charAt(0));
    }

    public static long parseSquareBit(String name) {
        return 1L << parseSquare(name);
    }

    public static long lowestBit(long bits) {
        return Long.lowestOneBit(bits);
    }
}

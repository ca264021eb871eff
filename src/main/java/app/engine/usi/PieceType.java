package app.engine.usi;

/** The shogi piece kinds; the index is the letter's place in "kgsnlrbp" and the bit of the drop masks. */
public enum PieceType {
    KING, GOLDEN_GENERAL, SILVER_GENERAL, KNIGHT, LANCE, ROOK, BISHOP, PAWN;

    public final int getIndex() {
        return ordinal();
    }

    public final int getBitIndex() {
        return ordinal();
    }
}

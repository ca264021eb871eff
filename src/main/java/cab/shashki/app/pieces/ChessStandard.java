package cab.shashki.app.pieces;

/**
 * Standard chess set. As a Variant its images come from files in its collection directory, not
 * from resource ids.
 */
public final class ChessStandard extends ChessRules implements Variant {
    private final int blackBishopPos;
    private final int blackKingPos;
    private final int blackKnightPos;
    private final int blackPawnPos;
    private final int blackQueenPos;
    private final int blackRookPos;
    private final int whiteBishopPos;
    private final int whiteKingPos;
    private final int whiteKnightPos;
    private final int whitePawnPos;
    private final int whiteQueenPos;
    private final int whiteRookPos;

    /**
     * Indices 1 to 12 run in "PNBRQKpnbrqk" order, each being the character's 0-based position
     * plus one, so 'P' at 0 gets 1 and 'k' at 11 gets 12.
     */
    public ChessStandard(String str) {
        super(str, false);
        this.whitePawnPos = 1;
        this.whiteKnightPos = 2;
        this.whiteBishopPos = 3;
        this.whiteRookPos = 4;
        this.whiteQueenPos = 5;
        this.whiteKingPos = 6;
        this.blackPawnPos = 7;
        this.blackKnightPos = 8;
        this.blackBishopPos = 9;
        this.blackRookPos = 10;
        this.blackQueenPos = 11;
        this.blackKingPos = 12;
    }

    @Override
    public int blackBishopIndex() {
        return this.blackBishopPos;
    }

    @Override
    public int blackKingIndex() {
        return this.blackKingPos;
    }

    @Override
    public int blackKnightIndex() {
        return this.blackKnightPos;
    }

    @Override
    public int blackPawnIndex() {
        return this.blackPawnPos;
    }

    @Override
    public int blackQueenIndex() {
        return this.blackQueenPos;
    }

    @Override
    public int blackRookIndex() {
        return this.blackRookPos;
    }

    @Override
    public int whiteBishopIndex() {
        return this.whiteBishopPos;
    }

    @Override
    public int whiteKingIndex() {
        return this.whiteKingPos;
    }

    @Override
    public int whiteKnightIndex() {
        return this.whiteKnightPos;
    }

    @Override
    public int whitePawnIndex() {
        return this.whitePawnPos;
    }

    @Override
    public int whiteQueenIndex() {
        return this.whiteQueenPos;
    }

    @Override
    public int whiteRookIndex() {
        return this.whiteRookPos;
    }

    @Override
    public boolean isSupported() {
        return !j.d0.k_2.w(getName(), "_h1_", false, 2, null);
    }
}

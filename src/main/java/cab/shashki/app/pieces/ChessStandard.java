/*
 * Standard chess set: a concrete ChessRules that fixes the piece numbers 1 to 12 and is never
 * flagged. It reports support based only on its name.
 */
package cab.shashki.app.pieces;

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
     * Each number is the piece's index in pieces plus one, from white pawn 1 to white king 6 and
     * black pawn 7 to black king 12. getPieceOrder therefore yields 1 through 12, and
     * indexOfPiece('q') = 10 reads the value 11.
     */
    public ChessStandard(String name) {
        super(name, false);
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
    public int getBlackBishop() {
        return this.blackBishopPos;
    }

    @Override
    public int getBlackKing() {
        return this.blackKingPos;
    }

    @Override
    public int getBlackKnight() {
        return this.blackKnightPos;
    }

    @Override
    public int getBlackPawn() {
        return this.blackPawnPos;
    }

    @Override
    public int getBlackQueen() {
        return this.blackQueenPos;
    }

    @Override
    public int getBlackRook() {
        return this.blackRookPos;
    }

    @Override
    public int getWhiteBishop() {
        return this.whiteBishopPos;
    }

    @Override
    public int getWhiteKing() {
        return this.whiteKingPos;
    }

    @Override
    public int getWhiteKnight() {
        return this.whiteKnightPos;
    }

    @Override
    public int getWhitePawn() {
        return this.whitePawnPos;
    }

    @Override
    public int getWhiteQueen() {
        return this.whiteQueenPos;
    }

    @Override
    public int getWhiteRook() {
        return this.whiteRookPos;
    }

    @Override
    public boolean isSupported() {
        return !kotlin.text.StringsKt.contains(getName(), "_h1_", false);
    }
}

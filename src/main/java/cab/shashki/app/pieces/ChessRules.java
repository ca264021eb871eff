package cab.shashki.app.pieces;

import java.util.List;

/**
 * The pieces string is white in upper case, then black in lower case, each in the order pawn,
 * knight, bishop, rook, queen, king.
 */
public abstract class ChessRules implements NamedPieceMap {
    private final boolean flagged;
    private final String name;
    private final String pieces;

    public ChessRules(String str, boolean z) {
        j.y.c.k_2.e(str, "name");
        this.name = str;
        this.flagged = z;
        this.pieces = "PNBRQKpnbrqk";
    }

    public abstract int blackBishopIndex();

    public abstract int blackKingIndex();

    public abstract int blackKnightIndex();

    public abstract int blackPawnIndex();

    public abstract int blackQueenIndex();

    public abstract int blackRookIndex();

    public abstract int whiteBishopIndex();

    public abstract int whiteKingIndex();

    public abstract int whiteKnightIndex();

    public abstract int whitePawnIndex();

    public abstract int whiteQueenIndex();

    public abstract int whiteRookIndex();

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public int indexOfPiece(char c) {
        return NamedPieceMap.NamedPieceMapDefaults.indexOfPiece(this, c);
    }

    @Override
    public String getPieces() {
        return this.pieces;
    }

    @Override
    public boolean isFlagged() {
        return this.flagged;
    }

    @Override
    public boolean isSupported() {
        return NamedPieceMap.NamedPieceMapDefaults.isSupported(this);
    }

    @Override
    public List<Integer> getPieceOrder() {
        return j.t.j_2.f(new Integer[]{
                Integer.valueOf(whitePawnIndex()), Integer.valueOf(whiteKnightIndex()),
                Integer.valueOf(whiteBishopIndex()), Integer.valueOf(whiteRookIndex()),
                Integer.valueOf(whiteQueenIndex()), Integer.valueOf(whiteKingIndex()),
                Integer.valueOf(blackPawnIndex()), Integer.valueOf(blackKnightIndex()),
                Integer.valueOf(blackBishopIndex()), Integer.valueOf(blackRookIndex()),
                Integer.valueOf(blackQueenIndex()), Integer.valueOf(blackKingIndex())});
    }
}

package cab.shashki.app.pieces;

import java.util.List;

/**
 * The pieces string puts the king second: pawn, king, knight, bishop, rook, chancellor,
 * archbishop, white first, then black.
 */
public abstract class FairyChessRules implements NamedPieceMap {
    private final boolean flagged;
    private final String name;
    private final String pieces;

    public FairyChessRules(String str, boolean z) {
        j.y.c.k_2.e(str, "name");
        this.name = str;
        this.flagged = z;
        this.pieces = "PKNBRCApknbrca";
    }

    public abstract int blackArchbishopIndex();

    public abstract int blackBishopIndex();

    public abstract int blackChancellorIndex();

    public abstract int blackKingIndex();

    public abstract int blackKnightIndex();

    public abstract int blackPawnIndex();

    public abstract int blackRookIndex();

    public abstract int whiteArchbishopIndex();

    public abstract int whiteBishopIndex();

    public abstract int whiteChancellorIndex();

    public abstract int whiteKingIndex();

    public abstract int whiteKnightIndex();

    public abstract int whitePawnIndex();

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
                Integer.valueOf(whitePawnIndex()), Integer.valueOf(whiteKingIndex()),
                Integer.valueOf(whiteKnightIndex()), Integer.valueOf(whiteBishopIndex()),
                Integer.valueOf(whiteRookIndex()), Integer.valueOf(whiteChancellorIndex()),
                Integer.valueOf(whiteArchbishopIndex()), Integer.valueOf(blackPawnIndex()),
                Integer.valueOf(blackKingIndex()), Integer.valueOf(blackKnightIndex()),
                Integer.valueOf(blackBishopIndex()), Integer.valueOf(blackRookIndex()),
                Integer.valueOf(blackChancellorIndex()), Integer.valueOf(blackArchbishopIndex())});
    }
}

package cab.shashki.app.pieces;

import java.util.List;

/**
 * Shogi-style set "PNSRMKpnsrmk", with white in upper case, then black in lower case.
 */
public abstract class ShogiRules implements NamedPieceMap {
    private final boolean flagged;
    private final String name;
    private final String pieces;

    public ShogiRules(String str, boolean z) {
        j.y.c.k_2.e(str, "name");
        this.name = str;
        this.flagged = z;
        this.pieces = "PNSRMKpnsrmk";
    }

    public abstract int blackKingIndex();

    public abstract int blackKnightIndex();

    public abstract int blackGoldIndex();

    public abstract int blackPawnIndex();

    public abstract int blackRookIndex();

    public abstract int blackSilverIndex();

    public abstract int whiteKingIndex();

    public abstract int whiteKnightIndex();

    public abstract int whiteGoldIndex();

    public abstract int whitePawnIndex();

    public abstract int whiteRookIndex();

    public abstract int whiteSilverIndex();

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
                Integer.valueOf(whiteSilverIndex()), Integer.valueOf(whiteRookIndex()),
                Integer.valueOf(whiteGoldIndex()), Integer.valueOf(whiteKingIndex()),
                Integer.valueOf(blackPawnIndex()), Integer.valueOf(blackKnightIndex()),
                Integer.valueOf(blackSilverIndex()), Integer.valueOf(blackRookIndex()),
                Integer.valueOf(blackGoldIndex()), Integer.valueOf(blackKingIndex())});
    }
}

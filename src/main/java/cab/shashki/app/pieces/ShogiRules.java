/*
 * Base piece map for a twelve-piece-type set. The letters PNSRMK for white and pnsrmk for black
 * are paired by index with abstract getters, and getPieceOrder returns their values in the same
 * order. The name and flag are fixed at construction. Lookup and the support check use the shared
 * defaults, so isSupported is false unless a subclass overrides it.
 */
package cab.shashki.app.pieces;

import java.util.List;

public abstract class ShogiRules implements NamedPieceMap {
    private final boolean flagged;
    private final String name;
    private final String pieces;

    /**
     * A null name fails the check first; the pieces string is constant.
     */
    public ShogiRules(String name, boolean flagged) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
        this.name = name;
        this.flagged = flagged;
        this.pieces = "PNSRMKpnsrmk";
    }

    public abstract int getBlackKing();

    public abstract int getBlackKnight();

    public abstract int getBlackGold();

    public abstract int getBlackPawn();

    public abstract int getBlackRook();

    public abstract int getBlackSilver();

    public abstract int getWhiteKing();

    public abstract int getWhiteKnight();

    public abstract int getWhiteGold();

    public abstract int getWhitePawn();

    public abstract int getWhiteRook();

    public abstract int getWhiteSilver();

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
        return kotlin.collections.CollectionsKt.listOf(new Integer[]{
                Integer.valueOf(getWhitePawn()), Integer.valueOf(getWhiteKnight()),
                Integer.valueOf(getWhiteSilver()), Integer.valueOf(getWhiteRook()),
                Integer.valueOf(getWhiteGold()), Integer.valueOf(getWhiteKing()),
                Integer.valueOf(getBlackPawn()), Integer.valueOf(getBlackKnight()),
                Integer.valueOf(getBlackSilver()), Integer.valueOf(getBlackRook()),
                Integer.valueOf(getBlackGold()), Integer.valueOf(getBlackKing())});
    }
}

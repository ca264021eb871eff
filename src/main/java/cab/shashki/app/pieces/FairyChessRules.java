/*
 * Base piece map for a fourteen-piece-type fairy set. The letters PKNBRCA for white and pkbnrca
 * for black are matched by index to abstract getters, and getPieceOrder returns those getters'
 * values in the same sequence. The name and flag are set once. Letter lookup and the support check
 * forward to the shared defaults, so support is false unless a subclass says otherwise.
 */
package cab.shashki.app.pieces;

import java.util.List;

public abstract class FairyChessRules implements NamedPieceMap {
    private final boolean flagged;
    private final String name;
    private final String pieces;

    /**
     * A null name fails the check before assignment; pieces never changes.
     */
    public FairyChessRules(String name, boolean flagged) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
        this.name = name;
        this.flagged = flagged;
        this.pieces = "PKNBRCApknbrca";
    }

    public abstract int getBlackArchbishop();

    public abstract int getBlackBishop();

    public abstract int getBlackChancellor();

    public abstract int getBlackKing();

    public abstract int getBlackKnight();

    public abstract int getBlackPawn();

    public abstract int getBlackRook();

    public abstract int getWhiteArchbishop();

    public abstract int getWhiteBishop();

    public abstract int getWhiteChancellor();

    public abstract int getWhiteKing();

    public abstract int getWhiteKnight();

    public abstract int getWhitePawn();

    public abstract int getWhiteRook();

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
                Integer.valueOf(getWhitePawn()), Integer.valueOf(getWhiteKing()),
                Integer.valueOf(getWhiteKnight()), Integer.valueOf(getWhiteBishop()),
                Integer.valueOf(getWhiteRook()), Integer.valueOf(getWhiteChancellor()),
                Integer.valueOf(getWhiteArchbishop()), Integer.valueOf(getBlackPawn()),
                Integer.valueOf(getBlackKing()), Integer.valueOf(getBlackKnight()),
                Integer.valueOf(getBlackBishop()), Integer.valueOf(getBlackRook()),
                Integer.valueOf(getBlackChancellor()), Integer.valueOf(getBlackArchbishop())});
    }
}

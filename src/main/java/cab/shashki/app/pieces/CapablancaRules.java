/*
 * Base piece map for a sixteen-piece-type set. The fixed letters PNBRACQK (white) and pnbracqk
 * (black) are paired by index with abstract getters whose values subclasses supply, and
 * getPieceOrder returns those values in that same order. Name and flag are fixed at construction.
 * Letter lookup and the support check forward to the shared NamedPieceMap defaults.
 */
package cab.shashki.app.pieces;

import java.util.List;

public abstract class CapablancaRules implements NamedPieceMap {
    private final boolean flagged;
    private final String name;
    private final String pieces;

    public abstract int getBlackArchbishop();

    public abstract int getBlackBishop();

    public abstract int getBlackChancellor();

    public abstract int getBlackKing();

    public abstract int getBlackKnight();

    public abstract int getBlackPawn();

    public abstract int getBlackQueen();

    public abstract int getBlackRook();

    public abstract int getWhiteArchbishop();

    public abstract int getWhiteBishop();

    public abstract int getWhiteChancellor();

    public abstract int getWhiteKing();

    public abstract int getWhiteKnight();

    public abstract int getWhitePawn();

    public abstract int getWhiteQueen();

    public abstract int getWhiteRook();

    /**
     * A null name fails the Kotlin check before any field is set. The pieces string is the same
     * for every instance.
     */
    public CapablancaRules(String name, boolean flagged) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
        this.name = name;
        this.flagged = flagged;
        this.pieces = "PNBRACQKpnbracqk";
    }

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
                Integer.valueOf(getWhiteBishop()), Integer.valueOf(getWhiteRook()),
                Integer.valueOf(getWhiteArchbishop()), Integer.valueOf(getWhiteChancellor()),
                Integer.valueOf(getWhiteQueen()), Integer.valueOf(getWhiteKing()),
                Integer.valueOf(getBlackPawn()), Integer.valueOf(getBlackKnight()),
                Integer.valueOf(getBlackBishop()), Integer.valueOf(getBlackRook()),
                Integer.valueOf(getBlackArchbishop()), Integer.valueOf(getBlackChancellor()),
                Integer.valueOf(getBlackQueen()), Integer.valueOf(getBlackKing())});
    }
}

/*
 * Base piece map for two-stone games. The letters w and b pair by index with the white and black
 * stone getters that subclasses supply. The name and flag are fixed at construction, and lookup
 * and support use the shared defaults.
 */
package cab.shashki.app.pieces;

import java.util.List;

public abstract class TwoPieceRules implements NamedPieceMap {
    private final boolean flagged;
    private final String name;
    private final String pieces;

    public TwoPieceRules(String name, boolean flagged) {
        // A null name fails the check before any field is set.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
        this.name = name;
        this.flagged = flagged;
        this.pieces = "wb";
    }

    public abstract int getBlackStone();

    public abstract int getWhiteStone();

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
        return kotlin.collections.CollectionsKt.listOf(new Integer[]{Integer.valueOf(getWhiteStone()), Integer.valueOf(getBlackStone())});
    }
}

/*
 * Base piece map for draughts. The letters w, W, b and B pair by index with the white man, white
 * king, black man and black king getters that subclasses supply. The name and flag are fixed at
 * construction, and lookup and support use the shared defaults.
 */
package cab.shashki.app.pieces;

import java.util.List;

public abstract class DraughtsRules implements NamedPieceMap {
    private final boolean flagged;
    private final String name;
    private final String pieces;

    /**
     * A null name is rejected before any field is set. The pieces string is constant.
     */
    public DraughtsRules(String name, boolean flagged) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
        this.name = name;
        this.flagged = flagged;
        this.pieces = "wWbB";
    }

    public abstract int getBlackKing();

    public abstract int getBlackMan();

    public abstract int getWhiteKing();

    public abstract int getWhiteMan();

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
                Integer.valueOf(getWhiteMan()), Integer.valueOf(getWhiteKing()),
                Integer.valueOf(getBlackMan()), Integer.valueOf(getBlackKing())});
    }
}

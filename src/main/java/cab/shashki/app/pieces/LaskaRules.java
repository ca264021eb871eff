/*
 * Fixed piece map for Laska with a constant name, no piece letters and an empty order list. It
 * always reports that it is supported.
 */
package cab.shashki.app.pieces;

import java.util.List;

public final class LaskaRules implements NamedPieceMap {
    /**
     * The constructor never assigns this field, so isFlagged returns false.
     */
    private boolean flagged;
    private final String name;
    private final List<Integer> pieceOrder;
    private final String pieces;

    public LaskaRules() {
        this.name = "Laska";
        this.pieceOrder = kotlin.collections.CollectionsKt.emptyList();
        this.pieces = "";
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public int indexOfPiece(char c) {
        return 0;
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
        return true;
    }

    @Override
    public List<Integer> getPieceOrder() {
        return this.pieceOrder;
    }
}

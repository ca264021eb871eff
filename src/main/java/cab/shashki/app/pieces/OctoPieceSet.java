/*
 * Abstract shogi piece map. Subclasses supply one int per piece and side through the getters.
 * getPieceOrder lists those ints in the same order as the characters of getPieces, so index i in
 * both names the same piece. The name comes from the constructor. Character lookup and the support
 * check delegate to the shared NamedPieceMapDefaults. Flagging is always off.
 */
package cab.shashki.app.pieces;

import java.util.List;

/**
 * Shogi set: the first player in upper case, then the second in lower case, in the order pawn,
 * lance, knight, silver, gold, bishop, rook, king, then the promoted pawn (a), lance (i),
 * knight (t), silver (m), bishop (h) and rook (d).
 */
public abstract class OctoPieceSet implements NamedPieceMap {
    private final String name;

    public OctoPieceSet(String name) {
        this.name = name;
    }

    /**
     * Each of the first player's getters gives the value at its own place in getPieceOrder.
     */
    public abstract int getFirstPawn();

    public abstract int getFirstLance();

    public abstract int getFirstKnight();

    public abstract int getFirstSilver();

    public abstract int getFirstGold();

    public abstract int getFirstBishop();

    public abstract int getFirstRook();

    public abstract int getFirstKing();

    /**
     * Promoted pieces have no gold or king entry, so each side has fourteen pieces.
     */
    public abstract int getFirstPromotedPawn();

    public abstract int getFirstPromotedLance();

    public abstract int getFirstPromotedKnight();

    public abstract int getFirstPromotedSilver();

    public abstract int getFirstPromotedBishop();

    public abstract int getFirstPromotedRook();

    /**
     * The second player's getters mirror the first's, fourteen places later.
     */
    public abstract int getSecondPawn();

    public abstract int getSecondLance();

    public abstract int getSecondKnight();

    public abstract int getSecondSilver();

    public abstract int getSecondGold();

    public abstract int getSecondBishop();

    public abstract int getSecondRook();

    public abstract int getSecondKing();

    public abstract int getSecondPromotedPawn();

    public abstract int getSecondPromotedLance();

    public abstract int getSecondPromotedKnight();

    public abstract int getSecondPromotedSilver();

    public abstract int getSecondPromotedBishop();

    public abstract int getSecondPromotedRook();

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int indexOfPiece(char c) {
        // Delegates to the shared default, so characters are looked up the same way as in other
        // maps.
        return NamedPieceMap.NamedPieceMapDefaults.indexOfPiece(this, c);
    }

    @Override
    public String getPieces() {
        // 28 characters: the first player in capitals, the second in lower case. 'G' is index 4
        // and 'g' is 14 + 4 = 18.
        return "PLNSGBRKAITMHDplnsgbrkaitmhd";
    }

    @Override
    public boolean isFlagged() {
        return false;
    }

    @Override
    public boolean isSupported() {
        return NamedPieceMap.NamedPieceMapDefaults.isSupported(this);
    }

    @Override
    public List<Integer> getPieceOrder() {
        // A new list of 28 values on each call, in getPieces order; index 8, 'A', is
        // getFirstPromotedPawn.
        return kotlin.collections.CollectionsKt.listOf(
                getFirstPawn(), getFirstLance(), getFirstKnight(), getFirstSilver(), getFirstGold(), getFirstBishop(), getFirstRook(),
                getFirstKing(), getFirstPromotedPawn(), getFirstPromotedLance(), getFirstPromotedKnight(), getFirstPromotedSilver(), getFirstPromotedBishop(), getFirstPromotedRook(),
                getSecondPawn(), getSecondLance(), getSecondKnight(), getSecondSilver(), getSecondGold(), getSecondBishop(), getSecondRook(),
                getSecondKing(), getSecondPromotedPawn(), getSecondPromotedLance(), getSecondPromotedKnight(), getSecondPromotedSilver(), getSecondPromotedBishop(), getSecondPromotedRook());
    }
}

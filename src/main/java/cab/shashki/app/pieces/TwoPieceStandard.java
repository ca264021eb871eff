/*
 * Two-stone set numbering white 1 and black 2, never flagged, and supported unless its name
 * contains _h1_.
 */
package cab.shashki.app.pieces;

public final class TwoPieceStandard extends TwoPieceRules implements Variant {
    private final int blackStonePos;
    private final int whiteStonePos;

    public TwoPieceStandard(String name) {
        super(name, false);
        this.whiteStonePos = 1;
        this.blackStonePos = 2;
    }

    @Override
    public int getBlackStone() {
        return this.blackStonePos;
    }

    @Override
    public int getWhiteStone() {
        return this.whiteStonePos;
    }

    @Override
    public boolean isSupported() {
        return !kotlin.text.StringsKt.contains(getName(), "_h1_", false);
    }
}

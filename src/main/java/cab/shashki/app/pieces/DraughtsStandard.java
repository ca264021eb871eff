/*
 * Standard draughts set that numbers the four pieces 1 to 4 and is never flagged. It is supported
 * unless its name contains _h1_.
 */
package cab.shashki.app.pieces;

public final class DraughtsStandard extends DraughtsRules implements Variant {
    private final int blackKingPos;
    private final int blackManPos;
    private final int whiteKingPos;
    private final int whiteManPos;

    /**
     * Each number is the piece's index in wWbB plus one.
     */
    public DraughtsStandard(String name) {
        super(name, false);
        this.whiteManPos = 1;
        this.whiteKingPos = 2;
        this.blackManPos = 3;
        this.blackKingPos = 4;
    }

    @Override
    public int getBlackKing() {
        return this.blackKingPos;
    }

    @Override
    public int getBlackMan() {
        return this.blackManPos;
    }

    @Override
    public int getWhiteKing() {
        return this.whiteKingPos;
    }

    @Override
    public int getWhiteMan() {
        return this.whiteManPos;
    }

    @Override
    public boolean isSupported() {
        return !kotlin.text.StringsKt.contains(getName(), "_h1_", false);
    }
}

package app.engine.bridge.cfour;

import app.engine.ChessEngine;

import kotlin.text.Regex;

/**
 * Class BreakthroughVariant
 * Class for Breakthrough game (only pawns on the board).
 */
public final class BreakthroughVariant extends FairyEngine {
    private static final Regex FEN_REGEX = new Regex("([1-8pP]+\\/){7}[1-8pP]+ [wb].*");

    public BreakthroughVariant(int searchLevel, ChessEngine.InfoListener listener) {
        super(Variant.Breakthrough, searchLevel, listener);
    }

    @Override
    protected boolean isValidPosition(String pos) {
        // Only pawns and digits are accepted, and kings are not counted.
        return FEN_REGEX.matches(pos);
    }
}

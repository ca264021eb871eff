/*
 * Runs the Hordes variant on the fairy engine, using its own position pattern and a king count for
 * Black only.
 */
package app.engine.bridge.cfour;

import app.engine.ChessEngine;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * Class HordesVariant
 * Class for Hordes game (white has only pawns, so only the black king is checked).
 */
public final class HordesVariant extends FairyEngine {
    /**
     * The first two ranks may hold digits and black piece letters, and the other six only digits
     * and 'P', followed by the side to move.
     */
    private static final Regex FEN_REGEX = new Regex("([1-8qkbnrp]+\\/){2}([1-8P]+\\/){5}[1-8P]+ [wb].*");

    public HordesVariant(int searchLevel, ChessEngine.InfoListener listener) {
        super(Variant.Hordes, searchLevel, listener);
    }

    @Override
    protected boolean isValidPosition(String pos) {

        if (!FEN_REGEX.matches(pos)) {
            return false;
        }

        String split = StringsKt.split(pos, new String[]{" "}, false, 0).get(0);

        int count = 0;
        for (int i = 0; i < split.length(); ++i) {
            if (split.charAt(i) == 'k') {
                ++count;
            }
        }
        if (count != 1) {
            return false;
        }

        // No 'K' check is made, because the pattern leaves no rank where 'K' could appear.
        return true;
    }
}

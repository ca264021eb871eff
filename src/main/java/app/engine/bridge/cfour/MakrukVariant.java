/*
 * Runs the Makruk variant on the fairy engine. Its isValidPosition requires a match with
 * getEightPattern and exactly one 'k' and one 'K'.
 */
package app.engine.bridge.cfour;

import app.engine.ChessEngine;

import cab.shashki.app.service.NotationPatterns;

/**
 * Class MakrukVariant
 * Class for Makruk game.
 */
public final class MakrukVariant extends FairyEngine {

    public MakrukVariant(int searchLevel, ChessEngine.InfoListener listener) {
        super(Variant.Makruk, searchLevel, listener);
    }

    @Override
    protected boolean isValidPosition(String pos) {
        if (!NotationPatterns.instance.getEightPattern().matches(pos)) {
            return false;
        }

        // Counting covers the full string rather than only the text before the first space, so a
        // 'k' in any field is included.
        int count = 0;
        for (int i = 0; i < pos.length(); ++i) {
            if (pos.charAt(i) == 'k') {
                ++count;
            }
        }
        if (count != 1) {
            return false;
        }

        count = 0;
        for (int i = 0; i < pos.length(); ++i) {
            if (pos.charAt(i) == 'K') {
                ++count;
            }
        }
        if (count != 1) {
            return false;
        }

        return true;
    }
}

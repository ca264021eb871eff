/*
 * Runs the Janggi variant on the fairy engine. A position is accepted when it matches
 * getSevenPattern and contains exactly one 'k' and one 'K'.
 */
package app.engine.bridge.cfour;

import app.engine.ChessEngine;

import cab.shashki.app.service.NotationPatterns;

/**
 * Class JanggiVariant
 * Class for Janggi game.
 */
public final class JanggiVariant extends FairyEngine {

    public JanggiVariant(int searchLevel, ChessEngine.InfoListener listener) {
        super(Variant.Janggi, searchLevel, listener);
    }

    @Override
    protected boolean isValidPosition(String pos) {
        if (!NotationPatterns.instance.getSevenPattern().matches(pos)) {
            return false;
        }

        // The count runs over the whole string, not just the board field, so a 'k' in any field is
        // counted.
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

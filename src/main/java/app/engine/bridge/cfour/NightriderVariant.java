/*
 * Runs the Nightrider variant on the fairy engine. A position is valid when it matches
 * getFenPattern and its board field has exactly one black king and one white king.
 */
package app.engine.bridge.cfour;

import app.engine.ChessEngine;

import cab.shashki.app.service.NotationPatterns;

import kotlin.text.StringsKt;

/**
 * Class NightriderVariant
 * Class for Nightrider game.
 */
public final class NightriderVariant extends FairyEngine {

    public NightriderVariant(int searchLevel, ChessEngine.InfoListener listener) {
        super(Variant.Nightrider, searchLevel, listener);
    }

    @Override
    protected boolean isValidPosition(String pos) {
        if (!NotationPatterns.instance.getFenPattern().matches(pos)) {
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

        count = 0;
        for (int i = 0; i < split.length(); ++i) {
            if (split.charAt(i) == 'K') {
                ++count;
            }
        }
        // The checks run in order and stop at the first failure: the pattern, then the 'k' count,
        // then the 'K' count. Only a position that passes all three returns true.
        if (count != 1) {
            return false;
        }

        return true;
    }
}

/*
 * Runs the Capablanca variant on the fairy engine. A position is accepted only when it matches the
 * pattern from getTenPattern and its board field, the text before the first space, holds exactly
 * one black king 'k' and one white king 'K'.
 */
package app.engine.bridge.cfour;

import app.engine.ChessEngine;

import cab.shashki.app.service.NotationPatterns;

import kotlin.text.StringsKt;

/**
 * Class CapablancaVariant
 * Class for Capablanca game.
 */
public final class CapablancaVariant extends FairyEngine {

    public CapablancaVariant(int searchLevel, ChessEngine.InfoListener listener) {
        super(Variant.Capablanca, searchLevel, listener);
    }

    @Override
    protected boolean isValidPosition(String pos) {
        if (!NotationPatterns.instance.getTenPattern().matches(pos)) {
            return false;
        }

        // Later fields are left out so that their letters do not enter the king counts.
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
        if (count != 1) {
            return false;
        }

        return true;
    }
}

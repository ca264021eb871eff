/*
 * Runs the Shatar variant on the fairy engine, whose queen letter is 'j'/'J'. Incoming positions
 * have 'q'/'Q' turned into 'j'/'J', and outgoing positions get the reverse. setPosition first
 * checks the text with isValidPosition4, while setPositionMoves converts its FEN without checking
 * it.
 */
package app.engine.bridge.cfour;

import app.engine.ChessEngine;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.List;

/**
 * Class ShatarVariant
 * Class for Shatar game; the engine writes the queen as 'j', positions outside show it as 'q'.
 */
public final class ShatarVariant extends FairyEngine {
    /**
     * Both sets of queen letters are accepted, so text already written in the engine's letters
     * also passes.
     */
    private static final Regex FEN_REGEX = new Regex("([1-8qkbnrpjJQKBNRP]+\\/){7}[1-8qkbnrpjJQKBNRP]+ [wb].*");

    public ShatarVariant(int searchLevel, ChessEngine.InfoListener listener) {
        super(Variant.Shatar, searchLevel, listener);
    }

    public final boolean isValidPosition4(String pos) {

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

    @Override
    public String getPosition() {
        // The replacement runs over the whole string, so every 'j'/'J' in any field becomes
        // 'q'/'Q'.
        return StringsKt.replace(StringsKt.replace(super.getPosition(), 'j', 'q', false), 'J', 'Q', false);
    }

    @Override
    public String getStartPosition() {
        return StringsKt.replace(StringsKt.replace(super.getStartPosition(), 'j', 'q', false), 'J', 'Q', false);
    }

    @Override
    public boolean setPosition(String pos) {
        if (!isValidPosition4(pos)) {
            return false;
        }
        // Validation runs on the unconverted text, and conversion happens only after it passes, so
        // a rejected position never reaches the engine.
        return super.setPosition(StringsKt.replace(StringsKt.replace(pos, 'q', 'j', false), 'Q', 'J', false));
    }

    @Override
    public void setPositionMoves(String fen, List<String> moves, int position, boolean forceSetPos) {
        // A null FEN is passed on to the engine as null.
        if (fen != null) {
            fen = StringsKt.replace(fen, 'q', 'j', false);
            if (fen != null) {
                fen = StringsKt.replace(fen, 'Q', 'J', false);
            }
        }
        super.setPositionMoves(fen, moves, position, forceSetPos);
    }
}

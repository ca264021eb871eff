/*
 * Wraps the fairy engine for the Amazon variant and changes piece letters at its boundary.
 * Incoming positions have queen letters turned into the engine's 'a'/'A', and outgoing positions
 * have board 'a'/'A' turned back into queen letters. setPosition first checks the text with
 * isValidPosition2, while setPositionMoves converts its FEN without that check.
 */
package app.engine.bridge.cfour;

import app.engine.ChessEngine;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.List;

/**
 * Class AmazonVariant
 * Class for Amazon game; the engine writes the amazon as 'a', positions outside show it as a queen.
 */
public final class AmazonVariant extends FairyEngine {
    /**
     * Eight slash-separated ranks of digits and piece letters, with both queen and amazon letters
     * allowed, then a space and 'w' or 'b'; nothing after that is checked.
     */
    private static final Regex FEN_REGEX = new Regex("([1-8qkbnrpaAQKBNRP]+\\/){7}[1-8qkbnrpaAQKBNRP]+ [wb].*");

    public AmazonVariant(int searchLevel, ChessEngine.InfoListener listener) {
        super(Variant.Amazon, searchLevel, listener);
    }

    public final boolean isValidPosition2(String pos) {
        if (!FEN_REGEX.matches(pos)) {
            return false;
        }

        // Only the board field, before the first space, is searched for kings, so letters in later
        // fields do not count.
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
        return toQueens(super.getPosition());
    }

    @Override
    public String getStartPosition() {
        return toQueens(super.getStartPosition());
    }

    /** The engine's amazon letters on the board are turned into queen letters for callers; an en passant square stays. */
    private static String toQueens(String pos) {
        int sp = pos.indexOf(' ');
        // With no space, the whole string is treated as the board.
        String board = sp < 0 ? pos : pos.substring(0, sp);
        return StringsKt.replace(StringsKt.replace(board, 'a', 'q', false), 'A', 'Q', false) + pos.substring(board.length());
    }

    @Override
    public boolean setPosition(String pos) {
        if (!isValidPosition2(pos)) {
            return false;
        }
        // The replacement runs over the whole string, both the board and the fields after it.
        return super.setPosition(StringsKt.replace(StringsKt.replace(pos, 'q','a', false), 'Q', 'A', false));
    }

    @Override
    public void setPositionMoves(String fen, List<String> moves, int position, boolean forceSetPos) {
        if (fen != null) {
            fen = StringsKt.replace(fen, 'q', 'a', false);
            if (fen != null) {
                fen = StringsKt.replace(fen, 'Q', 'A', false);
            }
        }
        super.setPositionMoves(fen, moves, position, forceSetPos);
    }
}

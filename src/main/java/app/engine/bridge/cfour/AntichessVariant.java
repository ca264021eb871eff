/*
 * Runs the Antichess variant on the fairy engine, adding a position check and a result rule. A
 * position passes when it matches the shared FEN pattern and its board field holds exactly one 'k'
 * and one 'K'. When the result is resolved while the game is still marked in play, the side to
 * move is declared the winner.
 */
package app.engine.bridge.cfour;

import app.engine.ChessEngine;
import app.engine.Game.GameState;

import cab.shashki.app.service.NotationPatterns;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Class AntichessVariant
 * Class for Antichess game.
 */
public final class AntichessVariant extends FairyEngine {

    public AntichessVariant(int searchLevel, ChessEngine.InfoListener listener) {
        super(Variant.Antichess, searchLevel, listener);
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
        if (count != 1) {
            return false;
        }

        return true;
    }

    // a game still in play is won by the side to move
    @Override
    protected void resolveResult() {
        if (getGameState() == GameState.PLAY) {
            // A null or false white-to-move flag counts as Black to move and gives BLACK_WIN.
            setGameState(Intrinsics.areEqual(getWhiteToMove(), Boolean.TRUE) ? GameState.WHITE_WIN : GameState.BLACK_WIN);
        }
    }
}

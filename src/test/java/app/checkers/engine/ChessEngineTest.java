/*
 * Checks ChessEngine's capture rules and its draw by repetition on hand-built positions in the
 * engine's 32-square text form.
 */
package app.checkers.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.engine.Game;
import org.junit.Test;

public class ChessEngineTest {
    /** A 32-square position: the given squares (as in ChessEngine.SQUARE_NAMES) hold the pieces. */
    private static String position(String side, String... pieces) {
        // There is one character per square in SQUARE_NAMES order, with '.' for empty, and the
        // side letter follows the 32 squares.
        StringBuilder board = new StringBuilder("................................");
        for (String piece : pieces) {
            // The first character is the piece letter and the rest its square. A name not in
            // SQUARE_NAMES gives index -1, and setCharAt throws.
            board.setCharAt(java.util.Arrays.asList(ChessEngine.SQUARE_NAMES).indexOf(piece.substring(1)), piece.charAt(0));
        }
        return board + side;
    }

    @Test
    public void captureIsForcedAndTakesTheWholeChain() {
        ChessEngine engine = new ChessEngine(1);
        assertTrue(engine.setPosition(position("w", "wc3", "wa3", "bd4", "bf6", "bh8")));
        assertArrayEquals(new String[]{"c3:e5:g7"}, engine.getPossibleMoves());
        assertFalse(engine.makeMove("a3-b4"));
        assertTrue(engine.makeMove("c3:e5:g7"));
        // The last move comes back as its notation followed by the captured squares, here f6
        // before d4.
        assertArrayEquals(new String[]{"c3:e5:g7", "f6", "d4"}, engine.getLastMove());
        assertEquals(position("b", "wg7", "wa3", "bh8"), engine.getPosition());
    }

    @Test
    public void menCaptureBackwardsAndKingsFromAfar() {
        ChessEngine engine = new ChessEngine(1);
        assertTrue(engine.setPosition(position("w", "we5", "bd4", "bh8")));
        assertArrayEquals(new String[]{"e5:c3"}, engine.getPossibleMoves());
        assertTrue(engine.setPosition(position("w", "Wa1", "bd4", "bh8")));
        // The king on a1 jumps d4 from afar and may land on any free square behind it, up to the
        // black man on h8.
        assertEquals(java.util.Arrays.asList("a1:e5", "a1:f6", "a1:g7"),
                java.util.Arrays.asList(engine.getPossibleMoves()));
    }

    @Test
    public void anUndoneRepetitionIsNotCountedTwice() {
        ChessEngine engine = new ChessEngine(1);
        assertTrue(engine.setPosition(position("w", "Wc1", "We1", "Bd8", "Bf8")));
        for (String move : new String[]{"c1-b2", "d8-c7", "b2-c1", "c7-d8", "c1-b2", "d8-c7", "b2-c1"}) {
            assertTrue(move, engine.makeMove(move));
        }
        assertTrue(engine.undoMove());
        // Redoing b2-c1 reaches this position for the second time, so play goes on. c7-d8 then
        // brings back the starting position for the third time, which gives a draw.
        assertTrue(engine.makeMove("b2-c1"));
        assertEquals(Game.GameState.PLAY, engine.getState());
        assertTrue(engine.makeMove("c7-d8"));
        assertEquals(Game.GameState.DRAW, engine.getState());
    }
}

/*
 * Checks ShogiGame's own rules, with no engine. Moves are coordinates with a trailing + for
 * promotion, and drops are written as piece@square. The position string lists the board, then the
 * pieces in hand in brackets (upper case for white), then the side to move. The tests cover
 * captures going into the hand and being dropped, undo, forced promotion on the last rank, mate,
 * and a table of king-safety positions.
 */
package app.engine.usi;

import app.engine.Game;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

public class ShogiGameTest {
    @Test
    public void capturedPieceIsDroppedAndUndoReplays() {
        ShogiGame game = new ShogiGame();
        // After c3c4 and g7g6 open the diagonal, the bishop takes the bishop on h8 and promotes,
        // so white's hand holds B and black is to move.
        for (String move : new String[]{"c3c4", "g7g6", "b2h8+"}) assertTrue(move, game.makeMove(move));
        assertEquals("lnsgkgsnl/1r5+B1/pppppp1pp/6p2/9/2P6/PP1PPPPPP/7R1/LNSGKGSNL[B] b", game.getPosition());
        // The silver recaptures the promoted bishop. White, now to move, can drop its bishop from
        // hand on e5.
        assertTrue(game.makeMove("g9h8"));
        List<String> moves = Arrays.asList(game.getPossibleMoves());
        assertTrue(moves.contains("B@e5"));
        assertTrue(game.undoMove());
        assertTrue(game.undoMove());
        // Two undos remove both the recapture and the capture: the bishop is back on b2, the hand
        // is empty, and white is to move.
        assertEquals("lnsgkgsnl/1r5b1/pppppp1pp/6p2/9/2P6/PP1PPPPPP/1B5R1/LNSGKGSNL[] w", game.getPosition());
        // The unpromoted b2h8 is offered as a separate move from b2h8+.
        assertTrue(Arrays.asList(game.getPossibleMoves()).contains("b2h8"));
    }

    @Test
    public void pawnOnLastRankMustPromoteAndMateEndsGame() {
        ShogiGame game = new ShogiGame();
        assertTrue(game.setPosition("4k4/P8/9/9/9/9/9/9/4K4[] w"));
        // A pawn moving to the last rank could never move again, so the move is refused unless it
        // carries +.
        assertFalse(game.makeMove("a8a9"));
        assertTrue(game.makeMove("a8a9+"));
        assertTrue(game.setPosition("4k4/9/3GP4/9/9/9/9/9/4K4[] w"));
        // The promoted pawn on e8, guarded by the gold on d7, covers d9, e9, f9, d8 and f8, so the
        // king on e9 has no escape.
        assertTrue(game.makeMove("e7e8+"));
        assertEquals(Game.GameState.WHITE_WIN, game.getState());
        assertEquals(0, game.getPossibleMoves().length);
    }

    /** Pins by lances and along the other diagonal, pinned pieces that still attack and check, and no wrap over the board edge. */
    @Test
    public void kingSafetyFollowsPinsAndEdges() {
        // Each row holds a position, a move, and whether that move must be accepted.
        String[][] cases = {
            {"1n6b/1r2G1snl/lsp2snpG/1p3k3/p1g2pp1K/4p1P1P/P3P3N/LGS3R1L/7+b1[PPPPPPp] w", "i7h7", "false"},
            {"p2g2g1l/2sPk1g1s/3r2n1p/1pB1pp1sP/l3P1pp1/PbP3PPK/LG+n+p1PS2/2p5L/1N1R3N1[p] b", "d7f7", "false"},
            {"+Sn2g1pg1/5+SsgP/3p4g/1PPPp3L/P3lrk2/L1n1P2pl/4SPn2/2p3R2/3+pB1K1+p[PPBppn] w", "g1f1", "false"},
            {"ln5n1/r1gsk1gb1/1ppp1pB1l/4p1ppP/3s3P1/p1P1PP3/PPKPR1P2/2S2G1SL/LN1G3N1[P] b", "e8e9", "false"},
            {"ln3gkn1/1P3r1sl/p1psp3p/3p1p1p1/B4Pp2/g1P3RKP/Pp2G2P1/L+p3SP1L/bN1S1G1N1[p] w", "h4i3", "true"},
            {"7n1/lr1n1g2p/n1p1gspk1/ppsppp1b1/6P1l/K3PBR2/PS1P1P3/L1PG4+p/3GS2N1[Pppl] b", "h7i6", "true"},
        };
        for (String[] c : cases) {
            ShogiGame game = new ShogiGame();
            assertTrue(game.setPosition(c[0]));
            // The move is the assertion message, so a failing row names itself.
            assertEquals(c[1], Boolean.parseBoolean(c[2]), game.makeMove(c[1]));
        }
        ShogiGame checked = new ShogiGame();
        assertTrue(checked.setPosition("p1ss2+P2/4+S1Gp1/lr2s3l/PP2pk3/3p1p1PP/Gpp1l1g2/2+nK1n3/4P1P1L/BN1BR1+pG1[PPnp] w"));
        // assertArrayEquals also checks order, so the legal moves of the side in check must come
        // out in exactly this order.
        assertArrayEquals(new String[]{"d3e4", "a1c3", "b1c3"}, checked.getPossibleMoves());
    }
}

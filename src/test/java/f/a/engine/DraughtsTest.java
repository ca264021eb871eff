/*
 * Checks Draughts on the 10x10 board in the ScanNormal variant. The longest capture must be the
 * only legal move, a king must capture from a distance and may land on any square beyond, and an
 * empty move is refused. EngineGame must answer a legal move and keep sending analysis lines until
 * it is stopped.
 */
package f.a.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.engine.ChessEngine;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class DraughtsTest {
    /** A 10x10 position: side letter, then squares 1 to 50; pieces are given as "w32", "B27". */
    static String position(char side, String... pieces) {
        // Fifty 'e' characters mark squares 1 to 50 as empty; a piece written as "w32" sets index
        // 31, and a number above 50 throws.
        char[] board = "eeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee".toCharArray();
        for (String piece : pieces) {
            board[Integer.parseInt(piece.substring(1)) - 1] = piece.charAt(0);
        }
        return side + new String(board);
    }

    @Test
    public void theLongestCaptureIsForced() {
        Draughts game = new Draughts(GameVariants.Variant.ScanNormal);
        assertTrue(game.setPosition(position('W', "w32", "w34", "b27", "b17", "b29", "b5")));
        // The only listed move takes two men; 34x23 takes one, so it is refused below.
        assertArrayEquals(new String[]{"32x21x12"}, game.getPossibleMoves());
        assertFalse(game.makeMove("34x23"));
        // The move is given by its start and end squares only, without the middle square 21, and
        // it is accepted.
        assertTrue(game.makeMove("32x12"));
        // Both captured men are removed and black is to move.
        assertEquals(position('B', "w12", "w34", "b29", "b5"), game.getPosition());
    }

    @Test
    public void anEmptyMoveIsRefused() {
        assertFalse(new Draughts(GameVariants.Variant.ScanNormal).makeMove(""));
    }

    @Test
    public void aKingCapturesFromAfarAndLandsAnywhereBeyond() {
        Draughts game = new Draughts(GameVariants.Variant.ScanNormal);
        assertTrue(game.setPosition(position('W', "W46", "b28", "b1")));
        // These are the five landing squares beyond the captured man on 28, in this exact order.
        assertEquals(Arrays.asList("46x5", "46x10", "46x14", "46x19", "46x23"), Arrays.asList(game.getPossibleMoves()));
        assertTrue(game.makeMove("46x14"));
        assertEquals(position('B', "W14", "b1"), game.getPosition());
    }

    @Test
    public void engineGameAnswersALegalMoveAndReportsAnalysis() throws Exception {
        // The latch waits for two analysis lines, not just the first.
        CountDownLatch lines = new CountDownLatch(2);
        String[] pv = new String[1];
        ChessEngine.InfoListener listener = (depth, score, seconds, line) -> {
            pv[0] = line;
            lines.countDown();
        };
        EngineGame engine = new EngineGame(8, EngineSearch.byId(16), listener);
        assertTrue(engine.makeMove("32-28"));
        List<String> replies = Arrays.asList(engine.getPossibleMoves());
        String reply = engine.artificialIntelligence(2);
        assertTrue(replies.contains(reply));
        assertEquals(reply, engine.getHistory()[1]);

        // startAnalise runs on its own thread, which is joined after stop so the test proves that
        // stop ends it.
        Thread analysis = new Thread(engine::startAnalise);
        analysis.start();
        assertTrue(lines.await(30, TimeUnit.SECONDS));
        engine.stop();
        analysis.join(10_000);
        assertFalse(analysis.isAlive());
        assertNotNull(pv[0]);
        // Token 1 of the line, as in "pv c3:e5", is the first move, and it must be legal in the
        // current position.
        assertTrue(Arrays.asList(engine.getPossibleMoves()).contains(pv[0].split(" ")[1]));
    }
}

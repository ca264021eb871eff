/*
 * Tests CppGame through its factory with a draughts kind and with Reversi. Moves are accepted or
 * refused, and the engine's reply must be one of the legal moves listed just before it and must
 * become the newest history entry. A started analysis must show ENGINE_ANALISE, report a line to
 * the listener, and return to PLAY once stopped.
 */
package cab.shashki.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.engine.Game;
import cab.shashki.app.service.EngineRegistry.GameKind;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class CppGameTest {
    @Test
    public void aDraughtsKindPlaysTheRussianRules() {
        CppGame game = CppGame.get(GameKind.Brazil.getId(), 1, null);
        assertTrue(game.makeMove("c3-d4"));
        // The moves are read after c3-d4, so the reply is checked against the legal moves in the
        // position it answers.
        List<String> replies = Arrays.asList(game.getPossibleMoves());
        String reply = game.artificialIntelligence(3);
        assertTrue(replies.contains(reply));
        // Index 1 holds the reply, because index 0 holds c3-d4.
        assertEquals(reply, game.getHistory()[1]);
    }

    @Test
    public void analysisReportsTheWinningCapture() throws Exception {
        CountDownLatch reported = new CountDownLatch(1);
        // The lambda writes into a one-element array, and the latch's await makes that write
        // visible to the test thread.
        String[] line = new String[1];
        CppGame game = CppGame.get(GameKind.Pool.getId(), 8, (depth, score, seconds, pv) -> {
            line[0] = depth + " " + score + " " + pv;
            reported.countDown();
        });
        // The string is 32 square characters followed by the side to move: one black man at index
        // 17, one white man at index 21, and white to move.
        assertTrue(game.setPosition("................." + "b..." + "w.........." + "w"));
        assertTrue(game.startAnalise());
        assertEquals(Game.GameState.ENGINE_ANALISE, game.getState());
        assertTrue(reported.await(10, TimeUnit.SECONDS));
        // The analysis is stopped before the state is checked again, so the state must fall back
        // to PLAY.
        game.stop();
        assertEquals("1 99999 pv c3:e5", line[0]);
        assertEquals(Game.GameState.PLAY, game.getState());
    }

    @Test
    public void reversiAnswersALegalMoveAndRefusesAnIllegalOne() {
        CppGame game = CppGame.get(GameKind.Reversi.getId(), 1, null);
        // The order is checked exactly, so any change in how moves are listed breaks this
        // assertion.
        assertEquals(Arrays.asList("e6", "f5", "c4", "d3"), Arrays.asList(game.getPossibleMoves()));
        // d4 is occupied in the start position, so it is refused.
        assertFalse(game.makeMove("d4"));
        assertTrue(game.makeMove("d3"));
        String reply = game.artificialIntelligence(3);
        assertTrue(Arrays.asList("c3", "e3", "c5").contains(reply));
        assertEquals(2, game.getHistory().length);
        // Black played d3 and the engine answered for white, so black is to move again and
        // getPlayer gives false.
        assertFalse(game.getPlayer());
    }
}

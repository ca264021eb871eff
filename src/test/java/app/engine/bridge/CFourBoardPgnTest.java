/*
 * Checks two parts of CFourBoard: the PGN text it exports after a short mating game, and that an
 * engine built with the Robolectric application's assets still answers. The first test plays
 * coordinate moves from the start position and looks for the expected header and movetext in the
 * result. The second expects the returned move to be one of the legal moves and to be played on
 * the board.
 */
package app.engine.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.engine.Game;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CFourBoardPgnTest {
    @Test
    public void exportsTheGameAsPgn() {
        // With no asset manager, these four moves are the fool's mate, so black mates and the
        // result is 0-1.
        CFourBoard board = new CFourBoard(0, null);
        for (String move : new String[] {"f2f3", "e7e5", "g2g4", "d8h4"}) {
            board.makeMove(move);
        }
        String pgn = board.getPgn("Ann", "Bob", 0L);
        assertTrue(pgn, pgn.contains("[Site \"Shashki\"]\n"));
        // The movetext is the coordinate moves turned into short notation (f2f3 becomes f3, d8h4
        // becomes Qh4+), with the result after the last move.
        assertTrue(pgn, pgn.contains("[White \"Ann\"]\n[Black \"Bob\"]\n[Result \"0-1\"]\n\n1. f3 e5 2. g4 Qh4+ 0-1\n"));
    }

    @Test
    public void withoutItsBookAssetTheEngineStillAnswers() {
        Game game = new CFourBoard(2, RuntimeEnvironment.getApplication().getAssets());
        String[] moves = game.getPossibleMoves();
        String move = game.artificialIntelligence(2);
        assertTrue(move, Arrays.asList(moves).contains(move));
        // A history length of 1 shows that artificialIntelligence plays the move it returns rather
        // than only suggesting it.
        assertEquals(1, game.getHistory().length);
    }
}

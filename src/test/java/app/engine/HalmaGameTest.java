package app.engine;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class HalmaGameTest {
    @Test
    public void jumpsChainOverAnyPieceButNotBack() {
        HalmaGame game = new HalmaGame(5, 0, "5/3b1/5/1w3/w4 w");
        List<String> moves = Arrays.asList(game.getPossibleMoves());
        // over the own piece on b2, then over black's on d4; a jump can't land where the piece set out
        assertTrue(moves.contains("a1:c3"));
        assertTrue(moves.contains("a1:c3:e5"));
        assertFalse(moves.contains("a1:c3:a1"));
        assertTrue(game.makeMove("a1:c3:e5"));
        assertEquals("4w/3b1/5/1w3/5 b", game.getPosition());
        assertFalse(game.makeMove("b2-b3"));
        assertTrue(game.undoMove());
        assertEquals("5/3b1/5/1w3/w4 w", game.getPosition());
    }

    @Test
    public void campFilledWinsAndCampNotLeftLoses() {
        HalmaGame game = new HalmaGame(4, 2, "3b/4/4/w3 w");
        assertTrue(game.makeMove("a1-b2"));
        assertTrue(game.makeMove("d4-d3"));
        assertTrue(game.makeMove("b2-c3"));
        assertEquals(Game.GameState.PLAY, game.getState());
        assertTrue(game.makeMove("d3-d2"));
        // black has left its camp; white steps into it and wins
        assertTrue(game.makeMove("c3-d4"));
        assertEquals(Game.GameState.WHITE_WIN, game.getState());
        assertEquals(0, game.getPossibleMoves().length);

        HalmaGame slow = new HalmaGame(4, 1, "3b/4/4/ww2 w");
        assertTrue(slow.makeMove("a1-a2"));
        // white made its one move with b1 still at home
        assertEquals(Game.GameState.BLACK_WIN, slow.getState());
    }
}

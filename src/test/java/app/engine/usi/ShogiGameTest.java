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
        for (String move : new String[]{"c3c4", "g7g6", "b2h8+"}) assertTrue(move, game.makeMove(move));
        assertEquals("lnsgkgsnl/1r5+B1/pppppp1pp/6p2/9/2P6/PP1PPPPPP/7R1/LNSGKGSNL[B] b", game.getPosition());
        assertTrue(game.makeMove("g9h8"));
        List<String> moves = Arrays.asList(game.getPossibleMoves());
        assertTrue(moves.contains("B@e5"));
        assertTrue(game.undoMove());
        assertTrue(game.undoMove());
        assertEquals("lnsgkgsnl/1r5b1/pppppp1pp/6p2/9/2P6/PP1PPPPPP/1B5R1/LNSGKGSNL[] w", game.getPosition());
        assertTrue(Arrays.asList(game.getPossibleMoves()).contains("b2h8"));
    }

    @Test
    public void pawnOnLastRankMustPromoteAndMateEndsGame() {
        ShogiGame game = new ShogiGame();
        assertTrue(game.setPosition("4k4/P8/9/9/9/9/9/9/4K4[] w"));
        assertFalse(game.makeMove("a8a9"));
        assertTrue(game.makeMove("a8a9+"));
        assertTrue(game.setPosition("4k4/9/3GP4/9/9/9/9/9/4K4[] w"));
        assertTrue(game.makeMove("e7e8+"));
        assertEquals(Game.GameState.WHITE_WIN, game.getState());
        assertEquals(0, game.getPossibleMoves().length);
    }
}

/*
 * Exercises the chess rules of CFourBoard through the Game interface. Each test loads a FEN with
 * setPosition, plays coordinate moves, and compares the resulting FEN, move list, last move or
 * game state. The cases are castling and promotion, the timing of en passant, mate, stalemate, a
 * position with no black king, and finding a mate in one.
 */
package app.engine.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.engine.Game;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class CFourBoardTest {
    private static Game board(String fen) {
        Game game = new CFourBoard(4, null);
        // Asserting that the FEN is accepted makes a bad position fail here rather than later as a
        // wrong move list.
        assertTrue(game.setPosition(fen));
        return game;
    }

    @Test
    public void legalMovesCastleAndPromoteButNeverIntoCheck() {
        // The black pawn on e3 attacks d2 and f2, so the king may step to f1 but not to f2 or d2.
        // None of the squares the king crosses is attacked, so both castlings stay legal.
        Game game = board("r3k2r/1P6/8/8/8/4p3/8/R3K2R w KQkq - 0 1");
        List<String> moves = Arrays.asList(game.getPossibleMoves());
        assertTrue(moves.containsAll(Arrays.asList("e1g1", "e1c1", "b7b8q", "b7b8n", "b7a8r", "e1f1")));
        assertFalse(moves.contains("e1f2"));
        assertFalse(game.makeMove("e1d2"));
        assertTrue(game.makeMove("e1g1"));
        // After castling white loses both rights (kq remain). The halfmove clock becomes 1 because
        // there was no pawn move or capture, and the fullmove number stays 1 because only black's
        // move advances it.
        assertEquals("r3k2r/1P6/8/8/8/4p3/8/R4RK1 b kq - 1 1", game.getPosition());
        assertTrue(game.undoMove());
        // Taking the rook on a8 removes black's queenside right, leaving KQk. As a capture it
        // resets the halfmove clock to 0.
        assertTrue(game.makeMove("b7a8q"));
        assertEquals("Q3k2r/8/8/8/8/4p3/8/R3K2R b KQk - 0 1", game.getPosition());
    }

    @Test
    public void enPassantRightAfterTheDoublePush() {
        Game game = board("4k3/8/8/8/3p4/8/4P3/4K3 w - - 0 1");
        assertTrue(game.makeMove("e2e4"));
        assertTrue(game.makeMove("d4e3"));
        assertEquals("4k3/8/8/8/8/4p3/8/4K3 w - - 0 2", game.getPosition());
        // The last move is paired with e4, the square of the pawn taken en passant, which is not
        // the square the capturing pawn lands on.
        assertArrayEquals(new String[] {"d4e3", "e4"}, game.getLastMove());
        game.setPosition("4k3/8/8/8/3p4/8/4P3/4K3 w - - 0 1");
        // Two more moves pass after the double push, so the right to take en passant has lapsed.
        for (String move : new String[] {"e2e4", "e8d7", "e1d1"}) {
            assertTrue(game.makeMove(move));
        }
        assertFalse(game.makeMove("d4e3"));
    }

    @Test
    public void mateAndStalemateEndTheGame() {
        Game game = board("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
        for (String move : new String[] {"f2f3", "e7e5", "g2g4", "d8h4"}) {
            assertTrue(game.makeMove(move));
        }
        assertEquals(Game.GameState.BLACK_WIN, game.getState());
        assertEquals(0, game.getPossibleMoves().length);
        // The queen on b7 checks the king on a8 and the king on b6 guards her, so black has no
        // reply and white wins.
        assertEquals(Game.GameState.WHITE_WIN, board("k7/1Q6/1K6/8/8/8/8/8 b - - 0 1").getState());
        // The king on h8 is not in check, but g8, g7 and h7 are all covered by the queen, so this
        // is stalemate and scores as a draw.
        assertEquals(Game.GameState.DRAW, board("7k/8/6Q1/8/8/8/8/K7 b - - 0 1").getState());
        assertFalse(new CFourBoard(4, null).setPosition("8/8/8/8/8/8/8/K7 w - - 0 1"));
    }

    @Test
    public void computerFindsMateInOne() {
        // A back-rank mate: the king is shut in by its own pawns on f7, g7 and h7, and the rook
        // mates on a8. The second position is the same with colours swapped, and it uses the long
        // overload of artificialIntelligence.
        Game game = board("6k1/5ppp/8/8/8/8/8/R5K1 w - - 0 1");
        assertEquals("a1a8", game.artificialIntelligence(4));
        assertEquals(Game.GameState.WHITE_WIN, game.getState());
        game = board("r5k1/8/8/8/8/8/5PPP/6K1 b - - 0 1");
        assertEquals("a8a1", game.artificialIntelligence(300L));
        assertEquals(Game.GameState.BLACK_WIN, game.getState());
    }
}

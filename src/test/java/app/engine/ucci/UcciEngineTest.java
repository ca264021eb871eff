/*
 * Tests UcciEngine for xiangqi with ICCS coordinates and a FEN that ends in the side to move. A
 * depth search returns a legal move and plays it. Analysis reports lines to the listener until
 * stop() is called from inside it. Moves that break the horse, cannon, king and facing-kings rules
 * are refused. A side with no move loses. The repetition check on Board scores a perpetual check
 * against the side that gives it.
 */
package app.engine.ucci;

import static org.junit.Assert.*;

import app.engine.Game;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class UcciEngineTest {
    /**
     * Red has rooks on a9 and i1 and the black king stands alone on e10.
     */
    private static final String MATE_IN_ONE = "4k4/R8/9/9/9/9/9/9/9/3K4R w";

    @Test
    public void engineAnswersMoveAndAnalyses() {
        UcciEngine engine = new UcciEngine(8, null);
        assertTrue(engine.setPosition(MATE_IN_ONE));
        List<String> moves = Arrays.asList(engine.getPossibleMoves());
        String move = engine.artificialIntelligence(2);
        assertTrue(moves.contains(move));
        assertArrayEquals(new String[]{move}, engine.getHistory());
        assertEquals(Game.GameState.WHITE_WIN, engine.getState()); // i1i10 mates, a9f9 stalemates

        List<String> lines = new ArrayList<>();
        // A one-element array lets the listener lambda reach the engine it is passed to, which
        // does not exist yet while the lambda is being built.
        UcciEngine[] analyser = new UcciEngine[1];
        analyser[0] = new UcciEngine(8, (depth, score, seconds, pv) -> {
            lines.add(depth + " " + pv);
            // Stopping after the second line makes startAnalise return, so the test can count
            // exactly two lines.
            if (lines.size() == 2) analyser[0].stop();
        });
        // The engine is left at its start position. The legal moves are read before analysing so
        // that the first move of the depth-2 pv can be checked against them.
        String[] legal = analyser[0].getPossibleMoves();
        assertTrue(analyser[0].startAnalise());
        assertEquals(2, lines.size());
        assertTrue(lines.get(1).startsWith("2 pv "));
        assertTrue(Arrays.asList(legal).contains(lines.get(1).split(" ")[2]));
        // PLAY afterwards shows that analysing does not play a move, unlike
        // artificialIntelligence.
        assertEquals(Game.GameState.PLAY, analyser[0].getState());
    }

    @Test
    public void illegalMovesAreRefused() {
        UcciEngine engine = new UcciEngine(8, null);
        assertFalse(engine.makeMove("b1d2")); // horse leg blocked by the elephant
        assertFalse(engine.makeMove("h3h8")); // cannon capture without a screen
        assertFalse(engine.makeMove("e1e3")); // king leaving its step
        assertTrue(engine.makeMove("h3h10")); // cannon capture over a screen
        // The red cannon has taken the black horse on h10 and now stands there, and black is to
        // move.
        assertEquals("rnbakabCr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C7/9/RNBAKABNR b", engine.getPosition());
        assertTrue(engine.setPosition("4k4/9/9/9/9/9/9/9/4A4/4K4 w"));
        assertFalse(engine.makeMove("e2d3")); // the kings would face each other
        // A sideways step of the king inside the palace leaves the advisor still between the
        // kings, so it is accepted.
        assertTrue(engine.makeMove("e1d1"));
    }

    @Test
    public void noMoveLosesForSideToMove() {
        UcciEngine engine = new UcciEngine(8, null);
        engine.setPosition(MATE_IN_ONE);
        assertTrue(engine.makeMove("i1i10"));
        assertEquals(Game.GameState.WHITE_WIN, engine.getState());
        engine.setPosition("3k5/R8/9/9/9/9/9/9/9/4K4 b"); // stalemate
        // In xiangqi a side without a move loses, so a stalemated black still gives a win to red,
        // which is reported as WHITE_WIN.
        assertEquals(Game.GameState.WHITE_WIN, engine.getState());
    }

    @Test
    public void perpetualCheckLosesForTheChecker() {
        Board board = new Board("4k4/9/9/9/9/9/9/9/9/R2K5 w");
        for (String move : new String[]{"a1a10", "e10e9", "a10a9", "e9e10", "a9a10"}) {
            // The rook checks on a10, the king steps to e9, the rook checks on a9, the king
            // returns, and the rook checks on a10 again, so the position repeats with red checking
            // each time.
            assertTrue(board.isLegal(UcciEngine.Companion.parseIccs(move)));
        }
        int status = board.checkRepetition(1);
        assertEquals(5, status); // repeated, the other side (red) checking all along
        assertTrue(board.repetitionValue(status) > 9800);
    }
}

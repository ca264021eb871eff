/*
 * Runs three variant engines from the cfour package under Robolectric, after
 * EngineLinks.install(). The Makruk test checks move legality, the engine's reply, history and
 * undo, and then collects analysis lines from the listener through EngineLinks.analyse. The
 * Capablanca test checks position validation and result detection on a board ten files wide. The
 * Amazon test checks the en-passant square in the FEN. Each test ends with quit().
 */
package app.engine.bridge.cfour;

import app.engine.EngineLinks;
import app.engine.Game;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FairyEngineTest {
    /**
     * Holds the pv text of each line the listener reports; EngineLinks.analyse reads it back.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        EngineLinks.install();
    }

    @Test
    public void makrukAnswersLegalMoveAndAnalyses() throws Exception {
        MakrukVariant engine = new MakrukVariant(16, (depth, score, seconds, pv) -> lines.add(pv));
        assertEquals("rnsmksnr/8/pppppppp/8/8/PPPPPPPP/8/RNSKMSNR w - - 0 1", engine.getStartPosition());
        // Makruk pawns start on the third rank and move only one step, so e3e5 is refused and e3e4
        // is accepted.
        assertFalse(engine.makeMove("e3e5"));
        assertTrue(engine.makeMove("e3e4"));
        List<String> legal = Arrays.asList(engine.getPossibleMoves());
        String reply = engine.artificialIntelligence(2);
        assertTrue(reply, legal.contains(reply));
        assertArrayEquals(new String[]{"e3e4", reply}, engine.getHistory());
        // getPlayer changes with every move: it is true after two moves and false again after one
        // of them is undone.
        assertTrue(engine.getPlayer());
        assertTrue(engine.undoMove());
        assertArrayEquals(new String[]{"e3e4"}, engine.getHistory());
        assertFalse(engine.getPlayer());

        List<String> pv = EngineLinks.analyse(engine, lines);
        assertFalse(pv.isEmpty());
        assertTrue(pv.get(0), pv.get(0).startsWith("pv "));
        engine.quit();
    }

    @Test
    public void positionsAreCheckedAndGameEndsAreRead() {
        CapablancaVariant engine = new CapablancaVariant(16, null);
        // This position has no white king (there is a second queen on e1), so it is refused.
        assertFalse(engine.setPosition("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQQBNR w KQkq - 0 1"));
        // The black king on a8 is not in check, but a7, b7 and b8 are all covered by the queen, so
        // the position is stalemate and a draw.
        assertTrue(engine.setPosition("k9/10/1Q8/2K7/10/10/10/10 b - - 0 1"));
        assertEquals(Game.GameState.DRAW, engine.getState());
        assertTrue(engine.setPosition("k9/9Q/1K8/10/10/10/10/10 w - - 0 1"));
        // The queen slides along rank 7 to b7, next to the king, where the king on b6 guards her.
        // This is mate.
        assertTrue(engine.makeMove("j7b7"));
        assertEquals(Game.GameState.WHITE_WIN, engine.getState());
        engine.quit();
    }

    @Test
    public void amazonKeepsAnEnPassantSquareOnTheAFile() {
        AmazonVariant engine = new AmazonVariant(16, null);
        // The black pawn on b4 could take a pawn that passes a3, so after a2a4 the FEN keeps a3 as
        // the en-passant square.
        assertTrue(engine.setPosition("rnbqkbnr/p1pppppp/8/8/1p6/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"));
        assertTrue(engine.makeMove("a2a4"));
        assertTrue(engine.getPosition(), engine.getPosition().endsWith(" a3 0 1"));
        engine.quit();
    }
}

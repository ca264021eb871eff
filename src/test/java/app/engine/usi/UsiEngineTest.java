/*
 * Runs UsiEngine for shogi under Robolectric after EngineLinks.install(), with a listener that
 * collects each pv text. The tests cover an engine reply that is legal and recorded after the
 * user's move, analysis lines read through EngineLinks.analyse, an undo during a running search,
 * and refused moves. Each test ends with quit().
 */
package app.engine.usi;

import app.engine.EngineLinks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UsiEngineTest {
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private UsiEngine engine;

    @Before
    public void setUp() throws Exception {
        EngineLinks.install();
        engine = new UsiEngine(16, (depth, score, seconds, pv) -> lines.add(pv));
    }

    @Test
    public void answersLegalMoveAndAnalyses() throws Exception {
        assertTrue(engine.makeMove("c3c4"));
        List<String> legal = Arrays.asList(engine.getPossibleMoves());
        String reply = engine.artificialIntelligence(2);
        assertTrue(reply, legal.contains(reply));
        assertArrayEquals(new String[]{"c3c4", reply}, engine.getHistory());

        List<String> pv = EngineLinks.analyse(engine, lines);
        assertFalse(pv.isEmpty());
        assertTrue(pv.get(0), pv.get(0).startsWith("pv "));
        engine.quit();
    }

    @Test
    public void undoingDuringASearchDiscardsItsMove() throws Exception {
        assertTrue(engine.makeMove("c3c4"));
        assertTrue(engine.makeMove("g7g6"));
        String[] reply = new String[1];
        // The search runs on its own thread through the long overload, so the test thread can undo
        // both moves while it thinks.
        Thread search = new Thread(() -> reply[0] = engine.artificialIntelligence(4000L));
        search.start();
        Thread.sleep(1000); // the search has begun
        assertTrue(engine.undoMove());
        assertTrue(engine.undoMove());
        search.join(10_000);
        // An empty answer and an empty history show that the search's move was dropped, not played
        // on the restored position.
        assertEquals("", reply[0]);
        assertEquals(0, engine.getHistory().length);
        engine.quit();
    }

    @Test
    public void refusesIllegalMove() {
        assertFalse(engine.makeMove("c3c5"));
        // A drop is refused at the start, since neither side has a piece in hand.
        assertFalse(engine.makeMove("P@e5"));
        assertEquals(0, engine.getHistory().length);
        engine.quit();
    }
}

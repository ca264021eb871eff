/*
 * Exercises EngineRegistry over seven game families: each engine is created, given a one-move
 * opening through setPositionMoves, and asked for a depth-2 answer that must be legal; then, for
 * every family but reversi, MultiAnalysis searches the same opening on a single-thread executor
 * until its completion callback fires. A second test checks caption and title lookups, the answers
 * for a negative type, and restoring an international draughts game from a move list.
 */
package cab.shashki.app.service;

import static org.junit.Assert.*;

import app.engine.EngineLinks;
import app.engine.Game;
import cab.shashki.app.R;
import cab.shashki.app.db.game.SearchResult;
import cab.shashki.app.service.analysis.MultiAnalysis;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineRegistryTest {
    /**
     * String resource ids serve as the type keys passed to the registry and to MultiAnalysis.
     */
    private static final int[] FAMILIES = {R.string.type_russian_draughts, R.string.type_international, R.string.type_chess,
            R.string.type_shogi, R.string.type_makruk, R.string.type_xiangqi, R.string.type_reversi};

    /** Each engine family, made by the registry: after a move set on it, it answers a legal move, and MultiAnalysis reports its lines. */
    @Test public void everyEngineFamilyMovesAndAnalyses() throws Exception {
        EngineLinks.install();
        for (int type : FAMILIES) {
            String name = EngineRegistry.INSTANCE.getCaption(type);
            Game engine = EngineRegistry.INSTANCE.createEngine(type, (depth, score, seconds, pv) -> { });
            // The first legal move from the start; the same list is later handed to MultiAnalysis
            // so both search one position.
            List<String> opening = Collections.singletonList(engine.getPossibleMoves()[0]);
            EngineRegistry.INSTANCE.setPositionMoves(engine, null, opening, 1, true);
            List<String> legal = Arrays.asList(engine.getPossibleMoves());
            String answer = engine.artificialIntelligence(2);
            assertTrue(name + " answered " + answer, legal.contains(answer));
            // Two moves: the opening plus the engine's answer, which artificialIntelligence also
            // plays.
            assertEquals(name, 2, engine.getHistory().length);
            // Playing the same answer again is refused, since it was already applied.
            assertFalse(name, engine.makeMove(answer));
            if (type == R.string.type_reversi) continue; // its analysis is the zebra program's alone, and none is served

            CountDownLatch done = new CountDownLatch(1);
            List<SearchResult> lines = Collections.synchronizedList(new ArrayList<>());
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // The completion callback releases the latch that the test waits on for up to 60
            // seconds.
            MultiAnalysis unit = new MultiAnalysis(type, executor, u -> { done.countDown(); return Unit.INSTANCE; });
            executor.submit(() -> { }).get(); // the unit builds its engine on this executor first
            unit.startWithOptions(null, opening, 1, 0.0, 1, true, r -> { lines.add(r); return Unit.INSTANCE; });
            assertTrue(name, done.await(60, TimeUnit.SECONDS));
            unit.release();
            assertFalse(name, lines.isEmpty());
            // Only the first reported line is checked: it must have a positive depth and a
            // pv-prefixed line.
            assertTrue(name + " " + lines.get(0), lines.get(0).getDepth() > 0 && lines.get(0).getPv().startsWith("pv "));
        }
    }

    /** Ids and captions lead to the same type, and a saved game is restored to its position. */
    @Test public void idsCaptionsAndRestoredGames() {
        EngineRegistry r = EngineRegistry.INSTANCE;
        assertEquals(R.string.type_chess, r.getTitleResByCaption(EngineRegistry.GameKind.Carballo.caption()));
        assertEquals(R.string.type_shogi, r.getTitleResByCaption(r.getCaption(R.string.type_shogi)));
        // A negative type has no name resource (0) yet still counts as a multiplayer engine.
        assertEquals(0, r.getTypeNameRes(-5));
        assertTrue(r.isMultiplayerEngine(-5));
        // Three plies in draughts notation are restored, and the game must still be in play.
        Game game = r.restoreGame(EngineRegistry.GameKind.International.getId(), null, Arrays.asList("32-28", "19-23", "28x19"));
        assertEquals(3, game.getHistory().length);
        assertEquals(Game.GameState.PLAY, game.getState());
    }
}

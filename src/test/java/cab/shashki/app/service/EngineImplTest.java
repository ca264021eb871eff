/*
 * Drives GameEngine the way a screen does: a task on an AsyncWorker calls start with a game
 * caption, and the test waits for the MainService.READY, MOVE and RESULT local broadcasts, which
 * one receiver collects into a shared list. Each step clears that list before acting, so has()
 * sees only what that step caused. The After step stops the worker and EngineManager's engine so
 * each test starts anew, and restart reuses that same teardown mid-test to show what the engine
 * keeps for a game type.
 */
package cab.shashki.app.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kotlin.Unit;

/** The engine as the screens reach it: an AsyncWorker acquires it from EngineManager and starts a game type. */
@RunWith(RobolectricTestRunner.class)
public class EngineImplTest {
    /**
     * Filled by the receiver as the main looper is idled in waitFor, and read by has() between
     * those idles.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Set by start, read by the task itself and by stop.
     */
    private AsyncWorker worker;

    @Before
    public void listen() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        manager.registerReceiver(receiver, new IntentFilter("MainService.READY"));
        manager.registerReceiver(receiver, new IntentFilter("MainService.MOVE"));
        manager.registerReceiver(receiver, new IntentFilter("MainService.RESULT"));
    }

    @After
    public void stop() {
        worker.stop();
        EngineManager.INSTANCE.stopEngine();
    }

    private GameEngine start(String caption) {
        received.clear();
        // The task reads worker, which this very line assigns; it runs only after runAsync, once
        // the field is set.
        worker = new AsyncWorker(() -> {
            worker.getOwner().start(caption);
            return Unit.INSTANCE;
        }, null);
        worker.runAsync();
        waitFor(() -> has("MainService.READY"));
        return worker.getOwner();
    }

    /**
     * Stops and restarts within one test, so anything that survives was stored for the game type,
     * not held by the old engine.
     */
    private GameEngine restart(String caption) {
        stop();
        return start(caption);
    }

    private boolean has(String action) {
        return received.stream().anyMatch(intent -> action.equals(intent.getAction()));
    }

    private static void waitFor(BooleanSupplier done) {
        // Each pass idles the main looper so queued broadcasts reach the receiver, then sleeps 10
        // ms to let background threads progress, for at most 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Checked once more after the loop, so a condition that became true at the deadline still
        // passes.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void computerAnswersTheMoveOfTheSideToMove() {
        GameEngine engine = start("Carballo");
        assertTrue(engine.isReady() && engine.isEngineRunning());
        assertEquals(EngineRegistry.GameKind.Carballo.getId(), engine.getGameId());
        assertTrue(engine.makeMove("e2e4"));
        received.clear();
        engine.start("Carballo");  // the screen connects again: the game stays
        waitFor(() -> has("MainService.READY"));
        assertArrayEquals(new String[]{"e2e4"}, engine.getHistory());
        List<String> replies = Arrays.asList(engine.getPossibleMoves());

        engine.setEngineOption(true, 2);  // white's turn is over: nothing is played
        engine.setEngineOption(false, 2);
        // Only the call for the side to move leads to a move, which must be one of the legal
        // replies recorded beforehand.
        waitFor(() -> has("MainService.MOVE"));
        Intent move = received.get(received.size() - 1);
        assertTrue(replies.contains(move.getStringExtra("move")));
        assertEquals(move.getStringExtra("move"), engine.getHistory()[1]);
        // A single MOVE broadcast shows the first option call played nothing.
        assertEquals(1, received.stream().filter(intent -> "MainService.MOVE".equals(intent.getAction())).count());
        assertTrue(engine.getPlayer());
    }

    @Test
    public void gameOfTheTypeSurvivesARestart() {
        GameEngine engine = start("Carballo");
        engine.makeMove("e2e4");
        engine.makeMove("e7e5");
        // After the undo only e2e4 remains, and that position is what the restart must bring back.
        assertTrue(engine.undo());
        String position = engine.getPosition();

        engine = restart("Carballo");
        assertEquals(position, engine.getPosition());
        assertArrayEquals(new String[]{"e2e4"}, engine.getHistory());
        // After reset the next restart finds no moves for this game type.
        engine.reset();
        engine = restart("Carballo");
        assertEquals(0, engine.getHistory().length);
    }

    @Test
    public void savedGameOfTheCurrentTypeIsLoadedWithItsClocks() {
        GameEngine engine = start("Carballo");
        String start = engine.getStartPosition();
        received.clear();
        // Loads a game of the current type with two moves and their times, 75 and 130; a new READY
        // marks it loaded.
        engine.notifyResult(engine.getGameId(), start, Arrays.asList("d2d4", "d7d5"), 75, 130);
        waitFor(() -> has("MainService.READY"));
        assertArrayEquals(new String[]{"d2d4", "d7d5"}, engine.getHistory());
        // Times are kept per move, in move order.
        int[] times = engine.getMoveTimes();
        assertEquals(75, times[0]);
        assertEquals(130, times[1]);
    }

    @Test
    public void analysisLinesArriveUntilStopped() {
        GameEngine engine = start("Default");
        engine.startAnalise();
        // Analysis lines arrive as RESULT broadcasts whose move extra holds a pv line and whose
        // depth is positive.
        waitFor(() -> has("MainService.RESULT"));
        assertTrue(engine.isAnalysing());
        Intent line = received.stream().filter(intent -> "MainService.RESULT".equals(intent.getAction())).findFirst().get();
        assertTrue(line.getStringExtra("move").startsWith("pv "));
        assertTrue(line.getIntExtra("depth", 0) > 0);
        // Stopping ends analysis at once and returns the engine to the PLAY state.
        engine.stop();
        assertFalse(engine.isAnalysing());
        assertEquals("PLAY", engine.getState());
    }
}

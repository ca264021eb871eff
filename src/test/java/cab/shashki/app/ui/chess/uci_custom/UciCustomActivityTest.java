/*
 * Drives UciCustomActivity under Robolectric: the import is answered with a file Uri as if a
 * picker returned it, the copied engine appears in the list and is selected, and a UCI engine
 * built from the registry then plays a move with it. After each test the activity is destroyed and
 * any running engine is stopped.
 */
package cab.shashki.app.ui.chess.uci_custom;

import static cab.shashki.app.Screens.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.engine.uci.UciEngine;

import cab.shashki.app.R;
import cab.shashki.app.service.EngineManager;
import cab.shashki.app.service.EngineRegistry;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The UCI engines screen: import a program from a file Uri, select it, the custom UCI engine plays on it. */
@RunWith(RobolectricTestRunner.class)
public class UciCustomActivityTest {
    private ActivityController<UciCustomActivity> controller;
    private UciCustomActivity activity;
    private RecyclerView list;

    @Before
    public void open() {
        controller = Robolectric.buildActivity(UciCustomActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.list);
    }

    @After
    public void close() {
        // The engine is stopped and the main looper drained so nothing started here runs into the
        // next test.
        controller.pause().stop().destroy();
        EngineManager.INSTANCE.stopEngine();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pick(Uri uri) {
        activity.findViewById(R.id.importButton).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The import click starts an activity for a result; that intent is answered with RESULT_OK
        // and the Uri as data.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private String snackbar() {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // null while no snackbar is shown.
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void importedEngineIsSelectedAndPlays() throws Exception {
        File copy = new File(Files.createTempDirectory("dl").toFile(), "stockfish");
        Files.copy(new File("/usr/games/stockfish").toPath(), copy.toPath());
        pick(Uri.fromFile(copy));
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        waitFor(() -> "Done".equals(snackbar()));
        // A fixed measure and layout make the list create its rows, so row 0 can be clicked.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        String path = ((TextView) activity.findViewById(R.id.path)).getText().toString();
        // Selecting the row shows where the import put the file, under uci/engines with its own
        // name, and that copy must be executable.
        assertTrue(path.endsWith("/uci/engines/stockfish"));
        assertTrue(new File(path).canExecute());

        // The registry builds the UCI kind with a callback that ignores search info; asked with 2,
        // the engine must answer a move in coordinate form with an optional promotion letter, such
        // as e2e4 or a7a8q, and quit sits in finally so the process ends even when an assertion
        // fails.
        UciEngine engine = (UciEngine) EngineRegistry.INSTANCE.createEngine(EngineRegistry.GameKind.UCI.getId(), (depth, pv, score, line) -> { });
        try {
            String move = engine.artificialIntelligence(2);
            assertTrue(move, move.matches("[a-h][1-8][a-h][1-8][qrbn]?"));
        } finally {
            engine.quit();
        }
    }

    @Test
    public void unreadableFileIsAnError() throws Exception {
        // A Uri to a missing file ends in the Error snackbar and adds no entry.
        pick(Uri.fromFile(new File("/nonexistent/engine")));
        waitFor(() -> "Error".equals(snackbar()));
        assertEquals(0, list.getAdapter().getItemCount());
    }
}

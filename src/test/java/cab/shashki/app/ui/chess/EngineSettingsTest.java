/*
 * Exercises the engine settings screens reached from MainActivity's type sheet: a test picks a
 * category's group, taps its gear and builds the activity from the started intent. Before each
 * test a temporary folder is served by LocalFileServer and its base URL is committed as the
 * download host before the activity is built, so downloads fetch whatever files the test writes
 * there. Tests check that options are stored per game type and reset, that the custom UCI type is
 * taken only once an engine path is set, and that downloads either finish and close their dialog
 * or fail and offer the button again.
 */
package cab.shashki.app.ui.chess;

import static cab.shashki.app.Screens.idle;
import static cab.shashki.app.Screens.row;
import static cab.shashki.app.Screens.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.engine.EngineLinks;

import cab.shashki.app.R;
import cab.shashki.app.service.CustomEngineSettings;
import cab.shashki.app.service.EngineManager;
import cab.shashki.app.service.EnginesInteractor;
import cab.shashki.app.service.EvalManager;
import cab.shashki.app.service.VariantOptions;
import cab.shashki.app.ui.adapters.OptionListAdapter;
import cab.shashki.app.ui.boardcolors.TypeSelectionSheet;
import cab.shashki.app.ui.boardcolors.ZebraLoaderDialog;
import cab.shashki.app.ui.checkers.Checkers10SettingsActivity;
import cab.shashki.app.ui.chess.uci_custom.UciCustomActivity;
import cab.shashki.app.ui.main.MainActivity;
import cab.shashki.othello.OthelloSettingsActivity;
import cab.shashki.stub.LocalFileServer;

import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The engine settings that the type sheet's gear opens from the start; their downloads from the download host (a local file server). */
@RunWith(RobolectricTestRunner.class)
public class EngineSettingsTest {
    private MainActivity main;
    private File served;
    private LocalFileServer server;

    @Before
    public void start() throws Exception {
        EngineLinks.install();
        served = Files.createTempDirectory("host").toFile();
        server = new LocalFileServer(served, 0);
        // commit writes at once, so the host is stored before MainActivity starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key_download_host", server.getBaseUrl()).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    @After
    public void stop() {
        // The engine manager is shared across tests, so any engine a test started is stopped here.
        server.stop();
        EngineManager.INSTANCE.stopEngine();
    }

    /** The type sheet, opened from the start's title, showing the category of the group. */
    private TypeSelectionSheet sheet(int group) {
        // The title click opens the sheet, found by its tag after the looper runs; clicking the
        // group's view shows that category's types.
        main.findViewById(R.id.toolbar_title).performClick();
        idle(1);
        TypeSelectionSheet sheet = (TypeSelectionSheet) main.getSupportFragmentManager().findFragmentByTag("TypeSelectionSheet");
        sheet.requireView().findViewById(group).performClick();
        return sheet;
    }

    /** Taps the sheet's row of the type named so. */
    private void choose(TypeSelectionSheet sheet, String name) {
        RecyclerView list = sheet.requireView().findViewById(R.id.typeList);
        // Every row is bound into a fresh holder of view type 0, read as a TextView and clicked
        // when its text matches, so a missing name clicks nothing and the caller's type check
        // decides.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.getAdapter().onCreateViewHolder(list, 0);
            list.getAdapter().onBindViewHolder(holder, i);
            if (name.contentEquals(((TextView) holder.itemView).getText())) holder.itemView.performClick();
        }
        idle(1);
    }

    /** The screen that the gear of the group's category opens. */
    private <T extends FragmentActivity> T gear(int group, Class<T> screen) {
        // Asserts the gear's intent targets the expected screen, then builds that screen from the
        // same intent so its extras reach it.
        sheet(group).requireView().findViewById(R.id.settingsButton).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static EditText edit(ViewGroup group) {
        // Depth-first search of the view tree for the first EditText; null when there is none.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            EditText found = child instanceof EditText ? (EditText) child : child instanceof ViewGroup ? edit((ViewGroup) child) : null;
            if (found != null) return found;
        }
        return null;
    }

    private String type() {
        // The stored game type, or null before any is chosen.
        return PreferenceManager.getDefaultSharedPreferences(main).getString(main.getString(R.string.key_type), null);
    }

    @Test
    public void chessOptionIsStoredForTheEngineAndReset() {
        ChessSettingsActivity settings = gear(R.id.chessGroup, ChessSettingsActivity.class);
        RecyclerView list = settings.findViewById(R.id.list);
        // Options arrive after the screen is set up, so the test waits for the list to fill before
        // finding Skill Level by name; the loop assumes that option is present.
        waitFor(() -> list.getAdapter().getItemCount() > 5);
        int skill = 0;
        while (!"Skill Level".equals(((OptionListAdapter) list.getAdapter()).getOption(skill).getName())) skill++;
        row(settings, skill).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText value = edit((ViewGroup) dialog.getWindow().getDecorView());
        // The field opens with the engine's value 20; confirming 3 stores it under Chess and the
        // row shows it.
        assertEquals("20", value.getText().toString());
        value.setText("3");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        assertEquals("3", VariantOptions.instance.getOptions(VariantOptions.GameType.Chess).get("Skill Level"));
        assertEquals("3", ((TextView) row(settings, skill).findViewById(R.id.value)).getText().toString());

        // Reset clears every stored Chess option and the row returns to 20.
        settings.findViewById(R.id.reset).performClick();
        assertTrue(VariantOptions.instance.getOptions(VariantOptions.GameType.Chess).isEmpty());
        assertEquals("20", ((TextView) row(settings, skill).findViewById(R.id.value)).getText().toString());
    }

    @Test
    public void customUciEngineIsChosenOnceItsScreenSetOne() throws Exception {
        // With no engine set, choosing the custom UCI entry leaves the type at Default and UCI
        // unavailable.
        choose(sheet(R.id.chessGroup), "Chess (custom UCI engine)");
        assertEquals("Default", type());
        assertFalse(EnginesInteractor.INSTANCE.isAvailable("UCI"));

        ChessSettingsActivity settings = gear(R.id.chessGroup, ChessSettingsActivity.class);
        settings.findViewById(R.id.uciEngines).performClick();
        assertEquals(UciCustomActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // An executable copy goes into a temporary folder and its path is saved directly rather
        // than through the UCI screen, whose launch is only asserted; choosing the entry again
        // then stores UCI.
        File copy = new File(Files.createTempDirectory("uci").toFile(), "stockfish");
        Files.copy(new File("/usr/games/stockfish").toPath(), copy.toPath());
        CustomEngineSettings.INSTANCE.saveActivePath(copy.getPath());
        choose(sheet(R.id.chessGroup), "Chess (custom UCI engine)");
        assertEquals("UCI", type());
    }

    @Test
    public void gearOffersTheDataOfTheChosenTypeAndDownloadsIt() throws Exception {
        // The file is named by the literal request the download makes, so the server finds it
        // under that name; it holds 4000 zero bytes, the length the later wait checks.
        Files.write(new File(served, "uc?export=download&id=14nA51fY5JPgYNDFMtCutnM4VQp-qHEKX").toPath(), new byte[4000]);
        choose(sheet(R.id.internationalGroup), main.getString(R.string.type_killer));
        assertEquals("Killer", type());
        Checkers10SettingsActivity checkers = gear(R.id.internationalGroup, Checkers10SettingsActivity.class);
        idle(1);
        // The screen opens the loader dialog by itself; for the Killer type its text recommends
        // the scan eval.
        ZebraLoaderDialog eval = (ZebraLoaderDialog) checkers.getSupportFragmentManager().findFragmentByTag("ZebraLoaderDialog");
        assertEquals(checkers.getString(R.string.scan_eval_recommend), ((TextView) eval.requireView().findViewById(R.id.description)).getText().toString());
        eval.requireView().findViewById(R.id.download).performClick();
        // Success means the killer eval file has the served length and the dialog has closed.
        waitFor(() -> EvalManager.INSTANCE.getKillerFile().length() == 4000 && checkers.getSupportFragmentManager().findFragmentByTag("ZebraLoaderDialog") == null);

        // The reversi download takes two files from zebra/ and succeeds once the validator accepts
        // them.
        new File(served, "zebra").mkdirs();
        Files.write(new File(served, "zebra/book.bin").toPath(), new byte[3000]);
        Files.write(new File(served, "zebra/coeffs2.bin").toPath(), new byte[2000]);
        OthelloSettingsActivity othello = gear(R.id.reversiGroup, OthelloSettingsActivity.class);
        idle(1);
        ZebraLoaderDialog book = (ZebraLoaderDialog) othello.getSupportFragmentManager().findFragmentByTag("ZebraLoaderDialog");
        book.requireView().findViewById(R.id.download).performClick();
        waitFor(() -> EnginesInteractor.EngineValidator.isValid() && othello.getSupportFragmentManager().findFragmentByTag("ZebraLoaderDialog") == null);
    }

    @Test
    public void failedDownloadShowsTheErrorAndTheButtonAgain() {
        Checkers10SettingsActivity checkers = gear(R.id.internationalGroup, Checkers10SettingsActivity.class);
        idle(1);
        ZebraLoaderDialog eval = (ZebraLoaderDialog) checkers.getSupportFragmentManager().findFragmentByTag("ZebraLoaderDialog");
        View download = eval.requireView().findViewById(R.id.download);
        // Nothing is served for this file, so the download fails: the button reappears, the error
        // snackbar shows, no eval file is written and the dialog stays.
        download.performClick();
        waitFor(() -> download.getVisibility() == View.VISIBLE);
        TextView snackbar = eval.requireView().getRootView().findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(checkers.getString(R.string.error), snackbar.getText().toString());
        assertFalse(EvalManager.INSTANCE.getInternationalFile().exists());
        assertSame(eval, checkers.getSupportFragmentManager().findFragmentByTag("ZebraLoaderDialog"));

        // reversi's two files both fail: the dialog hears one error and nothing is left undelivered
        List<Throwable> undelivered = new CopyOnWriteArrayList<>();
        // Errors RxJava cannot deliver go to this handler, so collecting them shows whether the
        // second failure was dropped there; the list is thread-safe because the handler may run
        // off the main thread.
        RxJavaPlugins.setErrorHandler(undelivered::add);
        try {
            OthelloSettingsActivity othello = gear(R.id.reversiGroup, OthelloSettingsActivity.class);
            idle(1);
            View books = ((ZebraLoaderDialog) othello.getSupportFragmentManager().findFragmentByTag("ZebraLoaderDialog")).requireView().findViewById(R.id.download);
            books.performClick();
            waitFor(() -> books.getVisibility() == View.VISIBLE);
            // Extra looper time lets a late second error arrive before the list is checked.
            idle(100);
            assertEquals(List.of(), undelivered);
        } finally {
            // null restores RxJava's default handling for later tests.
            RxJavaPlugins.setErrorHandler(null);
        }
    }
}

/*
 * Covers the custom fairy-chess variants screen and its path into a game. Variants are built,
 * edited, deleted or kept by undo, and shared as text and as zip. They are also shown and scanned
 * back as QR, and exported to a zip file and imported again. The listed() helper stores one plain
 * variant and opens the list, and it sets the shared list field. menu() then drives that row's
 * popup menu, so listed() must run first. Checks go through FairyRepository.INSTANCE, and tests
 * that replace the computation scheduler rely on reset() afterwards.
 */
package cab.shashki.app.ui.variants;

import static cab.shashki.app.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.engine.EngineLinks;
import cab.shashki.app.PresenterViewModel;
import cab.shashki.app.R;
import cab.shashki.app.service.EngineManager;
import cab.shashki.app.service.FairyRepository;
import cab.shashki.app.service.GameEngine;
import cab.shashki.app.ui.custom.board.ShashkiBoardView;
import cab.shashki.app.ui.main.MainActivity;
import cab.shashki.app.ui.chess.fairy.FairyCustomSettingsActivity;
import cab.shashki.app.ui.chess.fairy.FairyCustomSettingsPresenter;
import cab.shashki.app.ui.chess.fairy.builder.quick.QBuilderActivity;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import com.google.zxing.client.android.Intents;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FairyVariantsTest {
    @After
    public void reset() {
        // Runs after each test and puts back the schedulers replaced by tests that control the
        // undo time.
        RxJavaPlugins.reset();
    }

    @Test
    public void variantBuiltIsListedAndDeleted() {
        TestScheduler time = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(s -> time);
        ActivityController<FairyCustomSettingsActivity> list = Robolectric.buildActivity(FairyCustomSettingsActivity.class).setup();
        list.get().findViewById(R.id.builder).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(QBuilderActivity.class.getName(), intent.getComponent().getClassName());

        QBuilderActivity builder = Robolectric.buildActivity(QBuilderActivity.class, intent).setup().get();
        ((EditText) builder.findViewById(R.id.edit_title)).setText("Archbishops");
        builder.findViewById(R.id.add_button).performClick();
        ListView offered = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The dialog offers just the pieces beyond the six standard ones; position 0 is chosen
        // below.
        assertEquals(2, offered.getAdapter().getCount()); // archbishop and chancellor: what the custom type's set draws beyond the six
        offered.performItemClick(null, 0, 0);
        builder.findViewById(R.id.save_button).performClick();
        assertTrue(builder.isFinishing());

        // The list reloads on resume; idling the looper delivers the saved variant as the single
        // row.
        list.pause().resume();
        ShadowLooper.idleMainLooper();
        RecyclerView rows = list.get().findViewById(R.id.list);
        assertEquals(1, rows.getAdapter().getItemCount());
        FairyRepository.CustomEngine engine = FairyRepository.INSTANCE.list().get(0);
        assertEquals("Archbishops", engine.getConfig().getName());
        // The chosen piece is appended to the piece map with a count of 1.
        assertTrue(engine.getConfig().getPieceMap().endsWith("archbishop:1"));

        // the swipe and the menu's delete both end here; the variant goes when the undo time is over
        FairyCustomSettingsPresenter presenter = (FairyCustomSettingsPresenter) new ViewModelProvider(list.get()).get(PresenterViewModel.class).getPresenterLiveData().getValue();
        presenter.delete(0);
        // the undo timer is set on an io thread: time moves on until it has run
        waitFor(() -> { time.advanceTimeBy(3, TimeUnit.SECONDS); return rows.getAdapter().getItemCount() == 0; });
        assertTrue(FairyRepository.INSTANCE.list().isEmpty());
    }

    /**
     * Set by listed() and read by menu() and the tests that use them.
     */
    private FairyCustomSettingsActivity list;

    /** The list with one variant of the builder's default pieces. */
    private FairyRepository.CustomEngine listed() {
        // The id "v0" is what the edit intent carries back. "custom_v0" heads the shared text
        // section, and the piece map fixes the start position.
        FairyRepository.CustomEngine engine = new FairyRepository.CustomEngine("v0", new FairyRepository.Config("Plain", "custom_v0", null, true,
                null, "king:1,queen:1,rook:2,bishop:2,knight:2,pawn:8", ""));
        FairyRepository.INSTANCE.save(engine);
        list = Robolectric.buildActivity(FairyCustomSettingsActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.list);
        // A measure spec of 0 is UNSPECIFIED. Measuring and laying the list out at 1000 by 1000
        // creates the row views that findViewHolderForAdapterPosition needs.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        return engine;
    }

    /** Picks an item of the first row's popup menu as the user does. */
    private void menu(int item) {
        RecyclerView rows = list.findViewById(R.id.list);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.options).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = findList(popup.getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == item) {
                items.performItemClick(null, i, 0);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no such item shown");
    }

    /**
     * Searches depth-first, children in order, and returns the first ListView found. It returns
     * null when the tree has none, and menu() then reads its adapter.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void editSavesOverTheVariant() {
        listed();
        menu(R.id.action_edit);
        Intent intent = shadowOf(list).getNextStartedActivity();
        // The edit intent carries the variant's id, which lets the builder save over it, not
        // beside it.
        assertEquals("v0", intent.getStringExtra("edit_id"));
        QBuilderActivity builder = Robolectric.buildActivity(QBuilderActivity.class, intent).setup().get();
        EditText title = builder.findViewById(R.id.edit_title);
        assertEquals("Plain", title.getText().toString());
        title.setText("Plainer");
        builder.findViewById(R.id.save_button).performClick();
        // Still one entry after saving: the edit replaced v0 and did not add a variant.
        assertEquals(1, FairyRepository.INSTANCE.list().size());
        assertEquals("Plainer", FairyRepository.INSTANCE.get("v0").getConfig().getName());
    }

    @Test
    public void undoKeepsTheVariant() {
        TestScheduler time = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(s -> time);
        listed();
        menu(R.id.action_delete);
        // The delete shows a snackbar. Clicking its action before time moves on cancels the
        // removal, and the 3 seconds then pass without effect.
        list.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        time.advanceTimeBy(3, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        assertEquals(1, FairyRepository.INSTANCE.list().size());
    }

    @Test
    public void sharedAsTextAndAsZip() {
        listed();
        menu(R.id.action_uci);
        Intent chooser = shadowOf(list).getNextStartedActivity();
        // The share goes out through a chooser, so the text sits in the intent wrapped under
        // EXTRA_INTENT.
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // The back rank follows the piece map's order: king, queen, two rooks, two bishops, two
        // knights give kqrrbbnn. pawn:8 fills the next rank.
        assertTrue(text, text.startsWith("[custom_v0:chess]") && text.contains("startFen = kqrrbbnn/pppppppp/8/8/8/8/PPPPPPPP/KQRRBBNN w"));
        menu(R.id.action_share);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals("application/zip", share.getType());
        assertNotNull(share.<Uri>getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void qrShownAndScannedBack() {
        FairyRepository.CustomEngine engine = listed();
        menu(R.id.action_show_qr);
        assertEquals(View.VISIBLE, list.findViewById(R.id.qr).getVisibility());
        // The first scan is plain text and is refused; the second is the listed variant's own
        // JSON.
        for (String code : new String[]{"not a variant", FairyRepository.INSTANCE.toJson(engine)}) {
            list.findViewById(R.id.scan).performClick();
            ShadowActivity.IntentForResult scan = shadowOf(list).getNextStartedActivityForResult();
            assertEquals(8, scan.requestCode);
            shadowOf(list).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, code));
        }
        ShadowLooper.idleMainLooper();
        // the scanned copy comes under an id of its own
        assertEquals(2, FairyRepository.INSTANCE.list().size());
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.list)).getAdapter().getItemCount());
    }

    @Test
    public void zipExportedAndImported() throws Exception {
        listed();
        menu(R.id.action_zip);
        ShadowActivity.IntentForResult save = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        File zip = File.createTempFile("variant", ".zip");
        // The file's Uri is returned as the document the user created, and the export writes the
        // zip into it.
        shadowOf(list).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        assertTrue(zip.length() > 0);

        list.findViewById(R.id.importZip).performClick();
        ShadowActivity.IntentForResult open = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, open.intent.getAction());
        // The same file is picked for import, which adds the variant as a second entry keeping the
        // name "Plain".
        shadowOf(list).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        ShadowLooper.idleMainLooper();
        assertEquals(2, FairyRepository.INSTANCE.list().size());
        assertEquals("Plain", FairyRepository.INSTANCE.list().get(1).getConfig().getName());
    }

    /** A variant chosen in the list is the game of the main screen: its board with the builder's archbishop, and Fairy-Stockfish answering from its section. */
    @Test
    public void chosenVariantIsPlayed() throws Exception {
        EngineLinks.install();
        FairyRepository.INSTANCE.save(new FairyRepository.CustomEngine("v1", new FairyRepository.Config("Archbishop", "custom_v1", null, true,
                null, "king:1,rook:1,knight:2,bishop:2,queen:1,archbishop:1,pawn:8", "")));
        FairyCustomSettingsActivity list = Robolectric.buildActivity(FairyCustomSettingsActivity.class).setup().get();
        // Clicking the row's name chooses the variant. The list is closed before the main screen
        // starts, so the main screen starts with it.
        row(list, 0).findViewById(R.id.name).performClick();
        list.finish();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ShashkiBoardView board = main.findViewById(R.id.boardView);
        // the king stands on a1 and the archbishop on h1, as the variant's start position has them; the archbishop jumps as a knight
        waitFor(() -> board.getPiece("h1") != null && board.getPiece("a1") != null);
        // By the same order g8 has the queen and h8 the archbishop, so their kinds differ.
        assertNotEquals(board.getPiece("g8").getKind(), board.getPiece("h8").getKind());
        GameEngine engine = EngineManager.INSTANCE.acquire(this);
        waitFor(() -> engine.getHistory() != null);
        tap(board, "h1");
        tap(board, "g3");
        // Two entries are the player's knight jump and the engine's answer.
        waitFor(() -> engine.getHistory().length == 2);
        assertEquals("h1g3", engine.getHistory()[0]);
        assertEquals(board.getPiece("h8").getKind() - 8, board.getPiece("g3").getKind());
        EngineManager.INSTANCE.release(this);
    }
}

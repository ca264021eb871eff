package cab.shashki.app.ui.variants;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.view.MotionEvent;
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

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FairyVariantsTest {
    @After
    public void reset() {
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
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        builder.findViewById(R.id.save_button).performClick();
        assertTrue(builder.isFinishing());

        list.pause().resume();
        ShadowLooper.idleMainLooper();
        RecyclerView rows = list.get().findViewById(R.id.list);
        assertEquals(1, rows.getAdapter().getItemCount());
        FairyRepository.CustomEngine engine = FairyRepository.INSTANCE.list().get(0);
        assertEquals("Archbishops", engine.getConfig().getName());
        assertTrue(engine.getConfig().getPieceMap().endsWith("archbishop:1"));

        // the swipe and the menu's delete both end here; the variant goes when the undo time is over
        FairyCustomSettingsPresenter presenter = (FairyCustomSettingsPresenter) new ViewModelProvider(list.get()).get(PresenterViewModel.class).getPresenterLiveData().getValue();
        presenter.delete(0);
        time.advanceTimeBy(3, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        assertEquals(0, rows.getAdapter().getItemCount());
        assertTrue(FairyRepository.INSTANCE.list().isEmpty());
    }

    /** A variant chosen in the list is the game of the main screen: its board, and Fairy-Stockfish answering from its section. */
    @Test
    public void chosenVariantIsPlayed() throws Exception {
        EngineLinks.install();
        FairyRepository.INSTANCE.save(new FairyRepository.CustomEngine("v1", new FairyRepository.Config("Two queens", "custom_v1", null, true,
                null, "king:1,rook:1,knight:2,bishop:2,queen:2,pawn:8", "")));
        FairyCustomSettingsActivity list = Robolectric.buildActivity(FairyCustomSettingsActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.list);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name).performClick();
        list.finish();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ShashkiBoardView board = main.findViewById(R.id.boardView);
        // the king stands on a1 and the second queen on h1, as the variant's start position has them
        waitFor(() -> board.getPiece("h1") != null && board.getPiece("a1") != null);
        assertEquals(board.getPiece("g8").getKind(), board.getPiece("h8").getKind());
        GameEngine engine = EngineManager.INSTANCE.acquire(this);
        waitFor(() -> engine.getHistory() != null);
        tap(board, "a2");
        tap(board, "a3");
        waitFor(() -> engine.getHistory().length == 2);
        assertEquals("a2a3", engine.getHistory()[0]);
        EngineManager.INSTANCE.release(this);
    }

    private static void tap(ShashkiBoardView board, String square) {
        PointF p = board.cellCenter(square);
        board.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        board.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, p.x, p.y, 0));
        waitFor(() -> false, 10);
    }

    private static void waitFor(BooleanSupplier done) {
        waitFor(done, 1500);
        assertTrue(done.getAsBoolean());
    }

    private static void waitFor(BooleanSupplier done, int times) {
        for (int i = 0; i < times && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }
}

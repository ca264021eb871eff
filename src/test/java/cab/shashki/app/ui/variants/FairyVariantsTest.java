package cab.shashki.app.ui.variants;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import cab.shashki.app.PresenterViewModel;
import cab.shashki.app.R;
import cab.shashki.app.service.FairyRepository;
import cab.shashki.app.ui.chess.fairy.FairyCustomSettingsActivity;
import cab.shashki.app.ui.chess.fairy.FairyCustomSettingsPresenter;
import cab.shashki.app.ui.chess.fairy.builder.quick.QBuilderActivity;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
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
}

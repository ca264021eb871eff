/*
 * Covers the custom checkers sets screen. One test builds a set, copies it to the clipboard and
 * pastes it back. One test scans QR codes, where only a set's JSON is added. One test shows a
 * set's QR code and deletes it after the undo delay. Each test reads the stored sets through
 * CheckersParams.store to check what the screen did.
 */
package cab.shashki.app.ui.variants;

import static cab.shashki.app.Screens.row;
import static cab.shashki.app.Screens.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import cab.shashki.app.PresenterViewModel;

import cab.shashki.app.R;
import cab.shashki.app.db.entities.CheckersParams;
import cab.shashki.app.ui.universal.BuilderActivity;
import cab.shashki.app.ui.universal.UniversalSettingsActivity;

import com.google.zxing.client.android.Intents;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.List;
import java.util.concurrent.TimeUnit;

import mvp.UniversalSettingsPresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckersTest {
    @Test
    public void setMadeCopiedAndPasted() {
        // The controller is kept so the list can be paused and resumed later, which shows the set
        // saved by the builder.
        ActivityController<UniversalSettingsActivity> list = Robolectric.buildActivity(UniversalSettingsActivity.class).setup();
        list.get().findViewById(R.id.builderButton).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(BuilderActivity.class.getName(), intent.getComponent().getClassName());

        // The builder is started with the very intent the list sent, so it gets any extras the
        // list put in it.
        BuilderActivity builder = Robolectric.buildActivity(BuilderActivity.class, intent).setup().get();
        ((EditText) builder.findViewById(R.id.name)).setText("Diagonal ten");
        builder.findViewById(R.id.t).performClick();
        builder.findViewById(R.id.save).performClick();
        // Saving finishes the builder; the set is then in the store and not yet in the list's
        // rows.
        assertTrue(builder.isFinishing());

        // Pausing and resuming makes the list reload, and idling the main looper delivers the new
        // rows, here exactly 1.
        list.pause().resume();
        ShadowLooper.idleMainLooper();
        RecyclerView rows = list.get().findViewById(R.id.list);
        assertEquals(1, rows.getAdapter().getItemCount());
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) list.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("Diagonal ten"));

        // The paste reads the clipboard filled by the copy above, so the second row is a copy of
        // the first.
        list.get().findViewById(R.id.pasteButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, rows.getAdapter().getItemCount());
        List<CheckersParams> sets = CheckersParams.store.list();
        // the copy gets its own id; men step forward on the diagonals and straight ahead (tl, t, tr)
        assertEquals(sets.get(0).getName(), sets.get(1).getName());
        assertNotEquals(sets.get(0).getId(), sets.get(1).getId());
        assertEquals(7, sets.get(1).getManMask());
        // The size was never set in the builder, so 8 is the value the set gets without a choice.
        assertEquals(8, sets.get(1).getSize());
    }

    @Test
    public void scannedSetIsAddedAndOtherCodesRefused() {
        UniversalSettingsActivity list = Robolectric.buildActivity(UniversalSettingsActivity.class).setup().get();
        // The first code is a plain link and the second is a set's JSON. Each pass scans one of
        // them, and only the JSON ends up stored.
        for (String code : new String[]{"https://example.com", "{\"id\":4,\"name\":\"Scanned\",\"size\":10,\"rows\":4,\"manMask\":5,\"kingMask\":85}"}) {
            list.findViewById(R.id.scanButton).performClick();
            ShadowActivity.IntentForResult scan = shadowOf(list).getNextStartedActivityForResult();
            assertEquals(8, scan.requestCode);
            // -1 is Activity.RESULT_OK; the scanned text goes in the extra the scanner's result
            // uses.
            shadowOf(list).receiveResult(scan.intent, -1, new Intent().putExtra(Intents.Scan.RESULT, code));
        }
        ShadowLooper.idleMainLooper();
        List<CheckersParams> sets = CheckersParams.store.list();
        // The link was refused, so only one set is in the store.
        assertEquals(1, sets.size());
        assertEquals("Scanned", sets.get(0).getName());
        // The JSON says id 4, but the stored set has id 1: the store gives the set its own id.
        assertEquals(1, sets.get(0).getId());
    }

    @Test
    public void setSharedAsQrAndDeleted() {
        TestScheduler time = new TestScheduler();
        // All computation-scheduler work runs on this TestScheduler, so the undo delay passes only
        // when the test advances time.
        RxJavaPlugins.setComputationSchedulerHandler(s -> time);
        CheckersParams.store.add(new CheckersParams(0, "Wide", 10, 4, 3, 255));
        UniversalSettingsActivity list = Robolectric.buildActivity(UniversalSettingsActivity.class).setup().get();
        row(list, 0).findViewById(R.id.iv_qr).performClick();
        // Clicking the row's QR icon shows the code image on the list screen.
        assertEquals(View.VISIBLE, list.findViewById(R.id.qrImage).getVisibility());

        // the swipe ends here; the set goes when the undo time is over
        ((UniversalSettingsPresenter) new ViewModelProvider(list).get(PresenterViewModel.class).getPresenterLiveData().getValue()).delete(0);
        // the undo timer is set on an io thread: time moves on until it has run
        waitFor(() -> { time.advanceTimeBy(3, TimeUnit.SECONDS); return ((RecyclerView) list.findViewById(R.id.list)).getAdapter().getItemCount() == 0; });
        assertTrue(CheckersParams.store.list().isEmpty());
        // Puts back the default schedulers for the tests that follow.
        RxJavaPlugins.reset();
    }
}

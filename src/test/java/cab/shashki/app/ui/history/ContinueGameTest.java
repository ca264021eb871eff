package cab.shashki.app.ui.history;

import static cab.shashki.app.ui.history.GameHistoryActivityTest.await;
import static cab.shashki.app.ui.history.GameHistoryActivityTest.io;
import static cab.shashki.app.ui.history.GameHistoryActivityTest.save;
import static cab.shashki.app.ui.history.HistoryActivityTest.list;
import static cab.shashki.app.ui.history.HistoryActivityTest.saved;
import static cab.shashki.app.ui.history.HistoryActivityTest.swipe;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.engine.EngineLinks;
import cab.shashki.app.ShashkiApp;
import cab.shashki.app.R;
import cab.shashki.app.db.ShashkiDatabase;
import cab.shashki.app.service.EngineManager;
import cab.shashki.app.service.EngineRegistry.GameKind;
import cab.shashki.app.service.GameEngine;
import cab.shashki.app.ui.adapters.HistoryAdapter2;
import cab.shashki.app.ui.custom.board.ShashkiBoardView;
import cab.shashki.app.ui.main.MainActivity;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ContinueGameTest {
    /** A tapped game goes on in the main game: the list closes and the start plays on from its moves. */
    @Test
    public void tappedGameContinuesOnTheStart() throws Exception {
        EngineLinks.install();
        save(GameKind.Chess.getId(), "e2e4", "e7e5");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().visible();
        shadowOf(main.get()).clickMenuItem(R.id.action_history);
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class, open).setup().visible().get();
        list(activity, 1).findViewHolderForAdapterPosition(0).itemView.performClick();
        await(activity::isFinishing);
        main.resume();
        GameEngine engine = EngineManager.INSTANCE.acquire(this);
        await(() -> engine.getHistory() != null && engine.getHistory().length == 2);
        assertArrayEquals(new String[]{"e2e4", "e7e5"}, engine.getHistory());
        EngineManager.INSTANCE.release(this);
    }
}

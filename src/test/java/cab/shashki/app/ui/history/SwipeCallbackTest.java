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
public class SwipeCallbackTest {
    /** Swiped right a game opens for replay; swiped left it goes in two seconds, unless undone. */
    @Test
    public void swipedGameOpensOrGoesUnlessUndone() throws InterruptedException {
        int id = save(GameKind.Default.getId(), "c3-d4");
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().visible().get();
        swipe(list(activity, 1), 1);
        Intent replay = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameHistoryActivity.class.getName(), replay.getComponent().getClassName());
        assertEquals(id, replay.getIntExtra("id", -1));

        swipe(list(activity, 1), -1);
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Thread.sleep(2500);
        list(activity, 1);
        assertEquals(1, saved());
        swipe(list(activity, 1), -1);
        await(() -> saved() == 0);
    }
}

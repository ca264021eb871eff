/*
 * Checks the swipe actions on a saved game's row. A right swipe starts the replay screen with that
 * game's id. A left swipe removes the game after a delay that the snackbar's undo cancels, and the
 * count of stored games shows whether the removal happened.
 */
package cab.shashki.app.ui.history;

import static cab.shashki.app.ui.history.GameHistoryActivityTest.await;
import static cab.shashki.app.ui.history.GameHistoryActivityTest.save;
import static cab.shashki.app.ui.history.HistoryActivityTest.list;
import static cab.shashki.app.ui.history.HistoryActivityTest.saved;
import static cab.shashki.app.ui.history.HistoryActivityTest.swipe;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cab.shashki.app.R;
import cab.shashki.app.service.EngineRegistry.GameKind;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
        // Undo on the snackbar cancels the removal; sleeping 2.5 s runs past the two-second delay,
        // after which the row and the stored game must both still be there.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Thread.sleep(2500);
        list(activity, 1);
        assertEquals(1, saved());
        // Without undo, the second left swipe must remove the stored game once the delay passes.
        swipe(list(activity, 1), -1);
        await(() -> saved() == 0);
    }
}

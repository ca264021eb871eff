/*
 * Checks that a saved chess game picked from the saved-games list goes on in the main screen. A
 * two-move game is stored, then the main screen is opened and paused under the list, and the
 * game's row is tapped. Once the list closes, the resumed main screen must show the chess title
 * and an engine history of exactly those two moves. It reuses the save, await and list helpers of
 * the sibling tests.
 */
package cab.shashki.app.ui.history;

import static cab.shashki.app.ui.history.GameHistoryActivityTest.await;
import static cab.shashki.app.ui.history.GameHistoryActivityTest.save;
import static cab.shashki.app.ui.history.HistoryActivityTest.list;
import static org.junit.Assert.assertArrayEquals;

import android.widget.TextView;

import app.engine.EngineLinks;
import cab.shashki.app.R;
import cab.shashki.app.service.EngineManager;
import cab.shashki.app.service.EngineRegistry.GameKind;
import cab.shashki.app.service.GameEngine;
import cab.shashki.app.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ContinueGameTest {
    /** A tapped game goes on in the main game: the list closes and the start plays on from its moves. */
    @Test
    public void tappedGameContinuesOnTheStart() throws Exception {
        EngineLinks.install();
        save(GameKind.Chess.getId(), "e2e4", "e7e5");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().visible();
        // The main screen is paused while the list is in front and resumed only after the list
        // finishes, so it picks up the chosen game on its return.
        main.pause();
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().visible().get();
        list(activity, 1).findViewHolderForAdapterPosition(0).itemView.performClick();
        await(activity::isFinishing);
        main.resume();
        TextView title = main.get().findViewById(R.id.toolbar_title);
        await(() -> main.get().getString(R.string.type_chess).contentEquals(title.getText()));
        // The engine is acquired with the test as owner and released at the end; its history may
        // be null or shorter until the game is loaded, hence the wait before comparing.
        GameEngine engine = EngineManager.INSTANCE.acquire(this);
        await(() -> engine.getHistory() != null && engine.getHistory().length == 2);
        assertArrayEquals(new String[]{"e2e4", "e7e5"}, engine.getHistory());
        EngineManager.INSTANCE.release(this);
    }
}

/*
 * Tests the saved-games filter screen. One filter is built through its switches and text fields,
 * saved, read back from the database by the id returned as the result code, and applied to four
 * stored games of which only one should pass. Another test checks that turning on every single
 * type switches the all-types switch back on. The games helper rebuilds GameState objects from the
 * stored position and move rows, so the filter can be run on them directly.
 */
package cab.shashki.app.ui.history;

import static cab.shashki.app.ui.history.GameHistoryActivityTest.await;
import static cab.shashki.app.ui.history.GameHistoryActivityTest.io;
import static cab.shashki.app.ui.history.GameHistoryActivityTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import cab.shashki.app.R;
import cab.shashki.app.ShashkiApp;
import cab.shashki.app.db.GameDao;
import cab.shashki.app.db.ShashkiDatabase;
import cab.shashki.app.db.game.GameFilter;
import cab.shashki.app.db.game.GameState;
import cab.shashki.app.db.game.MoveRecord;
import cab.shashki.app.service.EngineRegistry.GameKind;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {
    /**
     * Each game's moves are read in the order getLines returns them, and only the position and
     * moves are filled; the other GameState fields are left null, zero or false.
     */
    private static List<GameState> games(int... ids) {
        GameDao dao = ShashkiDatabase.Companion.getInstance().gameDao();
        List<GameState> games = new ArrayList<>();
        for (int id : ids) {
            List<String> moves = new ArrayList<>();
            for (MoveRecord line : io(() -> dao.getLines(id))) moves.add(line.getNotation());
            games.add(new GameState(io(() -> dao.getPosition(id)), null, moves, null, null, 0, false));
        }
        return games;
    }

    @Test
    public void filterByTypeAndMovesIsSavedAndSelectsGames() throws InterruptedException {
        Intent intent = new Intent(ShashkiApp.getInstance(), FilterActivity.class).putExtra("id", -1);
        FilterActivity activity = Robolectric.buildActivity(FilterActivity.class, intent).setup().get();
        // The all-types switch is set after start-up, so the test waits for it before changing
        // anything.
        await(() -> ((SwitchCompat) activity.findViewById(R.id.allTypesSwitch)).isChecked());
        ((TextView) activity.findViewById(R.id.nameInput)).setText("russian");
        ((TextView) activity.findViewById(R.id.movesInput)).setText("c3-d4 f6-g5");
        // the types start closed; their header opens them, and its icon's word changes with it
        ImageView types = activity.findViewById(R.id.typesExpandIcon);
        Drawable closed = types.getDrawable().getCurrent();
        assertEquals(View.GONE, activity.findViewById(R.id.typeBit2Switch).getVisibility());
        ((View) types.getParent()).performClick();
        assertTrue(types.isSelected() && activity.findViewById(R.id.typeBit2Switch).getVisibility() == View.VISIBLE);
        assertNotSame(closed, types.getDrawable().getCurrent());
        // All types is switched off first so that a single type can be picked; with only the
        // second type switch on, the saved type must read 4.
        activity.findViewById(R.id.allTypesSwitch).performClick();
        activity.findViewById(R.id.typeBit2Switch).performClick();
        activity.findViewById(R.id.applyButton).performClick();
        await(activity::isFinishing);

        // The screen hands back the saved filter's id as its result code, which is then used to
        // load the filter.
        int id = shadowOf(activity).getResultCode();
        GameFilter filter = io(() -> ShashkiDatabase.Companion.getInstance().filterDao().getFilter(id));
        assertEquals("russian", filter.getName());
        assertEquals(4, filter.getType());
        int match = save(GameKind.Default.getId(), "c3-d4", "f6-g5", "d4-c5");
        int chess = save(GameKind.Chess.getId(), "c3-d4", "f6-g5");
        int otherStart = save(GameKind.Default.getId(), "a3-b4", "f6-g5");
        // a game shorter than the filter's moves does not match them
        int tooShort = save(GameKind.Default.getId(), "c3-d4");
        // Only the first game should pass. The chess game fails the type, the third starts with a
        // different move, and the fourth has fewer moves than the filter's two.
        List<GameState> kept = filter.filterGames(games(match, chess, otherStart, tooShort));
        assertEquals(1, kept.size());
        assertEquals(match, kept.get(0).getGame().getPlayerId());
    }

    @Test
    public void choosingEveryTypeIsAnyType() throws InterruptedException {
        FilterActivity activity = Robolectric.buildActivity(FilterActivity.class, new Intent(ShashkiApp.getInstance(), FilterActivity.class)).setup().get();
        SwitchCompat any = activity.findViewById(R.id.allTypesSwitch);
        await(any::isChecked);
        // All types is switched off, then each of the thirteen type switches is turned on; having
        // all of them on must turn all types back on.
        any.performClick();
        int[] types = {R.id.typeBit1Switch, R.id.typeBit2Switch, R.id.typeBit3Switch, R.id.typeBit4Switch, R.id.typeBit5Switch,
                R.id.typeBit6Switch, R.id.typeBit7Switch, R.id.typeBit8Switch, R.id.typeBit9Switch, R.id.typeBit10Switch,
                R.id.typeBit11Switch, R.id.typeBit12Switch, R.id.typeBit13Switch};
        for (int type : types) activity.findViewById(type).performClick();
        assertTrue(any.isChecked());
    }
}

/*
 * Checks two things about the main screen. It must hold the settings fragment, and the game type
 * sheet opened from its toolbar title must change the game. The title starts on Russian draughts
 * in this test, since no type is stored beforehand. Choosing the first chess row stores "Chess"
 * under the type key, and the title follows.
 */
package cab.shashki.app.ui.main;

import static cab.shashki.app.Screens.waitFor;
import static org.junit.Assert.*;

import android.widget.TextView;
import app.engine.EngineLinks;
import androidx.recyclerview.widget.RecyclerView;
import cab.shashki.app.R;
import cab.shashki.app.ui.boardcolors.SettingsFragment;
import cab.shashki.app.ui.boardcolors.TypeSelectionSheet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenSettingsTest {
    /** The start holds the settings, and the game type chosen from its title's sheet becomes the game shown. */
    @Test public void settingsAreThereAndAnotherTypeIsChosen() throws Exception {
        // Called before the activity is built, so it is in place when the main screen starts its
        // game.
        EngineLinks.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        TextView title = activity.findViewById(R.id.toolbar_title);
        waitFor(() -> activity.getString(R.string.type_russian_draughts).contentEquals(title.getText()));
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("SettingsFragment");
        assertNotNull(settings.findPreference(activity.getString(R.string.key_diff)));

        title.performClick();
        // Runs the pending fragment transaction, so the sheet can be found by its tag on the next
        // line.
        ShadowLooper.idleMainLooper();
        TypeSelectionSheet sheet = (TypeSelectionSheet) activity.getSupportFragmentManager().findFragmentByTag("TypeSelectionSheet");
        sheet.requireView().findViewById(R.id.chessGroup).performClick();
        RecyclerView list = sheet.requireView().findViewById(R.id.typeList);
        // The row is created and bound by hand at position 0, so a row can be clicked without a
        // layout pass of the list.
        RecyclerView.ViewHolder holder = list.getAdapter().onCreateViewHolder(list, 0);
        list.getAdapter().onBindViewHolder(holder, 0);
        holder.itemView.performClick();
        // The preference is checked right after the click, with no looper idle in between.
        assertEquals("Chess", androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity).getString(activity.getString(R.string.key_type), null));
        waitFor(() -> activity.getString(R.string.type_chess).contentEquals(title.getText()));
    }
}

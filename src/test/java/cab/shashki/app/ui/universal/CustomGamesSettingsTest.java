/*
 * Starts the custom games screen and clicks each of its two entries in turn. After each click it
 * checks which activity was launched.
 */
package cab.shashki.app.ui.universal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import cab.shashki.app.R;
import cab.shashki.app.ui.chess.fairy.FairyCustomSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CustomGamesSettingsTest {
    /** Nothing opens this screen (it is in the manifest): its two entries open the fairy-chess and the custom checkers lists. */
    @Test
    public void entriesOpenTheirLists() {
        CustomGamesSettings activity = Robolectric.buildActivity(CustomGamesSettings.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.fairySettings).performClick();
        // getNextStartedActivity removes the intent it returns, so the second call below sees the
        // next start, not this one.
        assertEquals(FairyCustomSettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.universalSettings).performClick();
        assertEquals(UniversalSettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }
}

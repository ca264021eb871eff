/*
 * Drives the main screen to show that the donate icon, the settings entry and the donate dialog's
 * positive button each start DonationActivity. It then opens that activity with the icon's intent.
 * With no billing store, choosing an option leaves the default donate text, and opening the screen
 * stores -2 under "reminder".
 */
package cab.shashki.app.ui.donation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cab.shashki.app.R;
import cab.shashki.app.service.DonationReminder;
import cab.shashki.app.ui.boardcolors.SettingsFragment;
import cab.shashki.app.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DonationActivityTest {
    /** The donate icon and the settings entry of the start both open donation; without a store nothing is paid. */
    @Test
    public void fromTheStartWithoutStoreNothingIsPaid() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ShadowActivity shadow = shadowOf(main);
        View icon = main.findViewById(R.id.donate);
        // Polls up to 100 times, 20 ms apart, running the main looper each time, until the icon
        // becomes visible.
        for (int i = 0; i < 100 && icon.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, icon.getVisibility()); // the native draughts library is not loaded here
        icon.performClick();
        // getNextStartedActivity hands out started intents one at a time in order, so each later
        // call sees only the start caused by the click just before it.
        Intent fromIcon = shadow.getNextStartedActivity();
        assertEquals(DonationActivity.class.getName(), fromIcon.getComponent().getClassName());
        // The settings fragment is looked up by its tag.
        SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentByTag("SettingsFragment");
        androidx.preference.Preference entry = settings.findPreference(main.getString(R.string.key_donate));
        assertTrue(entry.isVisible());
        entry.performClick();
        assertEquals(DonationActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        main.showDonateDialog(); // MainPresenter shows it only when DonationReminder.isPremium(), always false
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DonationActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // Confirming the dialog stores a reminder time later than now.
        assertTrue(main.getSharedPreferences("donation", Context.MODE_PRIVATE).getLong("reminder", 0L) > System.currentTimeMillis());

        // The intent recorded from the icon click is reused to start the donation screen.
        DonationActivity activity = Robolectric.buildActivity(DonationActivity.class, fromIcon).setup().get();
        Thread.sleep(500); // the billing connection is tried on its own thread
        // Choosing the first option without a store must leave the message at donate_text.
        activity.findViewById(R.id.donateOption1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = activity.findViewById(R.id.donateMessage);
        assertEquals(activity.getString(R.string.donate_text), message.getText().toString());
        assertFalse(DonationReminder.INSTANCE.isReminderDisabled());
        // opening the screen counts as the reminder being dismissed
        assertEquals(-2L, activity.getSharedPreferences("donation", Context.MODE_PRIVATE).getLong("reminder", 0L));
    }
}

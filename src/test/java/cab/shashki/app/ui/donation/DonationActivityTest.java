package cab.shashki.app.ui.donation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import cab.shashki.app.R;
import cab.shashki.app.service.DonationReminder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DonationActivityTest {
    @Test
    public void withoutStoreNothingIsPaid() throws Exception {
        DonationActivity activity = Robolectric.buildActivity(DonationActivity.class).setup().get();
        Thread.sleep(500); // the billing connection is tried on its own thread
        activity.findViewById(R.id.donateOption1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = activity.findViewById(R.id.donateMessage);
        assertEquals(activity.getString(R.string.donate_text), message.getText().toString());
        assertFalse(DonationReminder.INSTANCE.isReminderDisabled());
        // opening the screen counts as the reminder being dismissed
        assertEquals(-2L, activity.getSharedPreferences("donation", Context.MODE_PRIVATE).getLong("reminder", 0L));
    }
}

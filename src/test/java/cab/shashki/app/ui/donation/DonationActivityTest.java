package cab.shashki.app.ui.donation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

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
    public void withoutStoreNothingIsPaid() {
        DonationActivity activity = Robolectric.buildActivity(DonationActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = activity.findViewById(R.id.donateMessage);
        assertEquals(activity.getString(R.string.donate_text), message.getText().toString());
        activity.findViewById(R.id.donateOption1).performClick();
        assertFalse(DonationReminder.INSTANCE.isReminderDisabled());
    }
}

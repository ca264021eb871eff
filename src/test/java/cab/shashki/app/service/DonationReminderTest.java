/*
 * Checks on the shared DonationReminder object that a dismissal after remindLater leaves the
 * reminder enabled, while a dismissal after disableReminder keeps it disabled.
 */
package cab.shashki.app.service;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DonationReminderTest {
    @Test
    public void disabledReminderStaysDisabledWhenDismissed() {
        DonationReminder reminder = DonationReminder.INSTANCE;
        reminder.remindLater();
        reminder.markDismissed();
        assertFalse(reminder.isReminderDisabled());
        reminder.disableReminder();
        reminder.markDismissed();
        assertTrue(reminder.isReminderDisabled());
    }
}

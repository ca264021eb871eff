/*
 * Keeps the donation reminder state as one long under "reminder" in the "donation" preferences: a
 * future due time in milliseconds, -1 when disabled for good, -2 once dismissed, and 0 when never
 * set.
 */
package cab.shashki.app.service;

import android.content.SharedPreferences;

import cab.shashki.app.ShashkiApp;

public final class DonationReminder {
    public static final DonationReminder INSTANCE = new DonationReminder();
    private static final SharedPreferences prefs = ShashkiApp.Companion.getInstance().getSharedPreferences("donation", 0);

    private DonationReminder() {
    }

    // Random delay of up to one week
    private final long randomReminderDelay() {
        double week = 604800000L;
        double random = Math.random();
        return (long) (week * random);
    }

    public final void remindLater() {
        SharedPreferences.Editor editor = prefs.edit();
        // The due time is now plus three days (259200000 ms) plus up to seven random days, so the
        // reminder falls between three and ten days out.
        editor.putLong("reminder", System.currentTimeMillis() + 259200000L + randomReminderDelay());
        editor.apply();
    }

    public final void disableReminder() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("reminder", -1L);
        editor.apply();
    }

    public final boolean isPremium() {
        return false;
    }

    public final boolean isReminderDisabled() {
        return prefs.getLong("reminder", 0L) == -1L;
    }

    public final void markDismissed() {
        SharedPreferences sharedPreferences = prefs;
        // Dismissal never overrides a disabled reminder.
        if (sharedPreferences.getLong("reminder", 0L) != -1L) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("reminder", -2L);
            editor.apply();
        }
    }
}

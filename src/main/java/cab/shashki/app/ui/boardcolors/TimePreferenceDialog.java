/*
 * Edits a TimePreference in seconds. The stored milliseconds are shown divided by 1000, and the
 * typed seconds are multiplied by 1000, rounded and stored. Only OK with a parsable, positive
 * number changes the value.
 */
package cab.shashki.app.ui.boardcolors;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.preference.PreferenceDialogFragmentCompat;

import cab.shashki.app.R;
import cab.shashki.app.preference.TimePreference;

/**
 * Preference dialog for the time per move, typed in seconds and stored in milliseconds.
 */
public final class TimePreferenceDialog extends PreferenceDialogFragmentCompat {

    private EditText input;

    public static TimePreferenceDialog newInstance(String key) {
        TimePreferenceDialog dialog = new TimePreferenceDialog();
        Bundle args = new Bundle(1);
        args.putString("key", key);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        input = view.findViewById(R.id.time_input);
        // Float division keeps the fraction: 1500 ms shows as "1.5".
        input.setText(String.valueOf(((TimePreference) getPreference()).getTime() / 1000f));
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        Float seconds = kotlin.text.StringsKt.toFloatOrNull(input.getText().toString());
        // Empty or non-numeric text, zero or a negative number leaves the time unchanged; "0.25"
        // is stored as 250.
        if (positiveResult && seconds != null && seconds > 0) {
            ((TimePreference) getPreference()).setTime(Math.round(seconds * 1000));
        }
    }
}

/*
 * Creates the dialog fragment for a preference key, which is passed in the arguments under "key",
 * where PreferenceDialogFragmentCompat looks for it. Closing writes nothing.
 */
package cab.shashki.app.ui.boardcolors;

import android.os.Bundle;

import androidx.preference.PreferenceDialogFragmentCompat;

/**
 * Shows the about layout of AboutPreference; nothing is stored.
 */
public final class AboutDialog extends PreferenceDialogFragmentCompat {

    public static AboutDialog newInstance(String key) {
        AboutDialog dialog = new AboutDialog();
        Bundle args = new Bundle(1);
        args.putString("key", key);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
    }
}

/*
 * Settings entry whose summary shows the version string "6.2" through the version_fmt format, and
 * whose dialog uses the about layout.
 */
package cab.shashki.app.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import cab.shashki.app.R;

public final class AboutPreference extends DialogPreference {

    public AboutPreference(Context context) {
        this(context, null);
    }

    public AboutPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public String getSummary() {
        return getContext().getString(R.string.version_fmt, "6.2");
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.about;
    }
}

/*
 * Integer setting edited through seek_dialog; it defaults to 8 and shows its value by formatting
 * it into the summary given in XML.
 */
package cab.shashki.app.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import cab.shashki.app.R;

public final class SeekPreference extends DialogPreference {

    private int progress = 8;
    private String format;

    public SeekPreference(Context context) {
        this(context, null);
    }

    public SeekPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        CharSequence summary = super.getSummary();
        // The XML summary is kept as a format string; without one, getSummary falls back to the
        // plain summary.
        format = summary == null ? null : summary.toString();
    }

    public final int getProgress() {
        return progress;
    }

    public final void setProgress(int progress) {
        this.progress = progress;
        persistInt(progress);
        notifyChanged();
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.seek_dialog;
    }

    @Override
    public CharSequence getSummary() {
        if (format == null) {
            return super.getSummary();
        }
        // The stored summary is used as a format string, so with a summary of "Level %d" and
        // progress 8 the summary reads "Level 8".
        return String.format(format, progress);
    }

    @Override
    protected Integer onGetDefaultValue(TypedArray a, int index) {
        return a.getInteger(index, 8);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // 8 is the fallback here, in the field and in onGetDefaultValue, and these three values
        // must agree.
        int value = 8;
        if (restore) {
            value = getPersistedInt(8);
        } else if (defaultValue instanceof Integer) {
            value = (Integer) defaultValue;
        }
        setProgress(value);
    }
}

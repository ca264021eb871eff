/*
 * Integer time setting that defaults to 1000, is edited through time_dialog, and shows a summary
 * split into whole thousands and the remaining tens.
 */
package cab.shashki.app.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import cab.shashki.app.R;

public final class TimePreference extends DialogPreference {

    private int time = 1000;

    public TimePreference(Context context) {
        this(context, null);
    }

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public String getSummary() {
        // The value is split into two numbers for sec_summary: 1500 gives 1 and 50, and 2030 gives
        // 2 and 3, because the remainder is divided by 10 and anything below 10 is dropped.
        return getContext().getString(R.string.sec_summary, time / 1000, time % 1000 / 10);
    }

    public final int getTime() {
        return time;
    }

    public final void setTime(int time) {
        this.time = time;
        persistInt(time);
        notifyChanged();
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.time_dialog;
    }

    @Override
    protected Integer onGetDefaultValue(TypedArray a, int index) {
        return a.getInteger(index, 1000);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // Falls back to 1000 when there is no persisted value and no Integer default.
        int value = 1000;
        if (restore) {
            value = getPersistedInt(1000);
        } else if (defaultValue instanceof Integer) {
            value = (Integer) defaultValue;
        }
        setTime(value);
    }
}

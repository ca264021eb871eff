/*
 * Plain dialog preference with no value of its own; it returns -1 as its dialog layout resource.
 */
package cab.shashki.app.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public final class SimplePreference extends DialogPreference {

    public SimplePreference(Context context) {
        this(context, null);
    }

    public SimplePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getDialogLayoutResource() {
        return -1;
    }

}

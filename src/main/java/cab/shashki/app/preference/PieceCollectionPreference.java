/*
 * Holds the name of the chosen piece collection as a persisted string and edits it through the
 * pieces_dialog layout.
 */
package cab.shashki.app.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import cab.shashki.app.R;

public final class PieceCollectionPreference extends DialogPreference {

    private String collection;

    public PieceCollectionPreference(Context context) {
        this(context, null);
    }

    public PieceCollectionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final String getCollection() {
        return collection;
    }

    public final void setCollection(String collection) {
        this.collection = collection;
        persistString(collection);
        notifyChanged();
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.pieces_dialog;
    }

    @Override
    protected String onGetDefaultValue(TypedArray a, int index) {
        // Reads the XML default as a string, and onSetInitialValue accepts it only if it is a
        // String.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // Stays null when restoring with nothing persisted, or when the default is not a String.
        String col = null;
        if (restore) {
            col = getPersistedString(null);
        } else if (defaultValue instanceof String) {
            col = (String) defaultValue;
        }
        // Going through the setter writes the value back and refreshes the summary.
        setCollection(col);
    }
}

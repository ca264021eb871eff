/*
 * Lets the user pick one of four integer modes (0 to 3) for a ListPreference. Each mode row, when
 * clicked, checks its own radio button and unchecks the other three. The stored string value is
 * parsed when the view is bound, and the chosen number is written back as a string only on a
 * confirmed close that the change listener accepts. selectedMode is the state shared between the
 * click handlers and onDialogClosed.
 */
package cab.shashki.app.ui.boardcolors;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.preference.DialogPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import cab.shashki.app.R;

import kotlin.text.StringsKt;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Preference dialog for choosing one of four modes with radio buttons.
 */
public final class ModeDialog extends PreferenceDialogFragmentCompat {

    /**
     * Only cleared in this file, on view destruction; no code shown here fills it.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();
    public static final Factory factory = new Factory();

    public void clearViewCache() {
        viewCache.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    /**
     * Mode number written by the row click handlers and saved on close. It is initialised from the
     * stored preference in onBindDialogView.
     */
    private int selectedMode;

    /**
     * Builds dialogs with the preference key stored under "key" in their arguments.
     */
    public static final class Factory {
        private Factory() {
        }

        public final ModeDialog newInstance(String key) {
            ModeDialog fragment = new ModeDialog();
            Bundle args = new Bundle(1);
            args.putString("key", key);
            fragment.setArguments(args);
            return fragment;
        }
    }

    /**
     * Row 0 handler. It uses the dialog root passed in to reach all four buttons, because checking
     * one button does not clear the others.
     */
    private static final void selectMode0(View view, ModeDialog dialog, View view2) {
        ((RadioButton) view.findViewById(R.id.rb_zero)).setChecked(true);
        ((RadioButton) view.findViewById(R.id.rb_love)).setChecked(false);
        ((RadioButton) view.findViewById(R.id.rb_one)).setChecked(false);
        ((RadioButton) view.findViewById(R.id.rb_two)).setChecked(false);
        dialog.selectedMode = 0;
    }

    /**
     * Mode 1 maps to the rb_one button.
     */
    private static final void selectMode1(View view, ModeDialog dialog, View view2) {
        ((RadioButton) view.findViewById(R.id.rb_zero)).setChecked(false);
        ((RadioButton) view.findViewById(R.id.rb_love)).setChecked(false);
        ((RadioButton) view.findViewById(R.id.rb_one)).setChecked(true);
        ((RadioButton) view.findViewById(R.id.rb_two)).setChecked(false);
        dialog.selectedMode = 1;
    }

    /**
     * Mode 2 maps to the rb_two button.
     */
    private static final void selectMode2(View view, ModeDialog dialog, View view2) {
        ((RadioButton) view.findViewById(R.id.rb_zero)).setChecked(false);
        ((RadioButton) view.findViewById(R.id.rb_love)).setChecked(false);
        ((RadioButton) view.findViewById(R.id.rb_one)).setChecked(false);
        ((RadioButton) view.findViewById(R.id.rb_two)).setChecked(true);
        dialog.selectedMode = 2;
    }

    /**
     * Mode 3 is tied to the rb_love button and the mode_layout_love row, not to a numbered id.
     */
    private static final void selectMode3(View view, ModeDialog dialog, View view2) {
        ((RadioButton) view.findViewById(R.id.rb_zero)).setChecked(false);
        ((RadioButton) view.findViewById(R.id.rb_love)).setChecked(true);
        ((RadioButton) view.findViewById(R.id.rb_one)).setChecked(false);
        ((RadioButton) view.findViewById(R.id.rb_two)).setChecked(false);
        dialog.selectedMode = 3;
    }

    @Override
    protected void onBindDialogView(final View view) {
        super.onBindDialogView(view);
        ((LinearLayout) view.findViewById(R.id.mode_layout_0)).setOnClickListener(view2 -> selectMode0(view, this, view2));
        ((LinearLayout) view.findViewById(R.id.mode_layout_1)).setOnClickListener(view2 -> selectMode1(view, this, view2));
        ((LinearLayout) view.findViewById(R.id.mode_layout_2)).setOnClickListener(view2 -> selectMode2(view, this, view2));
        ((LinearLayout) view.findViewById(R.id.mode_layout_love)).setOnClickListener(view2 -> selectMode3(view, this, view2));
        final DialogPreference dialogPreference = getPreference();
        // Defaults to 0 when the preference is not a ListPreference, has no value, or holds text
        // that is not an integer, such as "abc".
        int modeValue = 0;
        final ListPreference listPreference = (ListPreference) ((dialogPreference instanceof ListPreference) ? dialogPreference : null);
        if (listPreference != null) {
            final String value = listPreference.getValue();
            Integer intVal = value == null ? null : StringsKt.toIntOrNull(value);
            modeValue = intVal == null ? 0 : intVal;
        }
        // The radio buttons in the layout are assumed unchecked, so only the stored mode's button
        // needs checking here. Any value outside 1 to 3, such as 7, checks rb_zero while
        // selectedMode keeps 7.
        selectedMode = modeValue;
        // Check the radio button of the stored mode
        ((RadioButton) view.findViewById(modeValue != 1 ? modeValue != 2 ? modeValue != 3 ? R.id.rb_zero : R.id.rb_love : R.id.rb_two : R.id.rb_one)).setChecked(true);
    }

    @Override
    protected View onCreateDialogView(final Context context) {
        // Inflated with no parent, so the root's layout parameters are not applied here.
        final View view = LayoutInflater.from(context).inflate(R.layout.mode_dialog, null);
        return view;
    }

    @Override
    public void onDialogClosed(final boolean positiveResult) {
        // The mode is turned back into the string form that the ListPreference stores, for example
        // 3 becomes "3".
        final String value = String.valueOf(selectedMode);
        // Stops on cancel or when a change listener rejects the new value, so the listener sees
        // the value before it is stored.
        if (!positiveResult || !getPreference().callChangeListener(value)) {
            return;
        }
        final DialogPreference dialogPreference = getPreference();
        final ListPreference listPreference = (ListPreference) ((dialogPreference instanceof ListPreference) ? dialogPreference : null);
        if (listPreference != null) {
            listPreference.setValue(value);
        }
    }
}

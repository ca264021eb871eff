/*
 * Provides a preference dialog for editing two opaque board colors and a 3D-board toggle. The
 * colors live in the shared fields primaryColor and secondaryColor as ARGB values held in longs.
 * onBindDialogView loads both colors from the preference, binds the views, attaches listeners, and
 * then writes each color as hex into its text field. Each hex edit that parses repaints the
 * previews and moves that color's seek bars. A user drag on a seek bar changes one channel and
 * rewrites the hex text, which sends the change back through the text watcher. On a positive
 * close, both colors go to the preference and the switch state goes to shared preferences.
 */
package cab.shashki.app.ui.boardcolors;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceManager;

import cab.shashki.app.R;
import cab.shashki.app.ResourceIds;
import cab.shashki.app.preference.BoardColorsPreference;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BoardColorsDialogFragment extends PreferenceDialogFragmentCompat {
    /**
     * Static holder for the factory, reached through newInstance below.
     */
    public static final Companion Companion = new Companion();

    public static BoardColorsDialogFragment newInstance(@NonNull String key) {
        return Companion.newInstance(key);
    }

    /**
     * Opaque default with alpha in bits 24–31, kept when the bound preference is not a
     * BoardColorsPreference; secondaryColor starts the same.
     */
    private long primaryColor = 0xFFA8834CL;
    private long secondaryColor = 0xFFA8834CL;

    private View primaryFront;
    private View primaryBack;
    private View secondaryFront;
    private View secondaryBack;

    private AppCompatSeekBar primaryRed;
    private AppCompatSeekBar primaryGreen;
    private AppCompatSeekBar primaryBlue;
    private AppCompatSeekBar secondaryRed;
    private AppCompatSeekBar secondaryGreen;
    private AppCompatSeekBar secondaryBlue;

    private AppCompatEditText customFront;
    private AppCompatEditText customBack;

    private SwitchCompat in3dSwitch;

    private void attachListeners() {
        // Each watcher updates only its own color and seek bars, but both share paintPreviews,
        // which repaints all four previews.
        if (customBack != null) customBack.addTextChangedListener(new ColorTextWatcher() {
            @Override
            void onColorParsed(long color) {
                secondaryColor = color;
                paintPreviews();
                updateSecondarySeekBars();
            }
        });

        if (customFront != null) customFront.addTextChangedListener(new ColorTextWatcher() {
            @Override
            void onColorParsed(long color) {
                primaryColor = color;
                paintPreviews();
                updatePrimarySeekBars();
            }
        });

        // The second argument is the bit shift of the channel: 16 for red, 8 for green, 0 for
        // blue.
        if (primaryRed != null) primaryRed.setOnSeekBarChangeListener(new ChannelSeekListener(true, 16));
        if (primaryGreen != null) primaryGreen.setOnSeekBarChangeListener(new ChannelSeekListener(true, 8));
        if (primaryBlue != null) primaryBlue.setOnSeekBarChangeListener(new ChannelSeekListener(true, 0));
        if (secondaryRed != null) secondaryRed.setOnSeekBarChangeListener(new ChannelSeekListener(false, 16));
        if (secondaryGreen != null) secondaryGreen.setOnSeekBarChangeListener(new ChannelSeekListener(false, 8));
        if (secondaryBlue != null) secondaryBlue.setOnSeekBarChangeListener(new ChannelSeekListener(false, 0));
    }

    private void bindViews(View view) {
        primaryFront = view.findViewById(R.id.brdclrs_current_front);
        primaryBack = view.findViewById(R.id.brdclrs_current_back);
        secondaryFront = view.findViewById(R.id.brdclrs_current_front2);
        secondaryBack = view.findViewById(R.id.brdclrs_current_back2);

        primaryRed = view.findViewById(R.id.brdclrs_front_red);
        primaryGreen = view.findViewById(R.id.brdclrs_front_green);
        primaryBlue = view.findViewById(R.id.brdclrs_front_blue);
        secondaryRed = view.findViewById(R.id.brdclrs_back_red);
        secondaryGreen = view.findViewById(R.id.brdclrs_back_green);
        secondaryBlue = view.findViewById(R.id.brdclrs_back_blue);

        customFront = view.findViewById(R.id.brdclrs_front_input);
        customBack = view.findViewById(R.id.brdclrs_back_input);

        in3dSwitch = view.findViewById(R.id.brdclrs_3d);
    }

    private void paintPreviews() {
        // The int cast keeps the low 32 bits, giving the ARGB int that setBackgroundColor expects.
        if (primaryFront != null) primaryFront.setBackgroundColor((int) primaryColor);
        if (primaryBack != null) primaryBack.setBackgroundColor((int) primaryColor);
        if (secondaryFront != null) secondaryFront.setBackgroundColor((int) secondaryColor);
        if (secondaryBack != null) secondaryBack.setBackgroundColor((int) secondaryColor);
    }

    private void updatePrimarySeekBars() {
        // Takes the channel byte: for 0xFF336699, shifting right by 16 and masking gives 0x33, so
        // progress is 51. These setProgress calls are not user changes, so ChannelSeekListener
        // ignores them and no loop forms.
        if (primaryRed != null) primaryRed.setProgress((int) ((primaryColor >> 16) & 0xFF));
        if (primaryGreen != null) primaryGreen.setProgress((int) ((primaryColor >> 8) & 0xFF));
        if (primaryBlue != null) primaryBlue.setProgress((int) (primaryColor & 0xFF));
    }

    private void updateSecondarySeekBars() {
        if (secondaryRed != null) secondaryRed.setProgress((int) ((secondaryColor >> 16) & 0xFF));
        if (secondaryGreen != null) secondaryGreen.setProgress((int) ((secondaryColor >> 8) & 0xFF));
        if (secondaryBlue != null) secondaryBlue.setProgress((int) (secondaryColor & 0xFF));
    }

    @Override
    protected void onBindDialogView(@NonNull View view) {
        super.onBindDialogView(view);

        DialogPreference pref = getPreference();
        if (pref instanceof BoardColorsPreference) {
            BoardColorsPreference prefrnc = (BoardColorsPreference) pref;
            primaryColor = prefrnc.getFrontColor();
            secondaryColor = prefrnc.getBackColor();
        }

        // Listeners are attached before the texts are set below, so those setText calls reach the
        // watchers and give the previews and seek bars their first values.
        bindViews(view);
        attachListeners();
        if (in3dSwitch != null) {
            boolean checked = true;
            Preference current = getPreference();
            PreferenceManager dataStore;
            SharedPreferences prefs;
            // Each step may be null; if any is, the switch falls back to checked, the same default
            // used for a missing key.
            if (current != null && (dataStore = current.getPreferenceManager()) != null && (prefs = dataStore.getSharedPreferences()) != null) {
                checked = prefs.getBoolean(getString(R.string.key_3d_board), true);
            }
            in3dSwitch.setChecked(checked);
        }
        if (customBack != null)
            customBack.setText(String.format("%06X", 0xFFFFFF & (int) secondaryColor));
        if (customFront != null)
            customFront.setText(String.format("%06X", 0xFFFFFF & (int) primaryColor));
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {

        if (positiveResult) {

            DialogPreference pref = getPreference();
            if (pref instanceof BoardColorsPreference) {
                BoardColorsPreference prefrnc = (BoardColorsPreference) pref;
                // The argument order is back color first, then front color.
                prefrnc.setColors(secondaryColor, primaryColor);
            }

            Preference current = getPreference();
            if (current != null) {
                final SharedPreferences prefs = current.getSharedPreferences();
                if (prefs != null) {
                    final SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        // With no switch bound, true is stored, which matches the default used
                        // when reading.
                        editor.putBoolean(getString(R.string.key_3d_board), in3dSwitch == null || in3dSwitch.isChecked());
                        editor.apply();
                    }
                }
            }
        }
    }

    public void clearViewCache() {
        // Called from onDestroyView, so the map never holds views past the fragment's view
        // lifetime.
        cachedViews.clear();
    }

    public Map<Integer, View> cachedViews = new LinkedHashMap<>();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    // Reacts to exactly six hex digits and reports them as an opaque RGB color.
    private abstract static class ColorTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Inputs of any other length are ignored, so while the user types a partial value, the
            // color keeps its last valid value.
            if (s == null || s.length() != 6) return;
            // toLongOrNull returns null for text that is not base-16, which ends the update
            // without a change.
            Long hex = kotlin.text.StringsKt.toLongOrNull(s.toString(), 16);
            if (hex == null) return;
            // Forces full alpha: "336699" parses to 0x336699 and becomes 0xFF336699.
            hex |= 0xFF000000L;
            onColorParsed(hex);
        }

        abstract void onColorParsed(long color);
    }

    /**
     * Handles one seek bar, which edits one 8-bit channel of either the primary or the secondary
     * color, chosen by primary.
     */
    private final class ChannelSeekListener implements SeekBar.OnSeekBarChangeListener {

        private final boolean primary;
        private final long mask;
        private final int shift;

        public ChannelSeekListener(boolean _primary, int _shift) {
            primary = _primary;
            shift = _shift;
            // Clears the 8-bit channel at this shift, keeping the others
            mask = ~(0xFFL << shift);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Skips programmatic setProgress calls made while syncing from the text, so only drags
            // change a color.
            if (!fromUser) return;
            long channelValue = ((long) progress) << shift;
            EditText output;
            if (primary) {
                // Example: progress 200 at shift 8 gives 0xC800. 0xFF112233 & mask gives
                // 0xFF110033, and OR with 0xC800 gives 0xFF11C833.
                primaryColor = (primaryColor & mask) | channelValue;
                output = customFront;
                if (output == null) return;
                // Setting the text starts the ColorTextWatcher, which repaints the previews and
                // re-syncs the seek bars. It does not paint directly here.
                output.setText(String.format("%06X", 0xFFFFFF & (int) primaryColor));
            } else {
                secondaryColor = (secondaryColor & mask) | channelValue;
                output = customBack;
                if (output == null) return;
                output.setText(String.format("%06X", 0xFFFFFF & (int) secondaryColor));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * PreferenceDialogFragmentCompat looks up its preference by the "key" argument, so the
         * bundle must carry the preference key under that name.
         */
        public final BoardColorsDialogFragment newInstance(@NonNull String key) {
            BoardColorsDialogFragment fragment = new BoardColorsDialogFragment();
            Bundle args = new Bundle(1);
            args.putString("key", key);
            fragment.setArguments(args);
            return fragment;
        }
    }
}

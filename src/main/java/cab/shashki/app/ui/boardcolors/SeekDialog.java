/*
 * Binds a SeekBar to a SeekPreference and writes the slider position back on a confirmed close.
 * The "key" argument set by the factory decides the title and range: smooth only sets a title,
 * difficulty sets a maximum of 10, and memory uses 10 steps of 5% and reads total device memory.
 * The title is redrawn on every slider move only in memory mode, or in difficulty mode when the
 * language and game type read from the target fragment's preferences match. In memory mode the
 * preference holds a percentage, which is turned into a step on load and back into a percentage on
 * save.
 */
package cab.shashki.app.ui.boardcolors;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.DialogPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import cab.shashki.app.R;
import cab.shashki.app.preference.SeekPreference;
import cab.shashki.app.service.EngineRegistry;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Preference dialog with a seekbar.
 * In memory mode each slider step is 5% and the title shows the percentage,
 * plus the share of total memory in Mb when it is known.
 * For the difficulty key with Russian language and chess, the title shows named ranks.
 */
public final class SeekDialog extends PreferenceDialogFragmentCompat {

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

    private SeekBar seekBar;
    private TextView titleView;
    /**
     * Set only for the memory key; it switches both the progress conversion and the title format.
     */
    private boolean isMemoryMode;
    /**
     * First set from the key, then kept only if the language and game type checks pass.
     */
    private boolean isDifficultyMode;
    /**
     * Total device memory in megabytes. It stays 0 when not read, and then the title shows only
     * the percentage.
     */
    private int totalMemoryMb;

    /** Max slider position in memory mode (steps of 5%). */
    private final int maxSteps = 10;

    /**
     * Indexed by slider position, from 0 to 10 in difficulty mode, so the array needs at least 11
     * entries.
     */
    private final String[] difficultyLabels = new String[]{
            "\u043b\u044e\u0431\u0438\u0442\u0435\u043b\u044c",
            "\u041b\u044e\u0431\u0438\u0442\u0435\u043b\u044c",
            "3 \u0440\u0430\u0437\u0440\u044f\u0434",
            "3 \u0440\u0430\u0437\u0440\u044f\u0434",
            "2 \u0440\u0430\u0437\u0440\u044f\u0434",
            "1 \u0440\u0430\u0437\u0440\u044f\u0434",
            "1 \u0440\u0430\u0437\u0440\u044f\u0434",
            "\u041a\u041c\u0421",
            "\u041d\u0430\u0446\u0438\u043e\u043d\u0430\u043b\u044c\u043d\u044b\u0439 \u043c\u0430\u0441\u0442\u0435\u0440",
            "\u041d\u0430\u0446\u0438\u043e\u043d\u0430\u043b\u044c\u043d\u044b\u0439 \u043c\u0430\u0441\u0442\u0435\u0440",
            "\u041c\u0435\u0436\u0434\u0443\u043d\u0430\u0440\u043e\u0434\u043d\u044b\u0439 \u043c\u0430\u0441\u0442\u0435\u0440"
    };

    @Override
    protected void onBindDialogView(final View view) {
        super.onBindDialogView(view);
        seekBar = (SeekBar) view.findViewById(R.id.seek);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        final DialogPreference preference = getPreference();
        final SeekPreference seekPreference = preference instanceof SeekPreference ? (SeekPreference) preference : null;
        final int progress;
        if (seekPreference == null) {
            progress = 0;
        } else {
            progress = seekPreference.getProgress();
            Bundle args = getArguments();
            String key = args == null ? null : args.getString("key");
            if (Intrinsics.areEqual(getString(R.string.key_smooth), key)) {
                titleView.setText(R.string.pref_smooth);
            } else if (Intrinsics.areEqual(getString(R.string.key_diff), key)) {
                titleView.setText(R.string.pref_ai_diff);
                seekBar.setMax(10);
                isDifficultyMode = true;
            } else if (Intrinsics.areEqual(getString(R.string.key_memory), key)) {
                seekBar.setMax(maxSteps);
                isMemoryMode = true;
                final Context context = getContext();
                // "activity" is the system service name for ActivityManager.
                final Object service = context == null ? null : context.getSystemService("activity");
                final ActivityManager activityManager = (ActivityManager) ((service instanceof ActivityManager) ? service : null);
                if (activityManager != null) {
                    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                    activityManager.getMemoryInfo(mi);
                    // Shifts bytes right by 20 to get megabytes, for example 4294967296 bytes
                    // gives 4096.
                    totalMemoryMb = (int) (mi.totalMem >> 20);
                }
            }
        }
        // Language and game type from the target preference fragment
        Fragment fragment = this.getTargetFragment();
        DialogPreference.TargetFragment callback = (fragment instanceof DialogPreference.TargetFragment) ? (DialogPreference.TargetFragment) fragment : null;
        String lang = null;
        if (callback != null) {
            ListPreference langPref = (ListPreference) callback.findPreference(getString(R.string.key_lang));
            if (langPref != null) {
                lang = langPref.getValue();
            }
        }
        Fragment fragment2 = this.getTargetFragment();
        DialogPreference.TargetFragment callback2 = (fragment2 instanceof DialogPreference.TargetFragment) ? (DialogPreference.TargetFragment) fragment2 : null;
        String gameType = null;
        if (callback2 != null) {
            ListPreference typePref = (ListPreference) callback2.findPreference(getString(R.string.key_type));
            if (typePref != null) {
                gameType = typePref.getValue();
            }
        }
        // Difficulty titles are kept only when the language value is "ru" and the game type equals
        // the chess caption. Otherwise the slider still goes to 10 but the title stays fixed.
        isDifficultyMode = isDifficultyMode && Intrinsics.areEqual(lang, "ru") && Intrinsics.areEqual(gameType, EngineRegistry.GameKind.Chess.caption());
        int rawProgress = progress;
        if (isMemoryMode) {
            // Stored percentages become steps by integer division, for example 37 gives step 7,
            // which is saved back as 35.
            rawProgress = stepFromPercent(progress);
        }
        // Clamps the start position into the range 0 to max, so an out-of-range stored value such
        // as 80% with a maximum of 10 steps starts at 10.
        int safeProgress = Math.min(seekBar.getMax(), Math.max(rawProgress, 0));
        seekBar.setProgress(safeProgress);
        if (isDifficultyMode || isMemoryMode) {
            // Sets the title once for the starting value, because the listener only fires on later
            // changes.
            updateTitle(seekBar.getProgress());
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    updateTitle(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
    }

    private int stepFromPercent(int progress) {
        return progress / 5;
    }

    /**
     * Inverse of stepFromPercent for step positions: step 7 gives 35.
     */
    private int percentFromStep(int progress) {
        return progress * 5;
    }

    /**
     * In difficulty mode the title is the label at the slider index. In memory mode step 0 shows
     * the "minimum" string, and other steps show the percentage plus its share of total memory.
     * For example, step 4 with 4096 Mb total gives "20% 819Mb", since 4096*20/100 is 819 in
     * integer arithmetic.
     */
    private void updateTitle(int progress) {
        if (isDifficultyMode) {
            titleView.setText(difficultyLabels[progress]);
            return;
        }
        if (!isMemoryMode) {
            return;
        }
        if (progress == 0) {
            titleView.setText(getString(R.string.minimum));
            return;
        }
        int percent = percentFromStep(progress);
        if (totalMemoryMb == 0) {
            titleView.setText(String.valueOf(percent) + '%');
        } else {
            titleView.setText(String.valueOf(percent) + "% " + String.valueOf(totalMemoryMb * percent / 100) + "Mb");
        }
    }

    @Override
    public void onDialogClosed(final boolean positiveResult) {
        if (!positiveResult) {
            return;
        }
        // In memory mode the step is turned back into a percentage before saving. Every other mode
        // saves the raw slider position.
        final int percent = isMemoryMode ? percentFromStep(seekBar.getProgress()) : seekBar.getProgress();
        final DialogPreference preference = getPreference();
        final SeekPreference seekPreference = preference instanceof SeekPreference ? (SeekPreference) preference : null;
        if (seekPreference == null) {
            return;
        }
        seekPreference.setProgress(percent);
    }

    public static final class Factory {
        private Factory() {
        }

        /**
         * Builds dialogs with the preference key stored under "key", which onBindDialogView reads
         * to pick the mode.
         */
        public final SeekDialog newInstance(String key) {
            SeekDialog dialog = new SeekDialog();
            Bundle args = new Bundle(1);
            args.putString("key", key);
            dialog.setArguments(args);
            return dialog;
        }
    }

}

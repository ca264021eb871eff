package cab.shashki.app.ui.checkers;

import android.os.Bundle;

import androidx.preference.PreferenceManager;

import cab.shashki.app.R;
import cab.shashki.app.ThemedActivity;
import cab.shashki.app.ui.boardcolors.ZebraLoaderDialog;

import java.util.Arrays;

/**
 * Settings screen of the draughts 10x10 engines (opened by the gear of TypeSelectionSheet): the download of the eval
 * file of the chosen type, of international draughts when another category's type is chosen.
 */
public final class Checkers10SettingsActivity extends ThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.engine_settings);
        initDefaultToolbar(R.string.engine_settings, true);
        if (savedInstanceState == null) {
            String type = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.key_type), "");
            boolean tenByTen = Arrays.asList(getString(R.string.pref_ai_type_international), getString(R.string.pref_ai_type_killer),
                    getString(R.string.pref_ai_type_bt), getString(R.string.pref_ai_type_antidraughts), getString(R.string.pref_ai_type_frisian)).contains(type);
            ZebraLoaderDialog.FACTORY.newInstance(tenByTen ? type : getString(R.string.pref_ai_type_international))
                    .show(getSupportFragmentManager(), "ZebraLoaderDialog");
        }
    }
}

package cab.shashki.othello;

import android.os.Bundle;

import cab.shashki.app.R;
import cab.shashki.app.ThemedActivity;
import cab.shashki.app.service.EngineRegistry;
import cab.shashki.app.ui.boardcolors.ZebraLoaderDialog;

/**
 * Settings screen of the reversi engine (opened by the gear of TypeSelectionSheet): the download of its book and
 * coefficients.
 */
public final class OthelloSettingsActivity extends ThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.engine_settings);
        initDefaultToolbar(R.string.engine_settings, true);
        if (savedInstanceState == null) {
            ZebraLoaderDialog.FACTORY.newInstance(EngineRegistry.GameKind.Reversi.caption()).show(getSupportFragmentManager(), "ZebraLoaderDialog");
        }
    }
}

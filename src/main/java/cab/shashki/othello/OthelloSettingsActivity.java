package cab.shashki.othello;

import android.os.Bundle;

import cab.shashki.app.R;
import cab.shashki.app.ThemedActivity;

/**
 * Settings screen of the reversi engine (opened by the gear of TypeSelectionSheet); it holds no options yet.
 */
public final class OthelloSettingsActivity extends ThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.engine_settings);
        initDefaultToolbar(R.string.engine_settings, true);
    }
}

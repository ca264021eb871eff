package cab.shashki.app.ui.chess;

import android.os.Bundle;

import cab.shashki.app.R;
import cab.shashki.app.ThemedActivity;

/**
 * Settings screen of the chess and xiangqi engines (opened by the gear of TypeSelectionSheet); it holds no options yet.
 */
public final class ChessSettingsActivity extends ThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.engine_settings);
        initDefaultToolbar(R.string.engine_settings, true);
    }
}

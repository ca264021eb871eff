/*
 * Ties four switches of the layout to boolean settings in SettingsStore. Each switch shows the
 * stored value and writes every change straight back, with no OK step.
 */
package cab.shashki.app.ui.checkers;

import android.os.Bundle;
import android.widget.CompoundButton;

import cab.shashki.app.R;
import cab.shashki.app.ThemedActivity;
import cab.shashki.app.service.SettingsStore;

import java.util.function.Consumer;

/**
 * Options of the native draughts engines, kept by SettingsStore.
 */
public final class CheckersSettingsActivity extends ThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkers_settings);
        initDefaultToolbar(R.string.engine_settings, true);
        SettingsStore store = SettingsStore.instance;
        bind(R.id.brasil_alpha, store.getBrasilAlpha(), store::setBrasilAlpha);
        bind(R.id.thai_randomization, store.getThaiRandomization(), store::setThaiRandomization);
        bind(R.id.kesto_randomization, store.getKestoRandomization(), store::setKestoRandomization);
        bind(R.id.cake_randomization, store.getCakeRandomization(), store::setCakeRandomization);
    }

    /**
     * setChecked runs before the listener is attached, so showing the stored value does not write
     * it back again.
     */
    private void bind(int id, boolean checked, Consumer<Boolean> setter) {
        CompoundButton button = findViewById(id);
        button.setChecked(checked);
        button.setOnCheckedChangeListener((view, isChecked) -> setter.accept(isChecked));
    }
}

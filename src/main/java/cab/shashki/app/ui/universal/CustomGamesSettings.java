/*
 * Presents a settings menu for custom games with two entries: the fairy entry opens
 * FairyCustomSettingsActivity and the universal entry opens UniversalSettingsActivity. onCreate
 * inflates the layout, sets the toolbar title, and attaches both click listeners to views fetched
 * through the view cache.
 */
package cab.shashki.app.ui.universal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cab.shashki.app.ThemedActivity;

import cab.shashki.app.R;
import cab.shashki.app.ui.chess.fairy.FairyCustomSettingsActivity;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CustomGamesSettings extends ThemedActivity {
    public Map<Integer, View> viewCache;

    public CustomGamesSettings() {
        this.viewCache = new LinkedHashMap();
    }

    private static final void openFairySettings(CustomGamesSettings customGamesSettings, View view) {
        customGamesSettings.startActivity(new Intent(customGamesSettings, FairyCustomSettingsActivity.class));
    }

    private static final void openUniversalSettings(CustomGamesSettings customGamesSettings, View view) {
        customGamesSettings.startActivity(new Intent(customGamesSettings, UniversalSettingsActivity.class));
    }

    /**
     * Returns the cached view for id, otherwise finds it and caches it only when found, so a
     * missing id yields null each time.
     */
    public View findCachedViewById(int id) {
        Map<Integer, View> map = this.viewCache;
        View view = map.get(id);
        if (view == null) {
            view = findViewById(id);
            if (view != null) {
                map.put(id, view);
            }
        }
        return view;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.custom_games_settings);
        // Titles the toolbar with type_custom_games; the second argument is left to its default.
        ThemedActivity.initDefaultToolbar$default(this, R.string.type_custom_games, false, 2, null);
        // Both listeners capture this activity; each starts a new activity with an explicit Intent
        // and leaves this one open beneath it.
        CustomGamesSettings settings = this;
        ((TextView) findCachedViewById(R.id.fairySettings)).setOnClickListener(view -> openFairySettings(settings, view));
        ((TextView) findCachedViewById(R.id.universalSettings)).setOnClickListener(view -> openUniversalSettings(settings, view));
    }
}

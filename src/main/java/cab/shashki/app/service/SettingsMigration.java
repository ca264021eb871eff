/*
 * Runs one-off preference and file cleanups. Each step is guarded by a flag in the "UPDATE"
 * preferences that defaults to true and is cleared after the step runs, so each step runs once per
 * install, in the listed order, unless those preferences are cleared.
 */
package cab.shashki.app.service;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import cab.shashki.app.R;

public final class SettingsMigration
{
	private SettingsMigration() {
	}

	public static final SettingsMigration instance = new SettingsMigration();

	// One-time cleanups, each guarded by its own flag
	public final void migrate(Context context) {
		SharedPreferences update = context.getSharedPreferences("UPDATE", 0);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (update.getBoolean("NNUE_12", true)) {
			NetManager.instance.removeNet82();
			update.edit().putBoolean("NNUE_12", false).apply();
		}
		if (update.getBoolean("NNUE_14", true)) {
			NetManager.instance.removeNet46();
			update.edit().putBoolean("NNUE_14", false).apply();
		}
		if (update.getBoolean("MinMem", true)) {
			// Resets the memory setting in the default preferences to 0.
			prefs.edit().putInt(context.getString(R.string.key_memory), 0).apply();
			update.edit().putBoolean("MinMem", false).apply();
		}
	}
}

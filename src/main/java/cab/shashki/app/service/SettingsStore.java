/*
 * Stores four draughts toggles in the "draughts" preferences, each defaulting to true when unset.
 * Each setter saves the value and then passes it straight to the matching static switch on
 * CppGame, so the native side picks up a change at once. The getters only read the preferences.
 */
package cab.shashki.app.service;

import android.content.SharedPreferences;

import cab.shashki.app.ShashkiApp;
import cab.shashki.cpp.CppGame;

public final class SettingsStore
{
	private SettingsStore() {
	}

	public static final SettingsStore instance = new SettingsStore();

	private static final SharedPreferences draughtsPrefs = ShashkiApp.Companion.getInstance().getSharedPreferences("draughts", 0);

	public final boolean getBrasilAlpha() {
		return draughtsPrefs.getBoolean("brasil_alpha", true);
	}

	public final void setBrasilAlpha(boolean enabled) {
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// the getter already returns the new value.
		draughtsPrefs.edit().putBoolean("brasil_alpha", enabled).apply();
		// The brasil_alpha flag drives CppGame.setKestoAlphaNotation.
		CppGame.setKestoAlphaNotation(enabled);
	}

	public final boolean getThaiRandomization() {
		return draughtsPrefs.getBoolean("thai_randomization", true);
	}

	public final void setThaiRandomization(boolean enabled) {
		draughtsPrefs.edit().putBoolean("thai_randomization", enabled).apply();
		CppGame.setThaiRandomization(enabled);
	}

	public final boolean getKestoRandomization() {
		return draughtsPrefs.getBoolean("kesto_randomization", true);
	}

	public final void setKestoRandomization(boolean enabled) {
		draughtsPrefs.edit().putBoolean("kesto_randomization", enabled).apply();
		CppGame.setKestoRandomization(enabled);
	}

	public final boolean getCakeRandomization() {
		return draughtsPrefs.getBoolean("cake_randomization", true);
	}

	public final void setCakeRandomization(boolean enabled) {
		draughtsPrefs.edit().putBoolean("cake_randomization", enabled).apply();
		CppGame.setCakeRandomization(enabled);
	}
}

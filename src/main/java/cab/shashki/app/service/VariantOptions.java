/*
 * Stores engine option name/value pairs as strings, in one preferences file per GameType:
 * "uci_options", "shogi_options" or "xiangqi_options". prefsFor picks the file, and every set,
 * remove and read goes through it.
 */
package cab.shashki.app.service;

import android.content.SharedPreferences;

import cab.shashki.app.ShashkiApp;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.MapsKt;

import java.util.LinkedHashMap;
import java.util.Map;

public final class VariantOptions
{
	private VariantOptions() {
	}

	public static final VariantOptions instance = new VariantOptions();

	private static final SharedPreferences chessPrefs;

	private static final SharedPreferences shogiPrefs;

	private static final SharedPreferences xiangqiPrefs;

	static {
		ShashkiApp.Companion app = ShashkiApp.Companion;
		chessPrefs = app.getInstance().getSharedPreferences("uci_options", 0);
		shogiPrefs = app.getInstance().getSharedPreferences("shogi_options", 0);
		xiangqiPrefs = app.getInstance().getSharedPreferences("xiangqi_options", 0);
	}

	public final void setOption(String option, String value, GameType type) {
		prefsFor(type).edit().putString(option, value).apply();
	}

	public final void removeOption(String name, GameType type) {
		prefsFor(type).edit().remove(name).apply();
	}

	/**
	 * Bit 0 of mask set means the type was left out: mask 1 gives Chess, and mask 0 keeps
	 * gameType.
	 */
	public static Map getOptions$default(VariantOptions variantOptions, GameType gameType, int mask, Object unused) {
		if ((mask & 1) != 0) {
			gameType = GameType.Chess;
		}
		return variantOptions.getOptions(gameType);
	}

	public final Map<String, String> getOptions(GameType type) {
		// getAll covers every key in the file, including values not written by setOption.
		// String.valueOf turns an Integer 5 into "5" and null into "null".
		Map<String, ?> all = prefsFor(type).getAll();
		// The result is a newly filled map, so changes to it do not touch the preferences.
		Map<String, String> options = new LinkedHashMap<>(MapsKt.mapCapacity(all.size()));
		for (Map.Entry<String, ?> entry : all.entrySet()) {
			options.put(entry.getKey(), String.valueOf(entry.getValue()));
		}
		return options;
	}

	private final SharedPreferences prefsFor(GameType type) {
		switch(type) {
			case Chess:
				return chessPrefs;
			case Shogi:
				return shogiPrefs;
			case Xiangqi:
				return xiangqiPrefs;
			default:
				// Unreachable for the three constants. A null type fails earlier, in the switch
				// itself.
				throw new NoWhenBranchMatchedException();
		}
	}

	public static enum GameType {
		Chess,

		Shogi,

		Xiangqi
	}
}

/*
 * Classifies a controller's game by testing its getGameType() value against fixed sets of
 * R.string.type_* ids, one predicate per family. The sets overlap: type_thai is both checkers-like
 * and Thai-like, type_janggi both Thai-like and xiangqi-like, type_amazon both chess-like and
 * shatar-like, and type_laska and type_towers are also Turkish-like. A caller testing several
 * predicates therefore gets the first match in its own order. Each predicate builds its array anew
 * on every call and searches it linearly.
 */
package cab.shashki.app.ui.game;

import cab.shashki.app.R;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public final class GameTypesKt {
	/**
	 * True for twelve chess-family ids; type_makruk and type_shogi are not among them and have
	 * their own single-id tests below.
	 */
	public static final boolean isChessLike(GameController controller) {
		// A null controller fails here with an exception before getGameType is reached.
		Intrinsics.checkNotNullParameter(controller, "<this>");

		Integer[] list = new Integer[]{R.string.type_chess, R.string.type_antichess, R.string.type_horde, R.string.type_amazon, R.string.type_chaturanga, R.string.type_nightrider, R.string.type_minichess, R.string.type_jesonmor, R.string.type_shatar, R.string.type_capablanca, R.string.type_bt_chess, R.string.type_custom_chess};

		// The int is boxed and compared by equals against each element, so ids match by value, not
		// by Integer identity.
		return ArraysKt.contains(list, controller.getGameType());
	}

	public static final boolean isCheckersLike(GameController controller) {
		Intrinsics.checkNotNullParameter(controller, "<this>");

		Integer[] list = new Integer[]{R.string.type_checkers, R.string.type_pool_checkers, R.string.type_thai, R.string.type_jamaican};

		return ArraysKt.contains(list, controller.getGameType());
	}

	/**
	 * Includes type_italian and type_janggi besides type_thai, so this set is not a subset of the
	 * checkers-like one.
	 */
	public static final boolean isThaiLike(GameController controller) {
		Intrinsics.checkNotNullParameter(controller, "<this>");

		Integer[] list = new Integer[]{R.string.type_thai, R.string.type_italian, R.string.type_janggi};

		return ArraysKt.contains(list, controller.getGameType());
	}

	public static final boolean isCanadianLike(GameController controller) {
		Intrinsics.checkNotNullParameter(controller, "<this>");

		Integer[] list = new Integer[]{R.string.type_canadian, R.string.type_malaysian, R.string.type_sri};

		return ArraysKt.contains(list, controller.getGameType());
	}

	public static final boolean isTurkishLike(GameController controller) {
		Intrinsics.checkNotNullParameter(controller, "<this>");

		// type_laska and type_towers here also satisfy isLaska and isTowersLike.
		Integer[] list = new Integer[]{R.string.type_turkish, R.string.type_greek, R.string.type_laska, R.string.type_towers};

		return ArraysKt.contains(list, controller.getGameType());
	}

	public static final boolean isMakruk(GameController controller) {
		Intrinsics.checkNotNullParameter(controller, "<this>");

		return R.string.type_makruk == controller.getGameType();
	}

	public static final boolean isShatarLike(GameController controller) {
		Intrinsics.checkNotNullParameter(controller, "<this>");

		// Ten ids that mix type_stavropol with chess variants; it includes type_makruk but not
		// plain type_chess, type_horde, type_jesonmor or type_bt_chess.
		Integer[] list = new Integer[]{R.string.type_stavropol, R.string.type_amazon, R.string.type_makruk, R.string.type_chaturanga, R.string.type_antichess, R.string.type_nightrider, R.string.type_minichess, R.string.type_shatar, R.string.type_capablanca, R.string.type_custom_chess};

		return ArraysKt.contains(list, controller.getGameType());
	}

	public static final boolean isLaska(GameController controller) {
		Intrinsics.checkNotNullParameter(controller, "<this>");

		return R.string.type_laska == controller.getGameType();
	}

	public static final boolean isInternationalLike(GameController controller) {
		Intrinsics.checkNotNullParameter(controller, "<this>");

		Integer[] list = new Integer[]{R.string.type_international, R.string.type_killer, R.string.type_bt, R.string.type_frisian, R.string.type_antidraughts};

		return ArraysKt.contains(list, controller.getGameType());
	}

	public static final boolean isXiangqiLike(GameController controller) {
		Intrinsics.checkNotNullParameter(controller, "<this>");

		Integer[] list = new Integer[]{R.string.type_xiangqi, R.string.type_janggi};

		return ArraysKt.contains(list, controller.getGameType());
	}

	public static final boolean isTowersLike(GameController controller) {
		Intrinsics.checkNotNullParameter(controller, "<this>");

		Integer[] list = new Integer[]{R.string.type_towers, R.string.type_columns};

		return ArraysKt.contains(list, controller.getGameType());
	}

	public static final boolean isReversiLike(GameController controller) {
		Intrinsics.checkNotNullParameter(controller, "<this>");

		// Delegates to the int overload so code holding only a type id uses the same set.
		return isReversiLike(controller.getGameType());
	}

	/** The type (R.string.type_*) is reversi or connect four. */
	public static final boolean isReversiLike(int type) {
		Integer[] list = new Integer[]{R.string.type_reversi, R.string.type_c4};

		return ArraysKt.contains(list, type);
	}

	public static final boolean isUgolki(GameController controller) {
		Intrinsics.checkNotNullParameter(controller, "<this>");

		// Same delegation to the int overload as isReversiLike.
		return isUgolki(controller.getGameType());
	}

	/** The type (R.string.type_*) is a corners type or halma. */
	public static final boolean isUgolki(int type) {
		Integer[] list = new Integer[]{R.string.type_ugolki_3x3, R.string.type_ugolki_3x4, R.string.type_ugolki_4x4, R.string.type_ugolki_10, R.string.type_ugolki_mini, R.string.type_custom_halma};

		return ArraysKt.contains(list, type);
	}

	public static final boolean isShogi(GameController controller) {
		Intrinsics.checkNotNullParameter(controller, "<this>");

		return R.string.type_shogi == controller.getGameType();
	}
}

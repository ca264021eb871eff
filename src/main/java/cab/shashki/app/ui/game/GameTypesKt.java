package cab.shashki.app.ui.game;

import cab.shashki.app.R;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public final class GameTypesKt {
	public static final boolean isChessLike(GameController $this$isChessLike) {
		Intrinsics.checkNotNullParameter($this$isChessLike, "<this>");

		Integer[] list = new Integer[]{R.string.type_chess, R.string.type_antichess, R.string.type_horde, R.string.type_amazon, R.string.type_chaturanga, R.string.type_nightrider, R.string.type_minichess, R.string.type_jesonmor, R.string.type_shatar, R.string.type_capablanca, R.string.type_bt_chess, R.string.type_custom_chess};

		return ArraysKt.contains(list, $this$isChessLike.getGameType());
	}

	public static final boolean isCheckersLike(GameController $this$isCheckersLike) {
		Intrinsics.checkNotNullParameter($this$isCheckersLike, "<this>");

		Integer[] list = new Integer[]{R.string.type_checkers, R.string.type_pool_checkers, R.string.type_thai, R.string.type_jamaican};

		return ArraysKt.contains(list, $this$isCheckersLike.getGameType());
	}

	public static final boolean isThaiLike(GameController $this$isThaiLike) {
		Intrinsics.checkNotNullParameter($this$isThaiLike, "<this>");

		Integer[] list = new Integer[]{R.string.type_thai, R.string.type_italian, R.string.type_janggi};

		return ArraysKt.contains(list, $this$isThaiLike.getGameType());
	}

	public static final boolean isCanadianLike(GameController $this$isCanadianLike) {
		Intrinsics.checkNotNullParameter($this$isCanadianLike, "<this>");

		Integer[] list = new Integer[]{R.string.type_canadian, R.string.type_malaysian, R.string.type_sri};

		return ArraysKt.contains(list, $this$isCanadianLike.getGameType());
	}

	public static final boolean isTurkishLike(GameController $this$isTurkishLike) {
		Intrinsics.checkNotNullParameter($this$isTurkishLike, "<this>");

		Integer[] list = new Integer[]{R.string.type_turkish, R.string.type_greek, R.string.type_laska, R.string.type_towers};

		return ArraysKt.contains(list, $this$isTurkishLike.getGameType());
	}

	public static final boolean isMakruk(GameController $this$isMakruk) {
		Intrinsics.checkNotNullParameter($this$isMakruk, "<this>");

		return R.string.type_makruk == $this$isMakruk.getGameType();
	}

	public static final boolean isShatarLike(GameController $this$isShatarLike) {
		Intrinsics.checkNotNullParameter($this$isShatarLike, "<this>");

		Integer[] list = new Integer[]{R.string.type_stavropol, R.string.type_amazon, R.string.type_makruk, R.string.type_chaturanga, R.string.type_antichess, R.string.type_nightrider, R.string.type_minichess, R.string.type_shatar, R.string.type_capablanca, R.string.type_custom_chess};

		return ArraysKt.contains(list, $this$isShatarLike.getGameType());
	}

	public static final boolean isLaska(GameController $this$isLaska) {
		Intrinsics.checkNotNullParameter($this$isLaska, "<this>");

		return R.string.type_laska == $this$isLaska.getGameType();
	}

	public static final boolean isInternationalLike(GameController $this$isInternationalLike) {
		Intrinsics.checkNotNullParameter($this$isInternationalLike, "<this>");

		Integer[] list = new Integer[]{R.string.type_international, R.string.type_killer, R.string.type_bt, R.string.type_frisian, R.string.type_antidraughts};

		return ArraysKt.contains(list, $this$isInternationalLike.getGameType());
	}

	public static final boolean isXiangqiLike(GameController $this$isXiangqiLike) {
		Intrinsics.checkNotNullParameter($this$isXiangqiLike, "<this>");

		Integer[] list = new Integer[]{R.string.type_xiangqi, R.string.type_janggi};

		return ArraysKt.contains(list, $this$isXiangqiLike.getGameType());
	}

	public static final boolean isTowersLike(GameController $this$isTowersLike) {
		Intrinsics.checkNotNullParameter($this$isTowersLike, "<this>");

		Integer[] list = new Integer[]{R.string.type_towers, R.string.type_columns};

		return ArraysKt.contains(list, $this$isTowersLike.getGameType());
	}

	public static final boolean isReversiLike(GameController $this$isReversiLike) {
		Intrinsics.checkNotNullParameter($this$isReversiLike, "<this>");

		return isReversiLike($this$isReversiLike.getGameType());
	}

	/** The type (R.string.type_*) is reversi or connect four. */
	public static final boolean isReversiLike(int type) {
		Integer[] list = new Integer[]{R.string.type_reversi, R.string.type_c4};

		return ArraysKt.contains(list, type);
	}

	public static final boolean isUgolki(GameController $this$isUgolki) {
		Intrinsics.checkNotNullParameter($this$isUgolki, "<this>");

		return isUgolki($this$isUgolki.getGameType());
	}

	/** The type (R.string.type_*) is a corners type or halma. */
	public static final boolean isUgolki(int type) {
		Integer[] list = new Integer[]{R.string.type_ugolki_3x3, R.string.type_ugolki_3x4, R.string.type_ugolki_4x4, R.string.type_ugolki_10, R.string.type_ugolki_mini, R.string.type_custom_halma};

		return ArraysKt.contains(list, type);
	}

	public static final boolean isShogi(GameController $this$isShogi) {
		Intrinsics.checkNotNullParameter($this$isShogi, "<this>");

		return R.string.type_shogi == $this$isShogi.getGameType();
	}
}

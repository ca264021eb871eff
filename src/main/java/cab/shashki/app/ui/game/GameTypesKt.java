package cab.shashki.app.ui.game;

import cab.shashki.app.R;

import j.t.d;
import j.y.c.k_2;

public final class GameTypesKt {
	public static final boolean isChessLike(GameController $this$isChessLike) {
		k_2.e($this$isChessLike, "<this>");

		Integer[] list = new Integer[]{R.string.type_chess, R.string.type_antichess, R.string.type_horde, R.string.type_amazon, R.string.type_chaturanga, R.string.type_nightrider, R.string.type_minichess, R.string.type_jesonmor, R.string.type_shatar, R.string.type_capablanca, R.string.type_bt_chess};

		return d.m(list, $this$isChessLike.getVariant());
	}

	public static final boolean isCheckersLike(GameController $this$isCheckersLike) {
		k_2.e($this$isCheckersLike, "<this>");

		Integer[] list = new Integer[]{R.string.type_checkers, R.string.type_pool_checkers, R.string.type_thai, R.string.type_jamaican};

		return d.m(list, $this$isCheckersLike.getVariant());
	}

	public static final boolean isThaiLike(GameController $this$isThaiLike) {
		k_2.e($this$isThaiLike, "<this>");

		Integer[] list = new Integer[]{R.string.type_thai, R.string.type_italian, R.string.type_janggi};

		return d.m(list, $this$isThaiLike.getVariant());
	}

	public static final boolean isCanadianLike(GameController $this$isCanadianLike) {
		k_2.e($this$isCanadianLike, "<this>");

		Integer[] list = new Integer[]{R.string.type_canadian, R.string.type_malaysian, R.string.type_sri};

		return d.m(list, $this$isCanadianLike.getVariant());
	}

	public static final boolean isTurkishLike(GameController $this$isTurkishLike) {
		k_2.e($this$isTurkishLike, "<this>");

		Integer[] list = new Integer[]{R.string.type_turkish, R.string.type_greek, R.string.type_laska, R.string.type_towers};

		return d.m(list, $this$isTurkishLike.getVariant());
	}

	public static final boolean isMakruk(GameController $this$isMakruk) {
		k_2.e($this$isMakruk, "<this>");

		return R.string.type_makruk == $this$isMakruk.getVariant();
	}

	public static final boolean isShatarLike(GameController $this$isShatarLike) {
		k_2.e($this$isShatarLike, "<this>");

		Integer[] list = new Integer[]{R.string.type_stavropol, R.string.type_amazon, R.string.type_makruk, R.string.type_chaturanga, R.string.type_antichess, R.string.type_nightrider, R.string.type_minichess, R.string.type_shatar, R.string.type_capablanca};

		return d.m(list, $this$isShatarLike.getVariant());
	}

	public static final boolean isLaska(GameController $this$isLaska) {
		k_2.e($this$isLaska, "<this>");

		return R.string.type_laska == $this$isLaska.getVariant();
	}

	public static final boolean isInternationalLike(GameController $this$isInternationalLike) {
		k_2.e($this$isInternationalLike, "<this>");

		Integer[] list = new Integer[]{R.string.type_international, R.string.type_killer, R.string.type_bt, R.string.type_frisian, R.string.type_antidraughts};

		return d.m(list, $this$isInternationalLike.getVariant());
	}

	public static final boolean isXiangqiLike(GameController $this$isXiangqiLike) {
		k_2.e($this$isXiangqiLike, "<this>");

		Integer[] list = new Integer[]{R.string.type_xiangqi, R.string.type_janggi};

		return d.m(list, $this$isXiangqiLike.getVariant());
	}

	public static final boolean isTowersLike(GameController $this$isTowersLike) {
		k_2.e($this$isTowersLike, "<this>");

		Integer[] list = new Integer[]{R.string.type_towers, R.string.type_columns};

		return d.m(list, $this$isTowersLike.getVariant());
	}

	public static final boolean isReversiLike(GameController $this$isReversiLike) {
		k_2.e($this$isReversiLike, "<this>");

		Integer[] list = new Integer[]{R.string.type_reversi, R.string.type_c4};

		return d.m(list, $this$isReversiLike.getVariant());
	}

	public static final boolean isUgolki(GameController $this$isUgolki) {
		k_2.e($this$isUgolki, "<this>");

		Integer[] list = new Integer[]{R.string.type_ugolki_3x3, R.string.type_ugolki_3x4, R.string.type_ugolki_4x4, R.string.type_ugolki_10, R.string.type_ugolki_mini};

		return d.m(list, $this$isUgolki.getVariant());
	}

	public static final boolean isShogi(GameController $this$isShogi) {
		k_2.e($this$isShogi, "<this>");

		return R.string.type_shogi == $this$isShogi.getVariant();
	}
}

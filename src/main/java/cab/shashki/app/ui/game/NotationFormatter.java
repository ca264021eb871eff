/*
 * Turns a position notation into a short material summary: it counts piece letters and writes each
 * non-zero count with a Unicode chess or draughts glyph. format chooses how to read the notation
 * from the game type resolved through EngineRegistry. Whether the given text color is light
 * decides which side gets the filled glyph and which the outline one. Missing inputs, unlisted
 * types, positions with no counted pieces and any exception during parsing all end as null.
 */
package cab.shashki.app.ui.game;

import android.graphics.Color;

import cab.shashki.app.R;
import cab.shashki.app.service.EngineRegistry;

import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;

public final class NotationFormatter {
	public static final NotationFormatter INSTANCE = new NotationFormatter();

	private NotationFormatter() {
	}

	/**
	 * Perceived brightness sqrt(0.241 r² + 0.691 g² + 0.068 b²), truncated to int, must reach 160:
	 * white gives 255 and is light, mid grey 128 gives 128 and pure red about 125, both dark,
	 * while pure green gives about 211 and is light.
	 */
	private final boolean isLightColor(int color) {
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		return (int) Math.sqrt(0.241d * (red * red) + 0.691 * (green * green) + 0.068d * (blue * blue)) >= 160;
	}

	/**
	 * A count of one is shown as the glyph alone; callers never pass zero because they skip absent
	 * pieces.
	 */
	private final String formatCount(int count) {
		if (count == 1) {
			return "";
		}
		return String.valueOf(count);
	}

	private final String formatChessPieces(String data, boolean isLight) {
		try {
			// Only the first space-separated field, the piece placement, is read, so a b in a
			// later field is never counted as a bishop; kings are not counted at all.
			String string = StringsKt.split(data, new char[]{' '}, false, 0).get(0);
			int whitePawns = 0;
			for (int i = 0; i < string.length(); i++) {
				if (string.charAt(i) == 'P') {
					whitePawns++;
				}
			}
			int whiteKnights = 0;
			for (int i = 0; i < string.length(); i++) {
				if (string.charAt(i) == 'N') {
					whiteKnights++;
				}
			}
			int whiteBishops = 0;
			for (int i = 0; i < string.length(); i++) {
				if (string.charAt(i) == 'B') {
					whiteBishops++;
				}
			}
			int whiteRooks = 0;
			for (int i = 0; i < string.length(); i++) {
				if (string.charAt(i) == 'R') {
					whiteRooks++;
				}
			}
			int whiteQueens = 0;
			for (int i = 0; i < string.length(); i++) {
				if (string.charAt(i) == 'Q') {
					whiteQueens++;
				}
			}
			int blackPawns = 0;
			for (int i = 0; i < string.length(); i++) {
				if (string.charAt(i) == 'p') {
					blackPawns++;
				}
			}
			int blackKnights = 0;
			for (int i = 0; i < string.length(); i++) {
				if (string.charAt(i) == 'n') {
					blackKnights++;
				}
			}
			int blackBishops = 0;
			for (int i = 0; i < string.length(); i++) {
				if (string.charAt(i) == 'b') {
					blackBishops++;
				}
			}
			int blackRooks = 0;
			for (int i = 0; i < string.length(); i++) {
				if (string.charAt(i) == 'r') {
					blackRooks++;
				}
			}
			int blackQueens = 0;
			for (int i = 0; i < string.length(); i++) {
				if (string.charAt(i) == 'q') {
					blackQueens++;
				}
			}
			ArrayList arrayList = new ArrayList();
			// Output pairs white then black for each kind in the order pawn, knight, bishop, rook,
			// queen, with no separator; for placement 4k3/8/8/8/8/8/PPN5/4K3 it is "2" and a pawn
			// glyph followed by a bare knight glyph.
			if (whitePawns != 0) {
				StringBuilder sb = new StringBuilder();
				sb.append(formatCount(whitePawns));
				// With a light color, white takes the filled glyph and black the outline one; a
				// dark color swaps them.
				sb.append(isLight ? '\u265f' : '\u2659');
				arrayList.add(sb.toString());
			}
			if (blackPawns != 0) {
				StringBuilder sb2 = new StringBuilder();
				sb2.append(formatCount(blackPawns));
				sb2.append(isLight ? '\u2659' : '\u265f');
				arrayList.add(sb2.toString());
			}
			if (whiteKnights != 0) {
				StringBuilder sb3 = new StringBuilder();
				sb3.append(formatCount(whiteKnights));
				sb3.append(isLight ? '\u265e' : '\u2658');
				arrayList.add(sb3.toString());
			}
			if (blackKnights != 0) {
				StringBuilder sb4 = new StringBuilder();
				sb4.append(formatCount(blackKnights));
				sb4.append(isLight ? '\u2658' : '\u265e');
				arrayList.add(sb4.toString());
			}
			if (whiteBishops != 0) {
				StringBuilder sb5 = new StringBuilder();
				sb5.append(formatCount(whiteBishops));
				sb5.append(isLight ? '\u265d' : '\u2657');
				arrayList.add(sb5.toString());
			}
			if (blackBishops != 0) {
				StringBuilder sb6 = new StringBuilder();
				sb6.append(formatCount(blackBishops));
				sb6.append(isLight ? '\u2657' : '\u265d');
				arrayList.add(sb6.toString());
			}
			if (whiteRooks != 0) {
				StringBuilder sb7 = new StringBuilder();
				sb7.append(formatCount(whiteRooks));
				sb7.append(isLight ? '\u265c' : '\u2656');
				arrayList.add(sb7.toString());
			}
			if (blackRooks != 0) {
				StringBuilder sb8 = new StringBuilder();
				sb8.append(formatCount(blackRooks));
				sb8.append(isLight ? '\u2656' : '\u265c');
				arrayList.add(sb8.toString());
			}
			if (whiteQueens != 0) {
				StringBuilder sb9 = new StringBuilder();
				sb9.append(formatCount(whiteQueens));
				sb9.append(isLight ? '\u265b' : '\u2655');
				arrayList.add(sb9.toString());
			}
			if (blackQueens != 0) {
				StringBuilder sb10 = new StringBuilder();
				sb10.append(formatCount(blackQueens));
				sb10.append(isLight ? '\u2655' : '\u265b');
				arrayList.add(sb10.toString());
			}
			// An empty join means no counted piece, which returns null rather than an empty
			// string.
			String join = CollectionsKt.joinToString(arrayList, "", "", "", -1, "...", null);
			if (join.length() > 0) {
				return join;
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Counts every character of data, w and W as white men and kings and b and B as black ones, so
	 * callers strip any character that is not a board cell before calling.
	 */
	private final String formatCheckers(String data, boolean isLight) {
		int whiteMan = 0;
		for (int i = 0; i < data.length(); i++) {
			if (data.charAt(i) == 'w') {
				whiteMan++;
			}
		}
		int whiteKing = 0;
		for (int i = 0; i < data.length(); i++) {
			if (data.charAt(i) == 'W') {
				whiteKing++;
			}
		}
		int blackMan = 0;
		for (int i = 0; i < data.length(); i++) {
			if (data.charAt(i) == 'b') {
				blackMan++;
			}
		}
		int blackKing = 0;
		for (int i = 0; i < data.length(); i++) {
			if (data.charAt(i) == 'B') {
				blackKing++;
			}
		}
		ArrayList arrayList = new ArrayList();
		if (whiteMan != 0) {
			StringBuilder sb = new StringBuilder();
			// Unlike the chess summary, the number is always written, even 1, then a space before
			// the glyph; wwwbB yields three comma-joined entries: 3 white men, 1 black man, 1
			// black king.
			sb.append(whiteMan);
			sb.append(' ');
			sb.append(isLight ? '\u26c2' : '\u26c0');
			arrayList.add(sb.toString());
		}
		if (whiteKing != 0) {
			StringBuilder sb2 = new StringBuilder();
			sb2.append(whiteKing);
			sb2.append(' ');
			sb2.append(isLight ? '\u26c3' : '\u26c1');
			arrayList.add(sb2.toString());
		}
		if (blackMan != 0) {
			StringBuilder sb3 = new StringBuilder();
			sb3.append(blackMan);
			sb3.append(' ');
			sb3.append(isLight ? '\u26c0' : '\u26c2');
			arrayList.add(sb3.toString());
		}
		if (blackKing != 0) {
			StringBuilder sb4 = new StringBuilder();
			sb4.append(blackKing);
			sb4.append(' ');
			sb4.append(isLight ? '\u26c1' : '\u26c3');
			arrayList.add(sb4.toString());
		}
		String join = CollectionsKt.joinToString(arrayList, ", ", "", "", -1, "...", null);
		if (join.length() > 0) {
			return join;
		}
		return null;
	}

	private final String formatSkipFirst(String data, boolean isLight) {
		try {
			// Drops the first character; an empty notation makes substring throw, which the catch
			// below turns into null.
			String substring = data.substring(1);
			kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String).substring(startIndex)");
			return formatCheckers(substring, isLight);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Keeps at most length characters and always drops at least the last one: a 33-character
	 * notation with length 32 keeps 32, and a 20-character one keeps 19. An empty or one-character
	 * notation ends as null, through the catch or through an empty slice.
	 */
	private final String formatTruncated(String data, boolean isLight, int length) {
		try {
			// the cells before the side to move: fewer where the engine plays a smaller board (README)
			return formatCheckers(StringsKt.substring(data, RangesKt.until(0, Math.min(length, data.length() - 1))), isLight);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public final String format(Integer color, String notation, Integer type) {
		String formatTruncated;
		// Both notation and color are required; type is passed on to EngineRegistry as given, even
		// when null.
		if (!(notation == null || color == null)) {
			boolean isLight = isLightColor(color.intValue());
			switch (EngineRegistry.INSTANCE.getTypeNameRes(type)) {
				// Ten chess ids read the placement field; type_capablanca and type_custom_chess,
				// which GameTypesKt counts as chess-like, are not listed here and reach default.
				case R.string.type_amazon:
				case R.string.type_antichess:
				case R.string.type_bt_chess:
				case R.string.type_chaturanga:
				case R.string.type_chess:
				case R.string.type_horde:
				case R.string.type_jesonmor:
				case R.string.type_minichess:
				case R.string.type_nightrider:
				case R.string.type_shatar:
					formatTruncated = formatChessPieces(notation, isLight);
					break;
				// These notations lose their first character before counting, with no cap on
				// length.
				case R.string.type_antidraughts:
				case R.string.type_international:
				case R.string.type_killer:
				case R.string.type_frisian:
				case R.string.type_bt:
					formatTruncated = formatSkipFirst(notation, isLight);
					break;
				// At most 32 characters are counted; the two groups below differ only in that cap.
				case R.string.type_argentinian:
				case R.string.type_brazil:
				case R.string.type_checkers:
				case R.string.type_czech:
				case R.string.type_filipino:
				case R.string.type_italian:
				case R.string.type_jamaican:
				case R.string.type_mozambican:
				case R.string.type_poddavki:
				case R.string.type_pool_checkers:
				case R.string.type_portugal:
				case R.string.type_russian_draughts:
				case R.string.type_spanish:
				case R.string.type_stavropol:
				case R.string.type_tanzanian:
				case R.string.type_thai:
					formatTruncated = formatTruncated(notation, isLight, 32);
					break;
				case R.string.type_armenian:
				case R.string.type_gothic:
				case R.string.type_greek:
				// type_reversi shares this path, so its w and b letters are counted as men.
				case R.string.type_reversi:
				case R.string.type_turkish:
					formatTruncated = formatTruncated(notation, isLight, 64);
					break;
				case R.string.type_canadian:
				case R.string.type_malaysian:
				case R.string.type_sri:
					formatTruncated = formatTruncated(notation, isLight, 72);
					break;
				// Unlisted types such as type_makruk, type_shogi or type_xiangqi give no summary.
				default:
					return null;
			}
			return formatTruncated;
		}
		return null;
	}
}

/*
 * Turns an engine line starting with pv into board highlights. Everything after the first three
 * characters is trimmed and split on single spaces, and each of the first six tokens becomes a
 * LineHighlight of a Move built from that square and height; later tokens are dropped. Other
 * lines, or lines of three characters or fewer, give an empty list.
 */
package cab.shashki.app.ui.game;

import cab.shashki.app.game.DeviceInfoFormatter;
import cab.shashki.app.ui.custom.board.PieceRules;

import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class PvParser {
	public static final PvParser INSTANCE = new PvParser();
	private static final List<Integer> flipOffsets = CollectionsKt.listOf(new Integer[]{0, 1, 2, 3});

	private PvParser() {
	}

	public final List<PieceRules.LineHighlight> parseVariation(boolean isFlipped, String data, int height) {
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(data, "data");

		if (StringsKt.startsWith(data, "pv", false) && data.length() > 3) {
			String substring = data.substring(3);
			kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String).substring(startIndex)");
			int index = 0;

			Iterable squares = StringsKt.split(StringsKt.trim((CharSequence) substring).toString(), new char[]{' '}, false, 0);
			Collection highlights = new ArrayList(CollectionsKt.collectionSizeOrDefault(squares, 10));

			for (Object item : squares) {
				int nextIndex = index + 1;

				if (index < 0) {
					CollectionsKt.throwIndexOverflow();
				}

				String square = (String) item;
				// Unflipped, odd indices get a true move flag and the offset (index&3) xor 1, so
				// indices 0, 1 and 2 get offsets 1, 0 and 3; flipping inverts the flag and uses
				// index&3.
				PieceRules.LineHighlight it = index >= 6 ? null : new PieceRules.LineHighlight(new DeviceInfoFormatter.Move(square, height, (index & 1) == (!isFlipped ? 1 : 0)), ((Number) flipOffsets.get((index & 3) ^ (!isFlipped ? 1 : 0))).intValue());

				highlights.add(it);

				index = nextIndex;
			}

			return CollectionsKt.filterNotNull((List) highlights);
		}

		return CollectionsKt.emptyList();
	}
}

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

			Iterable $this$mapIndexed$iv = StringsKt.split(StringsKt.trim((CharSequence) substring).toString(), new char[]{' '}, false, 0);
			Collection destination$iv$iv = new ArrayList(CollectionsKt.collectionSizeOrDefault($this$mapIndexed$iv, 10));

			for (Object item$iv$iv : $this$mapIndexed$iv) {
				int index$iv = index + 1;

				if (index < 0) {
					CollectionsKt.throwIndexOverflow();
				}

				String square = (String) item$iv$iv;
				PieceRules.LineHighlight it = index >= 6 ? null : new PieceRules.LineHighlight(new DeviceInfoFormatter.Move(square, height, (index & 1) == (!isFlipped ? 1 : 0)), ((Number) flipOffsets.get((index & 3) ^ (!isFlipped ? 1 : 0))).intValue());

				destination$iv$iv.add(it);

				index = index$iv;
			}

			return CollectionsKt.filterNotNull((List) destination$iv$iv);
		}

		return CollectionsKt.emptyList();
	}
}

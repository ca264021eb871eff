package cab.shashki.app.ui.game;

import cab.shashki.app.game.DeviceInfoFormatter;
import cab.shashki.app.ui.custom.board.PieceRules;

import j.d0.k_2;
import j.t.j_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class PvParser {
	public static final PvParser Instance = new PvParser();
	private static final List<Integer> flipOffsets = j_2.f(new Integer[]{});

	private PvParser() {
	}

	public final List<PieceRules.LineHighlight> parseVariation(boolean isFlipped, String data, int height) {
		j.y.c.k_2.e(data, "");

		if (k_2.w(data, "", false, 2, (Object) null) && data.length() > 3) {
			String substring = data.substring(3);
			j.y.c.k_2.d(substring, "this as java.lang.String).substring(startIndex)");
			int index = 0;

			Iterable $this$mapIndexed$iv = k_2.g0(k_2.y0(substring).toString(), new char[]{}, false, 0, 6, null);
			Collection destination$iv$iv = new ArrayList(j_2.k($this$mapIndexed$iv, 10));

			for (Object item$iv$iv : $this$mapIndexed$iv) {
				int index$iv = index + 1;

				if (index < 0) {
					j_2.j();
				}

				String square = (String) item$iv$iv;
				PieceRules.LineHighlight it = index >= 6 ? null : new PieceRules.LineHighlight(new DeviceInfoFormatter.Move(square, height, (index & 1) == (!isFlipped ? 1 : 0)), ((Number) flipOffsets.get((index & 3) ^ (!isFlipped ? 1 : 0))).intValue());

				destination$iv$iv.add(it);

				index = index$iv;
			}

			return j_2.r((List) destination$iv$iv);
		}

		return j_2.d();
	}
}

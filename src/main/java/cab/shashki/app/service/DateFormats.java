/*
 * Holds a fixed table of starting-position strings keyed by game-type string resource ids, built
 * once in the static initializer. positionFor turns a game index into such a key through
 * EngineRegistry.getTypeNameRes and looks it up, while positionForKey looks a key up directly.
 * Several types share the same string. The strings come in different shapes: slash-separated rows
 * with trailing fields, one character per square, or comma-separated square-to-colour entries
 * ending in a single letter.
 */
package cab.shashki.app.service;

import cab.shashki.app.R;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import java.util.Map;

public final class DateFormats
{
	private DateFormats() {
	}

	/**
	 * Single shared instance; the private constructor keeps other code from creating more, and the
	 * table is static in any case.
	 */
	public static final DateFormats instance = new DateFormats();

	// Start positions keyed by the game type string resource
	private static final Map<Integer, String> positionsByType;

	static {
		// The int resource ids are boxed into Integer keys. MapsKt.mapOf with pairs keeps
		// insertion order, and if a key appeared twice the later pair would win. The strings are
		// stored as written and are neither parsed nor checked here, so a malformed entry is only
		// noticed by whatever consumes it.
		positionsByType = MapsKt.mapOf(
			TuplesKt.to(R.string.type_russian_draughts, "bbbbbbbbbbbb........wwwwwwwwwwwww"),
			TuplesKt.to(R.string.type_chess, "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"),
			TuplesKt.to(R.string.type_antichess, "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w - - 0 1"),
			TuplesKt.to(R.string.type_xiangqi, "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR w"),
			TuplesKt.to(R.string.type_janggi, "rnba1abnr/4k4/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/4K4/RNBA1ABNR w - - 0 1"),
			TuplesKt.to(R.string.type_makruk, "rnsmksnr/8/pppppppp/8/8/PPPPPPPP/8/RNSKMSNR w - - 0 1"),
			TuplesKt.to(R.string.type_horde, "rnbqkbnr/pppppppp/8/1PP2PP1/PPPPPPPP/PPPPPPPP/PPPPPPPP/PPPPPPPP w kq - 0 1"),
			TuplesKt.to(R.string.type_nightrider, "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"),
			TuplesKt.to(R.string.type_minichess, "rnbqk/ppppp/5/PPPPP/RNBQK w - - 0 1"),
			TuplesKt.to(R.string.type_jesonmor, "nnnnnnnnn/9/9/9/9/9/9/9/NNNNNNNNN w - - 0 1"),
			TuplesKt.to(R.string.type_chaturanga, "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w - - 0 1"),
			TuplesKt.to(R.string.type_amazon, "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"),
			TuplesKt.to(R.string.type_c4, "7/7/7/7/7/7 w"),
			TuplesKt.to(R.string.type_bt_chess, "pppppppp/pppppppp/8/8/8/8/PPPPPPPP/PPPPPPPP w 0 1"),
			TuplesKt.to(R.string.type_capablanca, "rnabqkbcnr/pppppppppp/10/10/10/10/PPPPPPPPPP/RNABQKBCNR w KQkq - 0 1"),
			TuplesKt.to(R.string.type_shatar, "rnbjkbnr/ppp1pppp/8/3p4/3P4/8/PPP1PPPP/RNBJKBNR w - - 0 1"),
			TuplesKt.to(R.string.type_checkers, "wwwwwwwwwwww........bbbbbbbbbbbbb"),
			TuplesKt.to(R.string.type_thai, "wwwwwwww................bbbbbbbbb"),
			TuplesKt.to(R.string.type_czech, "bbbbbbbbbbbb........wwwwwwwwwwwww"),
			TuplesKt.to(R.string.type_tanzanian, "bbbbbbbbbbbb........wwwwwwwwwwwww"),
			TuplesKt.to(R.string.type_portugal, "bbbbbbbbbbbbeeeeeeeewwwwwwwwwwwww"),
			TuplesKt.to(R.string.type_pool_checkers, "wwwwwwwwwwww........bbbbbbbbbbbbb"),
			TuplesKt.to(R.string.type_brazil, "bbbbbbbbbbbb........wwwwwwwwwwwww"),
			TuplesKt.to(R.string.type_reversi, "...........................bw......wb...........................b"),
			TuplesKt.to(R.string.type_international, "Wbbbbbbbbbbbbbbbbbbbbeeeeeeeeeewwwwwwwwwwwwwwwwwwww"),
			TuplesKt.to(R.string.type_killer, "Wbbbbbbbbbbbbbbbbbbbbeeeeeeeeeewwwwwwwwwwwwwwwwwwww"),
			TuplesKt.to(R.string.type_bt, "Wbbbbbbbbbbbbbbbbbbbbeeeeeeeeeewwwwwwwwwwwwwwwwwwww"),
			TuplesKt.to(R.string.type_antidraughts, "Wbbbbbbbbbbbbbbbbbbbbeeeeeeeeeewwwwwwwwwwwwwwwwwwww"),
			TuplesKt.to(R.string.type_turkish, "........bbbbbbbbbbbbbbbb................wwwwwwwwwwwwwwww........w"),
			TuplesKt.to(R.string.type_laska, "1:b,2:b,3:b,4:b,5:b,6:b,7:b,8:b,9:b,10:b,11:b,15:w,16:w,17:w,18:w,19:w,20:w,21:w,22:w,23:w,24:w,25:w,w"),
			TuplesKt.to(R.string.type_towers, "b8:b,d8:b,f8:b,h8:b,a7:b,c7:b,e7:b,g7:b,b6:b,d6:b,f6:b,h6:b,a3:w,c3:w,e3:w,g3:w,b2:w,d2:w,f2:w,h2:w,a1:w,c1:w,e1:w,g1:w,w"),
			TuplesKt.to(R.string.type_columns, "b8:b,d8:b,f8:b,h8:b,a7:b,c7:b,e7:b,g7:b,b6:b,d6:b,f6:b,h6:b,a3:w,c3:w,e3:w,g3:w,b2:w,d2:w,f2:w,h2:w,a1:w,c1:w,e1:w,g1:w,w"),
			TuplesKt.to(R.string.type_canadian, "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbb............wwwwwwwwwwwwwwwwwwwwwwwwwwwwwww"),
			TuplesKt.to(R.string.type_sri, "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbeeeeeeeeeeeewwwwwwwwwwwwwwwwwwwwwwwwwwwwwww"),
			TuplesKt.to(R.string.type_malaysian, "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbb............wwwwwwwwwwwwwwwwwwwwwwwwwwwwwww"),
			TuplesKt.to(R.string.type_greek, "........bbbbbbbbbbbbbbbb................wwwwwwwwwwwwwwww........w"),
			TuplesKt.to(R.string.type_armenian, "........bbbbbbbbbbbbbbbb................wwwwwwwwwwwwwwww........w"),
			TuplesKt.to(R.string.type_spanish, "bbbbbbbbbbbbeeeeeeeewwwwwwwwwwwww"),
			TuplesKt.to(R.string.type_italian, "bbbbbbbbbbbbeeeeeeeewwwwwwwwwwwww"),
			TuplesKt.to(R.string.type_argentinian, "bbbbbbbbbbbbeeeeeeeewwwwwwwwwwwww"),
			TuplesKt.to(R.string.type_stavropol, "bbbbbbbbbbbb........wwwwwwwwwwwww"),
			TuplesKt.to(R.string.type_filipino, "bbbbbbbbbbbbeeeeeeeewwwwwwwwwwwww"),
			TuplesKt.to(R.string.type_jamaican, "wwwwwwwwwwwweeeeeeeebbbbbbbbbbbbb"),
			TuplesKt.to(R.string.type_mozambican, "bbbbbbbbbbbbeeeeeeeewwwwwwwwwwwww"),
			TuplesKt.to(R.string.type_gothic, "bbbbbbbbbbbbbbbb................................wwwwwwwwwwwwwwwww"),
			TuplesKt.to(R.string.type_frisian, "Wbbbbbbbbbbbbbbbbbbbbeeeeeeeeeewwwwwwwwwwwwwwwwwwww"),
			TuplesKt.to(R.string.type_poddavki, "bbbbbbbbbbbb........wwwwwwwwwwwww"),
			TuplesKt.to(R.string.type_ugolki_mini, "...bbb...bbb............www...www...w"),
			TuplesKt.to(R.string.type_ugolki_3x3, ".....bbb.....bbb.....bbb................www.....www.....www.....w"),
			TuplesKt.to(R.string.type_ugolki_3x4, "....bbbb....bbbb....bbbb................wwww....wwww....wwww....w"),
			TuplesKt.to(R.string.type_ugolki_4x4, "....bbbb....bbbb....bbbb....bbbbwwww....wwww....wwww....wwww....w"),
			TuplesKt.to(R.string.type_ugolki_10, "....bbbb.....bbb......bb.......bw.......ww......www.....wwww....w")
		);
	}

	public final String positionFor(int gameIndex) {
		// Two steps: EngineRegistry maps the index to a resource id, and that id becomes the table
		// key. An index whose id has no entry yields null.
		return positionForKey(EngineRegistry.INSTANCE.getTypeNameRes(gameIndex));
	}

	public final String positionForKey(int key) {
		// Map.get on an id missing from the table gives null rather than throwing, so every caller
		// must handle a missing position.
		return positionsByType.get(key);
	}
}

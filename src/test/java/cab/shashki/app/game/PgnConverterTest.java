/*
 * Parses a three-game PGN text through PgnConverter, exports one draughts game and one chess game,
 * and parses the export again. Imported games carry their type, their moves in engine notation and
 * tag or comment metadata; the checks compare those values before and after the round trip.
 */
package cab.shashki.app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cab.shashki.app.db.game.GameState;
import cab.shashki.app.service.EngineRegistry.GameKind;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PgnConverterTest {
    private static List<PgnConverter.GameData> parse(String pgn) {
        // Parsing emits one GameData per game that reads cleanly, and toList collects them in file
        // order.
        return PgnConverter.INSTANCE.parsePgn(new ByteArrayInputStream(pgn.getBytes()), 0).toList().blockingGet();
    }

    @Test
    public void fileOfTwoGamesImportsAndOneExportsAndReadsBack() {
        List<PgnConverter.GameData> games = parse("[Event \"club\"]\n[GameType \"25\"]\n[Date \"2024.3.5\"]\n\n1. c3-d4 f6-g5 *\n\n"
                + "[Event \"chess\"]\n[GameType \"0\"]\n[Date \"2023.11.20\"]\n\n1. e4 e5 2. Nf3 {good} *\n\n"
                + "[GameType \"25\"]\n\n1. c3-e5 *\n");
        // the third game's move is illegal: that game is dropped
        assertEquals(2, games.size());
        assertEquals(Arrays.asList("c3-d4", "f6-g5"), games.get(0).getMoves());
        // GameType 25 maps to KestoG and GameType 0 below maps to Chess.
        assertEquals(GameKind.KestoG.getId(), games.get(0).getGame().getCount());
        // Tags and comments land in the meta map under keys the asserts name: the Event under
        // -1000, and the comment after Nf3 under -3.
        assertEquals("club", games.get(0).getMeta().get(-1000));
        // Algebraic chess moves are stored as from-to squares, so Nf3 becomes g1f3.
        assertEquals(Arrays.asList("e2e4", "e7e5", "g1f3"), games.get(1).getMoves());
        assertEquals(GameKind.Chess.getId(), games.get(1).getGame().getCount());
        assertEquals("good", games.get(1).getMeta().get(-3));

        PgnConverter.GameData first = games.get(0);
        String pgn = PgnConverter.INSTANCE.exportPgn(new GameState(first.getGame(), null, first.getMoves(), null, null, 0, false));
        assertTrue(pgn, pgn.contains("[GameType \"25\"]") && pgn.contains("1. c3-d4 f6-g5"));
        List<PgnConverter.GameData> again = parse(pgn);
        assertEquals(first.getMoves(), again.get(0).getMoves());
        // The start time read from the Date tag survives the export and the second parse.
        assertEquals(first.getGame().getStartTime(), again.get(0).getGame().getStartTime());
        // a chess game's export carries its own date, not the day of the export
        PgnConverter.GameData chess = games.get(1);
        pgn = PgnConverter.INSTANCE.exportPgn(new GameState(chess.getGame(), null, chess.getMoves(), null, null, 0, false));
        // Export turns the stored g1f3 back into Nf3.
        assertTrue(pgn, pgn.contains("[Date \"2023.11.20\"]") && pgn.contains("1. e4 e5 2. Nf3"));
    }
}

/*
 * Checks helpers used by the game screen. It round-trips edited positions through
 * DeviceInfoFormatter, turns an engine "pv" line into line highlights with PvParser, and formats
 * the material line with NotationFormatter.
 */
package cab.shashki.app.ui.game;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cab.shashki.app.R;
import cab.shashki.app.game.DeviceInfoFormatter;
import cab.shashki.app.pieces.NamedPieceMap;
import cab.shashki.app.pieces.PieceSets;
import cab.shashki.app.service.EngineRegistry;
import cab.shashki.app.ui.custom.board.PieceRules;

@RunWith(RobolectricTestRunner.class)
public class GameScreenRulesTest {
    private static String edited(String position, NamedPieceMap set, boolean player, int type) {
        // as the board holds them: placed pieces are active
        List<PieceRules.Piece> pieces = DeviceInfoFormatter.INSTANCE.piecesAt(position, set);
        for (PieceRules.Piece p : pieces) ((PieceRules.BoardPiece) p).setActive(true);
        return DeviceInfoFormatter.INSTANCE.toPosition(player, type, pieces, set);
    }

    @Test
    public void editedPositionIsWrittenAsTheEnginesWriteIt() {
        NamedPieceMap draughts = PieceSets.INSTANCE.getKingSets().get(0);
        assertEquals("bbbbbbbbbbbb........wwwwwwwwwwwww", edited("bbbbbbbbbbbb........wwwwwwwwwwwww", draughts, true, R.string.type_russian_draughts));
        // With player false, the leading W comes back as B while the rest of the string is
        // unchanged.
        assertEquals("Bbbbbbbbbbbbbbbbbbbbbeeeeeeeeeewwwwwwwwwwwwwwwwwwww",
                edited("Wbbbbbbbbbbbbbbbbbbbbeeeeeeeeeewwwwwwwwwwwwwwwwwwww", draughts, false, R.string.type_international));
        NamedPieceMap chess = PieceSets.INSTANCE.getChessSets().get(0);
        // Only the placement and the side "b" are written; castling rights, the en passant square
        // and the move counters are dropped.
        assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b",
                edited("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1", chess, false, R.string.type_chess));
    }

    @Test
    public void engineVariationBecomesBoardLines() {
        // The three moves after "pv" give three lines, and the capture d4:f6 becomes the squares
        // d4 and f6.
        List<PieceRules.LineHighlight> lines = PvParser.INSTANCE.parseVariation(true, "pv c3-d4 f6-e5 d4:f6", R.string.type_russian_draughts);
        assertEquals(3, lines.size());
        assertEquals(List.of("c3", "d4"), lines.get(0).getTarget().getSquares());
        assertEquals(List.of("d4", "f6"), lines.get(2).getTarget().getSquares());
        // Consecutive lines have indices of different parity.
        assertNotEquals(lines.get(0).getIndex() % 2, lines.get(1).getIndex() % 2);
        // A reply with no "pv" part yields no lines.
        assertTrue(PvParser.INSTANCE.parseVariation(true, "bestmove", R.string.type_chess).isEmpty());
    }

    @Test
    public void materialLineCountsThePiecesOfThePosition() {
        NotationFormatter f = NotationFormatter.INSTANCE;
        assertEquals("12 \u26c0, 12 \u26c2", f.format(android.graphics.Color.BLACK, "bbbbbbbbbbbb........wwwwwwwwwwwww",
                EngineRegistry.GameKind.Default.getId()));
        // the side to move ("b") is no black bishop
        assertEquals("8\u26598\u265f2\u26582\u265e2\u26572\u265d2\u26562\u265c\u2655\u265b",
                f.format(android.graphics.Color.BLACK, "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1", EngineRegistry.GameKind.Chess.getId()));
        // A null colour gives no line at all.
        assertNull(f.format(null, "bbbbbbbbbbbb........wwwwwwwwwwwww", 0));
    }
}

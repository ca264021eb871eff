/*
 * Reads board strings in three layouts into pieces by square, and splits move strings into the
 * squares they visit. The board helper turns each piece into a label, and every check compares
 * those labels by square.
 */
package cab.shashki.app.game;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cab.shashki.app.pieces.NamedPieceMap;
import cab.shashki.app.pieces.PieceSets;
import cab.shashki.app.ui.custom.board.PieceRules;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoFormatterTest {
    private static Map<String, String> board(String position, NamedPieceMap set) {
        Map<String, String> squares = new HashMap<>();
        for (PieceRules.Piece p : DeviceInfoFormatter.INSTANCE.piecesAt(position, set))
            squares.put(p.getPosition(), p.getExtra() != null ? p.getExtra() : String.valueOf(set.getPieces().charAt(p.getKind())));
        return squares;
    }

    @Test
    public void readsEachPositionLayout() {
        NamedPieceMap draughts = PieceSets.INSTANCE.getKingSets().get(0);
        // The first character is the side to move, and then come 50 squares: 20 b, 10 e (empty)
        // and 20 w, so 40 pieces are expected.
        Map<String, String> international = board("Wbbbbbbbbbbbbbbbbbbbbeeeeeeeeeewwwwwwwwwwwwwwwwwwww", draughts);
        assertEquals(40, international.size());
        assertEquals("b", international.get("b10"));
        assertEquals("w", international.get("a1"));
        assertNull(international.get("a5"));
        // Comma-separated number:piece entries end with the side to move; by the asserts, squares
        // 1, 2 and 25 are a7, c7 and g1, and the stack bw is kept whole.
        Map<String, String> laska = board("1:b,2:bw,25:W,w", PieceSets.INSTANCE.getRegistry());
        assertEquals(Map.of("a7", "b", "c7", "bw", "g1", "W"), laska);
        assertEquals(Map.of("b8", "b", "a1", "wB"), board("b8:b,a1:wB,w", PieceSets.INSTANCE.getRegistry()));
        NamedPieceMap shogi = PieceSets.INSTANCE.getOctoSets().get(0);
        // The '+' marks promoted pieces; by the asserts, +P on a1 reads as A and +r on i1 as d,
        // while the trailing brackets and b take no squares.
        Map<String, String> promoted = board("4k4/9/9/9/9/9/9/9/+P3K3+r[] b", shogi);
        assertEquals(Map.of("e9", "k", "a1", "A", "e1", "K", "i1", "d"), promoted);
    }

    @Test
    public void movesListTheirSquares() {
        // Colon-separated captures keep every landing square.
        assertEquals(List.of("c3", "e5", "g7"), new DeviceInfoFormatter.Move("c3:e5:g7", 0, true).getSquares());
        // The promotion letter after the two squares is dropped.
        assertEquals(List.of("e7", "e8"), new DeviceInfoFormatter.Move("e7e8q", 0, true).getSquares());
        assertEquals(List.of("a10", "b9"), new DeviceInfoFormatter.Move("a10-b9", 0, true).getSquares());
        // Numbered squares are turned into names: 1 is b10 and 46 is a1.
        assertEquals(List.of("b10", "a1"), new DeviceInfoFormatter.Move("1-46", 0, true).getSquares());
    }
}

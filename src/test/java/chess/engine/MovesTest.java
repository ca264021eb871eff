/*
 * Builds a FEN position that allows castling both ways, an en-passant capture, a knight move
 * needing disambiguation, and promotions. Every legal move must survive toSan then parseSan
 * unchanged. Castling with zeros and coordinate input are also accepted, and a SAN with no
 * matching move gives 0.
 */
package chess.engine;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class MovesTest {
    @Test
    public void sanRoundTrip() {
        Position position = new Position();
        position.loadFen("r3k2r/1P6/8/3pP3/8/2N3N1/8/R3K2R w KQkq d6 0 1");
        // generateMoves returns the move count, and copyOf trims the shared moves array to that
        // count.
        int[] moves = Arrays.copyOf(position.moves, position.generateMoves());
        List<String> sans = new ArrayList<>();
        for (int move : moves) {
            String san = Moves.toSan(position, move);
            sans.add(san);
            // The SAN is the failure message, so a failing move names itself.
            assertEquals(san, move, Moves.parseSan(position, san, true));
        }
        assertEquals(Arrays.asList(true, true, true, true, true, true), Arrays.asList(sans.contains("O-O"),
                sans.contains("O-O-O"), sans.contains("exd6"), sans.contains("Nce4"), sans.contains("b8Q+"), sans.contains("bxa8N")));
        assertEquals(moves[sans.indexOf("O-O")], Moves.parseSan(position, "0-0", true));
        // Coordinates without a piece letter resolve to the queen promotion.
        assertEquals(moves[sans.indexOf("b8Q+")], Moves.parseSan(position, "b7b8", true));
        // White has no queen in this position, so no move matches and 0 comes back.
        assertEquals(0, Moves.parseSan(position, "Qd4", true));
    }
}

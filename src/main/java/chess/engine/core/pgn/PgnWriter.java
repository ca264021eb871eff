/*
 * Renders a position's game as PGN text: the seven tag pairs, then SetUp and FEN when play did not
 * start from the standard position. The movetext is rebuilt by replaying each played move on a
 * fresh Position loaded from the initial FEN, and the result ends it.
 */
package chess.engine.core.pgn;

import chess.engine.Moves;
import chess.engine.Position;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Writes the game of a board, from its initial position, as PGN. */
public final class PgnWriter {
    private PgnWriter() {
    }

    /** Tags given as null are written "?"; date is the game's start (ms). */
    public static String write(Position board, String white, String black, String event, String site, String round, long date) {
        int result = board.result();
        // A result of 1 maps to 1-0, -1 to 0-1, 0 to the unfinished *, and any other value to a
        // draw.
        String score = result == 1 ? "1-0" : result == -1 ? "0-1" : result == 0 ? "*" : "1/2-1/2";
        StringBuilder sb = new StringBuilder();
        tag(sb, "Event", event);
        tag(sb, "Site", site);
        tag(sb, "Date", new SimpleDateFormat("yyyy.MM.dd", Locale.US).format(new Date(date)));
        tag(sb, "Round", round);
        tag(sb, "White", white);
        tag(sb, "Black", black);
        tag(sb, "Result", score);
        if (!Position.START_FEN.equals(board.initialFen())) {
            tag(sb, "SetUp", "1");
            tag(sb, "FEN", board.initialFen());
        }
        sb.append('\n');
        Position replay = new Position();
        replay.loadFen(board.initialFen());
        for (int move : board.playedMoves()) {
            // A number goes before each white move and also before the very first move even when
            // black plays it, so a game set up with black to move starts like "12... ".
            if (replay.isWhiteToMove() || sb.charAt(sb.length() - 1) == '\n') {
                sb.append(replay.moveNumber).append(replay.isWhiteToMove() ? ". " : "... ");
            }
            // SAN is taken before makeMove because it depends on the position the move is played
            // from.
            sb.append(Moves.toSan(replay, move)).append(' ');
            replay.makeMove(move);
        }
        return sb.append(score).append('\n').toString();
    }

    private static void tag(StringBuilder sb, String name, String value) {
        sb.append('[').append(name).append(" \"").append(value == null ? "?" : value).append("\"]\n");
    }
}

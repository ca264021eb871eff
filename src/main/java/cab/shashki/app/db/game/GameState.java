/*
 * Holds one loaded game as an immutable snapshot: its session info, position string, move list,
 * history pairs, Fire extension, an int index and a flag, each returned unchanged by its own
 * getter.
 */
package cab.shashki.app.db.game;

import kotlin.Pair;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.List;

public final class GameState {
    private final SessionInfo game;
    private final String position;
    private final List<String> moves;
    private final List<Pair<Integer, String>> history;
    private final FireGameExtension fire;
    private final int index;
    private final boolean flagged;

    public GameState(SessionInfo game, String position, List<String> moves, List<Pair<Integer, String>> history, FireGameExtension fire, int index, boolean flagged) {
        this.game = game;
        this.position = position;
        this.moves = moves;
        this.history = history;
        this.fire = fire;
        this.index = index;
        this.flagged = flagged;
    }

    // Fills in the defaults for every argument whose bit is set in the mask.
    public GameState(SessionInfo game, String position, List list, List history, FireGameExtension fire, int index, boolean flagged, int mask, DefaultConstructorMarker marker) {
        // Only bits 8, 16, 32 and 64 are read, so game, position and the move list always pass
        // through; for example, mask 96 (32 + 64) gives index 0 and flagged false while history
        // and fire keep the values passed in.
        this(game, position, list, (mask & 8) != 0 ? null : history, (mask & 16) != 0 ? null : fire, (mask & 32) != 0 ? 0 : index, (mask & 64) != 0 ? false : flagged);
    }

    public final boolean isFlagged() {
        return this.flagged;
    }

    public final FireGameExtension getFire() {
        return this.fire;
    }

    public final SessionInfo getGame() {
        return this.game;
    }

    /**
     * Returns the same list reference the constructor received, with no copy made here.
     */
    public final List<Pair<Integer, String>> getHistory() {
        return this.history;
    }

    public final List<String> getMoves() {
        return this.moves;
    }

    public final String getPosition() {
        return this.position;
    }

    public final int getIndex() {
        return this.index;
    }
}

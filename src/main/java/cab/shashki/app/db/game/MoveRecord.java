package cab.shashki.app.db.game;

import androidx.room.Entity;
import androidx.room.Ignore;

/** A move of a saved game (id = the game's row id, number from 0); a negative number holds a comment. */
@Entity(primaryKeys = {"id", "number"})
public final class MoveRecord {

    private final int id;

    private int number;

    private String notation;

    public MoveRecord(int id, int number, String notation) {
        this.id = id;
        this.number = number;
        this.notation = notation;
    }

    /**
     * The id is taken from the game's player id, so every record built from the same game carries
     * the same id.
     */
    @Ignore
    public MoveRecord(SessionInfo game, int number, String notation) {
        this(game.getPlayerId(), number, notation);
    }

    public final int getId() {
        return this.id;
    }

    public final int getNumber() {
        return this.number;
    }

    public final String getNotation() {
        return this.notation;
    }
}

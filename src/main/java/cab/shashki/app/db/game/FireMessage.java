/*
 * Room entity for one message in a game, keyed by gameId and time, carrying a state code, the text
 * and an optional new position. Equality and hashing cover all five fields.
 */
package cab.shashki.app.db.game;

import androidx.room.Entity;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Entity(primaryKeys = {"gameId", "time"})
public final class FireMessage {

    // With the composite key, two messages of the same game with the same time value map to one
    // row.
    private long time;
    private int state;
    private int gameId;
    @NotNull
    private String message;
    @Nullable
    private String newPosition;

    @Override
    public String toString() {
        return "FireMessage(time=" + time + ", state=" + state +
                ", gameId=" + gameId + ", message=" + message +
                ", newPosition=" + newPosition + ')';
    }

    public FireMessage(long time, int state, int gameId, @NotNull String message, @Nullable String newPosition) {
        this.time = time;
        this.state = state;
        this.gameId = gameId;
        this.message = message;
        this.newPosition = newPosition;
    }

    // Only mask bit 16 has an effect, replacing newPosition with null; the other arguments are
    // always used as given.
    public FireMessage(long time, int state, int gameId, String message, String newPosition, int mask, DefaultConstructorMarker marker) {
        this(time, state, gameId, message, (mask & 16) != 0 ? (String)null : newPosition);
    }

    public final int getGameId() {
        return gameId;
    }

    @NotNull
    public final String getMessage() {
        return message;
    }

    @Nullable
    public final String getNewPosition() {
        return newPosition;
    }

    public final int getState() {
        return state;
    }

    public final long getTime() {
        return time;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof FireMessage)) {
            return false;
        } else {
            FireMessage other = (FireMessage)o;
            return time != other.time ? false : (state != other.state ? false : (gameId != other.gameId ? false : (!Intrinsics.areEqual(message, other.message) ? false : Intrinsics.areEqual(newPosition, other.newPosition))));
        }
    }

    // message is hashed without a null check, so it must be non-null; a null newPosition adds 0.
    public int hashCode() {
        int result = (((Long.hashCode(time) * 31 + state) * 31 +
                gameId) * 31 + message.hashCode()) * 31;
        String newPos = newPosition;
        return (result + (newPos != null ?
                newPos.hashCode() : 0));
    }
}

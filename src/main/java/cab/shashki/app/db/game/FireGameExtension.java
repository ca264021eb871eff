/*
 * Room entity with one row per gameId, storing a player's side of a networked game: identity,
 * state text, token, request count, creation time, flags, move state and an optional name. The
 * mask constructor fills defaults for the trailing eight parameters, while equals and hashCode
 * cover all twelve fields.
 */
package cab.shashki.app.db.game;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Entity
public final class FireGameExtension {
    private int myId;
    private boolean myPlayer;
    @NotNull
    private String state;
    /**
     * Primary key, so each gameId identifies one row.
     */
    @PrimaryKey
    private int gameId;
    @NotNull
    private String token;
    private int request;
    private long createdAt;
    private boolean hasRequestNewGame;
    private int moveState;
    private int myTokenHash;
    private boolean mute;
    @Nullable
    private String name;

    public FireGameExtension(int myId, boolean myPlayer,
                             @NotNull String state, int gameId,
                             @NotNull String token, int request,
                             long createdAt, boolean hasRequestNewGame,
                             int moveState, int myTokenHash,
                             boolean mute, @Nullable String name) {

        this.myId = myId;
        this.myPlayer = myPlayer;
        this.state = state;
        this.gameId = gameId;
        this.token = token;
        this.request = request;
        this.createdAt = createdAt;
        this.hasRequestNewGame = hasRequestNewGame;
        this.moveState = moveState;
        this.myTokenHash = myTokenHash;
        this.mute = mute;
        this.name = name;
    }

    /**
     * Each set mask bit replaces one parameter with a default: 16 token "", 32 request 0, 64
     * createdAt the current time, 128 hasRequestNewGame false, 256 moveState 0, 512 myTokenHash 0,
     * 1024 mute false, 2048 name null. Bits 1, 2, 4 and 8 have no effect, so myId, myPlayer, state
     * and gameId always come from the arguments. For mask 80 (16 | 64) only token and createdAt
     * take defaults.
     */
    public FireGameExtension(int myId, boolean myPlayer, String state, int gameId, String token, int request, long createdAt, boolean hasRequestNewGame, int moveState, int myTokenHash, boolean mute, String name, int mask, DefaultConstructorMarker marker) {
        this(myId, myPlayer, state, gameId, (mask & 16) != 0 ? "" : token, (mask & 32) != 0 ? 0 : request, (mask & 64) != 0 ? System.currentTimeMillis() : createdAt, (mask & 128) != 0 ? false : hasRequestNewGame, (mask & 256) != 0 ? 0 : moveState, (mask & 512) != 0 ? 0 : myTokenHash, (mask & 1024) != 0 ? false : mute, (mask & 2048) != 0 ? (String)null : name);
    }

    @NotNull
    public final String getState() {
        return state;
    }

    public final int getRequest() {
        return request;
    }

    public final long getCreatedAt() {
        return createdAt;
    }

    public final int getGameId() {
        return gameId;
    }

    public final boolean isHasRequestNewGame() {
        return hasRequestNewGame;
    }

    public final int getMoveState() {
        return moveState;
    }

    public final boolean isMute() {
        return mute;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof FireGameExtension)) {
            return false;
        } else {
            FireGameExtension other = (FireGameExtension)o;
            // Compares all twelve fields and stops at the first difference; state, token and name
            // go through Intrinsics.areEqual.
            return myId != other.myId ? false : (myPlayer != other.myPlayer ? false : (!Intrinsics.areEqual(state, other.state) ? false : (gameId != other.gameId ? false : (!Intrinsics.areEqual(token, other.token) ? false : (request != other.request ? false : (createdAt != other.createdAt ? false : (hasRequestNewGame != other.hasRequestNewGame ? false : (moveState != other.moveState ? false : (myTokenHash != other.myTokenHash ? false : (mute != other.mute ? false : Intrinsics.areEqual(name, other.name)))))))))));
        }
    }

    public final int getMyId() {
        return myId;
    }

    public final boolean isMyPlayer() {
        return myPlayer;
    }

    public final int getMyTokenHash() {
        return myTokenHash;
    }

    /**
     * state and token are hashed directly, so both must be non-null here; only name is
     * null-guarded. Long.hashCode folds the two 32-bit halves of createdAt together with XOR.
     */
    public int hashCode() {
        int result = myId * 31 + (myPlayer ? 1 : 0);
        result = ((((result * 31 + state.hashCode()) * 31 + gameId) * 31 + token.hashCode()) * 31 + request) * 31
                + Long.hashCode(createdAt);
        result = ((result * 31 + (hasRequestNewGame ? 1 : 0)) * 31 + moveState) * 31 + myTokenHash;
        result = result * 31 + (mute ? 1 : 0);
        return result * 31 + (name != null ? name.hashCode() : 0);
    }

    @Nullable
    public final String getName() {
        return name;
    }

    @NotNull
    public final String getToken() {
        return token;
    }

    /**
     * hasRequestNewGame, state and token can change after construction, which changes what equals
     * and hashCode return for the same instance.
     */
    public final void setHasRequestNewGame(boolean hasRequestNewGame) {
        this.hasRequestNewGame = hasRequestNewGame;
    }

    public final void setState(@NotNull String state) {
        this.state = state;
    }

    public final void setToken(@NotNull String token) {
        this.token = token;
    }

    @NotNull
    public String toString() {
        return "FireGameExtension(myId=" + myId + ", myPlayer=" + myPlayer + ", state=" + state + ", gameId=" + gameId + ", token=" + token + ", request=" + request + ", createdAt=" + createdAt + ", hasRequestNewGame=" + hasRequestNewGame + ", moveState=" + moveState + ", myTokenHash=" + myTokenHash + ", mute=" + mute + ", name=" + name + ')';
    }
}

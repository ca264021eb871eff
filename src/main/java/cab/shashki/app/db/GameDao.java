/*
 * Declares Room queries over saved games, their move records, online games and their messages, and
 * Room generates the code that runs them. Move records share one table and are split by number:
 * rows at zero or above are moves, read in ascending order, and negative rows are comments. The
 * Flowable methods emit again whenever their table changes; the others run once on the calling
 * thread.
 */
package cab.shashki.app.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import cab.shashki.app.db.game.FireGameExtension;
import cab.shashki.app.db.game.FireMessage;
import cab.shashki.app.db.game.MoveRecord;
import cab.shashki.app.db.game.SessionInfo;

import io.reactivex.Flowable;

import java.util.Collections;
import java.util.List;

/**
 * Saved games (SessionInfo), their moves and comments (MoveRecord), online games (FireGameExtension)
 * and their chat messages (FireMessage).
 */
@Dao
public interface GameDao {

    @Query("SELECT * FROM FireGameExtension WHERE gameId = :id")
    FireGameExtension getGameById(int id);

    @Query("SELECT * FROM FireGameExtension WHERE gameId = :id")
    FireGameExtension loadGame(int id);

    /**
     * Matches on myId, not on gameId as the two lookups above do.
     */
    @Query("SELECT * FROM FireGameExtension WHERE myId = :id")
    FireGameExtension findByGameId(int id);

    @Query("SELECT name FROM FireGameExtension")
    Flowable<List<String>> observeNames();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insertGame(FireGameExtension fireGame);

    /**
     * No conflict strategy is set, so inserting an existing key aborts with an exception; the new
     * row ids come back in argument order.
     */
    @Insert
    Long[] insertPositions(SessionInfo... sessionInfo);

    /**
     * Counts only moves; rows with negative numbers hold comments and are left out.
     */
    @Query("SELECT COUNT(*) FROM MoveRecord WHERE id = :gameId AND number >= 0")
    int countMoves(int gameId);

    @Query("SELECT * FROM MoveRecord WHERE id = :gameId AND number >= 0 ORDER BY number")
    List<MoveRecord> getLines(int gameId);

    @Query("SELECT * FROM MoveRecord WHERE id = :gameId AND number >= 0 ORDER BY number")
    List<MoveRecord> getLinesOf(int gameId);

    /**
     * Descending order puts -1 before -2, so the comment nearest zero comes first.
     */
    @Query("SELECT * FROM MoveRecord WHERE id = :gameId AND number < 0 ORDER BY number DESC")
    List<MoveRecord> getComments(int gameId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertLines(MoveRecord... lines);

    @Update
    void updatePositions(SessionInfo... sessionInfo);

    /**
     * Newest games first, capped at limit rows.
     */
    @Query("SELECT * FROM FireGameExtension ORDER BY createdAt DESC LIMIT :limit")
    Flowable<List<FireGameExtension>> observeGames(int limit);

    @Query("SELECT * FROM FireGameExtension WHERE myId = :id")
    Flowable<List<FireGameExtension>> observeGamesByType(int id);

    @Update
    void updateGame(FireGameExtension fireGame);

    /**
     * Removes moves and comments alike for every listed id; an empty list deletes nothing.
     */
    @Query("DELETE FROM MoveRecord WHERE id IN (:id)")
    void deleteMoves(List<Integer> id);

    @Update
    void updateGameState(FireGameExtension fireGame);

    @Query("SELECT * FROM SessionInfo WHERE playerId = :gameId")
    SessionInfo getPosition(int gameId);

    @Query("SELECT * FROM SessionInfo ORDER BY startTime DESC")
    Flowable<List<SessionInfo>> observePositions();

    @Delete
    void deleteGame(SessionInfo sessionInfo);

    @Query("UPDATE FireMessage SET state = :state WHERE gameId = :id AND time = :time")
    void updateMoveState(int id, long time, int state);

    @Update
    void updatePosition(SessionInfo sessionInfo);

    @Query("UPDATE SessionInfo SET startTime = :millis WHERE playerId = :id")
    void setGameTime(int id, long millis);

    @Query("SELECT * FROM FireMessage WHERE gameId = :gameId ORDER BY time DESC")
    Flowable<List<FireMessage>> observeMovesOfGame(int gameId);

    @Query("SELECT * FROM FireMessage WHERE gameId = :gameId ORDER BY time DESC")
    Flowable<List<FireMessage>> observeMovesFor(int gameId);

    @Query("SELECT * FROM MoveRecord WHERE id = :gameId AND number >= 0 ORDER BY number")
    Flowable<List<MoveRecord>> observeLines(int gameId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertMoves(FireMessage... moves);

    @Query("SELECT COUNT(*) FROM SessionInfo")
    Flowable<Integer> observeGameTotal();

    @Query("SELECT COUNT(*) FROM MoveRecord")
    Flowable<Integer> observeGameCount();

    /**
     * Sets moveState on the games with that myId and returns how many rows changed.
     */
    @Query("UPDATE FireGameExtension SET moveState = :state WHERE myId = :id")
    int countByState(int id, int state);

    /**
     * Clears hasRequestNewGame on the matching games and returns how many rows changed.
     */
    @Query("UPDATE FireGameExtension SET hasRequestNewGame = 0 WHERE myId = :id")
    int countWins(int id);

    /**
     * Returns the number of changed rows, which flagMove compares with zero.
     */
    @Query("UPDATE FireGameExtension SET myPlayer = :player, hasRequestNewGame = 0 WHERE myId = :id")
    int setPlayer(int id, boolean player);

    /** A new game of an online game: its moves go, the side is set and the request is answered. */
    @Transaction
    default Boolean flagMove(int gameId, int id, boolean player) {
        // Runs in the same transaction as setPlayer, so the deletion and the update commit or roll
        // back together; MoveRecord.id is matched against gameId.
        deleteMoves(Collections.singletonList(gameId));
        // True only when a game whose myId equals id was updated; the moves are deleted either
        // way.
        return setPlayer(id, player) > 0;
    }
}

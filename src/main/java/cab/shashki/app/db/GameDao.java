package cab.shashki.app.db;

import cab.shashki.app.db.game.FireGameExtension;
import cab.shashki.app.db.game.FireMessage;
import cab.shashki.app.db.game.MoveRecord;
import cab.shashki.app.db.game.SessionInfo;

import h.a.f_2;

import java.util.List;
import java.util.Objects;

public interface GameDao {

    boolean resetGame(int id, int type, boolean auto);

    FireGameExtension getGameById(int id);

    FireGameExtension loadGame(int id);

    int countPlayed(int finished, int player);

    f_2<List<String>> observeNames();

    long insertGame(FireGameExtension fireGame);

    Long[] insertPositions(SessionInfo... sessionInfo);

    int countMoves(int gameId);

    List<MoveRecord> getLines(int gameId);

    List<MoveRecord> getLinesOf(int gameId);

    void insertLines(MoveRecord... lines);

    void updatePositions(SessionInfo... sessionInfo);

    f_2<List<FireGameExtension>> observeGames(int limit);

    f_2<List<FireGameExtension>> observeGamesByType(int type);

    void updateGame(FireGameExtension fireGame);

    void setLastMove(int game, long id);

    void deleteMoves(List<Integer> id);

    void updateGameState(FireGameExtension fireGame);

    SessionInfo getPosition(int gameId);

    f_2<List<SessionInfo>> observePositions();

    void updateMoveState(int id, long time, int state);

    void updatePosition(SessionInfo sessionInfo);

    void setGameTime(int id, long millis);

    f_2<List<FireMessage>> observeMovesOfGame(int gameId);

    f_2<List<FireMessage>> observeMovesFor(int gameId);

    f_2<List<MoveRecord>> observeLines(int gameId);

    void insertMoves(FireMessage... moves);

    f_2<Integer> observeGameTotal();

    f_2<Integer> observeGameCount();

    int countByState(int state, int type);

    int countFinished(boolean state, int type);

    int countByName(String key, int type);

    int countWins(int id);

    final class DefaultImpls {
        // Copies the stored position to a new row, links it to the game and clears the original one
        public static boolean resetGame(GameDao dao, int id, int type, boolean auto) {
            dao.countPlayed(auto ? 1 : 0, type);
            SessionInfo info = dao.getPosition(id);
            // Throws NullPointerException when the id has no stored position.
            Objects.requireNonNull(info);
            // The same object is first inserted as a copy with id 0, then given back its id and
            // cleared. Without restoring the id, updatePositions would target id 0 instead of this
            // game's row.
            info.setId(0);
            // The first value returned by insertPositions is what setGameTime receives.
            long time = dao.insertPositions(info)[0];
            dao.setGameTime(id, time);
            info.setId(id);
            // The original row is left with no moves and zero counters, while the inserted copy
            // keeps them.
            info.setMoves(null);
            info.setMoveCount(0);
            info.setCurrentMove(0);
            dao.updatePositions(info);
            return true;
        }
    }
}

package cab.shashki.app.db;

import androidx.room.RoomDatabase;

/**
 * Room generates the implementation. Each getter returns one DAO.
 */
public abstract class ShashkiDatabase extends RoomDatabase {
    public abstract AnaliseDao getHistoryDao();

    public abstract FilterDao getPuzzleDao();

    public abstract GameDao getSavedGameDao();
}

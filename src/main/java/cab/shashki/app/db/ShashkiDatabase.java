/*
 * Room database over the seven listed entity tables, at schema version 1 with schema export turned
 * off. Holder.getInstance builds the database on its first call and returns that same object
 * afterwards. The DAO accessors are reached through that instance.
 */
package cab.shashki.app.db;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import cab.shashki.app.ShashkiApp;
import cab.shashki.app.db.game.AlterResult;
import cab.shashki.app.db.game.FireGameExtension;
import cab.shashki.app.db.game.FireMessage;
import cab.shashki.app.db.game.GameFilter;
import cab.shashki.app.db.game.MoveRecord;
import cab.shashki.app.db.game.ScoredResult;
import cab.shashki.app.db.game.SessionInfo;

@Database(entities = {SessionInfo.class, MoveRecord.class, FireGameExtension.class, FireMessage.class, GameFilter.class, ScoredResult.class, AlterResult.class}, version = 1, exportSchema = false)
public abstract class ShashkiDatabase extends RoomDatabase {
    // a field of another name than its class, so that Kotlin reaches it as ShashkiDatabase.Companion too
    public static final Holder Companion = new Holder();
    private static ShashkiDatabase instance;

    public AnaliseDao analiseDao() {
        // Each call wraps this database in a new AnaliseDaoImpl; no instance is cached.
        return new AnaliseDaoImpl(this);
    }

    public FilterDao filterDao() {
        return new FilterDaoImpl(this);
    }

    public abstract GameDao gameDao();

    public static final class Holder {
        private Holder() {
        }

        /** The one database of the app, in the file "shashki.db". */
        public final synchronized ShashkiDatabase getInstance() {
            // getInstance is synchronized on the Holder object, so concurrent first calls still
            // build the database only once.
            if (instance == null) {
                instance = Room.databaseBuilder(ShashkiApp.getInstance(), ShashkiDatabase.class, "shashki.db").build();
            }
            return instance;
        }
    }
}

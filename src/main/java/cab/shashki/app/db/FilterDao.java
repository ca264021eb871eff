/*
 * Declares storage operations for game filters: insert, delete by id, list all, fetch one.
 */
package cab.shashki.app.db;

import cab.shashki.app.db.game.GameFilter;

import java.util.List;

public interface FilterDao {
    long insertFilter(GameFilter filter);

    void deleteFilter(int id);

    List<GameFilter> getFilters();

    GameFilter getFilter(int id);
}

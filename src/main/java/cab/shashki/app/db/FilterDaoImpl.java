/*
 * Persists game filters in the Filter table through Room. The constructor builds one insertion
 * adapter and one shared delete statement on the given database, and each method runs its SQL on
 * the calling thread. insertFilter and deleteFilter each open their own transaction. getFilters
 * and getFilter map every column of a cursor back onto a GameFilter, turning stored 0/1 integers
 * into booleans and NULLs into null fields. The insert binding and both readers must list the same
 * columns for a filter to survive a save and a load.
 */
package cab.shashki.app.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import cab.shashki.app.db.game.GameFilter;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FilterDaoImpl implements FilterDao {
  private final RoomDatabase database;

  // Compiles the Filter insert once and reuses it for every insertFilter call.
  private final EntityInsertionAdapter<GameFilter> filterInsertAdapter;

  private final SharedSQLiteStatement filterDeleteStatement;

  public FilterDaoImpl(final RoomDatabase database) {
    this.database = database;
    this.filterInsertAdapter = new EntityInsertionAdapter<GameFilter>(database) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores an id of 0 as NULL, which lets SQLite assign a new key: a fresh
        // GameFilter with id 0 is added as a new row, while one with id 7 replaces the existing
        // row 7 under INSERT OR REPLACE.
        return "INSERT OR REPLACE INTO `Filter` (`type`,`name`,`moves`,`from`,`to`,`ai`,`multiplayer`,`customPosition`,`inverse`,`id`) VALUES (?,?,?,?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final GameFilter entity) {
        statement.bindLong(1, entity.getType());
        // name and moves are nullable text; a null binds SQL NULL, so the readers get null back.
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getMoves() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getMoves());
        }
        // from and to are boxed Longs: null stays NULL, and any other value is unboxed for
        // bindLong.
        if (entity.getFrom() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getFrom());
        }
        if (entity.getTo() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getTo());
        }
        statement.bindLong(6, entity.getAi());
        // Booleans are stored as 1 or 0; the readers treat any nonzero value as true.
        final int _tmp;
        _tmp = entity.isMultiplayer() ? 1 : 0;
        statement.bindLong(7, _tmp);
        final int _tmp_1;
        _tmp_1 = entity.isCustomPosition() ? 1 : 0;
        statement.bindLong(8, _tmp_1);
        final int _tmp_2;
        _tmp_2 = entity.isInverse() ? 1 : 0;
        statement.bindLong(9, _tmp_2);
        // Bound last because id comes last in the INSERT column list, where nullif wraps it.
        statement.bindLong(10, entity.getId());
      }
    };
    this.filterDeleteStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Deletes the row or rows with that id; an unknown id changes nothing.
        final String _query = "DELETE FROM Filter WHERE id = ?";
        return _query;
      }
    };
  }

  // No converters are needed, because every field maps directly to an integer or text column.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public long insertFilter(final GameFilter filter) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // Returns the row id SQLite reports for the inserted row, which is the newly assigned key
      // when the filter's id was 0.
      final long _result = this.filterInsertAdapter.insertAndReturnId(filter);
      // Committed only if the insert did not throw; otherwise endTransaction rolls it back.
      this.database.setTransactionSuccessful();
      return _result;
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void deleteFilter(final int id) {
    this.database.assertNotSuspendingTransaction();
    // The statement is taken and bound before the transaction; the finally block ends the
    // transaction first and then returns the statement to the pool, even on failure.
    final SupportSQLiteStatement _stmt = this.filterDeleteStatement.acquire();
    _stmt.bindLong(1, id);
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.filterDeleteStatement.release(_stmt);
    }
  }

  @Override
  public List<GameFilter> getFilters() {
    final String _sql = "SELECT * FROM Filter";
    // The query takes no arguments, so the pooled object has zero bind slots.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);
    try {
      // Indexes are resolved once by column name; a missing column throws before any row is read.
      final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfMoves = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "moves");
      final int _cursorIndexOfFrom = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "from");
      final int _cursorIndexOfTo = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "to");
      final int _cursorIndexOfAi = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ai");
      final int _cursorIndexOfMultiplayer = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "multiplayer");
      final int _cursorIndexOfCustomPosition = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "customPosition");
      final int _cursorIndexOfInverse = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "inverse");
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      // Rows come back in whatever order SQLite yields, since there is no ORDER BY; an empty table
      // gives an empty list.
      final List<GameFilter> _result = new ArrayList<GameFilter>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GameFilter _item;
        _item = new GameFilter();
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _item.setType(_tmpType);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _item.setName(_tmpName);
        final String _tmpMoves;
        if (_cursor.isNull(_cursorIndexOfMoves)) {
          _tmpMoves = null;
        } else {
          _tmpMoves = _cursor.getString(_cursorIndexOfMoves);
        }
        _item.setMoves(_tmpMoves);
        // from and to are read as nullable Longs, so a stored NULL stays distinct from 0.
        final Long _tmpFrom;
        if (_cursor.isNull(_cursorIndexOfFrom)) {
          _tmpFrom = null;
        } else {
          _tmpFrom = _cursor.getLong(_cursorIndexOfFrom);
        }
        _item.setFrom(_tmpFrom);
        final Long _tmpTo;
        if (_cursor.isNull(_cursorIndexOfTo)) {
          _tmpTo = null;
        } else {
          _tmpTo = _cursor.getLong(_cursorIndexOfTo);
        }
        _item.setTo(_tmpTo);
        final int _tmpAi;
        _tmpAi = _cursor.getInt(_cursorIndexOfAi);
        _item.setAi(_tmpAi);
        final boolean _tmpMultiplayer;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfMultiplayer);
        // Any nonzero integer reads as true, matching the 1 or 0 written by the insert binding.
        _tmpMultiplayer = _tmp != 0;
        _item.setMultiplayer(_tmpMultiplayer);
        final boolean _tmpCustomPosition;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfCustomPosition);
        _tmpCustomPosition = _tmp_1 != 0;
        _item.setCustomPosition(_tmpCustomPosition);
        final boolean _tmpInverse;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfInverse);
        _tmpInverse = _tmp_2 != 0;
        _item.setInverse(_tmpInverse);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public GameFilter getFilter(final int id) {
    final String _sql = "SELECT * FROM Filter WHERE id = ?";
    // One bind slot, filled with the requested id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfMoves = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "moves");
      final int _cursorIndexOfFrom = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "from");
      final int _cursorIndexOfTo = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "to");
      final int _cursorIndexOfAi = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ai");
      final int _cursorIndexOfMultiplayer = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "multiplayer");
      final int _cursorIndexOfCustomPosition = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "customPosition");
      final int _cursorIndexOfInverse = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "inverse");
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      // Only the first matching row is mapped; when nothing matches, the method returns null, so
      // callers must check for it.
      final GameFilter _result;
      if(_cursor.moveToFirst()) {
        _result = new GameFilter();
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _result.setType(_tmpType);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _result.setName(_tmpName);
        final String _tmpMoves;
        if (_cursor.isNull(_cursorIndexOfMoves)) {
          _tmpMoves = null;
        } else {
          _tmpMoves = _cursor.getString(_cursorIndexOfMoves);
        }
        _result.setMoves(_tmpMoves);
        final Long _tmpFrom;
        if (_cursor.isNull(_cursorIndexOfFrom)) {
          _tmpFrom = null;
        } else {
          _tmpFrom = _cursor.getLong(_cursorIndexOfFrom);
        }
        _result.setFrom(_tmpFrom);
        final Long _tmpTo;
        if (_cursor.isNull(_cursorIndexOfTo)) {
          _tmpTo = null;
        } else {
          _tmpTo = _cursor.getLong(_cursorIndexOfTo);
        }
        _result.setTo(_tmpTo);
        final int _tmpAi;
        _tmpAi = _cursor.getInt(_cursorIndexOfAi);
        _result.setAi(_tmpAi);
        final boolean _tmpMultiplayer;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfMultiplayer);
        _tmpMultiplayer = _tmp != 0;
        _result.setMultiplayer(_tmpMultiplayer);
        final boolean _tmpCustomPosition;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfCustomPosition);
        _tmpCustomPosition = _tmp_1 != 0;
        _result.setCustomPosition(_tmpCustomPosition);
        final boolean _tmpInverse;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfInverse);
        _tmpInverse = _tmp_2 != 0;
        _result.setInverse(_tmpInverse);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and the pooled query are released on every path, including exceptions.
      _cursor.close();
      _statement.release();
    }
  }
}

/*
 * Stores and reads engine analysis of games in two SQLite tables through Room: per-move results
 * (ScoredResult in AnaliseEntities) and alternative lines (AlterResult in AlterEntities). The
 * constructor builds one insertion adapter per table and a shared delete statement, all on the
 * same RoomDatabase, and each insert and delete method wraps its statement in a transaction of its
 * own. getAnalise and getAlter read one game's rows once. observeAnaliseWithAlter joins both
 * tables into AnalysisData rows and emits them again whenever either table changes. Entity getters
 * fill columns by position and the read methods use the matching setters, so both sides must
 * change together.
 */
package cab.shashki.app.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;

import cab.shashki.app.db.game.AlterResult;
import cab.shashki.app.db.game.AnalysisData;
import cab.shashki.app.db.game.ScoredResult;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AnaliseDaoImpl implements AnaliseDao {
  // Database every statement runs on; it also owns the transactions that each write opens.
  private final RoomDatabase database;

  // Compiles the AnaliseEntities insert once and reuses it for every insertAnalise call.
  private final EntityInsertionAdapter<ScoredResult> analiseInsertAdapter;

  private final EntityInsertionAdapter<AlterResult> alterInsertAdapter;

  // Reusable DELETE for one game's alternatives at one move number; it is acquired, bound and
  // released on each call.
  private final SharedSQLiteStatement alterDeleteStatement;

  public AnaliseDaoImpl(final RoomDatabase database) {
    this.database = database;
    this.analiseInsertAdapter = new EntityInsertionAdapter<ScoredResult>(database) {
      @Override
      public String createQuery() {
        // With INSERT OR REPLACE, a row that clashes on a unique key of AnaliseEntities deletes
        // the old row and takes its place, so storing a result under an existing key overwrites it
        // instead of failing.
        return "INSERT OR REPLACE INTO `AnaliseEntities` (`game`,`n`,`after`,`score`,`depth`,`time`,`pv`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final ScoredResult entity) {
        // Placeholders follow the column list: game gets getScore(), n gets getStartDepth(), after
        // gets getNodes() and score gets getValue(); getAnalise reads them back through the
        // matching setters, so edit both together.
        statement.bindLong(1, entity.getScore());
        statement.bindLong(2, entity.getStartDepth());
        statement.bindLong(3, entity.getNodes());
        statement.bindLong(4, entity.getValue());
        statement.bindLong(5, entity.getDepth());
        // time is the only real-valued column, so bindDouble keeps its fraction.
        statement.bindDouble(6, entity.getTime());
        // A null pv binds SQL NULL, and getAnalise turns that NULL back into null.
        if (entity.getPv() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getPv());
        }
      }
    };
    this.alterInsertAdapter = new EntityInsertionAdapter<AlterResult>(database) {
      @Override
      public String createQuery() {
        // Same replace-on-conflict rule as for AnaliseEntities, here over nine columns.
        return "INSERT OR REPLACE INTO `AlterEntities` (`game`,`n`,`after`,`alternative`,`alter_after`,`score`,`depth`,`time`,`pv`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final AlterResult entity) {
        // game gets getPly(), n gets getFrom(), after gets getMark(), alternative gets
        // getAlterText(), alter_after gets getEnd() and score gets getValue(); getAlter restores
        // each column through the matching setter.
        statement.bindLong(1, entity.getPly());
        statement.bindLong(2, entity.getFrom());
        statement.bindLong(3, entity.getMark());
        if (entity.getAlterText() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getAlterText());
        }
        statement.bindLong(5, entity.getEnd());
        statement.bindLong(6, entity.getValue());
        statement.bindLong(7, entity.getDepth());
        statement.bindDouble(8, entity.getTime());
        if (entity.getPv() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getPv());
        }
      }
    };
    this.alterDeleteStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Both game and n must match, so the game's other move numbers keep their alternatives.
        final String _query = "DELETE FROM AlterEntities WHERE game = ? AND n = ?";
        return _query;
      }
    };
  }

  // No type converters are needed, because every column maps to an int, a double or a String.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insertAnalise(final ScoredResult result) {
    // Room's guard against calling this blocking method from inside a suspending transaction.
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    // The row is committed only if setTransactionSuccessful is reached; an exception from the
    // insert skips it, and endTransaction then rolls back.
    try {
      this.analiseInsertAdapter.insert(result);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void deleteAlter(final int game, final int n) {
    this.database.assertNotSuspendingTransaction();
    // The shared statement is taken and bound before the transaction opens; the finally block ends
    // the transaction first and then returns the statement to the pool, even when the delete
    // throws.
    final SupportSQLiteStatement _stmt = this.alterDeleteStatement.acquire();
    _stmt.bindLong(1, game);
    _stmt.bindLong(2, n);
    this.database.beginTransaction();
    try {
      // A game and move pair with no stored rows deletes nothing and still commits.
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.alterDeleteStatement.release(_stmt);
    }
  }

  @Override
  public List<ScoredResult> getAnalise(final int game) {
    final String _sql = "SELECT * FROM AnaliseEntities WHERE game = ?";
    // Pooled query object with one argument slot; it is released in the finally block after the
    // cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, game);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);
    try {
      // Column indexes are looked up by name once; a missing column throws here, before any row is
      // read.
      final int _cursorIndexOfGame = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "game");
      final int _cursorIndexOfN = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "n");
      final int _cursorIndexOfAfter = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "after");
      final int _cursorIndexOfScore = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "score");
      final int _cursorIndexOfDepth = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "depth");
      final int _cursorIndexOfTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfPv = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "pv");
      // Sized from the row count; a game with no rows gives an empty list, never null.
      final List<ScoredResult> _result = new ArrayList<ScoredResult>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ScoredResult _item;
        _item = new ScoredResult();
        final int _tmpGame;
        _tmpGame = _cursor.getInt(_cursorIndexOfGame);
        // Column game goes into setScore and n into setStartDepth, mirroring the insert binding.
        _item.setScore(_tmpGame);
        final int _tmpN;
        _tmpN = _cursor.getInt(_cursorIndexOfN);
        _item.setStartDepth(_tmpN);
        final int _tmpAfter;
        _tmpAfter = _cursor.getInt(_cursorIndexOfAfter);
        _item.setNodes(_tmpAfter);
        final int _tmpScore;
        _tmpScore = _cursor.getInt(_cursorIndexOfScore);
        _item.setValue(_tmpScore);
        final int _tmpDepth;
        _tmpDepth = _cursor.getInt(_cursorIndexOfDepth);
        _item.setDepth(_tmpDepth);
        final double _tmpTime;
        _tmpTime = _cursor.getDouble(_cursorIndexOfTime);
        _item.setTime(_tmpTime);
        final String _tmpPv;
        // A stored NULL pv comes back as null.
        if (_cursor.isNull(_cursorIndexOfPv)) {
          _tmpPv = null;
        } else {
          _tmpPv = _cursor.getString(_cursorIndexOfPv);
        }
        _item.setPv(_tmpPv);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<AlterResult> getAlter(final int game) {
    final String _sql = "SELECT * FROM AlterEntities WHERE game = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, game);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfGame = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "game");
      final int _cursorIndexOfN = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "n");
      final int _cursorIndexOfAfter = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "after");
      final int _cursorIndexOfAlternative = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "alternative");
      final int _cursorIndexOfAlterAfter = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "alter_after");
      final int _cursorIndexOfScore = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "score");
      final int _cursorIndexOfDepth = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "depth");
      final int _cursorIndexOfTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfPv = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "pv");
      // Every alternative of the game is returned, across all move numbers, and the list is empty
      // when there are none.
      final List<AlterResult> _result = new ArrayList<AlterResult>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AlterResult _item;
        _item = new AlterResult();
        final int _tmpGame;
        _tmpGame = _cursor.getInt(_cursorIndexOfGame);
        // Each column returns to the setter whose getter filled it on insert: game to setPly, n to
        // setFrom, after to setMark, alternative to setAlterText and alter_after to setEnd.
        _item.setPly(_tmpGame);
        final int _tmpN;
        _tmpN = _cursor.getInt(_cursorIndexOfN);
        _item.setFrom(_tmpN);
        final int _tmpAfter;
        _tmpAfter = _cursor.getInt(_cursorIndexOfAfter);
        _item.setMark(_tmpAfter);
        final String _tmpAlternative;
        if (_cursor.isNull(_cursorIndexOfAlternative)) {
          _tmpAlternative = null;
        } else {
          _tmpAlternative = _cursor.getString(_cursorIndexOfAlternative);
        }
        _item.setAlterText(_tmpAlternative);
        final int _tmpAlter_after;
        _tmpAlter_after = _cursor.getInt(_cursorIndexOfAlterAfter);
        _item.setEnd(_tmpAlter_after);
        final int _tmpScore;
        _tmpScore = _cursor.getInt(_cursorIndexOfScore);
        _item.setValue(_tmpScore);
        final int _tmpDepth;
        _tmpDepth = _cursor.getInt(_cursorIndexOfDepth);
        _item.setDepth(_tmpDepth);
        final double _tmpTime;
        _tmpTime = _cursor.getDouble(_cursorIndexOfTime);
        _item.setTime(_tmpTime);
        final String _tmpPv;
        if (_cursor.isNull(_cursorIndexOfPv)) {
          _tmpPv = null;
        } else {
          _tmpPv = _cursor.getString(_cursorIndexOfPv);
        }
        _item.setPv(_tmpPv);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insertAlter(final AlterResult result) {
    this.database.assertNotSuspendingTransaction();
    // Same single-row transaction as insertAnalise, applied to AlterEntities.
    this.database.beginTransaction();
    try {
      this.alterInsertAdapter.insert(result);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public io.reactivex.Flowable<List<AnalysisData>> observeAnaliseWithAlter(final int game) {
    // The four constant zero columns fill AnalysisData fields that this query does not compute.
    // The game filter on AlterEntities sits in the ON clause rather than in WHERE, so an analysed
    // move with no stored alternative still gives one row, with NULL best, alterAfter, alterScore
    // and alterDepth. Each matching alternative at the same n adds one row.
    final String _sql = "\n"
        + "        SELECT 0 as `total`, 0 as `afterScore`, 0 as `afterDepth`, 0 as `totalBest`,\n"
        + "            AnaliseEntities.`depth` as `depth`, AnaliseEntities.`n` as `n`,\n"
        + "            AnaliseEntities.`after` as `after`, AnaliseEntities.`score` as `pre`,\n"
        + "                `alternative` as `best`, AlterEntities.`alter_after` as `alterAfter`,\n"
        + "                AlterEntities.`score` as `alterScore`, AlterEntities.`depth` as `alterDepth`\n"
        + "        FROM AnaliseEntities\n"
        + "            LEFT JOIN AlterEntities ON AnaliseEntities.n = AlterEntities.n AND AlterEntities.game = ?\n"
        + "         WHERE AnaliseEntities.game = ?\n"
        + "        ";
    // Two slots, both bound to the same game: the first for the join condition and the second for
    // the WHERE clause.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, game);
    _argIndex = 2;
    _statement.bindLong(_argIndex, game);
    // Room runs call() again and emits a fresh list whenever AnaliseEntities or AlterEntities is
    // invalidated; false means the query is not wrapped in a transaction.
    return RxRoom.createFlowable(database, false, new String[] {"AnaliseEntities", "AlterEntities"}, new Callable<List<AnalysisData>>() {
      @Override
      public List<AnalysisData> call() {
        // The same bound statement is reused on every run, so it is not released here.
        final Cursor _cursor = androidx.room.util.DBUtil.query(AnaliseDaoImpl.this.database, _statement, false, null);
        try {
          final int _cursorIndexOfTotal = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "total");
          final int _cursorIndexOfAfterScore = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "afterScore");
          final int _cursorIndexOfAfterDepth = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "afterDepth");
          final int _cursorIndexOfTotalBest = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "totalBest");
          final int _cursorIndexOfDepth = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "depth");
          final int _cursorIndexOfN = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "n");
          final int _cursorIndexOfAfter = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "after");
          final int _cursorIndexOfPre = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "pre");
          final int _cursorIndexOfBest = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "best");
          final int _cursorIndexOfAlterAfter = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "alterAfter");
          final int _cursorIndexOfAlterScore = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "alterScore");
          final int _cursorIndexOfAlterDepth = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "alterDepth");
          final List<AnalysisData> _result = new ArrayList<AnalysisData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            int _tmpTotal;
            _tmpTotal = _cursor.getInt(_cursorIndexOfTotal);
            int _tmpAfterScore;
            _tmpAfterScore = _cursor.getInt(_cursorIndexOfAfterScore);
            int _tmpAfterDepth;
            _tmpAfterDepth = _cursor.getInt(_cursorIndexOfAfterDepth);
            int _tmpTotalBest;
            _tmpTotalBest = _cursor.getInt(_cursorIndexOfTotalBest);
            int _tmpDepth;
            _tmpDepth = _cursor.getInt(_cursorIndexOfDepth);
            int _tmpN;
            _tmpN = _cursor.getInt(_cursorIndexOfN);
            int _tmpAfter;
            _tmpAfter = _cursor.getInt(_cursorIndexOfAfter);
            int _tmpPre;
            _tmpPre = _cursor.getInt(_cursorIndexOfPre);
            String _tmpBest;
            if (_cursor.isNull(_cursorIndexOfBest)) {
              _tmpBest = null;
            } else {
              _tmpBest = _cursor.getString(_cursorIndexOfBest);
            }
            // Alternative fields are boxed Integers so that a joined row without a match carries
            // null, not 0; for example, move n = 5 analysed with no alternative gives alterScore
            // null.
            Integer _tmpAlterAfter;
            if (_cursor.isNull(_cursorIndexOfAlterAfter)) {
              _tmpAlterAfter = null;
            } else {
              _tmpAlterAfter = _cursor.getInt(_cursorIndexOfAlterAfter);
            }
            Integer _tmpAlterScore;
            if (_cursor.isNull(_cursorIndexOfAlterScore)) {
              _tmpAlterScore = null;
            } else {
              _tmpAlterScore = _cursor.getInt(_cursorIndexOfAlterScore);
            }
            Integer _tmpAlterDepth;
            if (_cursor.isNull(_cursorIndexOfAlterDepth)) {
              _tmpAlterDepth = null;
            } else {
              _tmpAlterDepth = _cursor.getInt(_cursorIndexOfAlterDepth);
            }
            // Arguments follow the constructor's order, which puts afterDepth before afterScore,
            // unlike the select list.
            final AnalysisData _item = new AnalysisData(_tmpTotal,_tmpAfterDepth,_tmpAfterScore,_tmpTotalBest,_tmpDepth,_tmpN,_tmpAfter,_tmpPre,_tmpBest,_tmpAlterAfter,_tmpAlterScore,_tmpAlterDepth);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}

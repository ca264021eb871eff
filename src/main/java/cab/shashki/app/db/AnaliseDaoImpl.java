package cab.shashki.app.db;

import android.database.Cursor;

import androidx.room.e0;
import androidx.room.q0;
import androidx.room.t0;
import androidx.room.u0;
import androidx.room.x0;

import cab.shashki.app.db.game.AlterResult;
import cab.shashki.app.db.game.AnalysisData;
import cab.shashki.app.db.game.ScoredResult;

import e.r.a.f_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Reads and writes analysis rows in AnaliseEntities and alternative-move rows in AlterEntities for
 * a game. Rows are selected by game, and alternatives are deleted by game and n.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AnaliseDaoImpl implements AnaliseDao {
  private final q0 database;

  private final e0<ScoredResult> analiseInsertAdapter;

  private final e0<AlterResult> alterInsertAdapter;

  private final x0 alterDeleteStatement;

  public AnaliseDaoImpl(final q0 database) {
    this.database = database;
    this.analiseInsertAdapter = new e0<ScoredResult>(database) {
      @Override
      public String d() {
        // INSERT OR REPLACE makes a row that clashes with an existing one on a unique key replace
        // it instead of failing. The placeholder order here fixes the indexes used in g() below,
        // from game=1 to pv=7.
        return "INSERT OR REPLACE INTO `AnaliseEntities` (`game`,`n`,`after`,`score`,`depth`,`time`,`pv`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void g(final f_2 statement, final ScoredResult entity) {
        // Indexes 1 to 7 follow the column list in d(). Reordering only one of the two would put
        // values into the wrong columns.
        statement.a0(1, entity.getGame());
        statement.a0(2, entity.getN());
        statement.a0(3, entity.getAfter());
        statement.a0(4, entity.getScore());
        statement.a0(5, entity.getDepth());
        statement.E(6, entity.getTime());
        // pv is the only nullable field in this row and takes the separate B(7) branch.
        if (entity.getPv() == null) {
          statement.B(7);
        } else {
          statement.q(7, entity.getPv());
        }
      }
    };
    this.alterInsertAdapter = new e0<AlterResult>(database) {
      @Override
      public String d() {
        // alternative and pv are the nullable columns. Indexes 1 to 9 follow this column list.
        return "INSERT OR REPLACE INTO `AlterEntities` (`game`,`n`,`after`,`alternative`,`alter_after`,`score`,`depth`,`time`,`pv`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void g(final f_2 statement, final AlterResult entity) {
        statement.a0(1, entity.getGame());
        statement.a0(2, entity.getN());
        statement.a0(3, entity.getAfter());
        if (entity.getAlternative() == null) {
          statement.B(4);
        } else {
          statement.q(4, entity.getAlternative());
        }
        statement.a0(5, entity.getAlterAfter());
        statement.a0(6, entity.getScore());
        statement.a0(7, entity.getDepth());
        statement.E(8, entity.getTime());
        if (entity.getPv() == null) {
          statement.B(9);
        } else {
          statement.q(9, entity.getPv());
        }
      }
    };
    this.alterDeleteStatement = new x0(database) {
      @Override
      public String d() {
        // Removes every alternative for one n of one game. A pair with no rows deletes nothing.
        final String _query = "DELETE FROM AlterEntities WHERE game = ? AND n = ?";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insertAnalise(final ScoredResult result) {
    // b() comes before c(). g() sits in finally, so it runs whether h() succeeds or throws, and
    // A() is reached only on success.
    this.database.b();
    this.database.c();
    try {
      this.analiseInsertAdapter.h(result);
      this.database.A();
    } finally {
      this.database.g();
    }
  }

  @Override
  public void deleteAlter(final int game, final int n) {
    this.database.b();
    // The statement is taken before c() and handed back through f() in finally, after g(), so it
    // is returned even when u() throws.
    final f_2 _stmt = this.alterDeleteStatement.a();
    _stmt.a0(1, game);
    _stmt.a0(2, n);
    this.database.c();
    try {
      _stmt.u();
      this.database.A();
    } finally {
      this.database.g();
      this.alterDeleteStatement.f(_stmt);
    }
  }

  @Override
  public List<ScoredResult> getAnalise(final int game) {
    // Columns are looked up by name, so the column order of SELECT * does not matter. A game with
    // no rows gives an empty list, never null.
    final String _sql = "SELECT * FROM AnaliseEntities WHERE game = ?";
    final t0 _statement = t0.j(_sql, 1);
    int _argIndex = 1;
    _statement.a0(_argIndex, game);
    this.database.b();
    final Cursor _cursor = androidx.room.a1.c.b(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfGame = androidx.room.a1.b.e(_cursor, "game");
      final int _cursorIndexOfN = androidx.room.a1.b.e(_cursor, "n");
      final int _cursorIndexOfAfter = androidx.room.a1.b.e(_cursor, "after");
      final int _cursorIndexOfScore = androidx.room.a1.b.e(_cursor, "score");
      final int _cursorIndexOfDepth = androidx.room.a1.b.e(_cursor, "depth");
      final int _cursorIndexOfTime = androidx.room.a1.b.e(_cursor, "time");
      final int _cursorIndexOfPv = androidx.room.a1.b.e(_cursor, "pv");
      final List<ScoredResult> _result = new ArrayList<ScoredResult>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ScoredResult _item;
        _item = new ScoredResult();
        final int _tmpGame;
        _tmpGame = _cursor.getInt(_cursorIndexOfGame);
        _item.setGame(_tmpGame);
        final int _tmpN;
        _tmpN = _cursor.getInt(_cursorIndexOfN);
        _item.setN(_tmpN);
        final int _tmpAfter;
        _tmpAfter = _cursor.getInt(_cursorIndexOfAfter);
        _item.setAfter(_tmpAfter);
        final int _tmpScore;
        _tmpScore = _cursor.getInt(_cursorIndexOfScore);
        _item.setScore(_tmpScore);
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
      // The cursor and the statement are released on both normal return and exception.
      _cursor.close();
      _statement.D();
    }
  }

  @Override
  public List<AlterResult> getAlter(final int game) {
    // Same mapping as getAnalise, plus the nullable alternative and the alter_after column.
    final String _sql = "SELECT * FROM AlterEntities WHERE game = ?";
    final t0 _statement = t0.j(_sql, 1);
    int _argIndex = 1;
    _statement.a0(_argIndex, game);
    this.database.b();
    final Cursor _cursor = androidx.room.a1.c.b(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfGame = androidx.room.a1.b.e(_cursor, "game");
      final int _cursorIndexOfN = androidx.room.a1.b.e(_cursor, "n");
      final int _cursorIndexOfAfter = androidx.room.a1.b.e(_cursor, "after");
      final int _cursorIndexOfAlternative = androidx.room.a1.b.e(_cursor, "alternative");
      final int _cursorIndexOfAlterAfter = androidx.room.a1.b.e(_cursor, "alter_after");
      final int _cursorIndexOfScore = androidx.room.a1.b.e(_cursor, "score");
      final int _cursorIndexOfDepth = androidx.room.a1.b.e(_cursor, "depth");
      final int _cursorIndexOfTime = androidx.room.a1.b.e(_cursor, "time");
      final int _cursorIndexOfPv = androidx.room.a1.b.e(_cursor, "pv");
      final List<AlterResult> _result = new ArrayList<AlterResult>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AlterResult _item;
        _item = new AlterResult();
        final int _tmpGame;
        _tmpGame = _cursor.getInt(_cursorIndexOfGame);
        _item.setGame(_tmpGame);
        final int _tmpN;
        _tmpN = _cursor.getInt(_cursorIndexOfN);
        _item.setN(_tmpN);
        final int _tmpAfter;
        _tmpAfter = _cursor.getInt(_cursorIndexOfAfter);
        _item.setAfter(_tmpAfter);
        final String _tmpAlternative;
        if (_cursor.isNull(_cursorIndexOfAlternative)) {
          _tmpAlternative = null;
        } else {
          _tmpAlternative = _cursor.getString(_cursorIndexOfAlternative);
        }
        _item.setAlternative(_tmpAlternative);
        final int _tmpAlter_after;
        _tmpAlter_after = _cursor.getInt(_cursorIndexOfAlterAfter);
        _item.setAlterAfter(_tmpAlter_after);
        final int _tmpScore;
        _tmpScore = _cursor.getInt(_cursorIndexOfScore);
        _item.setScore(_tmpScore);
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
      _statement.D();
    }
  }

  @Override
  public void insertAlter(final AlterResult result) {
    // Same ordering as insertAnalise: A() runs only on success, and g() runs always.
    this.database.b();
    this.database.c();
    try {
      this.alterInsertAdapter.h(result);
      this.database.A();
    } finally {
      this.database.g();
    }
  }

  @Override
  public h.a.f_2<List<AnalysisData>> observeAnaliseWithAlter(final int game) {
    // LEFT JOIN keeps every analysis row of the game. Where no alternative matches, best,
    // alterAfter, alterScore and alterDepth are NULL. The game test for AlterEntities sits in ON
    // rather than WHERE, because in WHERE it would drop those unmatched rows. An n with several
    // alternatives yields one row per alternative. total, afterScore, afterDepth and totalBest are
    // always 0 from this query.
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
    // Two placeholders, both bound to the same game: the first is in the ON clause, the second in
    // WHERE.
    final t0 _statement = t0.j(_sql, 2);
    int _argIndex = 1;
    _statement.a0(_argIndex, game);
    _argIndex = 2;
    _statement.a0(_argIndex, game);
    // Lists the two tables the query reads. Keep this list in step with FROM and JOIN.
    return u0.a(database, false, new String[] {"AnaliseEntities", "AlterEntities"}, new Callable<List<AnalysisData>>() {
      @Override
      public List<AnalysisData> call() {
        final Cursor _cursor = androidx.room.a1.c.b(AnaliseDaoImpl.this.database, _statement, false, null);
        try {
          final int _cursorIndexOfTotal = androidx.room.a1.b.e(_cursor, "total");
          final int _cursorIndexOfAfterScore = androidx.room.a1.b.e(_cursor, "afterScore");
          final int _cursorIndexOfAfterDepth = androidx.room.a1.b.e(_cursor, "afterDepth");
          final int _cursorIndexOfTotalBest = androidx.room.a1.b.e(_cursor, "totalBest");
          final int _cursorIndexOfDepth = androidx.room.a1.b.e(_cursor, "depth");
          final int _cursorIndexOfN = androidx.room.a1.b.e(_cursor, "n");
          final int _cursorIndexOfAfter = androidx.room.a1.b.e(_cursor, "after");
          final int _cursorIndexOfPre = androidx.room.a1.b.e(_cursor, "pre");
          final int _cursorIndexOfBest = androidx.room.a1.b.e(_cursor, "best");
          final int _cursorIndexOfAlterAfter = androidx.room.a1.b.e(_cursor, "alterAfter");
          final int _cursorIndexOfAlterScore = androidx.room.a1.b.e(_cursor, "alterScore");
          final int _cursorIndexOfAlterDepth = androidx.room.a1.b.e(_cursor, "alterDepth");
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
            // isNull is checked first so that a missing alternative stays null rather than
            // becoming a number.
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
            // The constructor order is not the column order: afterDepth comes before afterScore.
            final AnalysisData _item = new AnalysisData(_tmpTotal,_tmpAfterDepth,_tmpAfterScore,_tmpTotalBest,_tmpDepth,_tmpN,_tmpAfter,_tmpPre,_tmpBest,_tmpAlterAfter,_tmpAlterScore,_tmpAlterDepth);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // call() may run many times with the same _statement, so D() is left to finalize instead of
      // each call's finally.
      @Override
      protected void finalize() {
        _statement.D();
      }
    });
  }
}

/*
 * Stores POI versions in last_update. Each saveVersion appends a row with an auto-assigned id and
 * writes the version into the timestamp column. getVersion reads the largest value of that column,
 * so the newest save only wins if its version is the highest. saveVersion runs the shared insert
 * inside a transaction, and getVersion runs a one-off query.
 */
package app.storage.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

/**
 * Keeps the POI versions in last_update. Each save adds a row with a new last_update_id.
 */
@SuppressWarnings("unchecked")
public final class LastUpdateDaoImpl implements LastUpdateDao {
  private final RoomDatabase __db;

  /**
   * Compiled once and reused. acquire and release bracket each use, so concurrent callers do not
   * bind into the same statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfSaveVersion;

  public LastUpdateDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__preparedStmtOfSaveVersion = new SharedSQLiteStatement(__db) {
      @Override
      protected String createQuery() {
        // A NULL key makes SQLite pick the next last_update_id.
        return "INSERT INTO last_update (last_update_id, timestamp) VALUES (NULL, ?)";
      }
    };
  }

  @Override
  public void saveVersion(final Integer version) {
    // Fails fast when called from a suspending transaction, where this blocking database call is
    // not allowed.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSaveVersion.acquire();
    int _argIndex = 1;
    if (version == null) {
      _stmt.bindNull(_argIndex);
    } else {
      // The version goes into the timestamp column, which is the same column getVersion takes the
      // maximum of.
      _stmt.bindLong(_argIndex, version);
    }
    try {
      // The statement is bound before the transaction starts. The inner finally ends the
      // transaction even when the insert throws, and the outer one always hands the statement
      // back.
      __db.beginTransaction();
      try {
        _stmt.executeInsert();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfSaveVersion.release(_stmt);
    }
  }

  @Override
  public Integer getVersion() {
    // Example: after saving 3, then 5, then 4, this returns 5, not the last saved 4.
    final String _sql = "SELECT MAX(timestamp) FROM last_update";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Integer _result;
      // MAX over an empty table gives one row holding NULL.
      if(_cursor.moveToFirst() && !_cursor.isNull(0)) {
        // Read as an int, so values beyond the int range would not come back intact.
        _result = _cursor.getInt(0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The columns bind as plain longs and strings, so no type converters are needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

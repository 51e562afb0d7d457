/*
 * Room data-access code for the mach_basic_lte_drivers table, mapping a CodedLabel's code to the
 * version column, its label to drivers and its timestamp to timestamp. insert writes one row
 * inside its own transaction. getLatest reads the row with the highest timestamp back into a new
 * CodedLabel.
 */
package mach.storage;

import android.database.Cursor;

import app.model.CodedLabel;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MachBasicLteDriversDaoImpl implements MachBasicLteDriversDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<CodedLabel> __insertionAdapterOfCodedLabel;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public MachBasicLteDriversDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE means a row that conflicts on the table's primary or unique key replaces
    // the old row instead of raising an error.
    this.__insertionAdapterOfCodedLabel = new EntityInsertionAdapter<CodedLabel>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `mach_basic_lte_drivers` (`version`,`drivers`,`timestamp`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, CodedLabel value) {
        if (value.getCode() == null) {
          stmt.bindNull(1);
        }
        else {
          stmt.bindLong(1, value.getCode());
        }
        if (value.getLabel() == null) {
          stmt.bindNull(2);
        }
        else {
          stmt.bindString(2, value.getLabel());
        }
        stmt.bindLong(3, value.getTimestamp());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      protected String createQuery() {
        final String _query = "DELETE FROM mach_basic_lte_drivers;";
        return _query;
      }
    };
  }

  // The list is empty because the columns map directly to integer, string and long values.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final CodedLabel codedLabel) {
    // Room's guard against running this blocking call inside a suspending transaction. The begin,
    // success and end sequence commits only when the adapter returns normally, and endTransaction
    // in finally rolls back otherwise.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfCodedLabel.insert(codedLabel);
      __db.setTransactionSuccessful();
    }
    finally {
      __db.endTransaction();
    }
  }

  @Override
  public CodedLabel getLatest() {
    // Rows tied on the highest timestamp come back in no defined order, so any one of them may be
    // returned. An empty table gives null.
    final String _sql = "SELECT * FROM mach_basic_lte_drivers ORDER BY timestamp DESC LIMIT 1;";
    // The query takes zero bind arguments, and the pooled statement is handed back by release in
    // the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Looking columns up by name throws if the table lacks one, rather than reading from a wrong
      // index.
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "drivers");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final CodedLabel _result;
      if (_cursor.moveToFirst()) {
        final Integer _tmpCode;
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _tmpCode = null;
        }
        else {
          _tmpCode = _cursor.getInt(_cursorIndexOfCode);
        }
        final String _tmpLabel;
        if (_cursor.isNull(_cursorIndexOfLabel)) {
          _tmpLabel = null;
        }
        else {
          _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
        }
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _result = new CodedLabel(_tmpCode,_tmpLabel,_tmpTimestamp);
      }
      else {
        _result = null;
      }
      return _result;
    }
    finally {
      _cursor.close();
      _statement.release();
    }
  }
}

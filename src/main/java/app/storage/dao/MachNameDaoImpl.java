/*
 * Maps MachName records onto stored_mach_names. insert uses an INSERT OR REPLACE adapter inside a
 * transaction, binding machId and name with nulls passed through. get reads at most one row for a
 * machId and rebuilds the record from its columns. The adapter's column order and get's column
 * lookups must stay in step when the table changes.
 */
package app.storage.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.model.MachName;

import java.util.Collections;
import java.util.List;

/**
 * Keeps MachName records in stored_mach_names, one row per machId.
 */
@SuppressWarnings("unchecked")
public final class MachNameDaoImpl implements MachNameDao {
  private final RoomDatabase __db;

  /**
   * Built once in the constructor. It holds the compiled insert and binds each MachName into it.
   */
  private final EntityInsertionAdapter<MachName> __insertionAdapterOfMachName;

  public MachNameDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMachName = new EntityInsertionAdapter<MachName>(__db) {
      @Override
      protected String createQuery() {
        // On a key conflict, OR REPLACE deletes the old row and inserts this one instead of
        // failing. This is how a second insert for a stored machId replaces its name.
        return "INSERT OR REPLACE INTO `stored_mach_names` (`machId`,`name`) VALUES (?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, MachName value) {
        // A null field binds SQL NULL, because a null string cannot be bound directly.
        if (value.getMachId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMachId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
      }
    };
  }

  @Override
  public void insert(final MachName machName) {
    __db.assertNotSuspendingTransaction();
    // The transaction is committed only when setTransactionSuccessful runs. If insert throws,
    // endTransaction rolls it back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfMachName.insert(machName);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public MachName get(final String machId) {
    // The query itself is not limited to one row, but only the first row is read below.
    final String _sql = "SELECT * FROM stored_mach_names WHERE machId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null machId binds NULL. Since = never matches NULL, the query then returns no row and get
    // returns null.
    if (machId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, machId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so this throws if the table lacks either column rather than
      // reading the wrong one.
      final int _cursorIndexOfMachId = CursorUtil.getColumnIndexOrThrow(_cursor, "machId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final MachName _result;
      // No row means no stored name, and the method returns null.
      if(_cursor.moveToFirst()) {
        final String _tmpMachId;
        if (_cursor.isNull(_cursorIndexOfMachId)) {
          _tmpMachId = null;
        } else {
          _tmpMachId = _cursor.getString(_cursorIndexOfMachId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _result = new MachName(_tmpMachId,_tmpName);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // The cursor is closed and the pooled query released even when reading throws.
      _statement.release();
    }
  }

  /**
   * Both columns are strings, so no type converters are needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

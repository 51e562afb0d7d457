/*
 * Persists DeviceInfo values in the stored_mach_config table through Room: save inserts or
 * replaces a row, findByMachId reads one back, and clear empties the table. The getters getName,
 * getAddress and getType are stored in the machId, machConfig and deviceConfig columns. A read
 * passes those three columns back to the DeviceInfo constructor in the same order. Each write runs
 * in its own transaction on the shared database.
 */
package app.storage.dao;

import android.database.Cursor;

import app.model.DeviceInfo;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.EntityInsertionAdapter;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class StoredMachConfigDaoImpl implements StoredMachConfigDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DeviceInfo> __insertionAdapterOfDeviceInfo;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public StoredMachConfigDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDeviceInfo = new EntityInsertionAdapter<DeviceInfo>(__db) {
      @Override
      protected String createQuery() {
        // OR REPLACE means a row that conflicts on a key or unique constraint of the table is
        // replaced instead of making save fail.
        return "INSERT OR REPLACE INTO `stored_mach_config` (`machId`,`machConfig`,`deviceConfig`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, DeviceInfo value) {
        // getName fills machId, getAddress fills machConfig and getType fills deviceConfig; null
        // values go to bindNull.
        if (value.getName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getName());
        }
        if (value.getAddress() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAddress());
        }
        if (value.getType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getType());
        }
      }
    };
    // One compiled DELETE is shared across calls to clear; acquire hands out the cached statement
    // and release must give it back.
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      protected String createQuery() {
        final String _query = "DELETE FROM stored_mach_config";
        return _query;
      }
    };
  }

  @Override
  public void save(final DeviceInfo deviceInfo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDeviceInfo.insert(deviceInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public DeviceInfo findByMachId(final String machId) {
    final String _sql = "SELECT * FROM stored_mach_config WHERE machId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null machId binds NULL, and = NULL never matches, so the method then returns null.
    if (machId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, machId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfMachId = CursorUtil.getColumnIndexOrThrow(_cursor, "machId");
      final int _cursorIndexOfMachConfig = CursorUtil.getColumnIndexOrThrow(_cursor, "machConfig");
      final int _cursorIndexOfDeviceConfig = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceConfig");
      final DeviceInfo _result;
      // Only the first matching row is used; with no row the result is null.
      if(_cursor.moveToFirst()) {
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfMachId)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfMachId);
        }
        final String _tmpAddress;
        if (_cursor.isNull(_cursorIndexOfMachConfig)) {
          _tmpAddress = null;
        } else {
          _tmpAddress = _cursor.getString(_cursorIndexOfMachConfig);
        }
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfDeviceConfig)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfDeviceConfig);
        }
        _result = new DeviceInfo(_tmpName,_tmpAddress,_tmpType);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in the outer finally, so it
    // goes back to the shared statement even if the delete or the commit throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    try {
      __db.beginTransaction();
      try {
        // Removes every row of the table; the affected-row count it returns is not used.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfClear.release(_stmt);
    }
  }

  /**
   * No converters are needed, since all three columns hold plain strings.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

/*
 * Room DAO that stores DeviceInfo2 rows in stored_mach_info, keyed by machId. Insert, update and
 * delete each compile their statement once in the constructor and run it inside a transaction
 * opened on the calling thread. getByKey runs a fresh pooled query and builds a DeviceInfo2 from
 * the first row. Insert and update both fill columns 1 to 5 through bindEntity, so the column
 * order of their SQL and the slot numbers there must stay in step. Insert replaces a clashing row,
 * update aborts on a clash, and both deletes match by machId alone.
 */
package app.storage.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.model.DeviceInfo2;

import java.util.Collections;
import java.util.List;

/**
 * Keeps DeviceInfo2 records in stored_mach_info, one row per machId.
 */
@SuppressWarnings("unchecked")
public final class StoredEntityDaoImpl implements StoredEntityDao {
  /**
   * Every adapter and shared statement below is compiled against this database, and every write
   * method opens and ends its transaction on it.
   */
  private final RoomDatabase __db;

  /**
   * INSERT OR REPLACE, so inserting a machId that is already stored overwrites that row instead of
   * throwing.
   */
  private final EntityInsertionAdapter<DeviceInfo2> __insertionAdapterOfDeviceInfo2;

  private final EntityDeletionOrUpdateAdapter<DeviceInfo2> __deletionAdapterOfDeviceInfo2;

  private final EntityDeletionOrUpdateAdapter<DeviceInfo2> __updateAdapterOfDeviceInfo2;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByKey;

  public StoredEntityDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDeviceInfo2 = new EntityInsertionAdapter<DeviceInfo2>(__db) {
      @Override
      protected String createQuery() {
        // Column order here fixes the slots bindEntity fills: 1 machId, 2 currentVersion, 3
        // releaseType, 4 updateVersion, 5 stmId.
        return "INSERT OR REPLACE INTO `stored_mach_info` (`machId`,`currentVersion`,`releaseType`,`updateVersion`,`stmId`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, DeviceInfo2 value) {
        bindEntity(stmt, value);
      }
    };
    this.__deletionAdapterOfDeviceInfo2 = new EntityDeletionOrUpdateAdapter<DeviceInfo2>(__db) {
      @Override
      protected String createQuery() {
        return "DELETE FROM `stored_mach_info` WHERE `machId` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, DeviceInfo2 value) {
        // A null machId binds NULL, and in SQL "machId = NULL" is never true, so deleting such an
        // entity removes no row.
        if (value.getMachId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMachId());
        }
      }
    };
    this.__updateAdapterOfDeviceInfo2 = new EntityDeletionOrUpdateAdapter<DeviceInfo2>(__db) {
      @Override
      protected String createQuery() {
        // Slots 1 and 6 both take the entity's own machId, so an update can change the other
        // columns but never moves a row to a new key; a row with no matching machId is left as it
        // is.
        return "UPDATE OR ABORT `stored_mach_info` SET `machId` = ?,`currentVersion` = ?,`releaseType` = ?,`updateVersion` = ?,`stmId` = ? WHERE `machId` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, DeviceInfo2 value) {
        bindEntity(stmt, value);
        // Slot 6 is the WHERE machId, bound from the same value as slot 1.
        if (value.getMachId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMachId());
        }
      }
    };
    // Compiled once and reused across calls; every acquire must be paired with a release, which
    // deleteByKey does in its outer finally.
    this.__preparedStmtOfDeleteByKey = new SharedSQLiteStatement(__db) {
      @Override
      protected String createQuery() {
        return "DELETE FROM stored_mach_info WHERE machId = ?";
      }
    };
  }

  /**
   * Each nullable String becomes bindNull rather than bindString, since bindString does not take
   * null; the slots match the column lists of both the insert and the update SQL.
   */
  private static void bindEntity(SupportSQLiteStatement stmt, DeviceInfo2 value) {
    if (value.getMachId() == null) {
      stmt.bindNull(1);
    } else {
      stmt.bindString(1, value.getMachId());
    }
    if (value.getCurrentVersion() == null) {
      stmt.bindNull(2);
    } else {
      stmt.bindString(2, value.getCurrentVersion());
    }
    if (value.getReleaseType() == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindString(3, value.getReleaseType());
    }
    if (value.getUpdateVersion() == null) {
      stmt.bindNull(4);
    } else {
      stmt.bindString(4, value.getUpdateVersion());
    }
    if (value.getStmId() == null) {
      stmt.bindNull(5);
    } else {
      stmt.bindString(5, value.getStmId());
    }
  }

  @Override
  public void insert(final DeviceInfo2 entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If insert throws, setTransactionSuccessful is skipped and endTransaction in the finally
      // rolls the write back.
      __insertionAdapterOfDeviceInfo2.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final DeviceInfo2 entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the UPDATE for this one entity; a machId with no stored row updates nothing
      // and raises no error.
      __updateAdapterOfDeviceInfo2.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final DeviceInfo2 entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfDeviceInfo2.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByKey(final String key) {
    __db.assertNotSuspendingTransaction();
    // The statement is bound before the transaction opens; the outer finally returns it to the
    // shared slot even when executeUpdateDelete or the transaction throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByKey.acquire();
    int _argIndex = 1;
    if (key == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, key);
    }
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteByKey.release(_stmt);
    }
  }

  @Override
  public DeviceInfo2 getByKey(final String key) {
    final String _sql = "SELECT * FROM stored_mach_info WHERE machId = ?";
    // Takes a pooled query with one argument slot; it must be released after use, which the
    // finally below does after closing the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // getColumnIndexOrThrow throws if the table lacks one of these columns, so a schema change
      // fails here and not as a wrong read later.
      final int _cursorIndexOfMachId = CursorUtil.getColumnIndexOrThrow(_cursor, "machId");
      final int _cursorIndexOfCurrentVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "currentVersion");
      final int _cursorIndexOfReleaseType = CursorUtil.getColumnIndexOrThrow(_cursor, "releaseType");
      final int _cursorIndexOfUpdateVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "updateVersion");
      final int _cursorIndexOfStmId = CursorUtil.getColumnIndexOrThrow(_cursor, "stmId");
      final DeviceInfo2 _result;
      // Only the first row is read. No match gives null, and a null key binds NULL, which never
      // equals machId, so getByKey(null) also returns null.
      if(_cursor.moveToFirst()) {
        final String _tmpMachId;
        if (_cursor.isNull(_cursorIndexOfMachId)) {
          _tmpMachId = null;
        } else {
          _tmpMachId = _cursor.getString(_cursorIndexOfMachId);
        }
        final String _tmpCurrentVersion;
        if (_cursor.isNull(_cursorIndexOfCurrentVersion)) {
          _tmpCurrentVersion = null;
        } else {
          _tmpCurrentVersion = _cursor.getString(_cursorIndexOfCurrentVersion);
        }
        final String _tmpReleaseType;
        if (_cursor.isNull(_cursorIndexOfReleaseType)) {
          _tmpReleaseType = null;
        } else {
          _tmpReleaseType = _cursor.getString(_cursorIndexOfReleaseType);
        }
        final String _tmpUpdateVersion;
        if (_cursor.isNull(_cursorIndexOfUpdateVersion)) {
          _tmpUpdateVersion = null;
        } else {
          _tmpUpdateVersion = _cursor.getString(_cursorIndexOfUpdateVersion);
        }
        // The constructor takes four fields; stmId is not among them and is set afterwards through
        // setStmId.
        _result = new DeviceInfo2(_tmpMachId,_tmpCurrentVersion,_tmpReleaseType,_tmpUpdateVersion);
        final String _tmpStmId;
        if (_cursor.isNull(_cursorIndexOfStmId)) {
          _tmpStmId = null;
        } else {
          _tmpStmId = _cursor.getString(_cursorIndexOfStmId);
        }
        _result.setStmId(_tmpStmId);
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
   * Every column is a plain String, so no type converters are needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

/*
 * Room data-access code for the stored_device_values table, where each row holds a value string
 * addressed by a deviceId and valueId pair. insert writes a row inside its own transaction with
 * INSERT OR REPLACE. get runs a parameterised select on both ids and maps the first row into a new
 * StoredDeviceValue. Null fields and arguments are bound as SQL NULL.
 */
package mach.storage;

import android.database.Cursor;

import app.model.StoredDeviceValue;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class StoredDeviceValueDaoImpl implements StoredDeviceValueDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<StoredDeviceValue> __insertionAdapterOfStoredDeviceValue;

  private final EntityDeletionOrUpdateAdapter<StoredDeviceValue> __deletionAdapterOfStoredDeviceValue;

  public StoredDeviceValueDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // A row that conflicts on the table's primary or unique key replaces the existing row instead
    // of failing, so inserting again for that key overwrites the stored value.
    this.__insertionAdapterOfStoredDeviceValue = new EntityInsertionAdapter<StoredDeviceValue>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `stored_device_values` (`deviceId`,`valueId`,`value`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, StoredDeviceValue value) {
        if (value.getDeviceId() == null) {
          stmt.bindNull(1);
        }
        else {
          stmt.bindString(1, value.getDeviceId());
        }
        if (value.getValueId() == null) {
          stmt.bindNull(2);
        }
        else {
          stmt.bindString(2, value.getValueId());
        }
        if (value.getValue() == null) {
          stmt.bindNull(3);
        }
        else {
          stmt.bindString(3, value.getValue());
        }
      }
    };
    this.__deletionAdapterOfStoredDeviceValue = new EntityDeletionOrUpdateAdapter<StoredDeviceValue>(__db) {
      @Override
      protected String createQuery() {
        return "DELETE FROM `stored_device_values` WHERE `deviceId` = ? AND `valueId` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, StoredDeviceValue value) {
        if (value.getDeviceId() == null) {
          stmt.bindNull(1);
        }
        else {
          stmt.bindString(1, value.getDeviceId());
        }
        if (value.getValueId() == null) {
          stmt.bindNull(2);
        }
        else {
          stmt.bindString(2, value.getValueId());
        }
      }
    };
  }

  // The list is empty because every column is stored as plain text.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final StoredDeviceValue storedDeviceValue) {
    // Rejects use inside a suspending Room transaction. The insert commits only if
    // setTransactionSuccessful is reached, and endTransaction in finally rolls back when the
    // adapter throws.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfStoredDeviceValue.insert(storedDeviceValue);
      __db.setTransactionSuccessful();
    }
    finally {
      __db.endTransaction();
    }
  }

  @Override
  public StoredDeviceValue get(final String deviceId, final String valueId) {
    // Both ids are bound as parameters rather than joined into the SQL text. Because = NULL is
    // never true in SQL, a null deviceId or valueId finds no row, and the method returns null.
    final String _sql = "SELECT * FROM stored_device_values WHERE deviceId = ? AND valueId = ?";
    // Reserves two bind slots. The pooled query object returns to the pool through release in
    // finally, after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    }
    else {
      _statement.bindString(_argIndex, deviceId);
    }
    _argIndex = 2;
    if (valueId == null) {
      _statement.bindNull(_argIndex);
    }
    else {
      _statement.bindString(_argIndex, valueId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Looking columns up by name throws if the table is missing any of the three columns.
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfValueId = CursorUtil.getColumnIndexOrThrow(_cursor, "valueId");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final StoredDeviceValue _result;
      // Only the first row is read, and if several rows match the pair, the query does not define
      // which comes first. No match gives null.
      if (_cursor.moveToFirst()) {
        final String _tmpDeviceId;
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _tmpDeviceId = null;
        }
        else {
          _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
        }
        final String _tmpValueId;
        if (_cursor.isNull(_cursorIndexOfValueId)) {
          _tmpValueId = null;
        }
        else {
          _tmpValueId = _cursor.getString(_cursorIndexOfValueId);
        }
        final String _tmpValue;
        if (_cursor.isNull(_cursorIndexOfValue)) {
          _tmpValue = null;
        }
        else {
          _tmpValue = _cursor.getString(_cursorIndexOfValue);
        }
        _result = new StoredDeviceValue(_tmpDeviceId,_tmpValueId,_tmpValue);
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

/*
 * Saves and reads MachSetting records in stored_mach_settings through Room. insert writes one
 * record inside its own transaction, using an INSERT OR REPLACE statement held by an
 * EntityInsertionAdapter. get and getAllForMach bind their keys to a query and share readAll,
 * which turns each row back into a MachSetting. The setting's name is stored in, and read from,
 * the key column.
 */
package app.storage.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.model.MachSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps MachSetting records in stored_mach_settings. The setting name goes to the key column.
 */
@SuppressWarnings("unchecked")
public final class SettingDaoImpl implements SettingDao {
  private final RoomDatabase __db;

  /**
   * Compiles the insert once and reuses it; bind maps each null field to SQL NULL.
   */
  private final EntityInsertionAdapter<MachSetting> __insertionAdapterOfMachSetting;

  public SettingDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMachSetting = new EntityInsertionAdapter<MachSetting>(__db) {
      @Override
      protected String createQuery() {
        // key is quoted because it is an SQLite keyword.
        return "INSERT OR REPLACE INTO `stored_mach_settings` (`machId`,`key`,`value`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, MachSetting value) {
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
        if (value.getValue() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getValue());
        }
      }
    };
  }

  @Override
  public void insert(final MachSetting setting) {
    __db.assertNotSuspendingTransaction();
    // A single insert in its own transaction is committed through setTransactionSuccessful; an
    // exception skips that call and endTransaction rolls the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfMachSetting.insert(setting);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public MachSetting get(final String machId, final String name) {
    // A null machId or name is bound as NULL, and NULL = NULL is never true in SQL, so such a
    // lookup returns null.
    final String _sql = "SELECT * FROM stored_mach_settings WHERE machId = ? AND `key` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (machId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, machId);
    }
    _argIndex = 2;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<MachSetting> _rows = readAll(_cursor);
      // Only the first row is returned when several match, and an empty result gives null.
      return _rows.isEmpty() ? null : _rows.get(0);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MachSetting> getAllForMach(final String machId) {
    final String _sql = "SELECT * FROM stored_mach_settings WHERE machId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // As in get, a null machId matches no row and gives an empty list.
    if (machId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, machId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return readAll(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Reads columns by name, so it works for any SELECT * on this table; the cursor stays owned by
   * the caller, which closes it.
   */
  private static List<MachSetting> readAll(final Cursor _cursor) {
    final int _cursorIndexOfMachId = CursorUtil.getColumnIndexOrThrow(_cursor, "machId");
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
    final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
    final List<MachSetting> _result = new ArrayList<MachSetting>(_cursor.getCount());
    while(_cursor.moveToNext()) {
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
      final String _tmpValue;
      if (_cursor.isNull(_cursorIndexOfValue)) {
        _tmpValue = null;
      } else {
        _tmpValue = _cursor.getString(_cursorIndexOfValue);
      }
      _result.add(new MachSetting(_tmpMachId,_tmpName,_tmpValue));
    }
    return _result;
  }

  /**
   * No type converters are needed, since all three columns are plain strings.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

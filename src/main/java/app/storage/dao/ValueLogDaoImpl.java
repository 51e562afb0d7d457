/*
 * Room DAO for value_logs. insertAll writes a batch inside one transaction. getMachIds lists the
 * distinct controllers that have logs, and getForMach pages one controller's logs oldest first.
 * deleteByIds builds an IN list sized to its argument and deletes those rows. Ids assigned on
 * insert come back through getForMach and are what deleteByIds matches.
 */
package app.storage.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import model.ValueLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps ValueLog records in value_logs until they are uploaded. The key goes to value_id.
 */
@SuppressWarnings("unchecked")
public final class ValueLogDaoImpl implements ValueLogDao {
  private final RoomDatabase __db;

  /**
   * INSERT OR ABORT: a clashing row throws. insertAll runs in one transaction, so the throw rolls
   * back the whole batch, not just the failing log.
   */
  private final EntityInsertionAdapter<ValueLog> __insertionAdapterOfValueLog;

  public ValueLogDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfValueLog = new EntityInsertionAdapter<ValueLog>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) gives a new log (id 0) the next id.
        return "INSERT OR ABORT INTO `value_logs` (`id`,`timestamp`,`mach_id`,`value_id`,`value`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, ValueLog value) {
        // The id goes through nullif(?, 0). For example, id 0 is stored as NULL and the table
        // assigns the next id, while id 42 is inserted as 42 and aborts if 42 already exists.
        stmt.bindLong(1, value.id);
        // timestamp is bound as a long and is never NULL.
        stmt.bindLong(2, value.getTimestamp());
        if (value.getMachId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMachId());
        }
        if (value.getKey() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getKey());
        }
        if (value.getValue() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getValue());
        }
      }
    };
  }

  @Override
  public void insertAll(final List<ValueLog> logs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter loops over the list inside this single transaction; an exception from any
      // element skips setTransactionSuccessful, so none of the batch is kept.
      __insertionAdapterOfValueLog.insert(logs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<String> getMachIds() {
    // There is no ORDER BY, so the order of controllers is not fixed. Rows whose mach_id is NULL
    // yield one null entry.
    final String _sql = "SELECT DISTINCT mach_id FROM value_logs";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item;
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getString(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ValueLog> getForMach(final String machId, final int limit) {
    // ORDER BY timestamp gives oldest first; rows with equal timestamps have no fixed order among
    // them. For example, limit 50 returns at most the 50 oldest logs of that controller. In SQLite
    // a negative LIMIT removes the bound.
    final String _sql = "SELECT * FROM value_logs WHERE mach_id = ? ORDER BY timestamp LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null machId binds NULL, and "mach_id = NULL" matches nothing, so logs stored without a
    // mach_id never come back here, even though getMachIds can return null.
    if (machId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, machId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfMachId = CursorUtil.getColumnIndexOrThrow(_cursor, "mach_id");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "value_id");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final List<ValueLog> _result = new ArrayList<ValueLog>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final String _tmpMachId;
        if (_cursor.isNull(_cursorIndexOfMachId)) {
          _tmpMachId = null;
        } else {
          _tmpMachId = _cursor.getString(_cursorIndexOfMachId);
        }
        final String _tmpKey;
        if (_cursor.isNull(_cursorIndexOfKey)) {
          _tmpKey = null;
        } else {
          _tmpKey = _cursor.getString(_cursorIndexOfKey);
        }
        final String _tmpValue;
        if (_cursor.isNull(_cursorIndexOfValue)) {
          _tmpValue = null;
        } else {
          _tmpValue = _cursor.getString(_cursorIndexOfValue);
        }
        final ValueLog _item = new ValueLog(_tmpTimestamp,_tmpMachId,_tmpKey,_tmpValue);
        // The id is what deleteByIds later matches on.
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteByIds(final List<Long> ids) {
    __db.assertNotSuspendingTransaction();
    // The SQL is built on every call because its placeholder count follows the list size; for
    // example, three ids give "DELETE FROM value_logs WHERE id IN (?,?,?)".
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM value_logs WHERE id IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The statement is compiled for this call only and is not taken from a shared pool.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : ids) {
      // A null element binds NULL, which no id equals, so it deletes nothing.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // All ids are bound before the transaction opens; the delete runs as one statement inside it.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * All columns map to String or long, so no converters are listed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

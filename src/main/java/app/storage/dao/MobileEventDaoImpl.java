/*
 * Queues MobileEvent records in mobile_events for upload. insert adds a row, and new events get
 * their id from SQLite. getUserIds and getForUser read the queue by user and oldest first.
 * getForUser sets each record's id from its row, so the same ids can be passed to deleteByIds once
 * a batch is uploaded. Each write runs in its own transaction, and each read releases its cursor
 * and query in a finally.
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

import model.MobileEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps MobileEvent records in mobile_events until they are uploaded.
 */
@SuppressWarnings("unchecked")
public final class MobileEventDaoImpl implements MobileEventDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<MobileEvent> __insertionAdapterOfMobileEvent;

  public MobileEventDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMobileEvent = new EntityInsertionAdapter<MobileEvent>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) gives a new event (id 0) the next id.
        return "INSERT OR ABORT INTO `mobile_events` (`id`,`timestamp`,`user_id`,`mach_id`,`event_type`,`value`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, MobileEvent value) {
        // The id is always bound. A nonzero id is stored as given, while 0 turns into NULL through
        // nullif.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.getTimestamp());
        if (value.getUserId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUserId());
        }
        if (value.getMachId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMachId());
        }
        if (value.getEventType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getEventType());
        }
        if (value.getValue() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getValue());
        }
      }
    };
  }

  @Override
  public void insert(final MobileEvent event) {
    __db.assertNotSuspendingTransaction();
    // The transaction commits only if the insert returns normally. A thrown constraint error
    // leaves it unmarked, so endTransaction rolls it back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfMobileEvent.insert(event);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<String> getUserIds() {
    // A null user_id comes back as one null entry in the list.
    final String _sql = "SELECT DISTINCT user_id FROM mobile_events";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Sized from the row count so the list does not grow while filling.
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
  public List<MobileEvent> getForUser(final String userId, final int limit) {
    // Ascending timestamp order puts the oldest events first, and LIMIT caps the batch. Example:
    // with 5 queued events for a user and limit 2, the two oldest come back.
    final String _sql = "SELECT * FROM mobile_events WHERE user_id = ? ORDER BY timestamp LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null userId binds NULL, and user_id = NULL matches no row. A null entry from getUserIds
    // therefore yields an empty list here.
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name, so a reordered table still maps correctly, and a missing column
      // throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfMachId = CursorUtil.getColumnIndexOrThrow(_cursor, "mach_id");
      final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "event_type");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final List<MobileEvent> _result = new ArrayList<MobileEvent>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final long _tmpTimestamp;
        // timestamp is read as a primitive long. A NULL there would come back as 0.
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final String _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        }
        final String _tmpMachId;
        if (_cursor.isNull(_cursorIndexOfMachId)) {
          _tmpMachId = null;
        } else {
          _tmpMachId = _cursor.getString(_cursorIndexOfMachId);
        }
        final String _tmpEventType;
        if (_cursor.isNull(_cursorIndexOfEventType)) {
          _tmpEventType = null;
        } else {
          _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
        }
        final String _tmpValue;
        if (_cursor.isNull(_cursorIndexOfValue)) {
          _tmpValue = null;
        } else {
          _tmpValue = _cursor.getString(_cursorIndexOfValue);
        }
        final MobileEvent _item = new MobileEvent(_tmpTimestamp,_tmpUserId,_tmpMachId,_tmpEventType,_tmpValue);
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
    // The SQL is built for each call because the number of placeholders follows the list size.
    // Example: ids [4, 9] give DELETE FROM mobile_events WHERE id IN (?,?).
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM mobile_events WHERE id IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled fresh for each call rather than shared, since its text changes with the list size.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : ids) {
      // A null entry binds NULL, which matches no id, so the other ids are still deleted.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * All fields bind as strings or longs, so no type converters are needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

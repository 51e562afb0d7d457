/*
 * Stores, reads and deletes rows of stored_mach_notifications through Room's SQLite helpers. The
 * insert and update adapters built in the constructor both call bindEntity, so they bind the same
 * eleven columns in the same slot order. getSince rebuilds each row with the entity constructor
 * and then calls setId and setStatus. Each interface method first calls
 * assertNotSuspendingTransaction. Every write runs in its own transaction, and every query takes a
 * pooled RoomSQLiteQuery that it releases, with its cursor, in a finally block.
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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.model.NotificationEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps NotificationEntity records in stored_mach_notifications. machId holds getName, subType
 * getProtocol, titleKey getAddress, titleParams getTags, messageKey getDescription, messageParams
 * getGroups, metadata getExtra and dismissed getStatus. The insert, the update and the read must
 * keep these pairs in step.
 */
@SuppressWarnings("unchecked")
public final class NotificationDaoImpl implements NotificationDao {
  /**
   * Database shared by all adapters, statements and queries of this DAO; every transaction begins
   * and ends on it.
   */
  private final RoomDatabase __db;

  /**
   * insert calls insertAndReturnId on this adapter, which yields the rowid of the written row: a
   * fresh one for an id-0 entity, or the given id when OR REPLACE overwrites an existing row.
   */
  private final EntityInsertionAdapter<NotificationEntity> __insertionAdapterOfNotificationEntity;

  /**
   * Used only by update; its handle call returns the affected row count, which update ignores.
   */
  private final EntityDeletionOrUpdateAdapter<NotificationEntity> __updateAdapterOfNotificationEntity;

  /**
   * Holds one compiled DELETE; deleteForMach acquires it per call and must release it afterwards
   * so later calls can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteForMach;

  public NotificationDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNotificationEntity = new EntityInsertionAdapter<NotificationEntity>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) lets an entity that was never stored (id 0) get a new id.
        return "INSERT OR REPLACE INTO `stored_mach_notifications` (`id`,`timestamp`,`machId`,`type`,`subType`,`titleKey`,`titleParams`,`messageKey`,`messageParams`,`metadata`,`dismissed`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, NotificationEntity value) {
        bindEntity(stmt, value);
      }
    };
    this.__updateAdapterOfNotificationEntity = new EntityDeletionOrUpdateAdapter<NotificationEntity>(__db) {
      @Override
      protected String createQuery() {
        // id is set to the same value it is matched on, so the row keeps its key. OR ABORT makes a
        // constraint failure throw, and the throw skips setTransactionSuccessful in update.
        return "UPDATE OR ABORT `stored_mach_notifications` SET `id` = ?,`timestamp` = ?,`machId` = ?,`type` = ?,`subType` = ?,`titleKey` = ?,`titleParams` = ?,`messageKey` = ?,`messageParams` = ?,`metadata` = ?,`dismissed` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, NotificationEntity value) {
        // Fills slots 1 to 11 in the order of the SET list.
        bindEntity(stmt, value);
        // Slot 12 is the WHERE id, bound from the same value as slot 1.
        stmt.bindLong(12, value.id);
      }
    };
    this.__preparedStmtOfDeleteForMach = new SharedSQLiteStatement(__db) {
      @Override
      protected String createQuery() {
        // A null machId binds SQL NULL, and "machId = NULL" is never true, so nothing is deleted.
        return "DELETE FROM stored_mach_notifications WHERE machId = ?";
      }
    };
  }

  /**
   * Slots follow the column list of both queries: 1 id, 2 timestamp, 3 machId, 4 type, 5 subType,
   * 6 titleKey, 7 titleParams, 8 messageKey, 9 messageParams, 10 metadata, 11 dismissed. Timestamp
   * is a boxed Long, so a null binds SQL NULL; status is always bound as a number.
   */
  private static void bindEntity(SupportSQLiteStatement stmt, NotificationEntity value) {
    stmt.bindLong(1, value.id);
    if (value.getTimestamp() == null) {
      stmt.bindNull(2);
    } else {
      stmt.bindLong(2, value.getTimestamp());
    }
    bindString(stmt, 3, value.getName());
    bindString(stmt, 4, value.getType());
    bindString(stmt, 5, value.getProtocol());
    bindString(stmt, 6, value.getAddress());
    bindString(stmt, 7, value.getTags());
    bindString(stmt, 8, value.getDescription());
    bindString(stmt, 9, value.getGroups());
    bindString(stmt, 10, value.getExtra());
    stmt.bindLong(11, value.getStatus());
  }

  /**
   * Android's bindString rejects null, so nulls go through bindNull.
   */
  private static void bindString(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  @Override
  public long insert(final NotificationEntity notification) {
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the write
    // back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfNotificationEntity.insertAndReturnId(notification);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final NotificationEntity notification) {
    // An entity whose id matches no row changes nothing and raises no error.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfNotificationEntity.handle(notification);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int count(final String machId) {
    // COUNT(*) always yields one row, so the else branch only guards an empty cursor. A null
    // machId gives 0, because "machId = NULL" matches no row.
    final String _sql = "SELECT COUNT(*) FROM stored_mach_notifications WHERE machId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (machId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, machId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<NotificationEntity> getSince(final String machId, final long since) {
    // The bound is inclusive. With since = 1000, rows at 1500 and 1000 come back in that order; a
    // row at 999, or one with a null timestamp, is left out, because comparing NULL with >= is
    // never true.
    final String _sql = "SELECT * FROM stored_mach_notifications WHERE machId = ? AND timestamp >= ? ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (machId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, machId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, since);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name once before the loop, so the order of SELECT * does not matter.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "machId");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfProtocol = CursorUtil.getColumnIndexOrThrow(_cursor, "subType");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "titleKey");
      final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "titleParams");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "messageKey");
      final int _cursorIndexOfGroups = CursorUtil.getColumnIndexOrThrow(_cursor, "messageParams");
      final int _cursorIndexOfExtra = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "dismissed");
      // Sized to the row count, so the list never grows while rows are added.
      final List<NotificationEntity> _result = new ArrayList<NotificationEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        // The constructor takes the columns in table order, from machId to metadata.
        final NotificationEntity _item = new NotificationEntity(getString(_cursor, _cursorIndexOfName),_tmpTimestamp,getString(_cursor, _cursorIndexOfType),getString(_cursor, _cursorIndexOfProtocol),getString(_cursor, _cursorIndexOfAddress),getString(_cursor, _cursorIndexOfTags),getString(_cursor, _cursorIndexOfDescription),getString(_cursor, _cursorIndexOfGroups),getString(_cursor, _cursorIndexOfExtra));
        // id and dismissed are not constructor arguments, so they are set after construction.
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        _item.setStatus(_cursor.getInt(_cursorIndexOfStatus));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Turns a SQL NULL into a Java null rather than calling getString on it.
   */
  private static String getString(Cursor cursor, int index) {
    return cursor.isNull(index) ? null : cursor.getString(index);
  }

  @Override
  public void deleteForMach(final String machId) {
    __db.assertNotSuspendingTransaction();
    // Bound before the transaction begins. The outer finally returns the statement even when the
    // delete or the transaction throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForMach.acquire();
    int _argIndex = 1;
    if (machId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, machId);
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
      __preparedStmtOfDeleteForMach.release(_stmt);
    }
  }

  @Override
  public void deleteByIds(final List<Long> ids) {
    __db.assertNotSuspendingTransaction();
    // One placeholder per id: three ids give "IN (?,?,?)", bound to slots 1 to 3 in list order.
    // The placeholder count changes with the list, so the statement is compiled on each call.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM stored_mach_notifications WHERE id IN (");
    StringUtil.appendPlaceholders(_stringBuilder, ids.size());
    _stringBuilder.append(")");
    final SupportSQLiteStatement _stmt = __db.compileStatement(_stringBuilder.toString());
    int _argIndex = 1;
    for (Long _item : ids) {
      _stmt.bindLong(_argIndex, _item);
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

  @Override
  public List<Long> findIds(final String machId, final String titleKey, final long timestamp, final String type, final String subType) {
    // IS rather than = for the nullable columns, so a null title or subtype matches a stored null.
    final String _sql = "SELECT id FROM stored_mach_notifications WHERE machId = ? AND titleKey IS ? AND timestamp = ? AND type = ? AND subType IS ?";
    // machId and type use "=", so a null for either matches no row. For example, findIds("A",
    // null, 5, "T", null) returns the ids of rows with machId "A", timestamp 5, type "T" and null
    // titleKey and subType.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    if (machId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, machId);
    }
    if (titleKey == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, titleKey);
    }
    _statement.bindLong(3, timestamp);
    if (type == null) {
      _statement.bindNull(4);
    } else {
      _statement.bindString(4, type);
    }
    if (subType == null) {
      _statement.bindNull(5);
    } else {
      _statement.bindString(5, subType);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column 0 is id, the only selected column.
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(_cursor.getLong(0));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns no converters: every column is bound and read directly as a number or a string.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

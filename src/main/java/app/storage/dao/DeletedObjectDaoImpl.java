/*
 * Stores and reads deleted-object records in the deleted_objects table through Room. A Principal's
 * name goes to the type column, its principal id to objectId and its created-at value to
 * deleted_time_UTC. Inserts and deletes use adapters built once in the constructor. Each call runs
 * in its own transaction, so a batch either commits whole or rolls back. Reads run SELECT * and
 * build a new Principal per row from objectId and type, then set its created-at from
 * deleted_time_UTC.
 */
package app.storage.dao;

import android.database.Cursor;

import app.model.Principal;
import androidx.room.RoomDatabase;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.EntityInsertionAdapter;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class DeletedObjectDaoImpl implements DeletedObjectDao {
  /**
   * Database used by both adapters and both queries; each write method opens and ends its own
   * transaction on it.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Principal> __insertionAdapterOfPrincipal;

  private final EntityDeletionOrUpdateAdapter<Principal> __deletionAdapterOfPrincipal;

  public DeletedObjectDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // The INSERT is compiled once and rebound per entity; OR REPLACE means a row that conflicts on
    // a key or unique constraint of the table is replaced instead of making the insert fail.
    this.__insertionAdapterOfPrincipal = new EntityInsertionAdapter<Principal>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `deleted_objects` (`type`,`objectId`,`deleted_time_UTC`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Principal value) {
        // Parameter positions must follow the column list in createQuery: 1 is type from getName,
        // 2 is objectId from getPrincipalId, 3 is deleted_time_UTC from getCreatedAt. Null strings
        // go to bindNull.
        if (value.getName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getName());
        }
        if (value.getPrincipalId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPrincipalId());
        }
        stmt.bindLong(3, value.getCreatedAt());
      }
    };
    // Deletes match on the pair of type and objectId; a null in either binds NULL, and since =
    // NULL is never true in SQL, such a Principal removes no row.
    this.__deletionAdapterOfPrincipal = new EntityDeletionOrUpdateAdapter<Principal>(__db) {
      @Override
      protected String createQuery() {
        return "DELETE FROM `deleted_objects` WHERE `type` = ? AND `objectId` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Principal value) {
        if (value.getName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getName());
        }
        if (value.getPrincipalId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPrincipalId());
        }
      }
    };
  }

  /**
   * All entities share one transaction: if any insert throws, setTransactionSuccessful is skipped
   * and endTransaction in finally rolls back every row inserted earlier in the same call.
   */
  @Override
  public void insertAll(final List<Principal> deletedObjects) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPrincipal.insert(deletedObjects);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final Principal deletedObject) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPrincipal.insert(deletedObject);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Columns are looked up by name, so a missing column throws; the list is presized from the row
   * count and is empty, not null, when the table has no rows.
   */
  @Override
  public List<Principal> getAll() {
    final String _sql = "SELECT * FROM deleted_objects";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfPrincipalId = CursorUtil.getColumnIndexOrThrow(_cursor, "objectId");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_time_UTC");
      final List<Principal> _result = new ArrayList<Principal>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        final String _tmpPrincipalId;
        if (_cursor.isNull(_cursorIndexOfPrincipalId)) {
          _tmpPrincipalId = null;
        } else {
          _tmpPrincipalId = _cursor.getString(_cursorIndexOfPrincipalId);
        }
        // The constructor takes objectId first and type second, the reverse of the order the
        // insert adapter binds them.
        final Principal _item = new Principal(_tmpPrincipalId,_tmpType);
        _item.setCreatedAt(_cursor.getLong(_cursorIndexOfCreatedAt));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Principal> getByType(final String type) {
    final String _sql = "SELECT * FROM deleted_objects WHERE type = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null type binds NULL, and type = NULL matches no row, so the result is an empty list
    // rather than the rows whose type is null.
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfPrincipalId = CursorUtil.getColumnIndexOrThrow(_cursor, "objectId");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_time_UTC");
      final List<Principal> _result = new ArrayList<Principal>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        final String _tmpPrincipalId;
        if (_cursor.isNull(_cursorIndexOfPrincipalId)) {
          _tmpPrincipalId = null;
        } else {
          _tmpPrincipalId = _cursor.getString(_cursorIndexOfPrincipalId);
        }
        final Principal _item = new Principal(_tmpPrincipalId,_tmpType);
        _item.setCreatedAt(_cursor.getLong(_cursorIndexOfCreatedAt));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteAll(final List<Principal> deletedObjects) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the DELETE once per list element inside this one transaction, so a
      // failure on any element undoes the deletions already made in the call.
      __deletionAdapterOfPrincipal.handleMultiple(deletedObjects);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * No type converters have to be supplied, because this DAO binds and reads only strings and
   * longs.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

package app.storage.dao;

import android.database.Cursor;

import app.model.Principal;
import b1.f0_2;
import b1.h_2;
import b1.i0_2;
import b1.i_2;
import d1.a_2;
import d1.b_2;
import f1.m_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps Principal records in deleted_objects. The type column comes from getName, objectId from
 * getPrincipalId and deleted_time_UTC from getCreatedAt. Reads return type through the
 * constructor's second argument.
 */
@SuppressWarnings("unchecked")
public final class DeletedObjectDaoImpl implements DeletedObjectDao {
  private final f0_2 __db;

  private final i_2<Principal> __insertionAdapterOfPrincipal;

  private final h_2<Principal> __deletionAdapterOfPrincipal;

  public DeletedObjectDaoImpl(f0_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfPrincipal = new i_2<Principal>(__db) {
      @Override
      protected String e() {
        // With OR REPLACE, inserting a record that clashes with a unique key overwrites the old
        // row, including its stored time.
        return "INSERT OR REPLACE INTO `deleted_objects` (`type`,`objectId`,`deleted_time_UTC`) VALUES (?,?,?)";
      }

      @Override
      protected void i(m_2 stmt, Principal value) {
        if (value.getName() == null) {
          stmt.B0(1);
        } else {
          stmt.D(1, value.getName());
        }
        if (value.getPrincipalId() == null) {
          stmt.B0(2);
        } else {
          stmt.D(2, value.getPrincipalId());
        }
        // Slot 3 has no null branch, unlike the two string slots.
        stmt.c0(3, value.getCreatedAt());
      }
    };
    this.__deletionAdapterOfPrincipal = new h_2<Principal>(__db) {
      @Override
      protected String e() {
        // A row is matched on type and objectId together. The stored time plays no part, so any
        // Principal with the same two values removes the row.
        return "DELETE FROM `deleted_objects` WHERE `type` = ? AND `objectId` = ?";
      }

      @Override
      protected void i(m_2 stmt, Principal value) {
        if (value.getName() == null) {
          stmt.B0(1);
        } else {
          stmt.D(1, value.getName());
        }
        if (value.getPrincipalId() == null) {
          stmt.B0(2);
        } else {
          stmt.D(2, value.getPrincipalId());
        }
      }
    };
  }

  @Override
  public void insertAll(final List<Principal> deletedObjects) {
    __db.d();
    __db.e();
    try {
      __insertionAdapterOfPrincipal.j(deletedObjects);
      __db.z();
    } finally {
      __db.i();
    }
  }

  @Override
  public void insert(final Principal deletedObject) {
    __db.d();
    __db.e();
    try {
      __deletionAdapterOfPrincipal.j(deletedObject);
      __db.z();
    } finally {
      __db.i();
    }
  }

  @Override
  public List<Principal> getAll() {
    final String _sql = "SELECT * FROM deleted_objects";
    final i0_2 _statement = i0_2.c(_sql, 0);
    __db.d();
    final Cursor _cursor = b_2.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfType = a_2.e(_cursor, "type");
      final int _cursorIndexOfPrincipalId = a_2.e(_cursor, "objectId");
      final int _cursorIndexOfCreatedAt = a_2.e(_cursor, "deleted_time_UTC");
      // The list is sized to the row count. An empty table gives an empty list, never null.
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
        // The constructor takes the object id first and the type second, the reverse of the column
        // order.
        final Principal _item = new Principal(_tmpPrincipalId,_tmpType);
        // The time is set after construction because the constructor does not take it.
        _item.setCreatedAt(_cursor.getLong(_cursorIndexOfCreatedAt));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.f();
    }
  }

  @Override
  public List<Principal> getByType(final String type) {
    // Rows are mapped the same way as in getAll, filtered on the type column, which holds the
    // values saved from getName.
    final String _sql = "SELECT * FROM deleted_objects WHERE type = ?";
    final i0_2 _statement = i0_2.c(_sql, 1);
    int _argIndex = 1;
    if (type == null) {
      _statement.B0(_argIndex);
    } else {
      _statement.D(_argIndex, type);
    }
    __db.d();
    final Cursor _cursor = b_2.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfType = a_2.e(_cursor, "type");
      final int _cursorIndexOfPrincipalId = a_2.e(_cursor, "objectId");
      final int _cursorIndexOfCreatedAt = a_2.e(_cursor, "deleted_time_UTC");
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
      _statement.f();
    }
  }

  @Override
  public void deleteAll(final List<Principal> deletedObjects) {
    __db.d();
    __db.e();
    try {
      __deletionAdapterOfPrincipal.k(deletedObjects);
      __db.z();
    } finally {
      __db.i();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

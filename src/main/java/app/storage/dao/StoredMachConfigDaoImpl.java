package app.storage.dao;

import android.database.Cursor;

import app.model.DeviceInfo;
import b1.f0_2;
import b1.i0_2;
import b1.i_2;
import b1.l0_2;
import d1.a_2;
import d1.b_2;
import f1.m_2;

import java.util.Collections;
import java.util.List;

/**
 * Stores DeviceInfo in stored_mach_config. machId is filled from getName, machConfig from
 * getAddress and deviceConfig from getType. findByMachId reads them back in that same pairing, so
 * both places must change together.
 */
@SuppressWarnings("unchecked")
public final class StoredMachConfigDaoImpl implements StoredMachConfigDao {
  private final f0_2 __db;

  private final i_2<DeviceInfo> __insertionAdapterOfDeviceInfo;

  private final l0_2 __preparedStmtOfClear;

  public StoredMachConfigDaoImpl(f0_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfDeviceInfo = new i_2<DeviceInfo>(__db) {
      @Override
      protected String e() {
        // OR REPLACE means a row that clashes with a unique key on the table is removed and this
        // one is written instead. So save also acts as an update for an existing entry.
        return "INSERT OR REPLACE INTO `stored_mach_config` (`machId`,`machConfig`,`deviceConfig`) VALUES (?,?,?)";
      }

      @Override
      protected void i(m_2 stmt, DeviceInfo value) {
        if (value.getName() == null) {
          stmt.B0(1);
        } else {
          stmt.D(1, value.getName());
        }
        if (value.getAddress() == null) {
          stmt.B0(2);
        } else {
          stmt.D(2, value.getAddress());
        }
        if (value.getType() == null) {
          stmt.B0(3);
        } else {
          stmt.D(3, value.getType());
        }
      }
    };
    this.__preparedStmtOfClear = new l0_2(__db) {
      @Override
      public String e() {
        // There is no WHERE clause, so every stored configuration is removed.
        final String _query = "DELETE FROM stored_mach_config";
        return _query;
      }
    };
  }

  @Override
  public void save(final DeviceInfo deviceInfo) {
    __db.d();
    __db.e();
    try {
      __insertionAdapterOfDeviceInfo.k(deviceInfo);
      __db.z();
    } finally {
      __db.i();
    }
  }

  @Override
  public DeviceInfo findByMachId(final String machId) {
    final String _sql = "SELECT * FROM stored_mach_config WHERE machId = ?";
    final i0_2 _statement = i0_2.c(_sql, 1);
    int _argIndex = 1;
    if (machId == null) {
      _statement.B0(_argIndex);
    } else {
      _statement.D(_argIndex, machId);
    }
    __db.d();
    final Cursor _cursor = b_2.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfMachId = a_2.e(_cursor, "machId");
      final int _cursorIndexOfMachConfig = a_2.e(_cursor, "machConfig");
      final int _cursorIndexOfDeviceConfig = a_2.e(_cursor, "deviceConfig");
      final DeviceInfo _result;
      // Only the first matching row is read. With no match the method returns null rather than
      // throwing.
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
        // The constructor takes name, address and type in that order. That matches the columns
        // save wrote from those three getters.
        _result = new DeviceInfo(_tmpName,_tmpAddress,_tmpType);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed in finally so it is released even when reading a column throws.
      _cursor.close();
      _statement.f();
    }
  }

  @Override
  public void clear() {
    __db.d();
    // The statement taken here is handed back in the outer finally, whether or not the delete
    // throws.
    final m_2 _stmt = __preparedStmtOfClear.b();
    try {
      __db.e();
      try {
        _stmt.K();
        __db.z();
      } finally {
        __db.i();
      }
    } finally {
      __preparedStmtOfClear.h(_stmt);
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

/*
 * Maps RegisteredDevice objects to the registered_devices table through Room. Two converters turn
 * the device type and the connection protocol into strings and back. Writes use three adapters
 * built once in the constructor: insert-or-replace, delete by id, and full-row update by id, each
 * run in its own transaction per call. Every read runs SELECT * and rebuilds devices the same way:
 * the constructor takes machId, address, name, type, protocol and shared_key, and id, selected,
 * update time, pin, qr_code and hardware_type are set afterwards. deleteAllAndSelectDefault
 * combines delete, getSelected, getAll and update to remove devices and then pick a default.
 */
package app.storage.dao;

import android.database.Cursor;

import codec.RetryPolicy;
import app.device3.Transport;
import app.model.RegisteredDevice;
import androidx.room.RoomDatabase;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.EntityInsertionAdapter;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class RegisteredDeviceDaoImpl implements RegisteredDeviceDao {
  /**
   * Database used for every query and transaction; each adapter is built against the same
   * instance.
   */
  private final RoomDatabase __db;

  /**
   * Both converters are created here rather than supplied from outside; the write adapters and
   * every reader share these instances.
   */
  private final RegisteredDevice.DeviceTypeConverter __deviceTypeConverter = new RegisteredDevice.DeviceTypeConverter();

  private final RegisteredDevice.ProtocolConverter __protocolConverter = new RegisteredDevice.ProtocolConverter();

  private final EntityInsertionAdapter<RegisteredDevice> __insertionAdapterOfRegisteredDevice;

  private final EntityDeletionOrUpdateAdapter<RegisteredDevice> __deletionAdapterOfRegisteredDevice;

  private final EntityDeletionOrUpdateAdapter<RegisteredDevice> __updateAdapterOfRegisteredDevice;

  public RegisteredDeviceDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRegisteredDevice = new EntityInsertionAdapter<RegisteredDevice>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL while any other id is stored as given, so id 0
        // inserts NULL and id 7 inserts 7. OR REPLACE replaces an existing row that conflicts on a
        // key or unique constraint instead of failing.
        return "INSERT OR REPLACE INTO `registered_devices` (`id`,`machId`,`name`,`address`,`type`,`connection`,`selected`,`shared_key`,`update_time_UTC`,`bluetooth_pin`,`qr_code`,`hardware_type`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, RegisteredDevice value) {
        // Positions follow the column list, and property names differ from column names: state
        // goes to selected, token to shared_key, pairingKey to bluetooth_pin, model to qr_code and
        // firmware to hardware_type. Reordering either side stores values in the wrong columns.
        stmt.bindLong(1, value.id);
        if (value.getMachId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMachId());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getAddress() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAddress());
        }
        // formatType may return null, in which case the type column gets NULL.
        final String _tmp = __deviceTypeConverter.formatType(value.getType());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp);
        }
        // The protocol string follows the same rule: a null result from the converter is stored as
        // NULL.
        final String _tmp_1 = __protocolConverter.formatConnectionProtocol(value.getConnectionProtocol());
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_1);
        }
        // getState is written to the selected column; getSelected later picks rows where this
        // value equals 1.
        stmt.bindLong(7, value.getState());
        if (value.getToken() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getToken());
        }
        // bindLong always binds a number, so this adapter never writes NULL to update_time_UTC,
        // selected or id, unlike the string columns.
        stmt.bindLong(9, value.getUpdateTime());
        if (value.getPairingKey() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getPairingKey());
        }
        if (value.getModel() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getModel());
        }
        if (value.getFirmware() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getFirmware());
        }
      }
    };
    this.__deletionAdapterOfRegisteredDevice = new EntityDeletionOrUpdateAdapter<RegisteredDevice>(__db) {
      @Override
      protected String createQuery() {
        // Only the id field of the passed device matters; every other field is ignored when
        // deleting.
        return "DELETE FROM `registered_devices` WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, RegisteredDevice value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfRegisteredDevice = new EntityDeletionOrUpdateAdapter<RegisteredDevice>(__db) {
      @Override
      protected String createQuery() {
        // Every column, including id, is rewritten from the object, and the WHERE uses parameter
        // 13. OR ABORT makes a constraint violation throw, so the transaction in update rolls
        // back. A device whose id matches no row changes nothing and raises no error.
        return "UPDATE OR ABORT `registered_devices` SET `id` = ?,`machId` = ?,`name` = ?,`address` = ?,`type` = ?,`connection` = ?,`selected` = ?,`shared_key` = ?,`update_time_UTC` = ?,`bluetooth_pin` = ?,`qr_code` = ?,`hardware_type` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, RegisteredDevice value) {
        // Positions 1 to 12 mirror the insert adapter, so a change to one column mapping must be
        // repeated in both adapters and in each reader below.
        stmt.bindLong(1, value.id);
        if (value.getMachId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMachId());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getAddress() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAddress());
        }
        final String _tmp = __deviceTypeConverter.formatType(value.getType());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp);
        }
        final String _tmp_1 = __protocolConverter.formatConnectionProtocol(value.getConnectionProtocol());
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_1);
        }
        stmt.bindLong(7, value.getState());
        if (value.getToken() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getToken());
        }
        stmt.bindLong(9, value.getUpdateTime());
        if (value.getPairingKey() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getPairingKey());
        }
        if (value.getModel() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getModel());
        }
        if (value.getFirmware() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getFirmware());
        }
        // Parameter 13 is the WHERE key and comes from the same id as parameter 1, so the row is
        // found and keeps its id.
        stmt.bindLong(13, value.id);
      }
    };
  }

  /**
   * One transaction covers the whole list: an exception from any element skips
   * setTransactionSuccessful, and endTransaction in finally rolls back every row inserted in this
   * call.
   */
  @Override
  public void insertAll(final List<RegisteredDevice> devices) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfRegisteredDevice.insert(devices);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Same transaction pattern for a single device; the parameter named devices holds just one.
   */
  @Override
  public void insert(final RegisteredDevice devices) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfRegisteredDevice.insert(devices);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<RegisteredDevice> getByMachIds(final List<String> machIds) {
    // The IN list gets one placeholder per id. For example, machIds ["a","b","c"] gives IN
    // (?,?,?), with arguments bound at positions 1, 2 and 3.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM registered_devices WHERE machId IN (");
    // A null list still gets one placeholder, bound to NULL below. machId IN (NULL) matches no
    // row, so the result is empty. An empty list yields IN (), which SQLite accepts and which also
    // matches nothing.
    final int _inputSize = machIds == null ? 1 : machIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count equals the placeholder count, including the single slot used for a null
    // list; acquire sizes the pooled query's bindings from it.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (machIds == null) {
      _statement.bindNull(_argIndex);
    } else {
      for (String _item : machIds) {
        // Null elements bind NULL and match no row. Duplicate ids add placeholders but still
        // return each row at most once, because IN only tests membership.
        if (_item == null) {
          _statement.bindNull(_argIndex);
        } else {
          _statement.bindString(_argIndex, _item);
        }
        _argIndex ++;
      }
    }
    __db.assertNotSuspendingTransaction();
    // The query runs without copying the cursor and without a cancellation signal; the finally
    // below must close the cursor.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indices are resolved by name once before the loop; getColumnIndexOrThrow throws if the
      // table lacks any of these columns.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMachId = CursorUtil.getColumnIndexOrThrow(_cursor, "machId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfConnectionProtocol = CursorUtil.getColumnIndexOrThrow(_cursor, "connection");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "selected");
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_key");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time_UTC");
      final int _cursorIndexOfPairingKey = CursorUtil.getColumnIndexOrThrow(_cursor, "bluetooth_pin");
      final int _cursorIndexOfModel = CursorUtil.getColumnIndexOrThrow(_cursor, "qr_code");
      final int _cursorIndexOfFirmware = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware_type");
      // Presized to the row count; the list is empty, never null, when nothing matches.
      final List<RegisteredDevice> _result = new ArrayList<RegisteredDevice>(_cursor.getCount());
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
        final String _tmpAddress;
        if (_cursor.isNull(_cursorIndexOfAddress)) {
          _tmpAddress = null;
        } else {
          _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfType);
        }
        final RetryPolicy.AccessLevel _tmpType;
        // parseType receives null when the type column is NULL; what it returns then is up to the
        // converter.
        _tmpType = __deviceTypeConverter.parseType(_tmp);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfConnectionProtocol)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfConnectionProtocol);
        }
        final Transport.ConnectionType _tmpConnectionProtocol;
        _tmpConnectionProtocol = __protocolConverter.parseConnectionProtocol(_tmp_1);
        final String _tmpToken;
        if (_cursor.isNull(_cursorIndexOfToken)) {
          _tmpToken = null;
        } else {
          _tmpToken = _cursor.getString(_cursorIndexOfToken);
        }
        // The constructor takes address before name, unlike the table's column order. Fields not
        // passed to it are set right after, with id and selected read as ints and update_time_UTC
        // as a long.
        final RegisteredDevice _item_1 = new RegisteredDevice(_tmpMachId,_tmpAddress,_tmpName,_tmpType,_tmpConnectionProtocol,_tmpToken);
        // id is copied from the row so that a later update or delete of this object targets the
        // same row.
        _item_1.id = _cursor.getInt(_cursorIndexOfId);
        _item_1.setState(_cursor.getInt(_cursorIndexOfState));
        _item_1.setUpdateTime(_cursor.getLong(_cursorIndexOfUpdateTime));
        final String _tmpPairingKey;
        if (_cursor.isNull(_cursorIndexOfPairingKey)) {
          _tmpPairingKey = null;
        } else {
          _tmpPairingKey = _cursor.getString(_cursorIndexOfPairingKey);
        }
        // The pairing key, model and firmware are set through setters after construction; a NULL
        // column leaves each of them null.
        _item_1.setPairingKey(_tmpPairingKey);
        final String _tmpModel;
        if (_cursor.isNull(_cursorIndexOfModel)) {
          _tmpModel = null;
        } else {
          _tmpModel = _cursor.getString(_cursorIndexOfModel);
        }
        _item_1.setModel(_tmpModel);
        final String _tmpFirmware;
        if (_cursor.isNull(_cursorIndexOfFirmware)) {
          _tmpFirmware = null;
        } else {
          _tmpFirmware = _cursor.getString(_cursorIndexOfFirmware);
        }
        _item_1.setFirmware(_tmpFirmware);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if building a device throws; the
      // statement must not be reused after release.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void delete(final RegisteredDevice... devices) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple deletes each device by id in turn within this one transaction. An empty
      // varargs call opens and commits a transaction that changes nothing.
      __deletionAdapterOfRegisteredDevice.handleMultiple(devices);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final RegisteredDevice... devices) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each device is updated separately inside one transaction; if any update aborts, the
      // earlier ones in this call roll back too.
      __updateAdapterOfRegisteredDevice.handleMultiple(devices);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public RegisteredDevice getSelected() {
    // A device counts as selected when its selected column holds 1; SQLite accepts == as =.
    final String _sql = "SELECT * FROM registered_devices WHERE selected == 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMachId = CursorUtil.getColumnIndexOrThrow(_cursor, "machId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfConnectionProtocol = CursorUtil.getColumnIndexOrThrow(_cursor, "connection");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "selected");
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_key");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time_UTC");
      final int _cursorIndexOfPairingKey = CursorUtil.getColumnIndexOrThrow(_cursor, "bluetooth_pin");
      final int _cursorIndexOfModel = CursorUtil.getColumnIndexOrThrow(_cursor, "qr_code");
      final int _cursorIndexOfFirmware = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware_type");
      final RegisteredDevice _result;
      // Only the first matching row is read. If several rows have selected = 1, which one comes
      // back depends on SQLite's row order, since the query has no ORDER BY. With no match the
      // method returns null.
      if(_cursor.moveToFirst()) {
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
        final String _tmpAddress;
        if (_cursor.isNull(_cursorIndexOfAddress)) {
          _tmpAddress = null;
        } else {
          _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfType);
        }
        final RetryPolicy.AccessLevel _tmpType;
        _tmpType = __deviceTypeConverter.parseType(_tmp);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfConnectionProtocol)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfConnectionProtocol);
        }
        final Transport.ConnectionType _tmpConnectionProtocol;
        _tmpConnectionProtocol = __protocolConverter.parseConnectionProtocol(_tmp_1);
        final String _tmpToken;
        if (_cursor.isNull(_cursorIndexOfToken)) {
          _tmpToken = null;
        } else {
          _tmpToken = _cursor.getString(_cursorIndexOfToken);
        }
        _result = new RegisteredDevice(_tmpMachId,_tmpAddress,_tmpName,_tmpType,_tmpConnectionProtocol,_tmpToken);
        _result.id = _cursor.getInt(_cursorIndexOfId);
        // The selected column goes into setState, so a device returned here always has state 1.
        _result.setState(_cursor.getInt(_cursorIndexOfState));
        _result.setUpdateTime(_cursor.getLong(_cursorIndexOfUpdateTime));
        final String _tmpPairingKey;
        if (_cursor.isNull(_cursorIndexOfPairingKey)) {
          _tmpPairingKey = null;
        } else {
          _tmpPairingKey = _cursor.getString(_cursorIndexOfPairingKey);
        }
        _result.setPairingKey(_tmpPairingKey);
        final String _tmpModel;
        if (_cursor.isNull(_cursorIndexOfModel)) {
          _tmpModel = null;
        } else {
          _tmpModel = _cursor.getString(_cursorIndexOfModel);
        }
        _result.setModel(_tmpModel);
        final String _tmpFirmware;
        if (_cursor.isNull(_cursorIndexOfFirmware)) {
          _tmpFirmware = null;
        } else {
          _tmpFirmware = _cursor.getString(_cursorIndexOfFirmware);
        }
        _result.setFirmware(_tmpFirmware);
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
  public RegisteredDevice findByMachId(final String machId) {
    final String _sql = "SELECT * FROM registered_devices WHERE machId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null machId binds NULL; machId = NULL is never true, so the method then returns null.
    if (machId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, machId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMachId = CursorUtil.getColumnIndexOrThrow(_cursor, "machId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfConnectionProtocol = CursorUtil.getColumnIndexOrThrow(_cursor, "connection");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "selected");
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_key");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time_UTC");
      final int _cursorIndexOfPairingKey = CursorUtil.getColumnIndexOrThrow(_cursor, "bluetooth_pin");
      final int _cursorIndexOfModel = CursorUtil.getColumnIndexOrThrow(_cursor, "qr_code");
      final int _cursorIndexOfFirmware = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware_type");
      final RegisteredDevice _result;
      // If several rows share the machId, only the first one read is returned; no match returns
      // null.
      if(_cursor.moveToFirst()) {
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
        final String _tmpAddress;
        if (_cursor.isNull(_cursorIndexOfAddress)) {
          _tmpAddress = null;
        } else {
          _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfType);
        }
        final RetryPolicy.AccessLevel _tmpType;
        _tmpType = __deviceTypeConverter.parseType(_tmp);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfConnectionProtocol)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfConnectionProtocol);
        }
        final Transport.ConnectionType _tmpConnectionProtocol;
        _tmpConnectionProtocol = __protocolConverter.parseConnectionProtocol(_tmp_1);
        final String _tmpToken;
        if (_cursor.isNull(_cursorIndexOfToken)) {
          _tmpToken = null;
        } else {
          _tmpToken = _cursor.getString(_cursorIndexOfToken);
        }
        _result = new RegisteredDevice(_tmpMachId,_tmpAddress,_tmpName,_tmpType,_tmpConnectionProtocol,_tmpToken);
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.setState(_cursor.getInt(_cursorIndexOfState));
        _result.setUpdateTime(_cursor.getLong(_cursorIndexOfUpdateTime));
        final String _tmpPairingKey;
        if (_cursor.isNull(_cursorIndexOfPairingKey)) {
          _tmpPairingKey = null;
        } else {
          _tmpPairingKey = _cursor.getString(_cursorIndexOfPairingKey);
        }
        _result.setPairingKey(_tmpPairingKey);
        final String _tmpModel;
        if (_cursor.isNull(_cursorIndexOfModel)) {
          _tmpModel = null;
        } else {
          _tmpModel = _cursor.getString(_cursorIndexOfModel);
        }
        _result.setModel(_tmpModel);
        final String _tmpFirmware;
        if (_cursor.isNull(_cursorIndexOfFirmware)) {
          _tmpFirmware = null;
        } else {
          _tmpFirmware = _cursor.getString(_cursorIndexOfFirmware);
        }
        _result.setFirmware(_tmpFirmware);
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
  public List<RegisteredDevice> getAll() {
    // There is no ORDER BY, so rows come in SQLite's default order; deleteAllAndSelectDefault
    // takes the first element of this list as the new default device.
    final String _sql = "SELECT * FROM registered_devices";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMachId = CursorUtil.getColumnIndexOrThrow(_cursor, "machId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfConnectionProtocol = CursorUtil.getColumnIndexOrThrow(_cursor, "connection");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "selected");
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_key");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time_UTC");
      final int _cursorIndexOfPairingKey = CursorUtil.getColumnIndexOrThrow(_cursor, "bluetooth_pin");
      final int _cursorIndexOfModel = CursorUtil.getColumnIndexOrThrow(_cursor, "qr_code");
      final int _cursorIndexOfFirmware = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware_type");
      final List<RegisteredDevice> _result = new ArrayList<RegisteredDevice>(_cursor.getCount());
      // Each row becomes a new RegisteredDevice object; changes made to a returned device reach
      // the table only when it is passed to update or insert.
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
        final String _tmpAddress;
        if (_cursor.isNull(_cursorIndexOfAddress)) {
          _tmpAddress = null;
        } else {
          _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfType);
        }
        final RetryPolicy.AccessLevel _tmpType;
        _tmpType = __deviceTypeConverter.parseType(_tmp);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfConnectionProtocol)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfConnectionProtocol);
        }
        final Transport.ConnectionType _tmpConnectionProtocol;
        _tmpConnectionProtocol = __protocolConverter.parseConnectionProtocol(_tmp_1);
        final String _tmpToken;
        if (_cursor.isNull(_cursorIndexOfToken)) {
          _tmpToken = null;
        } else {
          _tmpToken = _cursor.getString(_cursorIndexOfToken);
        }
        final RegisteredDevice _item = new RegisteredDevice(_tmpMachId,_tmpAddress,_tmpName,_tmpType,_tmpConnectionProtocol,_tmpToken);
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.setState(_cursor.getInt(_cursorIndexOfState));
        _item.setUpdateTime(_cursor.getLong(_cursorIndexOfUpdateTime));
        final String _tmpPairingKey;
        if (_cursor.isNull(_cursorIndexOfPairingKey)) {
          _tmpPairingKey = null;
        } else {
          _tmpPairingKey = _cursor.getString(_cursorIndexOfPairingKey);
        }
        _item.setPairingKey(_tmpPairingKey);
        final String _tmpModel;
        if (_cursor.isNull(_cursorIndexOfModel)) {
          _tmpModel = null;
        } else {
          _tmpModel = _cursor.getString(_cursorIndexOfModel);
        }
        _item.setModel(_tmpModel);
        final String _tmpFirmware;
        if (_cursor.isNull(_cursorIndexOfFirmware)) {
          _tmpFirmware = null;
        } else {
          _tmpFirmware = _cursor.getString(_cursorIndexOfFirmware);
        }
        _item.setFirmware(_tmpFirmware);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The delegate deletes the devices one delete call at a time, so each deletion commits
   * separately and an exception partway keeps the ones already done. Then, only if getSelected
   * finds no row with selected = 1, it takes the first device from getAll, sets its state to 1 and
   * writes it with update; an empty table leaves nothing selected.
   */
  @Override
  public void deleteAllAndSelectDefault(final List devices) {
    // Everything is delegated. The outcome, including which device ends up selected, is defined by
    // deleteAllAndSelectDefault. The raw List is passed through unchecked.
    RegisteredDeviceDaoUtil.deleteAllAndSelectDefault(this, devices);
  }

  /**
   * Empty because the converters this DAO uses are constructed in its own fields, so none has to
   * be supplied from outside.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

/*
 * Stores camping places received as JSON and answers two map searches over them through Room's
 * SQLite statements. saveFromJson walks the pois array inside one transaction. It replaces each
 * place row and its texts using three reusable statements, then reads back the highest id.
 * findNearby and findInBounds assemble the SQL text and a positional argument list, and
 * appendFilters adds the shared filters to both. queryPlaces then binds the arguments by type,
 * maps each row to a PlaceInfo and attaches its texts from queryTexts, all within one read
 * transaction. No call order is needed; the only shared state is the database and its statements.
 */
package app.storage.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.model.PlaceExporter;
import app.model.PlaceInfo;
import app.model.PlaceText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Keeps places in Camps_ALL and their texts in Properties. subtype holds PlaceInfo's category,
 * backend_id its priority; a text's camp_id is its placeId, pname its name and id its sortOrder.
 * The searches build their WHERE clause from the filters, so they are written out here instead of
 * being fixed queries; every filter value is bound as an argument.
 */
@SuppressWarnings("unchecked")
public final class PlaceDaoImpl implements PlaceDao {
  /**
   * The amenity columns a resources filter may name. Other names are ignored, so a column name
   * never reaches the SQL unless it is one of these.
   */
  private static final List<String> RESOURCE_COLUMNS = Arrays.asList("wasteWaterDischarge", "dogsAllowed", "freshWater", "electricity");

  /**
   * Every statement and query goes through this database, and its transactions group the writes of
   * one request and the reads of one search.
   */
  private final RoomDatabase __db;

  /**
   * Compiled once and reused on every call; acquire and release bracket each use in saveFromJson,
   * and the bindings of the previous place stay unless they are cleared.
   */
  private final SharedSQLiteStatement __preparedStmtOfInsertPlace;

  /**
   * Takes only the place id, so each new bind overwrites the last one and no clearing is needed.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteTexts;

  /**
   * Reused for every text of every place in one request, and cleared before each row.
   */
  private final SharedSQLiteStatement __preparedStmtOfInsertText;

  /**
   * Only the SQL strings are set up here; each statement is compiled when it is first acquired.
   */
  public PlaceDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__preparedStmtOfInsertPlace = new SharedSQLiteStatement(__db) {
      @Override
      protected String createQuery() {
        // Sixteen placeholders in the column order that the bind calls in saveFromJson follow;
        // REPLACE makes a repeated id overwrite the stored row instead of failing.
        return "INSERT OR REPLACE INTO `Camps_ALL` (`id`,`latitude`,`longitude`,`country`,`name`,`phone`,`address`,`web`,`type`,`subtype`,`wasteWaterDischarge`,`dogsAllowed`,`freshWater`,`electricity`,`source`,`backend_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }
    };
    this.__preparedStmtOfDeleteTexts = new SharedSQLiteStatement(__db) {
      @Override
      protected String createQuery() {
        return "DELETE FROM Properties WHERE camp_id = ?";
      }
    };
    this.__preparedStmtOfInsertText = new SharedSQLiteStatement(__db) {
      @Override
      protected String createQuery() {
        // id is left out so that it counts up, which keeps the texts in the order given.
        return "INSERT INTO `Properties` (`camp_id`,`pname`,`description`,`letter`) VALUES (?,?,?,?)";
      }
    };
  }

  @Override
  public Integer saveFromJson(final JSONObject request) {
    // Fails fast when called from inside a suspending Room transaction, before any statement is
    // acquired.
    __db.assertNotSuspendingTransaction();
    // All three statements are taken before the outer try, so its finally can hand them back even
    // when the transaction throws.
    final SupportSQLiteStatement _place = __preparedStmtOfInsertPlace.acquire();
    final SupportSQLiteStatement _deleteTexts = __preparedStmtOfDeleteTexts.acquire();
    final SupportSQLiteStatement _text = __preparedStmtOfInsertText.acquire();
    try {
      // Everything up to setTransactionSuccessful is one transaction. Any exception, JSON or SQL,
      // skips that call, so endTransaction rolls back every place of the request.
      __db.beginTransaction();
      try {
        // A missing params or pois, or an entry that is not an object, throws JSONException here,
        // which is turned into IllegalArgumentException below.
        final JSONArray _pois = request.getJSONObject("params").getJSONArray("pois");
        for (int i = 0; i < _pois.length(); i++) {
          final JSONObject _poi = _pois.getJSONObject(i);
          // id is required; a missing or non-numeric id aborts the whole request.
          final long _id = _poi.getLong("id");
          // The old texts go first, so the place is never left without its parent row while
          // foreign keys are checked.
          _deleteTexts.bindLong(1, _id);
          _deleteTexts.executeUpdateDelete();
          // Bindings persist between executions, so they are cleared before each place.
          _place.clearBindings();
          _place.bindLong(1, _id);
          // latitude and longitude are required. The string fields may be absent or JSON null, and
          // are then stored as NULL.
          _place.bindDouble(2, _poi.getDouble("latitude"));
          _place.bindDouble(3, _poi.getDouble("longitude"));
          bindString(_place, 4, optString(_poi, "country"));
          bindString(_place, 5, optString(_poi, "name"));
          bindString(_place, 6, optString(_poi, "phone"));
          bindString(_place, 7, optString(_poi, "address"));
          bindString(_place, 8, optString(_poi, "web"));
          bindString(_place, 9, optString(_poi, "type"));
          // A missing or non-numeric category becomes 0, so subtype is never NULL.
          _place.bindLong(10, _poi.optInt("category", 0));
          // Amenities keep three states: 1 or 0 from booleans, a number as given, and NULL when
          // unknown; see optFlag.
          bindInteger(_place, 11, optFlag(_poi, "wasteWaterDischarge"));
          bindInteger(_place, 12, optFlag(_poi, "dogsAllowed"));
          bindInteger(_place, 13, optFlag(_poi, "freshWater"));
          bindInteger(_place, 14, optFlag(_poi, "electricity"));
          // source and priority may be absent, giving NULL, but a present value that is not a
          // number throws and rolls back the request.
          bindInteger(_place, 15, _poi.isNull("source") ? null : _poi.getInt("source"));
          bindInteger(_place, 16, _poi.isNull("priority") ? null : _poi.getInt("priority"));
          _place.executeInsert();
          // pname, description and letter are parallel arrays, one entry per text.
          final JSONArray _names = _poi.optJSONArray("pname");
          final JSONArray _descriptions = _poi.optJSONArray("description");
          final JSONArray _letters = _poi.optJSONArray("letter");
          // The name array decides how many texts are written. With names [a, b] and descriptions
          // [x], two rows are stored and the second gets a NULL description. Extra description or
          // letter entries are ignored, and no pname array means no texts.
          final int _count = _names == null ? 0 : _names.length();
          for (int j = 0; j < _count; j++) {
            _text.clearBindings();
            _text.bindLong(1, _id);
            bindString(_text, 2, optString(_names, j));
            bindString(_text, 3, optString(_descriptions, j));
            bindString(_text, 4, optString(_letters, j));
            _text.executeInsert();
          }
        }
        // Taken before setTransactionSuccessful so the query runs in the same transaction and sees
        // the rows just written.
        final Integer _result = queryMaxId();
        __db.setTransactionSuccessful();
        return _result;
      } catch (JSONException e) {
        // The cause is kept so the failing key shows in the stack trace; the transaction was never
        // marked successful, so endTransaction keeps nothing.
        throw new IllegalArgumentException("Malformed POI update: " + e.getMessage(), e);
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Released after the transaction has ended, so the statements go back whether saving
      // succeeded or not.
      __preparedStmtOfInsertPlace.release(_place);
      __preparedStmtOfDeleteTexts.release(_deleteTexts);
      __preparedStmtOfInsertText.release(_text);
    }
  }

  /**
   * MAX covers the whole table, including places stored earlier, so an empty pois array on a
   * filled table still returns the stored maximum; null comes only from an empty Camps_ALL.
   */
  private Integer queryMaxId() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT MAX(id) FROM Camps_ALL", 0);
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // moveToFirst guards against an empty cursor, and isNull guards against the NULL that MAX
      // returns on an empty table; getInt narrows the id to int.
      if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
        return _cursor.getInt(0);
      }
      return null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<PlaceExporter> findNearby(final double lat, final double lng, final int limit, final Map<String, Boolean> resources, final int source, final Map<String, Boolean> types) {
    // The filter arguments are added before the ORDER BY ones because placeholders bind by
    // position, and the WHERE placeholders come first in the SQL.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    final List<Object> _args = new ArrayList<Object>();
    // WHERE 1 is always true, so every filter can be appended as " AND ..." whether or not another
    // filter came before it.
    _stringBuilder.append("SELECT * FROM Camps_ALL WHERE 1");
    appendFilters(_stringBuilder, _args, resources, source, types);
    // Squared distance on a flat map, with longitude shrunk by cos(latitude) so that east-west
    // and north-south degrees count about the same near lat.
    _stringBuilder.append(" ORDER BY (latitude - ?) * (latitude - ?) + (longitude - ?) * (longitude - ?) * ? LIMIT ?");
    // Worked example: at lat 60 the cosine is 0.5, so the longitude term is weighted by 0.25, and
    // a place 1 degree east ranks like one 0.5 degrees north. The square root is skipped because
    // it does not change the order.
    final double _lngScale = Math.cos(Math.toRadians(lat));
    // limit is cast to long because queryPlaces binds only Double, Long, null or String; an
    // Integer would fail its String cast.
    _args.addAll(Arrays.<Object>asList(lat, lat, lng, lng, _lngScale * _lngScale, (long) limit));
    return queryPlaces(_stringBuilder.toString(), _args);
  }

  @Override
  public List<PlaceExporter> findInBounds(final double swLat, final double swLng, final double neLat, final double neLng, final Map<String, Boolean> resources, final int source, final Map<String, Boolean> types) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    final List<Object> _args = new ArrayList<Object>();
    // BETWEEN is inclusive at both ends and needs its lower value first, so a box with swLng
    // greater than neLng, such as one across the 180th meridian, matches no longitude.
    _stringBuilder.append("SELECT * FROM Camps_ALL WHERE latitude BETWEEN ? AND ? AND longitude BETWEEN ? AND ?");
    _args.addAll(Arrays.<Object>asList(swLat, neLat, swLng, neLng));
    // Appended after the box, so the box arguments keep positions 1 to 4.
    appendFilters(_stringBuilder, _args, resources, source, types);
    return queryPlaces(_stringBuilder.toString(), _args);
  }

  /**
   * Appends the AND clauses to sql and their values to args in the same order, so the nth ? always
   * meets the nth argument. Example: resources {freshWater: true}, source 3 and types {camp: true,
   * park: false} add AND `freshWater` > 0 AND source = ? AND type IN (?) with args [3L, "camp"].
   */
  private static void appendFilters(StringBuilder sql, List<Object> args, Map<String, Boolean> resources, int source, Map<String, Boolean> types) {
    if (resources != null) {
      for (Map.Entry<String, Boolean> entry : resources.entrySet()) {
        // Only a column from RESOURCE_COLUMNS is spliced into the SQL text, and its condition
        // needs no argument. A NULL amenity fails > 0, so an unknown amenity counts as absent.
        if (Boolean.TRUE.equals(entry.getValue()) && RESOURCE_COLUMNS.contains(entry.getKey())) {
          sql.append(" AND `").append(entry.getKey()).append("` > 0");
        }
      }
    }
    // Zero or a negative value means any source, so no clause and no argument is added.
    if (source > 0) {
      sql.append(" AND source = ?");
      args.add((long) source);
    }
    if (types != null && !types.isEmpty()) {
      final List<String> _wanted = new ArrayList<String>();
      for (Map.Entry<String, Boolean> entry : types.entrySet()) {
        if (Boolean.TRUE.equals(entry.getValue())) {
          _wanted.add(entry.getKey());
        }
      }
      // When no type is flagged true the list is empty, (), which SQLite accepts and which matches
      // no row.
      sql.append(" AND type IN (");
      StringUtil.appendPlaceholders(sql, _wanted.size());
      sql.append(")");
      args.addAll(_wanted);
    }
  }

  /**
   * Binds args at positions 1 upward and runs the query. It builds one PlaceExporter per row, each
   * with its texts read by a further query on the same connection.
   */
  private List<PlaceExporter> queryPlaces(final String _sql, final List<Object> _args) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _args.size());
    int _argIndex = 1;
    for (Object _arg : _args) {
      // This type switch is why callers add only Double, Long, null or String: anything else
      // reaches the String cast and throws ClassCastException before the query runs.
      if (_arg instanceof Double) {
        _statement.bindDouble(_argIndex, (Double) _arg);
      } else if (_arg instanceof Long) {
        _statement.bindLong(_argIndex, (Long) _arg);
      } else if (_arg == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, (String) _arg);
      }
      _argIndex ++;
    }
    __db.assertNotSuspendingTransaction();
    // Places and their texts are read in one transaction so that they agree.
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
        final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
        final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "country");
        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
        final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
        final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
        final int _cursorIndexOfWeb = CursorUtil.getColumnIndexOrThrow(_cursor, "web");
        final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
        final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "subtype");
        final int _cursorIndexOfWasteWaterDischarge = CursorUtil.getColumnIndexOrThrow(_cursor, "wasteWaterDischarge");
        final int _cursorIndexOfDogsAllowed = CursorUtil.getColumnIndexOrThrow(_cursor, "dogsAllowed");
        final int _cursorIndexOfFreshWater = CursorUtil.getColumnIndexOrThrow(_cursor, "freshWater");
        final int _cursorIndexOfElectricity = CursorUtil.getColumnIndexOrThrow(_cursor, "electricity");
        final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
        final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "backend_id");
        // getCount only sizes the list; rows come back in the order the SQL asked for, which is
        // nearest first for findNearby.
        final List<PlaceExporter> _result = new ArrayList<PlaceExporter>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final PlaceInfo _place = new PlaceInfo();
          _place.setId(_cursor.getLong(_cursorIndexOfId));
          _place.setLatitude(_cursor.getDouble(_cursorIndexOfLatitude));
          _place.setLongitude(_cursor.getDouble(_cursorIndexOfLongitude));
          _place.setCountry(getString(_cursor, _cursorIndexOfCountry));
          _place.setName(getString(_cursor, _cursorIndexOfName));
          _place.setPhone(getString(_cursor, _cursorIndexOfPhone));
          _place.setAddress(getString(_cursor, _cursorIndexOfAddress));
          _place.setWeb(getString(_cursor, _cursorIndexOfWeb));
          _place.setType(getString(_cursor, _cursorIndexOfType));
          // category is read without a NULL check, unlike the other numeric columns; saveFromJson
          // always writes a number here.
          _place.setCategory(_cursor.getInt(_cursorIndexOfCategory));
          _place.setWasteWaterDischarge(getInteger(_cursor, _cursorIndexOfWasteWaterDischarge));
          _place.setDogsAllowed(getInteger(_cursor, _cursorIndexOfDogsAllowed));
          _place.setFreshWater(getInteger(_cursor, _cursorIndexOfFreshWater));
          _place.setElectricity(getInteger(_cursor, _cursorIndexOfElectricity));
          _place.setSource(getInteger(_cursor, _cursorIndexOfSource));
          _place.setPriority(getInteger(_cursor, _cursorIndexOfPriority));
          final PlaceExporter _item = new PlaceExporter();
          _item.place = _place;
          // One extra Properties query per place row, so a search returning n places runs n + 1
          // queries.
          _item.setTexts(queryTexts(_place.getId()));
          _result.add(_item);
        }
        // Marking a read-only transaction successful only lets it end normally; nothing has been
        // written.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * ORDER BY id returns texts in the order saveFromJson inserted them, since id counts up per
   * insert, and that id is handed out as sortOrder. A place with no texts gets an empty list.
   */
  private List<PlaceText> queryTexts(final long placeId) {
    final String _sql = "SELECT * FROM Properties WHERE camp_id = ? ORDER BY id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, placeId);
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPlaceId = CursorUtil.getColumnIndexOrThrow(_cursor, "camp_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "pname");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfLetter = CursorUtil.getColumnIndexOrThrow(_cursor, "letter");
      final List<PlaceText> _result = new ArrayList<PlaceText>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PlaceText _item = new PlaceText();
        _item.setSortOrder(_cursor.isNull(_cursorIndexOfSortOrder) ? null : _cursor.getLong(_cursorIndexOfSortOrder));
        _item.setPlaceId(_cursor.isNull(_cursorIndexOfPlaceId) ? null : _cursor.getLong(_cursorIndexOfPlaceId));
        _item.setName(getString(_cursor, _cursorIndexOfName));
        _item.setDescription(getString(_cursor, _cursorIndexOfDescription));
        _item.setLetter(getString(_cursor, _cursorIndexOfLetter));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * NULL stays null instead of being turned into a string by the cursor.
   */
  private static String getString(Cursor cursor, int index) {
    return cursor.isNull(index) ? null : cursor.getString(index);
  }

  /**
   * Keeps NULL apart from 0, which matters for amenities, where 0 means absent and NULL means
   * unknown.
   */
  private static Integer getInteger(Cursor cursor, int index) {
    return cursor.isNull(index) ? null : cursor.getInt(index);
  }

  /**
   * Maps a Java null to SQL NULL, so optional JSON fields can be bound with one call.
   */
  private static void bindString(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  private static void bindInteger(SupportSQLiteStatement stmt, int index, Integer value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindLong(index, value);
    }
  }

  /**
   * isNull is true both for a missing key and for JSON null, so either case stores NULL.
   */
  private static String optString(JSONObject json, String key) throws JSONException {
    return json.isNull(key) ? null : json.getString(key);
  }

  /**
   * A missing array, a JSON null or an index past the end all give null, since org.json's isNull
   * treats an out-of-range index as having no value.
   */
  private static String optString(JSONArray json, int index) throws JSONException {
    return json == null || json.isNull(index) ? null : json.getString(index);
  }

  /**
   * An amenity arrives as the boolean PlaceExporter writes (stored as 1 or 0) or as a number
   * (stored as given); absent means unknown (NULL).
   */
  private static Integer optFlag(JSONObject json, String key) throws JSONException {
    if (json.isNull(key)) {
      return null;
    }
    final Object value = json.get(key);
    if (value instanceof Boolean) {
      return ((Boolean) value) ? 1 : 0;
    }
    // Any other value goes through getInt: a numeric string is converted, while text such as "yes"
    // throws and rolls back the whole save.
    return json.getInt(key);
  }

  /**
   * Every column is bound and read as a plain number or string, so no type converters are needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

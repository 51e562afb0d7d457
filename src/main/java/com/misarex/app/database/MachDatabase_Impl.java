/*
 * Serves as the concrete Room database behind MachDatabase. It hands out one lazily built DAO per
 * DAO type, creates the fourteen tables of schema version 27, checks an existing file against the
 * expected columns, keys and indices, and empties every table on request. While the database is
 * being built, Room calls createOpenHelper and createInvalidationTracker. The RoomOpenHelper
 * delegate then runs createAllTables on a fresh file, onValidateSchema to compare the file with
 * the expected layout, and onOpen on every open. The table list is repeated in
 * createInvalidationTracker, createAllTables, dropAllTables, clearAllTables and onValidateSchema,
 * so a table that is added or renamed must be changed in all of them, together with the identity
 * hash.
 */
package com.misarex.app.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import mach.storage.MachBasicLteDriversDao;
import mach.storage.MachBasicLteDriversDaoImpl;
import mach.storage.StoredDeviceValueDao;
import mach.storage.StoredDeviceValueDaoImpl;
import app.storage.dao.DeletedObjectDao;
import app.storage.dao.DeletedObjectDaoImpl;
import app.storage.dao.LastUpdateDao;
import app.storage.dao.LastUpdateDaoImpl;
import app.storage.dao.MachNameDao;
import app.storage.dao.MachNameDaoImpl;
import app.storage.dao.MobileEventDao;
import app.storage.dao.MobileEventDaoImpl;
import app.storage.dao.NotificationDao;
import app.storage.dao.NotificationDaoImpl;
import app.storage.dao.PlaceDao;
import app.storage.dao.PlaceDaoImpl;
import app.storage.dao.RegisteredDeviceDao;
import app.storage.dao.RegisteredDeviceDaoImpl;
import app.storage.dao.SettingDao;
import app.storage.dao.SettingDaoImpl;
import app.storage.dao.StoredEntityDao;
import app.storage.dao.StoredEntityDaoImpl;
import app.storage.dao.StoredMachConfigDao;
import app.storage.dao.StoredMachConfigDaoImpl;
import app.storage.dao.ValueLogDao;
import app.storage.dao.ValueLogDaoImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the abstract DAO getters of MachDatabase. Getter names and returned types do not
 * always line up, so callers should rely on the return type: getMobileEventsDao, for example,
 * yields a PlaceDao.
 */
public final class MachDatabase_Impl extends MachDatabase {
    /**
     * Each DAO cache field starts null, is set once by its getter under synchronized(this), and
     * nothing in this class resets it. volatile makes the unlocked read in each getter see the
     * complete object that another thread published.
     */
    private volatile DeletedObjectDao _deletedObjectDao;
    private volatile PlaceDao _deviceValueDao;
    private volatile LastUpdateDao _machSettingsDao;
    private volatile MachBasicLteDriversDao _mach_basic_lte_drivers_dao;
    private volatile ValueLogDao _mach_config_dao;
    private volatile MobileEventDao _mach_info_dao;
    private volatile MachNameDao _mach_name_dao_stored;
    private volatile NotificationDao _mach_notifications_dao;
    private volatile RegisteredDeviceDao _mobileEventDao;
    private volatile SettingDao _settings_dao;
    private volatile StoredDeviceValueDao _stored_device_value_dao;
    private volatile StoredEntityDao _stored_object_dao;
    private volatile StoredMachConfigDao _stored_object_dao_xx;

    /**
     * Returns the single PlaceDao for this database, built as PlaceDaoImpl on the first call.
     * Double-checked locking lets the unlocked volatile read serve the common case without
     * contention. The second null check inside the lock stops two threads that both saw null from
     * each building an instance; the later thread returns the object the first one built.
     */
    @Override
    public PlaceDao getMobileEventsDao() {
        PlaceDao placeDao;
        // Fast path: once the field is non-null it can be returned without taking the lock.
        if (this._deviceValueDao != null) {
            return this._deviceValueDao;
        }
        // Locks on the database object itself, the same monitor every getter here uses, so first
        // calls to different getters briefly wait on each other.
        synchronized (this) {
            // Checked again under the lock, because another thread may have created the DAO
            // between the unlocked read and getting the monitor.
            if (this._deviceValueDao == null) {
                this._deviceValueDao = new PlaceDaoImpl(this);
            }
            // Copied to a local while still holding the lock, so the value returned is the one
            // seen under the monitor, whichever thread created it.
            placeDao = this._deviceValueDao;
        }
        return placeDao;
    }

    /**
     * Returns the StoredMachConfigDaoImpl kept in _stored_object_dao_xx, created the same locked
     * way as in getMobileEventsDao; every later call returns that same object.
     */
    @Override
    public StoredMachConfigDao getRegisteredDevicesDao() {
        StoredMachConfigDao storedMachConfigDao;
        if (this._stored_object_dao_xx != null) {
            return this._stored_object_dao_xx;
        }
        synchronized (this) {
            if (this._stored_object_dao_xx == null) {
                this._stored_object_dao_xx = new StoredMachConfigDaoImpl(this);
            }
            storedMachConfigDao = this._stored_object_dao_xx;
        }
        return storedMachConfigDao;
    }

    /**
     * Yields the one RegisteredDeviceDao, a RegisteredDeviceDaoImpl over this database, cached in
     * _mobileEventDao. Concurrent first calls still produce a single instance because creation
     * happens inside synchronized(this).
     */
    @Override
    public RegisteredDeviceDao getStoredMachInfoDao() {
        RegisteredDeviceDao registeredDeviceDao;
        if (this._mobileEventDao != null) {
            return this._mobileEventDao;
        }
        synchronized (this) {
            if (this._mobileEventDao == null) {
                this._mobileEventDao = new RegisteredDeviceDaoImpl(this);
            }
            registeredDeviceDao = this._mobileEventDao;
        }
        return registeredDeviceDao;
    }

    /**
     * The return type, DeletedObjectDao, decides what this getter serves. The instance is built
     * once under the database monitor and kept in _deletedObjectDao.
     */
    @Override
    public DeletedObjectDao getStoredMachConfigDao() {
        DeletedObjectDao deletedObjectDao;
        if (this._deletedObjectDao != null) {
            return this._deletedObjectDao;
        }
        synchronized (this) {
            if (this._deletedObjectDao == null) {
                this._deletedObjectDao = new DeletedObjectDaoImpl(this);
            }
            deletedObjectDao = this._deletedObjectDao;
        }
        return deletedObjectDao;
    }

    /**
     * Returns the LastUpdateDao cached in _machSettingsDao, building a LastUpdateDaoImpl with this
     * database only on the first call.
     */
    @Override
    public LastUpdateDao getLastUpdateDao() {
        LastUpdateDao lastUpdateDao;
        if (this._machSettingsDao != null) {
            return this._machSettingsDao;
        }
        synchronized (this) {
            if (this._machSettingsDao == null) {
                this._machSettingsDao = new LastUpdateDaoImpl(this);
            }
            lastUpdateDao = this._machSettingsDao;
        }
        return lastUpdateDao;
    }

    /**
     * Serves a StoredDeviceValueDao. The first caller builds StoredDeviceValueDaoImpl while
     * holding the lock, and later callers take the cached reference without locking.
     */
    @Override
    public StoredDeviceValueDao getLteDriversDao() {
        StoredDeviceValueDao storedDeviceValueDao;
        if (this._stored_device_value_dao != null) {
            return this._stored_device_value_dao;
        }
        synchronized (this) {
            if (this._stored_device_value_dao == null) {
                this._stored_device_value_dao = new StoredDeviceValueDaoImpl(this);
            }
            storedDeviceValueDao = this._stored_device_value_dao;
        }
        return storedDeviceValueDao;
    }

    /**
     * Provides the StoredEntityDao, one StoredEntityDaoImpl per database object, kept in
     * _stored_object_dao.
     */
    @Override
    public StoredEntityDao getStoredDeviceValuesDao() {
        StoredEntityDao storedEntityDao;
        if (this._stored_object_dao != null) {
            return this._stored_object_dao;
        }
        synchronized (this) {
            if (this._stored_object_dao == null) {
                this._stored_object_dao = new StoredEntityDaoImpl(this);
            }
            storedEntityDao = this._stored_object_dao;
        }
        return storedEntityDao;
    }

    /**
     * Returns a NotificationDao. Like the other getters it builds its implementation at most once
     * per database object, so all callers share the same NotificationDaoImpl.
     */
    @Override
    public NotificationDao getStoredMachNamesDao() {
        NotificationDao notificationDao;
        if (this._mach_notifications_dao != null) {
            return this._mach_notifications_dao;
        }
        synchronized (this) {
            if (this._mach_notifications_dao == null) {
                this._mach_notifications_dao = new NotificationDaoImpl(this);
            }
            notificationDao = this._mach_notifications_dao;
        }
        return notificationDao;
    }

    /**
     * Returns the SettingDao kept in _settings_dao, creating a SettingDaoImpl on first use.
     */
    @Override
    public SettingDao getStoredMachNotificationsDao() {
        SettingDao settingDao;
        if (this._settings_dao != null) {
            return this._settings_dao;
        }
        synchronized (this) {
            if (this._settings_dao == null) {
                this._settings_dao = new SettingDaoImpl(this);
            }
            settingDao = this._settings_dao;
        }
        return settingDao;
    }

    /**
     * Returns the MachNameDao kept in _mach_name_dao_stored, creating a MachNameDaoImpl with this
     * database the first time.
     */
    @Override
    public MachNameDao getStoredCredentialsDao() {
        MachNameDao machNameDao;
        if (this._mach_name_dao_stored != null) {
            return this._mach_name_dao_stored;
        }
        synchronized (this) {
            if (this._mach_name_dao_stored == null) {
                this._mach_name_dao_stored = new MachNameDaoImpl(this);
            }
            machNameDao = this._mach_name_dao_stored;
        }
        return machNameDao;
    }

    /**
     * Returns the ValueLogDao kept in _mach_config_dao, built once as a ValueLogDaoImpl.
     */
    @Override
    public ValueLogDao getValueLogsDao() {
        ValueLogDao valueLogDao;
        if (this._mach_config_dao != null) {
            return this._mach_config_dao;
        }
        synchronized (this) {
            if (this._mach_config_dao == null) {
                this._mach_config_dao = new ValueLogDaoImpl(this);
            }
            valueLogDao = this._mach_config_dao;
        }
        return valueLogDao;
    }

    /**
     * Returns the MobileEventDao kept in _mach_info_dao; creation is lazy and guarded by the
     * database monitor.
     */
    @Override
    public MobileEventDao getStoredMachSettingsDao() {
        MobileEventDao mobileEventDao;
        if (this._mach_info_dao != null) {
            return this._mach_info_dao;
        }
        synchronized (this) {
            if (this._mach_info_dao == null) {
                this._mach_info_dao = new MobileEventDaoImpl(this);
            }
            mobileEventDao = this._mach_info_dao;
        }
        return mobileEventDao;
    }

    /**
     * Returns the MachBasicLteDriversDao kept in _mach_basic_lte_drivers_dao, a
     * MachBasicLteDriversDaoImpl created under the lock on first use.
     */
    @Override
    public MachBasicLteDriversDao getDeletedObjectsDao() {
        MachBasicLteDriversDao machBasicLteDriversDao;
        if (this._mach_basic_lte_drivers_dao != null) {
            return this._mach_basic_lte_drivers_dao;
        }
        synchronized (this) {
            if (this._mach_basic_lte_drivers_dao == null) {
                this._mach_basic_lte_drivers_dao = new MachBasicLteDriversDaoImpl(this);
            }
            machBasicLteDriversDao = this._mach_basic_lte_drivers_dao;
        }
        return machBasicLteDriversDao;
    }

    /**
     * Builds the tracker that records which tables changed, so observers of those tables can be
     * told. The two empty maps mean no shadow tables and no views are declared. The name list must
     * cover every table a query can touch: a table missing here cannot signal changes, and
     * registering an observer for an unknown table name throws.
     */
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        HashMap hashMap = new HashMap(0);
        HashMap hashMap2 = new HashMap(0);
        return new InvalidationTracker(this, hashMap, hashMap2, "Camps_ALL", "Properties", "registered_devices", "deleted_objects", "last_update", "stored_device_values", "stored_mach_config", "stored_mach_info", "stored_mach_notifications", "stored_mach_settings", "stored_mach_names", "mobile_events", "value_logs", "mach_basic_lte_drivers");
    }

    /**
     * Wraps the schema logic below in a RoomOpenHelper and passes it to the configured SQLite
     * open-helper factory, together with the configured context and file name. The 27 given to the
     * delegate is the schema version the file is opened at. The two hash arguments are the
     * identity hash written into room_master_table and a legacy hash. Room compares them with what
     * the file stores to catch a schema that changed without a version bump.
     */
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        return databaseConfiguration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(databaseConfiguration.context).name(databaseConfiguration.name).callback(new RoomOpenHelper(databaseConfiguration, new RoomOpenHelper.Delegate(27) {
            // Runs when the database file is new. It creates every table and index, then the
            // master table that records the identity hash. Each statement uses IF NOT EXISTS, so
            // an object already present does not make it fail.
            @Override
            public void createAllTables(SupportSQLiteDatabase supportDatabase) {
                // id is the primary key. Besides id, only latitude, longitude and subtype are NOT
                // NULL, and onValidateSchema must list exactly the same nullability or validation
                // fails.
                supportDatabase.execSQL("CREATE TABLE IF NOT EXISTS `Camps_ALL` (`id` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `country` TEXT, `name` TEXT, `phone` TEXT, `address` TEXT, `web` TEXT, `type` TEXT, `subtype` INTEGER NOT NULL, `wasteWaterDischarge` INTEGER, `dogsAllowed` INTEGER, `freshWater` INTEGER, `electricity` INTEGER, `source` INTEGER, `backend_id` INTEGER, PRIMARY KEY(`id`))");
                // The name index_camps_ALL must stay identical to the one expected in
                // onValidateSchema, because indices are compared by name.
                supportDatabase.execSQL("CREATE INDEX IF NOT EXISTS `index_camps_ALL` ON `Camps_ALL` (`id`)");
                // Properties rows point at Camps_ALL through camp_id. With foreign keys switched
                // on in onOpen, inserting a row with camp_id 5 fails unless a Camps_ALL row with
                // id 5 exists, while a NULL camp_id is accepted. NO ACTION means deleting a camp
                // that is still referenced is rejected instead of cascading.
                supportDatabase.execSQL("CREATE TABLE IF NOT EXISTS `Properties` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `camp_id` INTEGER, `pname` TEXT, `description` TEXT, `letter` TEXT, FOREIGN KEY(`camp_id`) REFERENCES `Camps_ALL`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
                // Index on the child column, so SQLite can find referencing Properties rows when a
                // Camps_ALL row is updated or deleted.
                supportDatabase.execSQL("CREATE INDEX IF NOT EXISTS `index_properties_Camps_ALL` ON `Properties` (`camp_id`)");
                // registered_devices has an AUTOINCREMENT id as its key, while the unique index
                // below keeps machId distinct across rows.
                supportDatabase.execSQL("CREATE TABLE IF NOT EXISTS `registered_devices` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `machId` TEXT NOT NULL, `name` TEXT NOT NULL, `address` TEXT NOT NULL, `type` TEXT NOT NULL, `connection` TEXT NOT NULL, `selected` INTEGER NOT NULL, `shared_key` TEXT NOT NULL, `update_time_UTC` INTEGER NOT NULL, `bluetooth_pin` TEXT, `qr_code` TEXT, `hardware_type` TEXT)");
                // With this unique index, a second insert with a machId already present breaks the
                // constraint; what happens next depends on the DAO's conflict strategy.
                supportDatabase.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `rd_unique_machId` ON `registered_devices` (`machId`)");
                // Composite key (type, objectId): the same objectId may appear once per type. For
                // example, ('a','1') and ('b','1') can coexist, but a second ('a','1') conflicts.
                supportDatabase.execSQL("CREATE TABLE IF NOT EXISTS `deleted_objects` (`type` TEXT NOT NULL, `objectId` TEXT NOT NULL, `deleted_time_UTC` INTEGER NOT NULL, PRIMARY KEY(`type`, `objectId`))");
                supportDatabase.execSQL("CREATE TABLE IF NOT EXISTS `last_update` (`last_update_id` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`last_update_id`))");
                // Keyed by (deviceId, valueId), so each device holds at most one value per
                // valueId; value itself may be NULL.
                supportDatabase.execSQL("CREATE TABLE IF NOT EXISTS `stored_device_values` (`deviceId` TEXT NOT NULL, `valueId` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`deviceId`, `valueId`))");
                supportDatabase.execSQL("CREATE TABLE IF NOT EXISTS `stored_mach_config` (`machId` TEXT NOT NULL, `machConfig` TEXT, `deviceConfig` TEXT, PRIMARY KEY(`machId`))");
                supportDatabase.execSQL("CREATE TABLE IF NOT EXISTS `stored_mach_info` (`machId` TEXT NOT NULL, `currentVersion` TEXT NOT NULL, `releaseType` TEXT NOT NULL, `updateVersion` TEXT, `stmId` TEXT, PRIMARY KEY(`machId`))");
                // AUTOINCREMENT here means SQLite never reuses the id of a deleted notification
                // for a new row.
                supportDatabase.execSQL("CREATE TABLE IF NOT EXISTS `stored_mach_notifications` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `machId` TEXT NOT NULL, `type` TEXT NOT NULL, `subType` TEXT, `titleKey` TEXT, `titleParams` TEXT, `messageKey` TEXT, `messageParams` TEXT, `metadata` TEXT, `dismissed` INTEGER NOT NULL)");
                // Composite key (machId, key) allows one value per key for each machId.
                supportDatabase.execSQL("CREATE TABLE IF NOT EXISTS `stored_mach_settings` (`machId` TEXT NOT NULL, `key` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`machId`, `key`))");
                supportDatabase.execSQL("CREATE TABLE IF NOT EXISTS `stored_mach_names` (`machId` TEXT NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`machId`))");
                // Every column here is NOT NULL, so an entity with a null field makes the insert
                // fail. The same holds for value_logs below.
                supportDatabase.execSQL("CREATE TABLE IF NOT EXISTS `mobile_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `user_id` TEXT NOT NULL, `mach_id` TEXT NOT NULL, `event_type` TEXT NOT NULL, `value` TEXT NOT NULL)");
                supportDatabase.execSQL("CREATE TABLE IF NOT EXISTS `value_logs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `mach_id` TEXT NOT NULL, `value_id` TEXT NOT NULL, `value` TEXT NOT NULL)");
                // Keyed by version, so there is one drivers row per version number.
                supportDatabase.execSQL("CREATE TABLE IF NOT EXISTS `mach_basic_lte_drivers` (`version` INTEGER NOT NULL, `drivers` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`version`))");
                // Room's bookkeeping table. It is created together with the schema so that the
                // stored identity hash matches the one passed to RoomOpenHelper below.
                supportDatabase.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE keeps a single row under the fixed id, so running creation
                // again overwrites the hash instead of duplicating it. This literal has to change
                // together with the hash passed to RoomOpenHelper whenever the schema changes.
                supportDatabase.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '49a2a3f186f708d215626766a60d503e')");
            }

            // Called by Room when it destroys the data instead of migrating. It drops all fourteen
            // tables, then tells each registered callback through onDestructiveMigration; Room
            // afterwards rebuilds the tables with createAllTables.
            @Override
            public void dropAllTables(SupportSQLiteDatabase supportDatabase) {
                supportDatabase.execSQL("DROP TABLE IF EXISTS `Camps_ALL`");
                supportDatabase.execSQL("DROP TABLE IF EXISTS `Properties`");
                supportDatabase.execSQL("DROP TABLE IF EXISTS `registered_devices`");
                supportDatabase.execSQL("DROP TABLE IF EXISTS `deleted_objects`");
                supportDatabase.execSQL("DROP TABLE IF EXISTS `last_update`");
                supportDatabase.execSQL("DROP TABLE IF EXISTS `stored_device_values`");
                supportDatabase.execSQL("DROP TABLE IF EXISTS `stored_mach_config`");
                supportDatabase.execSQL("DROP TABLE IF EXISTS `stored_mach_info`");
                supportDatabase.execSQL("DROP TABLE IF EXISTS `stored_mach_notifications`");
                supportDatabase.execSQL("DROP TABLE IF EXISTS `stored_mach_settings`");
                supportDatabase.execSQL("DROP TABLE IF EXISTS `stored_mach_names`");
                supportDatabase.execSQL("DROP TABLE IF EXISTS `mobile_events`");
                supportDatabase.execSQL("DROP TABLE IF EXISTS `value_logs`");
                supportDatabase.execSQL("DROP TABLE IF EXISTS `mach_basic_lte_drivers`");
                // mCallbacks comes from the RoomDatabase base class and can be null when no
                // callbacks were registered, hence the check here and in the two methods below.
                List list = MachDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    for (RoomDatabase.Callback callback : (List<RoomDatabase.Callback>) list) {
                        callback.onDestructiveMigration(supportDatabase);
                    }
                }
            }

            // Runs after createAllTables on a new file and only forwards the event, so callbacks
            // find every table already in place.
            @Override
            public void onCreate(SupportSQLiteDatabase supportDatabase) {
                List list = MachDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    for (RoomDatabase.Callback callback : (List<RoomDatabase.Callback>) list) {
                        callback.onCreate(supportDatabase);
                    }
                }
            }

            // Runs on every open. mDatabase is stored first so the RoomDatabase base class uses
            // this connection. SQLite leaves foreign keys off per connection, so they are switched
            // on here before callbacks run, and writes made by callbacks are then checked. The
            // invalidation tracker is also set up on this connection before callbacks see it.
            @Override
            public void onOpen(SupportSQLiteDatabase supportDatabase) {
                MachDatabase_Impl.this.mDatabase = supportDatabase;
                supportDatabase.execSQL("PRAGMA foreign_keys = ON");
                MachDatabase_Impl.this.internalInitInvalidationTracker(supportDatabase);
                List list = MachDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    for (RoomDatabase.Callback callback : (List<RoomDatabase.Callback>) list) {
                        callback.onOpen(supportDatabase);
                    }
                }
            }

            // Left empty: no FTS tables are declared, so there are no sync triggers to recreate
            // after migrations.
            @Override
            public void onPostMigrate(SupportSQLiteDatabase supportDatabase) {
            }

            // Removes Room's FTS content-sync triggers, if any exist, before migration steps
            // change tables.
            @Override
            public void onPreMigrate(SupportSQLiteDatabase supportDatabase) {
                DBUtil.dropFtsSyncTriggers(supportDatabase);
            }

            // Rebuilds the expected TableInfo for each table and compares it with what
            // TableInfo.read finds in the file. It stops at the first mismatch and returns a
            // failure whose text names the table, its entity class and both layouts. Each Column
            // takes a name, a type, a not-null flag, a 1-based primary-key position (0 when the
            // column is not part of the key) and a default value. A false result makes Room reject
            // the database.
            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase supportDatabase) {
                HashMap hashMap = new HashMap(16);
                // Position 1 makes id the only primary-key column; every other column of Camps_ALL
                // has 0.
                hashMap.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                hashMap.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, 1));
                hashMap.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, 1));
                hashMap.put("country", new TableInfo.Column("country", "TEXT", false, 0, null, 1));
                hashMap.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                hashMap.put("phone", new TableInfo.Column("phone", "TEXT", false, 0, null, 1));
                hashMap.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, 1));
                hashMap.put("web", new TableInfo.Column("web", "TEXT", false, 0, null, 1));
                hashMap.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
                // Besides latitude and longitude, subtype is the only non-key column expected as
                // NOT NULL, matching the CREATE TABLE statement.
                hashMap.put("subtype", new TableInfo.Column("subtype", "INTEGER", true, 0, null, 1));
                hashMap.put("wasteWaterDischarge", new TableInfo.Column("wasteWaterDischarge", "INTEGER", false, 0, null, 1));
                hashMap.put("dogsAllowed", new TableInfo.Column("dogsAllowed", "INTEGER", false, 0, null, 1));
                hashMap.put("freshWater", new TableInfo.Column("freshWater", "INTEGER", false, 0, null, 1));
                hashMap.put("electricity", new TableInfo.Column("electricity", "INTEGER", false, 0, null, 1));
                hashMap.put("source", new TableInfo.Column("source", "INTEGER", false, 0, null, 1));
                hashMap.put("backend_id", new TableInfo.Column("backend_id", "INTEGER", false, 0, null, 1));
                // Camps_ALL has no foreign keys, so the expected set is empty. The index set must
                // match by name, uniqueness, columns and sort order.
                HashSet hashSet = new HashSet(0);
                HashSet hashSet2 = new HashSet(1);
                hashSet2.add(new TableInfo.Index("index_camps_ALL", false, Arrays.asList("id"), Arrays.asList("ASC")));
                TableInfo tableInfo = new TableInfo("Camps_ALL", hashMap, hashSet, hashSet2);
                TableInfo found = TableInfo.read(supportDatabase, "Camps_ALL");
                // TableInfo.equals compares name, columns, foreign keys and indices, so any
                // difference in type or nullability fails here; a latitude column stored as TEXT
                // is one example.
                if (!tableInfo.equals(found)) {
                    return new RoomOpenHelper.ValidationResult(false, "Camps_ALL(com.misarex.app.database.entity.PoiEntry).\n Expected:\n" + tableInfo + "\n Found:\n" + found);
                }
                HashMap hashMap2 = new HashMap(5);
                // The expected not-null flag for id is false, matching the CREATE TABLE, which
                // declares it AUTOINCREMENT without NOT NULL.
                hashMap2.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, 1));
                hashMap2.put("camp_id", new TableInfo.Column("camp_id", "INTEGER", false, 0, null, 1));
                hashMap2.put("pname", new TableInfo.Column("pname", "TEXT", false, 0, null, 1));
                hashMap2.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
                hashMap2.put("letter", new TableInfo.Column("letter", "TEXT", false, 0, null, 1));
                HashSet hashSet3 = new HashSet(1);
                // The expected foreign key must give the update and delete actions exactly as in
                // the CREATE TABLE (NO ACTION for both) and map camp_id to Camps_ALL.id.
                hashSet3.add(new TableInfo.ForeignKey("Camps_ALL", "NO ACTION", "NO ACTION", Arrays.asList("camp_id"), Arrays.asList("id")));
                HashSet hashSet4 = new HashSet(1);
                hashSet4.add(new TableInfo.Index("index_properties_Camps_ALL", false, Arrays.asList("camp_id"), Arrays.asList("ASC")));
                TableInfo tableInfo2 = new TableInfo("Properties", hashMap2, hashSet3, hashSet4);
                TableInfo found2 = TableInfo.read(supportDatabase, "Properties");
                if (!tableInfo2.equals(found2)) {
                    return new RoomOpenHelper.ValidationResult(false, "Properties(com.misarex.app.database.entity.PoiProperty).\n Expected:\n" + tableInfo2 + "\n Found:\n" + found2);
                }
                HashMap hashMap3 = new HashMap(12);
                hashMap3.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                hashMap3.put("machId", new TableInfo.Column("machId", "TEXT", true, 0, null, 1));
                hashMap3.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                hashMap3.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, 1));
                hashMap3.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
                hashMap3.put("connection", new TableInfo.Column("connection", "TEXT", true, 0, null, 1));
                hashMap3.put("selected", new TableInfo.Column("selected", "INTEGER", true, 0, null, 1));
                hashMap3.put("shared_key", new TableInfo.Column("shared_key", "TEXT", true, 0, null, 1));
                hashMap3.put("update_time_UTC", new TableInfo.Column("update_time_UTC", "INTEGER", true, 0, null, 1));
                hashMap3.put("bluetooth_pin", new TableInfo.Column("bluetooth_pin", "TEXT", false, 0, null, 1));
                hashMap3.put("qr_code", new TableInfo.Column("qr_code", "TEXT", false, 0, null, 1));
                hashMap3.put("hardware_type", new TableInfo.Column("hardware_type", "TEXT", false, 0, null, 1));
                HashSet hashSet5 = new HashSet(0);
                HashSet hashSet6 = new HashSet(1);
                // true marks the index as unique; removing that flag here or in the SQL makes
                // validation fail.
                hashSet6.add(new TableInfo.Index("rd_unique_machId", true, Arrays.asList("machId"), Arrays.asList("ASC")));
                TableInfo tableInfo3 = new TableInfo("registered_devices", hashMap3, hashSet5, hashSet6);
                TableInfo found3 = TableInfo.read(supportDatabase, "registered_devices");
                if (!tableInfo3.equals(found3)) {
                    return new RoomOpenHelper.ValidationResult(false, "registered_devices(com.misarex.app.database.entity.RegisteredDevice).\n Expected:\n" + tableInfo3 + "\n Found:\n" + found3);
                }
                HashMap hashMap4 = new HashMap(3);
                // Positions 1 and 2 give the key order, type first and objectId second, as in
                // PRIMARY KEY(type, objectId); swapping them would not match.
                hashMap4.put("type", new TableInfo.Column("type", "TEXT", true, 1, null, 1));
                hashMap4.put("objectId", new TableInfo.Column("objectId", "TEXT", true, 2, null, 1));
                hashMap4.put("deleted_time_UTC", new TableInfo.Column("deleted_time_UTC", "INTEGER", true, 0, null, 1));
                TableInfo tableInfo4 = new TableInfo("deleted_objects", hashMap4, new HashSet(0), new HashSet(0));
                TableInfo found4 = TableInfo.read(supportDatabase, "deleted_objects");
                if (!tableInfo4.equals(found4)) {
                    return new RoomOpenHelper.ValidationResult(false, "deleted_objects(com.misarex.app.database.entity.DeletedObject).\n Expected:\n" + tableInfo4 + "\n Found:\n" + found4);
                }
                HashMap hashMap5 = new HashMap(2);
                hashMap5.put("last_update_id", new TableInfo.Column("last_update_id", "INTEGER", true, 1, null, 1));
                hashMap5.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                TableInfo tableInfo5 = new TableInfo("last_update", hashMap5, new HashSet(0), new HashSet(0));
                TableInfo found5 = TableInfo.read(supportDatabase, "last_update");
                if (!tableInfo5.equals(found5)) {
                    return new RoomOpenHelper.ValidationResult(false, "last_update(com.misarex.app.database.entity.LastUpdateEntry).\n Expected:\n" + tableInfo5 + "\n Found:\n" + found5);
                }
                HashMap hashMap6 = new HashMap(3);
                // deviceId is key position 1 and valueId position 2, following PRIMARY
                // KEY(deviceId, valueId).
                hashMap6.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 1, null, 1));
                hashMap6.put("valueId", new TableInfo.Column("valueId", "TEXT", true, 2, null, 1));
                hashMap6.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, 1));
                TableInfo tableInfo6 = new TableInfo("stored_device_values", hashMap6, new HashSet(0), new HashSet(0));
                TableInfo found6 = TableInfo.read(supportDatabase, "stored_device_values");
                if (!tableInfo6.equals(found6)) {
                    return new RoomOpenHelper.ValidationResult(false, "stored_device_values(com.misarex.app.database.entity.AppDeviceValueEntity).\n Expected:\n" + tableInfo6 + "\n Found:\n" + found6);
                }
                HashMap hashMap7 = new HashMap(3);
                hashMap7.put("machId", new TableInfo.Column("machId", "TEXT", true, 1, null, 1));
                hashMap7.put("machConfig", new TableInfo.Column("machConfig", "TEXT", false, 0, null, 1));
                hashMap7.put("deviceConfig", new TableInfo.Column("deviceConfig", "TEXT", false, 0, null, 1));
                TableInfo tableInfo7 = new TableInfo("stored_mach_config", hashMap7, new HashSet(0), new HashSet(0));
                TableInfo found7 = TableInfo.read(supportDatabase, "stored_mach_config");
                if (!tableInfo7.equals(found7)) {
                    return new RoomOpenHelper.ValidationResult(false, "stored_mach_config(com.misarex.app.database.entity.MachConfigEntity).\n Expected:\n" + tableInfo7 + "\n Found:\n" + found7);
                }
                HashMap hashMap8 = new HashMap(5);
                hashMap8.put("machId", new TableInfo.Column("machId", "TEXT", true, 1, null, 1));
                hashMap8.put("currentVersion", new TableInfo.Column("currentVersion", "TEXT", true, 0, null, 1));
                hashMap8.put("releaseType", new TableInfo.Column("releaseType", "TEXT", true, 0, null, 1));
                hashMap8.put("updateVersion", new TableInfo.Column("updateVersion", "TEXT", false, 0, null, 1));
                hashMap8.put("stmId", new TableInfo.Column("stmId", "TEXT", false, 0, null, 1));
                TableInfo tableInfo8 = new TableInfo("stored_mach_info", hashMap8, new HashSet(0), new HashSet(0));
                TableInfo found8 = TableInfo.read(supportDatabase, "stored_mach_info");
                if (!tableInfo8.equals(found8)) {
                    return new RoomOpenHelper.ValidationResult(false, "stored_mach_info(com.misarex.app.database.entity.MachInfoEntity).\n Expected:\n" + tableInfo8 + "\n Found:\n" + found8);
                }
                HashMap hashMap9 = new HashMap(11);
                hashMap9.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                hashMap9.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                hashMap9.put("machId", new TableInfo.Column("machId", "TEXT", true, 0, null, 1));
                hashMap9.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
                hashMap9.put("subType", new TableInfo.Column("subType", "TEXT", false, 0, null, 1));
                hashMap9.put("titleKey", new TableInfo.Column("titleKey", "TEXT", false, 0, null, 1));
                hashMap9.put("titleParams", new TableInfo.Column("titleParams", "TEXT", false, 0, null, 1));
                hashMap9.put("messageKey", new TableInfo.Column("messageKey", "TEXT", false, 0, null, 1));
                hashMap9.put("messageParams", new TableInfo.Column("messageParams", "TEXT", false, 0, null, 1));
                hashMap9.put("metadata", new TableInfo.Column("metadata", "TEXT", false, 0, null, 1));
                hashMap9.put("dismissed", new TableInfo.Column("dismissed", "INTEGER", true, 0, null, 1));
                TableInfo tableInfo9 = new TableInfo("stored_mach_notifications", hashMap9, new HashSet(0), new HashSet(0));
                TableInfo found9 = TableInfo.read(supportDatabase, "stored_mach_notifications");
                if (!tableInfo9.equals(found9)) {
                    return new RoomOpenHelper.ValidationResult(false, "stored_mach_notifications(com.misarex.app.database.entity.MachNotificationEntity).\n Expected:\n" + tableInfo9 + "\n Found:\n" + found9);
                }
                HashMap hashMap10 = new HashMap(3);
                hashMap10.put("machId", new TableInfo.Column("machId", "TEXT", true, 1, null, 1));
                // key is position 2 of the composite key, after machId at position 1.
                hashMap10.put("key", new TableInfo.Column("key", "TEXT", true, 2, null, 1));
                hashMap10.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, 1));
                TableInfo tableInfo10 = new TableInfo("stored_mach_settings", hashMap10, new HashSet(0), new HashSet(0));
                TableInfo found10 = TableInfo.read(supportDatabase, "stored_mach_settings");
                if (!tableInfo10.equals(found10)) {
                    return new RoomOpenHelper.ValidationResult(false, "stored_mach_settings(com.misarex.app.database.entity.MachSettingsEntity).\n Expected:\n" + tableInfo10 + "\n Found:\n" + found10);
                }
                HashMap hashMap11 = new HashMap(2);
                hashMap11.put("machId", new TableInfo.Column("machId", "TEXT", true, 1, null, 1));
                hashMap11.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                TableInfo tableInfo11 = new TableInfo("stored_mach_names", hashMap11, new HashSet(0), new HashSet(0));
                TableInfo found11 = TableInfo.read(supportDatabase, "stored_mach_names");
                if (!tableInfo11.equals(found11)) {
                    return new RoomOpenHelper.ValidationResult(false, "stored_mach_names(com.misarex.app.database.entity.MachNameEntity).\n Expected:\n" + tableInfo11 + "\n Found:\n" + found11);
                }
                HashMap hashMap12 = new HashMap(6);
                hashMap12.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                hashMap12.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                hashMap12.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 0, null, 1));
                hashMap12.put("mach_id", new TableInfo.Column("mach_id", "TEXT", true, 0, null, 1));
                hashMap12.put("event_type", new TableInfo.Column("event_type", "TEXT", true, 0, null, 1));
                hashMap12.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, 1));
                TableInfo tableInfo12 = new TableInfo("mobile_events", hashMap12, new HashSet(0), new HashSet(0));
                TableInfo found12 = TableInfo.read(supportDatabase, "mobile_events");
                if (!tableInfo12.equals(found12)) {
                    return new RoomOpenHelper.ValidationResult(false, "mobile_events(com.misarex.app.database.entity.MobileEventEntity).\n Expected:\n" + tableInfo12 + "\n Found:\n" + found12);
                }
                HashMap hashMap13 = new HashMap(5);
                hashMap13.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                hashMap13.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                hashMap13.put("mach_id", new TableInfo.Column("mach_id", "TEXT", true, 0, null, 1));
                hashMap13.put("value_id", new TableInfo.Column("value_id", "TEXT", true, 0, null, 1));
                hashMap13.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, 1));
                TableInfo tableInfo13 = new TableInfo("value_logs", hashMap13, new HashSet(0), new HashSet(0));
                TableInfo found13 = TableInfo.read(supportDatabase, "value_logs");
                if (!tableInfo13.equals(found13)) {
                    return new RoomOpenHelper.ValidationResult(false, "value_logs(com.misarex.app.database.entity.ValueLogEntity).\n Expected:\n" + tableInfo13 + "\n Found:\n" + found13);
                }
                HashMap hashMap14 = new HashMap(3);
                // version alone forms the key, matching PRIMARY KEY(version).
                hashMap14.put("version", new TableInfo.Column("version", "INTEGER", true, 1, null, 1));
                hashMap14.put("drivers", new TableInfo.Column("drivers", "TEXT", true, 0, null, 1));
                hashMap14.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                TableInfo tableInfo14 = new TableInfo("mach_basic_lte_drivers", hashMap14, new HashSet(0), new HashSet(0));
                TableInfo found14 = TableInfo.read(supportDatabase, "mach_basic_lte_drivers");
                if (!tableInfo14.equals(found14)) {
                    return new RoomOpenHelper.ValidationResult(false, "mach_basic_lte_drivers(com.misarex.app.database.entity.MachHwLte1DriversEntity).\n Expected:\n" + tableInfo14 + "\n Found:\n" + found14);
                }
                // Reached only when all fourteen tables match; there is no message because there
                // is nothing to report.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "49a2a3f186f708d215626766a60d503e", "e2c3ab6e1de563c2803b089ba744c81f")).build());
    }

    /**
     * Deletes every row of every table in one transaction, then checkpoints the write-ahead log
     * and, when no outer transaction is open, compacts the file. assertNotMainThread throws when
     * called from the main thread.
     */
    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        // The writable connection is fetched before the transaction starts so the finally block
        // can still use it after endTransaction.
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Goes through RoomDatabase.beginTransaction so Room's transaction handling applies,
            // and the matching endTransaction lets observers learn which tables were emptied.
            super.beginTransaction();
            // Foreign keys are checked at commit, so Camps_ALL can be emptied before Properties.
            _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            _db.execSQL("DELETE FROM `Camps_ALL`");
            _db.execSQL("DELETE FROM `Properties`");
            _db.execSQL("DELETE FROM `registered_devices`");
            _db.execSQL("DELETE FROM `deleted_objects`");
            _db.execSQL("DELETE FROM `last_update`");
            _db.execSQL("DELETE FROM `stored_device_values`");
            _db.execSQL("DELETE FROM `stored_mach_config`");
            _db.execSQL("DELETE FROM `stored_mach_info`");
            _db.execSQL("DELETE FROM `stored_mach_notifications`");
            _db.execSQL("DELETE FROM `stored_mach_settings`");
            _db.execSQL("DELETE FROM `stored_mach_names`");
            _db.execSQL("DELETE FROM `mobile_events`");
            _db.execSQL("DELETE FROM `value_logs`");
            _db.execSQL("DELETE FROM `mach_basic_lte_drivers`");
            // The transaction is marked for commit only after every DELETE succeeds. If any DELETE
            // throws, the mark is never set and endTransaction rolls back all tables.
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // A FULL checkpoint copies log content into the main database file. Only that side
            // effect matters, so the cursor is closed at once.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite cannot VACUUM inside a transaction, so when the caller wrapped this call in
            // an outer transaction the compaction is skipped.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    /**
     * No automatic migrations are declared, so a version change must be covered by migrations
     * given to the builder or by Room's destructive fallback.
     */
    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        return new ArrayList<Migration>();
    }

    /**
     * Empty set: no AutoMigrationSpec classes are needed, which fits the empty auto-migration list
     * above.
     */
    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet<Class<? extends AutoMigrationSpec>>();
    }

    /**
     * Maps each DAO interface to the converter classes its implementation reports. Room reads this
     * map when the database is initialised, to match required converters with those added to the
     * builder. A new DAO needs an entry here as well as a getter above.
     */
    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap hashMap = new HashMap();
        hashMap.put(PlaceDao.class, PlaceDaoImpl.getRequiredConverters());
        hashMap.put(RegisteredDeviceDao.class, RegisteredDeviceDaoImpl.getRequiredConverters());
        hashMap.put(DeletedObjectDao.class, DeletedObjectDaoImpl.getRequiredConverters());
        hashMap.put(LastUpdateDao.class, LastUpdateDaoImpl.getRequiredConverters());
        hashMap.put(StoredDeviceValueDao.class, StoredDeviceValueDaoImpl.getRequiredConverters());
        hashMap.put(StoredMachConfigDao.class, StoredMachConfigDaoImpl.getRequiredConverters());
        hashMap.put(StoredEntityDao.class, StoredEntityDaoImpl.getRequiredConverters());
        hashMap.put(MachNameDao.class, MachNameDaoImpl.getRequiredConverters());
        hashMap.put(NotificationDao.class, NotificationDaoImpl.getRequiredConverters());
        hashMap.put(SettingDao.class, SettingDaoImpl.getRequiredConverters());
        hashMap.put(MobileEventDao.class, MobileEventDaoImpl.getRequiredConverters());
        hashMap.put(ValueLogDao.class, ValueLogDaoImpl.getRequiredConverters());
        hashMap.put(MachBasicLteDriversDao.class, MachBasicLteDriversDaoImpl.getRequiredConverters());
        return hashMap;
    }
}

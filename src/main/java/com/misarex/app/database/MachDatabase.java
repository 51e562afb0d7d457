/*
 * Declares the app's Room database, stored in the file POI.db, and keeps one shared instance per
 * process. Room supplies the implementations of the abstract DAO getters and exposes each table
 * through them. getInstance builds the database once and registers the migration objects, which
 * form a chain of single-version steps from 2 to 27. When the file on disk is older, Room runs the
 * matching steps in sequence. Several steps drop and recreate tables, and some delete all rows of
 * registered_devices, so those upgrades discard stored data.
 */
package com.misarex.app.database;

import android.content.Context;
import android.database.Cursor;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.storage.dao.DeletedObjectDao;
import app.storage.dao.LastUpdateDao;
import app.storage.dao.MachNameDao;
import app.storage.dao.MobileEventDao;
import app.storage.dao.NotificationDao;
import app.storage.dao.PlaceDao;
import app.storage.dao.RegisteredDeviceDao;
import app.storage.dao.SettingDao;
import app.storage.dao.StoredEntityDao;
import app.storage.dao.StoredMachConfigDao;
import app.storage.dao.ValueLogDao;

import mach.storage.MachBasicLteDriversDao;
import mach.storage.StoredDeviceValueDao;

public abstract class MachDatabase extends RoomDatabase {

    // The getter names do not follow the DAOs they return; MachDatabase_Impl and MachRepository
    // use them as they are, so each returns the DAO of the table noted here.

    /** Camps_ALL and Properties. */
    public abstract PlaceDao getMobileEventsDao();

    /** stored_mach_config. */
    public abstract StoredMachConfigDao getRegisteredDevicesDao();

    /** registered_devices. */
    public abstract RegisteredDeviceDao getStoredMachInfoDao();

    /** deleted_objects. */
    public abstract DeletedObjectDao getStoredMachConfigDao();

    /** last_update. */
    public abstract LastUpdateDao getLastUpdateDao();

    /** stored_device_values. */
    public abstract StoredDeviceValueDao getLteDriversDao();

    /** stored_mach_info. */
    public abstract StoredEntityDao getStoredDeviceValuesDao();

    /** stored_mach_notifications. */
    public abstract NotificationDao getStoredMachNamesDao();

    /** stored_mach_settings. */
    public abstract SettingDao getStoredMachNotificationsDao();

    /** stored_mach_names. */
    public abstract MachNameDao getStoredCredentialsDao();

    /** value_logs. */
    public abstract ValueLogDao getValueLogsDao();

    /** mobile_events. */
    public abstract MobileEventDao getStoredMachSettingsDao();

    /** mach_basic_lte_drivers. */
    public abstract MachBasicLteDriversDao getDeletedObjectsDao();

    /**
     * Declared volatile so that a thread doing the first, unlocked null check in getInstance sees
     * a fully built instance once another thread has published it.
     */
    private static volatile MachDatabase instance;

    /**
     * Uses double-checked locking: the lock is taken only while instance is still null. Only the
     * context from the first successful call matters, and its application context is the one kept,
     * so the singleton does not hold on to an Activity. Every later call returns the same object
     * whatever context it passes.
     */
    static MachDatabase getInstance(Context context) {

        if (instance == null) {
            synchronized (MachDatabase.class) {
                if (instance == null) {
                    // Each listed migration covers exactly one version step. Room needs an
                    // unbroken path from the version on disk to the current one, so dropping any
                    // entry leaves users at that version without an upgrade path.
                    instance = Room.databaseBuilder(context.getApplicationContext(), MachDatabase.class, "POI.db").addMigrations(
                            migration2To3,
                            migration3To4,
                            migration4To5,
                            migration5To6,
                            migration6To7,
                            migration7To8,
                            migration8To9,
                            migration9To10,
                            migration10To11,
                            migration11To12,
                            migration12To13,
                            migration13To14,
                            migration14To15,
                            migration15To16,
                            migration16To17,
                            migration17To18,
                            migration18To19,
                            migration19To20,
                            migration20To21,
                            migration21To22,
                            migration22To23,
                            migration23To24,
                            migration24To25,
                            migration25To26,
                            migration26To27
                    ).build();
                }
            }
        }
        return instance;
    }




    /**
     * Drops and recreates registered_devices, so any rows stored at version 2 are lost. The new
     * table already includes the connection column.
     */
    static final Migration migration2To3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {

            database.execSQL("DROP TABLE IF EXISTS `registered_devices`;");
            database.execSQL("CREATE TABLE `registered_devices` (" +
                    "`id` INTEGER NOT NULL, " +
                    "`address` TEXT NOT NULL, " +
                    "`type` TEXT NOT NULL, " +
                    "`selected` INTEGER NOT NULL, " +
                    "`connection` TEXT NOT NULL, " +
                    "PRIMARY KEY(`id`))"
            );
        }
    };

    /**
     * Reads the table's column layout through a full query. getColumnIndex returns -1 when
     * connection is absent.
     */
    static final Migration migration3To4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Check if column exists
            Cursor cursor = database.query("SELECT * FROM `registered_devices`;");
            int idx = cursor.getColumnIndex("connection");
            // SQLite rejects ADD COLUMN for a column that already exists, such as in a table built
            // by migration2To3. A NOT NULL column also needs a default, so existing rows get
            // 'WIFI'.
            if (idx < 0) {
                // Add the column only when it is missing
                database.execSQL("ALTER TABLE `registered_devices` ADD COLUMN `connection` TEXT NOT NULL DEFAULT 'WIFI'");
            }
        }
    };

    /**
     * Empties registered_devices before adding machId. The default is then only there to satisfy
     * SQLite's rule that an added NOT NULL column needs one.
     */
    static final Migration migration4To5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("DELETE FROM `registered_devices`;");
            database.execSQL("ALTER TABLE `registered_devices` ADD COLUMN `machId` TEXT NOT NULL DEFAULT 'missing!';");
        }
    };

    /**
     * Same pattern as the previous step: all devices are cleared, then name is added with a
     * placeholder default.
     */
    static final Migration migration5To6 = new Migration(5, 6) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("DELETE FROM `registered_devices`;");
            database.execSQL("ALTER TABLE `registered_devices` ADD COLUMN `name` TEXT NOT NULL DEFAULT 'device!';");
        }
    };

    /**
     * Keeps existing rows; each one receives the fixed default text as its updateTime.
     */
    static final Migration migration6To7 = new Migration(6, 7) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE `registered_devices` ADD COLUMN updateTime TEXT NOT NULL DEFAULT '2019-01-17 10:55:00.000';");
        }
    };

    /**
     * The composite key of type and objectId allows the same objectId to be recorded once for each
     * type.
     */
    static final Migration migration7To8 = new Migration(7, 8) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("DROP TABLE IF EXISTS `deleted_objects`;");
            database.execSQL("CREATE TABLE `deleted_objects` (" +
                    "`objectId` TEXT NOT NULL, " +
                    "`type` TEXT NOT NULL, " +
                    "`updateTime` TEXT NOT NULL DEFAULT '2019-01-17 10:55:00.000', " +
                    "PRIMARY KEY(`type`, `objectId`))"
            );
        }
    };

    /**
     * Replaces both tables, switching timestamps from text to integer UTC columns and making the
     * registered_devices id AUTOINCREMENT. Rows in both tables are discarded. DROP TABLE here has
     * no IF EXISTS, so both tables must exist at version 8 or the statement throws.
     */
    static final Migration migration8To9 = new Migration(8, 9) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Recreate both tables with the new schema, dropping their data
            database.execSQL("BEGIN TRANSACTION;");

            database.execSQL("DROP TABLE `deleted_objects`;");
            database.execSQL("DROP TABLE `registered_devices`;");

            database.execSQL("CREATE TABLE `deleted_objects` (" +
                    "`type` TEXT NOT NULL," +
                    "`objectId` TEXT NOT NULL," +
                    "`deleted_time_UTC` INTEGER NOT NULL," +
                    "PRIMARY KEY(`type`, `objectId`)" +
                    ")");

            database.execSQL("CREATE TABLE `registered_devices` (" +
                    "`id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                    "`machId` TEXT NOT NULL," +
                    "`name` TEXT NOT NULL," +
                    "`address` TEXT NOT NULL," +
                    "`type` TEXT NOT NULL," +
                    "`connection` TEXT NOT NULL," +
                    "`selected` INTEGER NOT NULL," +
                    "`update_time_UTC` INTEGER NOT NULL" +
                    ");");

            database.execSQL("COMMIT");
        }
    };


    /**
     * Existing rows receive the fixed default shown as their shared_key, because the column is NOT
     * NULL.
     */
    static final Migration migration9To10 = new Migration(9, 10) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE `registered_devices` ADD COLUMN `shared_key` TEXT NOT NULL DEFAULT 'MTIzNDU2Nzg5MDEyMzQ1Ng==';");
        }
    };

    /**
     * Deleting all rows first ensures no duplicate machId values are present when the unique index
     * is built. Duplicates would make CREATE UNIQUE INDEX fail. After this step, inserting a
     * second row with an existing machId violates the index.
     */
    static final Migration migration10To11 = new Migration(10, 11) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("DELETE FROM `registered_devices`;");
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS rd_unique_machId ON `registered_devices` (machId);");
        }
    };

    /**
     * backend_id is nullable, so existing Camps_All rows need no default and simply hold NULL.
     * last_update is created only if it is absent.
     */
    static final Migration migration11To12 = new Migration(11, 12) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE Camps_All ADD backend_id INTEGER;");
            database.execSQL("CREATE TABLE IF NOT EXISTS `last_update` (" +
                    " `last_update_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    "`timestamp` INTEGER NOT NULL" +
                    " )");
        }
    };

    /**
     * Creates stored_credentials, with any earlier table of that name dropped first.
     * migration16To17 later removes the table again.
     */
    static final Migration migration12To13 = new Migration(12, 13) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {

            database.execSQL("DROP TABLE IF EXISTS `stored_credentials`;");
            database.execSQL("CREATE TABLE `stored_credentials` ("
                    + "`id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                    + "`machId` TEXT NOT NULL, "
                    + "`content` TEXT NOT NULL"
                    + ")"
            );
        }
    };

    /**
     * Gives one row per device and value pair; the value itself may be NULL.
     */
    static final Migration migration13To14 = new Migration(13, 14) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {

            database.execSQL("BEGIN TRANSACTION;");

            database.execSQL("DROP TABLE IF EXISTS `stored_device_values`;");
            database.execSQL("CREATE TABLE `stored_device_values` ("
                    + "`deviceId` TEXT NOT NULL,"
                    + "`valueId` TEXT NOT NULL,"
                    + "`value` TEXT,"
                    + "PRIMARY KEY(`deviceId`, `valueId`)"
                    + ")"
            );

            database.execSQL("COMMIT");
        }
    };

    /**
     * Keys the table by machId, so each mach has at most one config row. migration18To19 later
     * replaces this table.
     */
    static final Migration migration14To15 = new Migration(14, 15) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {

            database.execSQL("BEGIN TRANSACTION;");

            database.execSQL("DROP TABLE IF EXISTS `stored_mach_config`;");
            database.execSQL("CREATE TABLE `stored_mach_config` ("
                    + "`machId` TEXT NOT NULL,"
                    + "`config` TEXT NOT NULL,"
                    + "PRIMARY KEY(`machId`)"
                    + ")"
            );

            database.execSQL("COMMIT");
        }
    };

    /**
     * updateVersion is the only nullable column, so a row can exist without a pending update. The
     * other columns must be given on insert.
     */
    static final Migration migration15To16 = new Migration(15, 16) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {

            database.execSQL("BEGIN TRANSACTION;");

            database.execSQL("DROP TABLE IF EXISTS `stored_mach_info`;");
            database.execSQL("CREATE TABLE `stored_mach_info` ("
                    + "`machId` TEXT NOT NULL,"
                    + "`currentVersion` TEXT NOT NULL, "
                    + "`releaseType` TEXT NOT NULL,"
                    + "`updateVersion` TEXT,"
                    + "PRIMARY KEY(`machId`)"
                    + ")"
            );

            database.execSQL("COMMIT");
        }
    };

    /**
     * Removes stored_credentials and everything in it. IF EXISTS keeps the step from failing when
     * the table is already gone.
     */
    static final Migration migration16To17 = new Migration(16, 17) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {

            database.execSQL("BEGIN TRANSACTION;");

            database.execSQL("DROP TABLE IF EXISTS `stored_credentials`;");

            database.execSQL("COMMIT");
        }
    };

    /**
     * Adds stored_mach_notifications table.
     */
    static final Migration migration17To18 = new Migration(17, 18) {
        // dismissed is NOT NULL with no default, so every insert must supply it. The key and
        // parameter columns allow NULL.
        @Override
        public void migrate(SupportSQLiteDatabase database) {

            database.execSQL("BEGIN TRANSACTION;");

            database.execSQL("DROP TABLE IF EXISTS `stored_mach_notifications`;");
            database.execSQL("CREATE TABLE `stored_mach_notifications` ("
                    + "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                    + "`timestamp` INTEGER NOT NULL, "
                    + "`machId` TEXT NOT NULL, "
                    + "`type` TEXT NOT NULL, "
                    + "`subType` TEXT, "
                    + "`titleKey` TEXT, "
                    + "`titleParams` TEXT, "
                    + "`messageKey` TEXT, "
                    + "`messageParams` TEXT, "
                    + "`metadata` TEXT, "
                    + "`dismissed` INTEGER NOT NULL"
                    + ")"
            );

            database.execSQL("COMMIT");
        }
    };

    /**
     * Replace stored_mach_config.config with 2 new columns machConfig and deviceConfig.
     */
    static final Migration migration18To19 = new Migration(18, 19) {
        // The table is dropped rather than altered, so any configs stored at version 18 are lost.
        // Both new columns accept NULL.
        @Override
        public void migrate(SupportSQLiteDatabase database) {

            database.execSQL("BEGIN TRANSACTION;");

            database.execSQL("DROP TABLE IF EXISTS `stored_mach_config`;");
            database.execSQL("CREATE TABLE `stored_mach_config` ("
                    + "`machId` TEXT NOT NULL,"
                    + "`machConfig` TEXT, "
                    + "`deviceConfig` TEXT, "
                    + "PRIMARY KEY(`machId`)"
                    + ")"
            );

            database.execSQL("COMMIT");
        }
    };

    /**
     * bluetooth_pin is nullable, so existing devices keep their rows and get NULL.
     */
    static final Migration migration19To20 = new Migration(19, 20) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {

            database.execSQL("BEGIN TRANSACTION;");
            database.execSQL("ALTER TABLE `registered_devices` ADD COLUMN `bluetooth_pin` TEXT;");
            database.execSQL("COMMIT");

        }
    };

    /**
     * The composite key of machId and key holds one value per setting name per mach; the value may
     * be NULL.
     */
    static final Migration migration20To21 = new Migration(20, 21) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {

            database.execSQL("BEGIN TRANSACTION;");

            database.execSQL("DROP TABLE IF EXISTS `stored_mach_settings`;");
            database.execSQL("CREATE TABLE `stored_mach_settings` ("
                    + "`machId` TEXT NOT NULL, "
                    + "`key` TEXT NOT NULL, "
                    + "`value` TEXT,"
                    + "PRIMARY KEY(`machId`, `key`)"
                    + ")"
            );

            database.execSQL("COMMIT");
        }
    };

    /**
     * Existing devices get NULL in the new nullable qr_code column.
     */
    static final Migration migration21To22 = new Migration(21, 22) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {

            database.execSQL("BEGIN TRANSACTION;");

            database.execSQL("ALTER TABLE `registered_devices` ADD COLUMN `qr_code` TEXT;");

            database.execSQL("COMMIT");
        }
    };

    /**
     * Adds a nullable stmId to stored_mach_info, so existing rows hold NULL.
     */
    static final Migration migration22To23 = new Migration(22, 23) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {

            database.execSQL("BEGIN TRANSACTION;");

            database.execSQL("ALTER TABLE `stored_mach_info` ADD COLUMN `stmId` TEXT;");

            database.execSQL("COMMIT");
        }
    };

    /**
     * Existing devices get NULL in the new nullable hardware_type column.
     */
    static final Migration migration23To24 = new Migration(23, 24) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {

            database.execSQL("BEGIN TRANSACTION;");

            database.execSQL("ALTER TABLE `registered_devices` ADD COLUMN `hardware_type` TEXT;");

            database.execSQL("COMMIT");
        }
    };

    /**
     * Keyed by machId, so each mach has at most one stored name, and the name cannot be NULL.
     */
    static final Migration migration24To25 = new Migration(24, 25) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {

            database.execSQL("BEGIN TRANSACTION;");

            database.execSQL("DROP TABLE IF EXISTS `stored_mach_names`;");
            database.execSQL("CREATE TABLE `stored_mach_names` ("
                    + "`machId` TEXT NOT NULL, "
                    + "`name` TEXT NOT NULL, "
                    + "PRIMARY KEY(`machId`)"
                    + ");");

            database.execSQL("COMMIT");
        }
    };

    /**
     * Recreates both logging tables from scratch, discarding earlier contents. Unlike other
     * tables, these use snake_case column names such as mach_id. Every column is NOT NULL without
     * a default, so inserts must supply all of them except id.
     */
    static final Migration migration25To26 = new Migration(25, 26) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {

            database.execSQL("BEGIN TRANSACTION");

            database.execSQL("DROP TABLE IF EXISTS `mobile_events`");
            database.execSQL("DROP TABLE IF EXISTS `value_logs`");

            database.execSQL("CREATE TABLE `mobile_events` ("
                    + "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                    + "`timestamp` INTEGER NOT NULL, "
                    + "`user_id` TEXT NOT NULL, "
                    + "`mach_id` TEXT NOT NULL, "
                    + "`event_type` TEXT NOT NULL, "
                    + "`value` TEXT NOT NULL"
                    + ")");

            database.execSQL("CREATE TABLE `value_logs` ("
                    + "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                    + "`timestamp` INTEGER NOT NULL, "
                    + "`mach_id` TEXT NOT NULL, "
                    + "`value_id` TEXT NOT NULL, "
                    + "`value` TEXT NOT NULL"
                    + ")");

            database.execSQL("COMMIT");
        }
    };

    /**
     * Keyed by version, so the table holds at most one drivers entry per version number. Inserting
     * a second row for an existing version conflicts with the primary key.
     */
    static final Migration migration26To27 = new Migration(26, 27) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {

            database.execSQL("BEGIN TRANSACTION;");

            database.execSQL("DROP TABLE IF EXISTS `mach_basic_lte_drivers`;");
            database.execSQL("CREATE TABLE `mach_basic_lte_drivers` ("
                    + "`version` INTEGER NOT NULL,"
                    + "`drivers` TEXT NOT NULL, "
                    + "`timestamp` INTEGER NOT NULL, "
                    + "PRIMARY KEY(`version`)"
                    + ")"
            );

            database.execSQL("COMMIT");
        }
    };

}

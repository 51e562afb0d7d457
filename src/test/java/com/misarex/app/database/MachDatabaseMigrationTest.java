/*
 * Builds a database file by hand in the version 24 layout, then lets the app's repository open it
 * so Room migrates it to version 27. The test then checks that the old rows survive and that the
 * new tables work. The file must be complete and closed before the first repository query, because
 * that query is what opens it. The raw SQLiteDatabase setup runs directly, while every Room call
 * goes through DatabaseTestSupport's thread.
 */
package com.misarex.app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.config.ReleaseChannel;
import app.model.RegisteredDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MachDatabaseMigrationTest {
    /**
     * Constructing the support object clears the database singleton, so this test opens the file
     * it has just written rather than an instance left by an earlier test.
     */
    private final DatabaseTestSupport db = new DatabaseTestSupport();

    @After
    public void closeDatabase() throws Exception {
        db.close();
    }

    /**
     * The tables as a version 24 install has them: everything up to hardware_type, before
     * stored_mach_names, mobile_events, value_logs and mach_basic_lte_drivers existed.
     */
    private static void createVersion24(File file) {
        // The databases directory is created first, because the file is opened by path before the
        // app has touched it.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE `Camps_ALL` (`id` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `country` TEXT, `name` TEXT, `phone` TEXT, `address` TEXT, `web` TEXT, `type` TEXT, `subtype` INTEGER NOT NULL, `wasteWaterDischarge` INTEGER, `dogsAllowed` INTEGER, `freshWater` INTEGER, `electricity` INTEGER, `source` INTEGER, `backend_id` INTEGER, PRIMARY KEY(`id`))");
        old.execSQL("CREATE INDEX `index_camps_ALL` ON `Camps_ALL` (`id`)");
        old.execSQL("CREATE TABLE `Properties` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `camp_id` INTEGER, `pname` TEXT, `description` TEXT, `letter` TEXT, FOREIGN KEY(`camp_id`) REFERENCES `Camps_ALL`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        old.execSQL("CREATE INDEX `index_properties_Camps_ALL` ON `Properties` (`camp_id`)");
        // The inserted device row below leaves shared_key, bluetooth_pin, qr_code and
        // hardware_type out, so they take the column default and nulls.
        old.execSQL("CREATE TABLE `registered_devices` (`id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, `machId` TEXT NOT NULL, `name` TEXT NOT NULL, `address` TEXT NOT NULL, `type` TEXT NOT NULL, `connection` TEXT NOT NULL, `selected` INTEGER NOT NULL, `update_time_UTC` INTEGER NOT NULL, `shared_key` TEXT NOT NULL DEFAULT 'MTIzNDU2Nzg5MDEyMzQ1Ng==', `bluetooth_pin` TEXT, `qr_code` TEXT, `hardware_type` TEXT)");
        old.execSQL("CREATE UNIQUE INDEX rd_unique_machId ON `registered_devices` (machId)");
        old.execSQL("CREATE TABLE `deleted_objects` (`type` TEXT NOT NULL, `objectId` TEXT NOT NULL, `deleted_time_UTC` INTEGER NOT NULL, PRIMARY KEY(`type`, `objectId`))");
        old.execSQL("CREATE TABLE `last_update` (`last_update_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL)");
        old.execSQL("CREATE TABLE `stored_device_values` (`deviceId` TEXT NOT NULL, `valueId` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`deviceId`, `valueId`))");
        old.execSQL("CREATE TABLE `stored_mach_config` (`machId` TEXT NOT NULL, `machConfig` TEXT, `deviceConfig` TEXT, PRIMARY KEY(`machId`))");
        old.execSQL("CREATE TABLE `stored_mach_info` (`machId` TEXT NOT NULL, `currentVersion` TEXT NOT NULL, `releaseType` TEXT NOT NULL, `updateVersion` TEXT, `stmId` TEXT, PRIMARY KEY(`machId`))");
        old.execSQL("CREATE TABLE `stored_mach_notifications` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `machId` TEXT NOT NULL, `type` TEXT NOT NULL, `subType` TEXT, `titleKey` TEXT, `titleParams` TEXT, `messageKey` TEXT, `messageParams` TEXT, `metadata` TEXT, `dismissed` INTEGER NOT NULL)");
        old.execSQL("CREATE TABLE `stored_mach_settings` (`machId` TEXT NOT NULL, `key` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`machId`, `key`))");
        old.execSQL("CREATE TABLE room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        old.execSQL("INSERT INTO room_master_table (id,identity_hash) VALUES(42, 'version-24-hash')");
        // This is the only device row, so getFirstPage after migration must return it.
        old.execSQL("INSERT INTO registered_devices (machId, name, address, type, connection, selected, update_time_UTC) VALUES ('M24', 'Old van', 'AA:BB', 'BASIC', 'BLUETOOTH', 1, 1000)");
        old.execSQL("INSERT INTO stored_mach_info (machId, currentVersion, releaseType, updateVersion, stmId) VALUES ('M24', '1.2.0', 'BETA', '1.3.0', 'STM32F091')");
        // setVersion writes SQLite's user_version, which Room compares with 27 to choose the
        // 24→25→26→27 migration path.
        old.setVersion(24);
        // Closing here hands Room a finished file and not one still held open by this connection.
        old.close();
    }

    @Test
    public void version24DatabaseMigratesTo27AndKeepsItsRows() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        createVersion24(context.getDatabasePath("POI.db"));

        MachRepository repository = new MachRepository(context);
        // the first query opens the file: it runs 24→25→26→27 and then validates the schema
        RegisteredDevice device = db.call(repository::getFirstPage);
        assertEquals("M24", device.getMachId());
        assertNull(device.getFirmware());
        // The info row carried over from version 24 still yields the update version it was stored
        // with.
        assertEquals("1.3.0", db.call(() -> repository.getAlias("M24")).getUpdateVersion("1.2.0"));
        // Reading the version through the same open helper confirms that the file now carries
        // user_version 27.
        assertEquals(27, (int) db.call(() -> MachDatabase.getInstance(context).getOpenHelper().getReadableDatabase().getVersion()));

        // the tables the three steps create are usable
        db.run(() -> repository.saveAttribute("M24", "Van"));
        // The new tables are written through the repository, so a missing or misshaped table fails
        // at this point rather than going unnoticed.
        db.run(() -> repository.saveConfig(5, "{}", 2000L));
        db.run(() -> repository.upsertAlias("M24", "1.3.0", ReleaseChannel.BETA, "1.3.0"));
        assertEquals("Van", db.call(() -> repository.getAttribute("M24")));
        assertEquals(5, (int) db.call(repository::getLastDriversConfigId));
        // After the upsert, the no-argument getUpdateVersion returns null, unlike the earlier call
        // that passed 1.2.0.
        assertNull(db.call(() -> repository.getAlias("M24")).getUpdateVersion());
    }
}

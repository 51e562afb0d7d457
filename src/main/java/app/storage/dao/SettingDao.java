/*
 * Declares storage for named string settings kept per controller, one record per name.
 */
package app.storage.dao;

import app.model.MachSetting;

import java.util.List;

/**
 * Access to stored_mach_settings, one value per controller and setting name.
 */
public interface SettingDao {
    /**
     * Replaces the value already stored for the same machId and name.
     */
    void insert(MachSetting setting);

    /**
     * Returns null when the setting is not stored.
     */
    MachSetting get(String machId, String name);

    /**
     * Returns every setting stored under machId, or an empty list.
     */
    List<MachSetting> getAllForMach(String machId);
}

package app.storage.dao;

import app.model.MachName;

/**
 * Access to stored_mach_names, one name per controller.
 */
public interface MachNameDao {
    /**
     * Replaces the name already stored for the same machId.
     */
    void insert(MachName machName);

    /**
     * Returns null when no name is stored for machId.
     */
    MachName get(String machId);
}

package app.storage.dao;

/**
 * Access to last_update, the history of stored POI versions.
 */
public interface LastUpdateDao {
    /**
     * Adds a row; earlier versions are kept.
     */
    void saveVersion(Integer version);

    /**
     * The highest version stored, or null when none is.
     */
    Integer getVersion();
}

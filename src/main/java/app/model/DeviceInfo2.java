/*
 * Mutable record of one controller's firmware state: machId is fixed at construction, while the
 * version, channel, update version and stmId can be replaced by their setters. stmId is not a
 * constructor argument and stays null until setStmId is called.
 */
package app.model;

/**
 * Row of stored_mach_info: the firmware a controller runs, its release channel and the update
 * version offered for that firmware. updateVersion is kept only while it differs from
 * currentVersion.
 */
public class DeviceInfo2 {
    private String machId;
    private String currentVersion;
    private String releaseType;
    private String updateVersion;
    private String stmId;

    public DeviceInfo2(String machId, String currentVersion, String releaseType, String updateVersion) {
        this.machId = machId;
        this.currentVersion = currentVersion;
        this.releaseType = releaseType;
        this.updateVersion = updateVersion;
    }

    public String getMachId() {
        return machId;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public String getReleaseType() {
        return releaseType;
    }

    public String getUpdateVersion() {
        return updateVersion;
    }

    /**
     * The stored update version is for the firmware that was current when it was stored, so it
     * is returned only while the controller still runs that firmware; otherwise null.
     */
    public String getUpdateVersion(String currentVersion) {
        // For example, a stored currentVersion 1.2 with updateVersion 1.3: asked with 1.2 it
        // returns 1.3, asked with 1.3 it returns null, and a null stored currentVersion always
        // gives null.
        if (this.currentVersion != null && this.currentVersion.equals(currentVersion)) {
            return updateVersion;
        }
        return null;
    }

    public String getStmId() {
        return stmId;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    public void setReleaseType(String releaseType) {
        this.releaseType = releaseType;
    }

    /**
     * Sets the value as given; keeping it different from currentVersion is up to the code that
     * calls this.
     */
    public void setUpdateVersion(String updateVersion) {
        this.updateVersion = updateVersion;
    }

    public void setStmId(String stmId) {
        this.stmId = stmId;
    }
}

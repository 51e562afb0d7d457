package app.model;

/**
 * Holds a principal's id and name with a creation time in epoch milliseconds. That time is stamped
 * at construction and can be overwritten through setCreatedAt.
 */
public class Principal {
    private String principalId;
    private String name;

    public long getCreatedAt() {
        return createdAt;
    }

    public String getPrincipalId() {
        return principalId;
    }

    public String getName() {
        return name;
    }

    public enum PrincipalType {
        MACH,
        USER
    }

    private long createdAt;

    public Principal(String principalId, String name) {
        this.principalId = principalId;
        this.name = name;
        // Wall-clock time, so it can shift if the device clock is changed.
        this.createdAt = System.currentTimeMillis();
    }

    public void setCreatedAt(long time) {
        this.createdAt = time;
    }
}

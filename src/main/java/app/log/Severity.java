/*
 * Ranks severities by integer level: NONE 0, WARNING 1, ERROR 2.
 */
package app.log;

public enum Severity {
    NONE(0),
    WARNING(1),
    ERROR(2);


    private int level;

    Severity(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}

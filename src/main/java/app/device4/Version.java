/*
 * Holds a major.minor.patch version with an optional text label. The label is parsed from a string
 * such as "1.3.10" followed by a space and a second part. The class also defines named releases
 * plus CONFIG_VERSION_* and EXTENDED_SCAN aliases that point at them. The static block builds the
 * named releases once, at class load. Equality, hashing and both ordering methods look only at the
 * three numbers, never at the label.
 */
package app.device4;

import java.util.Objects;

import lombok.SneakyThrows;

public class Version implements Comparable<Version> {
    public static Version V0_9_0;
    public static Version V0_10_0;
    public static Version V0_10_1;
    public static Version V0_11_0;
    public static Version V0_11_1;
    public static Version V0_11_2;
    public static Version V0_11_26;
    public static Version V0_12_16;
    public static Version V0_97_0;
    public static Version V0_97_2;
    public static Version V0_99_0;
    public static Version V1_0_10;
    public static Version V1_3_10;
    public static Version V1_8_0;
    public static Version V1_9_9;
    public static Version V1_9_19;
    public static Version V1_14_8;
    public static Version V1_15_6;
    public static Version V1_16_6;
    public static Version V1_16_16;

    /**
     * Oldest FULL versions that take the vehicle configuration of the numbered version, and the
     * oldest FULL version that scans for extended devices.
     */
    public static Version CONFIG_VERSION_1;
    public static Version CONFIG_VERSION_2;
    public static Version CONFIG_VERSION_6;
    public static Version CONFIG_VERSION_8;
    public static Version CONFIG_VERSION_9;
    public static Version CONFIG_VERSION_12;
    public static Version CONFIG_VERSION_13;
    public static Version CONFIG_VERSION_15;
    public static Version EXTENDED_SCAN;

    private final int major;
    private final int minor;
    private final int patch;

    private int getMajor() {  return this.major;  }
    private int getMinor() {  return this.minor;  }
    private int getPatch() {  return this.patch;  }

    /**
     * Free text kept only for toString; empty when the parsed string has no space-separated second
     * part, and null from the three-number constructor.
     */
    private final String date;

    //=========== VERSIONING
    static {
        // Every constant is parsed through the string constructor, which throws via @SneakyThrows.
        // A failure would print its stack trace, skip all later assignments in this block and
        // leave those fields null.
        try {
            V0_9_0     = new Version("0.9.0 2019-06-02");
            V0_10_0    = new Version("0.10.0 2019-06-21");
            V0_10_1    = new Version("0.10.1 2019-07-29");
            V0_11_0    = new Version("0.11.0 2019-08-21");
            V0_11_1    = new Version("0.11.1 2019-08-27");
            V0_11_2    = new Version("0.11.2 2019-11-12");
            V0_11_26   = new Version("0.11.26 2020-01-24");
            V0_12_16   = new Version("0.12.16 2020-05-13");
            V0_97_0    = new Version("0.97.0 2021-01-12");
            V0_97_2    = new Version("0.97.2 2021-01-19");
            V0_99_0    = new Version("0.99.0 2021-02-15");
            V1_0_10    = new Version("1.0.10 2021-05-01");
            V1_3_10    = new Version("1.3.10 2021-11-05");
            V1_8_0     = new Version("1.8.0 2022-07-29");
            V1_9_9     = new Version("1.9.9 2022-10-24");
            V1_9_19    = new Version("1.9.19 2022-12-02");
            V1_14_8    = new Version("1.14.8 2023-11-11");
            V1_15_6    = new Version("1.15.6 2024-04-02");
            V1_16_6    = new Version("1.16.6 2024-05-27");
            V1_16_16    = new Version("1.16.16 2024-07-21");

            // Aliases share the same instances, so CONFIG_VERSION_1 == V0_10_0 holds by reference
            // as well as by equals.
            CONFIG_VERSION_1 = V0_10_0;
            CONFIG_VERSION_2 = V0_11_0;
            CONFIG_VERSION_6 = V0_11_26;
            CONFIG_VERSION_8 = V0_12_16;
            CONFIG_VERSION_9 = V0_97_0;
            CONFIG_VERSION_12 = V1_0_10;
            CONFIG_VERSION_13 = V1_8_0;
            CONFIG_VERSION_15 = V1_14_8;
            EXTENDED_SCAN = V1_9_9;

        } catch (Exception e) {  e.printStackTrace();   }
    }

    /**
     * The first differing component decides. Current 1.9.19 against required 1.14.8 has equal
     * majors, so minor 9 >= 14 decides and gives false, even though patch 19 is larger. Identical
     * numbers give true.
     */
    public static boolean isAtLeast(Version currentVersion, Version requiredVersion) {
        final boolean majorIsDifferent = requiredVersion.getMajor() != currentVersion.getMajor();
        final boolean minorIsDifferent = requiredVersion.getMinor() != currentVersion.getMinor();
        final boolean patchIsDifferent = requiredVersion.getPatch() != currentVersion.getPatch();

        if(!majorIsDifferent && !minorIsDifferent && !patchIsDifferent) {
            return true;
        }
        else if(majorIsDifferent) {
            return currentVersion.getMajor() >= requiredVersion.getMajor();
        }
        else if(minorIsDifferent) {
            return currentVersion.getMinor() >= requiredVersion.getMinor();
        }
        else {
            return currentVersion.getPatch() >= requiredVersion.getPatch();
        }
    }

    /**
     * The label is ignored, so equal numbers with different labels are equal; hashCode hashes the
     * same three fields to stay consistent with this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Version version = (Version) o;
        return major == version.major && minor == version.minor && patch == version.patch;
    }

    /**
     * Returns 1 for a null argument and 0 for equal numbers. Otherwise it returns 1 when this is
     * higher in the first differing component, else -1. For example, 1.9.19 compared with 1.14.8
     * fails every "greater" branch because minor 9 is not above 14, so the result is -1.
     */
    @Override
    public int compareTo(Version version) {
        if(version == null)
            return 1;
        else if(version == this)
            return 0;
        else if(version.major == this.major && version.minor == this.minor && version.patch == this.patch)
            return 0;
        else if(this.major > version.major)
            return 1;
        else if(this.major >= version.major && this.minor > version.minor)
            return 1;
        else if(this.major >= version.major && this.minor >= version.minor && this.patch > version.patch)
            return 1;
        else
            return -1;
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, minor, patch);
    }

    @Override
    public String toString() {
        // Formats the label with %s, so a Version from the three-argument constructor prints as
        // "1.2.3 null".
        return String.format("%d.%d.%d %s", major, minor, patch, date);
    }

    @SneakyThrows
    public Version(String version) {
        final String[] parts = version.split(" ");
        final String[] numbers = parts[0].split("\\.");
        final String date = (parts.length > 1 ? parts[1] : "");
        if(numbers.length < 3) {
            throw new Exception("Invalid version! Should be in format X.XX.X XXXX-XX-XX.");
        }
        try {
            this.major = Integer.parseInt(numbers[0]);
            this.minor = Integer.parseInt(numbers[1]);
            this.patch = Integer.parseInt(numbers[2]);
            this.date = date;
        }
        catch (ClassCastException e) {
            throw new Exception("Cannot cast string to integer.", e);
        }
    }

    public Version(int major, int minor, int patch, String date) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.date = date;
    }

    public Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.date = null;
    }
}

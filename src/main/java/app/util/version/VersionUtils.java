/*
 * Compares version strings of the form x.y.z with an optional suffix after a space; the boolean
 * helpers and sortVersions all rest on compareVersions.
 */
package app.util.version;

import java.util.ArrayList;
import java.util.List;

public class VersionUtils {

    /**
     * @param version1 x.y.z[ HOTFIX]
     * @param version2 x.y.z[ HOTFIX]
     * @return Returns 1 if version1 is greater than version2, -1 if version1 is smaller and 0 if they are equal
     */
    public static int compareVersions(String version1, String version2) {
        // Only the text before the first space counts, so "1.2.3 HOTFIX" compares equal to
        // "1.2.3".
        String version1Rel = version1.split(" ")[0];
        String version2Rel = version2.split(" ")[0];

        String[] v1Components = version1Rel.split("\\.");
        String[] v2Components = version2Rel.split("\\.");

        // The first three parts compare as numbers, not text: "1.10.0" against "1.9.5" returns 1
        // at the second part. Fewer than three parts throws ArrayIndexOutOfBoundsException, a
        // non-numeric part NumberFormatException, and parts past the third are ignored.
        for (int i = 0; i < 3; i++) {
            int v1Major = Integer.parseInt(v1Components[i]);
            int v2Major = Integer.parseInt(v2Components[i]);

            if (v1Major < v2Major)
                return -1;
            else if (v1Major > v2Major)
                return 1;
        }

        return 0;
    }

    public static boolean isAtLeast(String version1, String version2) {
        return compareVersions(version1, version2) >= 0;
    }

    public static boolean isGreaterThan(String version1, String version2) {
        return compareVersions(version1, version2) > 0;
    }

    public static boolean isLessThan(String version1, String version2) {
        return compareVersions(version1, version2) < 0;
    }

    public static boolean isAtMost(String version1, String version2) {
        return compareVersions(version1, version2) <= 0;
    }

    /**
     * Returns the sorted list of the given versions from lowest to highest.
     */
    public static ArrayList<String> sortVersions(List<String> versions) {
        // Sorts a copy, leaving the input list unchanged; each outer pass swaps any later, smaller
        // version into slot i, an O(n²) exchange sort.
        ArrayList<String> out = new ArrayList<>(versions);

        for (int i = 0; i < out.size(); i++) {
            for (int o = i + 1; o < out.size(); o++) {
                String v1 = out.get(i);
                String v2 = out.get(o);

                if (VersionUtils.isGreaterThan(v1, v2)) {
                    out.set(i, v2);
                    out.set(o, v1);
                }
            }
        }

        return out;
    }
}

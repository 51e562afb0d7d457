/*
 * Keeps update packages and update-info JSON as files in the mach_updates directory reached
 * through AndroidUtils. Each file is written under a name that encodes the type, the version, the
 * channel key and the save time, and is found again by matching those name parts. Every lookup
 * goes through findUpdateFiles, which rescans the directory on each call, so the Context is the
 * only state held. Readers pick files with prefix, substring and suffix tests on the name, so the
 * names built by the two save methods are what make the later lookups, deletion and expiry work.
 */
package mach.storage;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import app.config.ReleaseChannel;
import app.util.version.VersionUtils;
import app.utils.AndroidUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import codec.RetryPolicy;

public class FenraRoStorage {
    /**
     * Four weeks, which is 2,419,200,000 ms; deleteExpiredUpdates removes update files last
     * modified at least this long ago.
     */
    private static final Long MAX_AGE_MS = DateUtils.WEEK_IN_MILLIS * 4;

    private final Context context;

    public FenraRoStorage(Context context) {
        this.context = context;
    }

    /**
     * Lists the mach_updates directory and keeps only names ending in one of the six known update
     * suffixes, so files saved with any other extension are never seen by the lookup, delete or
     * expiry methods.
     */
    private List<File> findUpdateFiles() {
        final List<File> matchingFiles = new ArrayList<>();
        for (File file : AndroidUtils.listFiles(context, "mach_updates")) {
            final String name = file.getName();

            if (name.endsWith("_mach_update.json")
                    || name.endsWith("_mach_dfu_update.zip")
                    || name.endsWith("_mach_stmf091_update.zip")
                    || name.endsWith("_mach_stmf205_update.zip")
                    || name.endsWith("_mach_basic_lte_dfu_update.zip")
                    || name.endsWith("_mach_basic_lte_stmf205_update.zip")) {
                matchingFiles.add(file);
            }
        }
        return matchingFiles;
    }

    public void deleteExpiredUpdates() {
        for (File file : findUpdateFiles()) {
            // A file modified four weeks ago or earlier matches: one last modified 29 days ago is
            // deleted, while one modified 27 days ago is kept. The result of delete is not
            // checked.
            if (file.lastModified() <= System.currentTimeMillis() - MAX_AGE_MS) {
                file.delete();
            }
        }
    }

    public boolean deleteUpdate(String machType, ReleaseChannel releaseChannel, String updateVersion, String extension) {
        for (File file : findUpdateFiles()) {
            final String name = file.getName();

            // A file matches on a machType prefix, the channel key and the lower-cased version
            // anywhere in the name, plus the extension suffix. Only the first match in listing
            // order is deleted and its delete result returned; the method returns false when
            // nothing matches.
            if (name.startsWith(machType)
                    && name.contains(releaseChannel.toKey())
                    && name.contains(updateVersion.toLowerCase())
                    && name.endsWith(extension)) {
                return file.delete();
            }
        }
        return false;
    }

    /**
     * Decodes the newest matching update with the platform default charset, and returns null when
     * no file matches or the read fails.
     */
    public String getUpdateAsString(String machType, ReleaseChannel releaseChannel, String extension) {
        byte[] bytes = getUpdateBytes(machType, releaseChannel, extension);
        if (bytes == null) {
            return null;
        }
        return new String(bytes);
    }

    /**
     * Scans every matching file and keeps the one whose embedded version is greatest by
     * VersionUtils.isGreaterThan, then reads only that file. It returns null if nothing matches or
     * the read throws IOException.
     */
    public byte[] getUpdateBytes(String machType, ReleaseChannel releaseChannel, String extension) {
        String latestUpdateFileName = null;
        String latestUpdateVersion = null;
        for (File file : findUpdateFiles()) {
            String fileName = file.getName();
            // The underscore after machType stops one type from matching another type that only
            // starts with the same text.
            if (fileName.startsWith(machType + "_")
                    && fileName.contains(releaseChannel.toKey())
                    && fileName.endsWith(extension)) {
                // Takes the text between the first machType_ and the next underscore. For a name
                // built by saveUpdateFile, such as machType_1.4.2_<channel>_<level>_<millis>.zip,
                // this yields 1.4.2.
                String fileUpdateVersion = fileName.split(machType + "_")[1].split("_")[0];
                // The first match seeds the maximum, and a later file replaces it only when its
                // version is strictly greater, so among equal versions the earlier-listed file
                // wins.
                if (latestUpdateVersion == null
                        || VersionUtils.isGreaterThan(fileUpdateVersion, latestUpdateVersion)) {
                    latestUpdateVersion = fileUpdateVersion;
                    latestUpdateFileName = fileName;
                }
            }
        }

        if (latestUpdateFileName == null) {
            return null;
        }

        try {
            return AndroidUtils.readBytesInDirectory(context, "mach_updates", latestUpdateFileName);
        } catch (IOException e) {
            Log.i("FenraRoStorage", "Error reading file " + latestUpdateFileName + ".", e);
            return null;
        }
    }

    /**
     * Returns the absolute path of the first match in listing order, not the newest. It tests a
     * bare machType prefix without an underscore and returns null when nothing matches.
     */
    public String getUpdatePath(String machType, ReleaseChannel releaseChannel, String extension) {
        for (File file : findUpdateFiles()) {
            String fileName = file.getName();
            if (fileName.startsWith(machType) && fileName.contains(releaseChannel.toKey()) && fileName.endsWith(extension)) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * Returns true as soon as one name starts with machSubType, contains the channel key, the
     * version and the lower-cased machType, and ends with extension. A null updateVersion always
     * gives false.
     */
    public boolean hasUpdate(String machType, String machSubType, ReleaseChannel releaseChannel, String updateVersion, String extension) {
        for (File file : findUpdateFiles()) {
            String fileName = file.getName();
            if (fileName.startsWith(machSubType) && fileName.contains(releaseChannel.toKey())
                    && updateVersion != null && fileName.contains(updateVersion)
                    && fileName.contains(machType.toLowerCase()) && fileName.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Names the file machType_updateVersion_channelKey_level_millis plus extension, where level is
     * the lower-cased BASIC access level. The extension must end in one of the suffixes
     * findUpdateFiles accepts, or the file is never found later. The millisecond stamp keeps saves
     * of one version made in different milliseconds from sharing a name. Write failures are only
     * logged.
     */
    public void saveUpdateFile(String machType, ReleaseChannel releaseChannel, String updateVersion, String extension, byte[] rawFile) {
        // Store the raw update into a file
        String filename = machType + "_"
                + updateVersion + "_"
                + releaseChannel.toKey() + "_"
                + RetryPolicy.AccessLevel.BASIC.toString().toLowerCase() + "_"
                + System.currentTimeMillis() + extension;
        try {
            AndroidUtils.writeBytesInDirectory(context, "mach_updates", filename, rawFile);
        } catch (IOException e) {
            Log.e("FenraRoStorage", "Storing MACH update into a private file failed!", e);
        }
    }

    /**
     * Builds a JSON record of the update holding the upper-cased machType and the save time. It
     * writes the record under a name ending in _mach_update.json, so findUpdateFiles lists it. If
     * a put throws, the fields already put are still written, and write failures are only logged.
     */
    public void saveUpdateInfo(
            String machType,
            String currentVersion,
            ReleaseChannel releaseChannel,
            String updateVersion,
            String changeDescription,
            String fenraRo
    ) {
        JSONObject object = new JSONObject();
        try {
            object.put("machType", machType.toUpperCase());
            object.put("currentVersion", currentVersion);
            object.put("releaseType", releaseChannel.toKey());
            object.put("updateVersion", updateVersion);
            object.put("updateInfo", changeDescription);
            object.put("update", fenraRo);
            object.put("updateTime", System.currentTimeMillis());
        } catch (JSONException e) {
            Log.e("FenraRoStorage", "Creating object for storing update failed!", e);
        }

        // Store the update info into a file
        String filename = currentVersion + "_" + updateVersion + "_" + releaseChannel.toKey() + "_" + machType.toLowerCase() + "_" + System.currentTimeMillis() + "_mach_update.json";
        try {
            AndroidUtils.writeTextInDirectory(context, "mach_updates", filename, object.toString());
        } catch (IOException e) {
            Log.e("FenraRoStorage", "Storing MACH update into a private file failed!", e);
        }
    }
}

/*
 * Keeps one JSON file per MACH id under the mach_credentials directory, named
 * machId_mach_credentials.json, which wraps the given credentials with the id and a save time.
 * Reads and deletes find the file by listing the directory and comparing full names, so the id
 * must be exactly the text used when saving. Only the Context is held, and every call rescans the
 * directory.
 */
package mach.storage;

import android.content.Context;
import android.util.Log;

import app.utils.AndroidUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MachCredentialsStorage {

    private Context context;

    public MachCredentialsStorage(Context context) {
        this.context = context;
    }

    /**
     * Keeps only names ending in _mach_credentials.json, so other files in the directory are
     * ignored by both lookups.
     */
    private List<File> findCredentialFiles() {
        final List<File> matchingFiles = new ArrayList<>();
        for (File file : AndroidUtils.listFiles(context, "mach_credentials")) {
            if (file.getName().endsWith("_mach_credentials.json")) {
                matchingFiles.add(file);
            }
        }
        return matchingFiles;
    }

    public boolean deleteCredentials(String machId) {
        for (File file : findCredentialFiles()) {
            // Files are matched by their full name, and only the first match in listing order is
            // deleted.
            if (file.getName().equals(machId + "_mach_credentials.json")) {
                return file.delete();
            }
        }
        return false;
    }

    /**
     * Returns only the inner credentials object. It returns null when no file has the exact name,
     * the text can't be read, the JSON doesn't parse, or the credentials or machId field is
     * missing.
     */
    public JSONObject getCredentials(String machId) {
        for (File file : findCredentialFiles()) {
            String fileName = file.getName();
            if (fileName.equals(machId + "_mach_credentials.json")) {
                try {
                    String fileContents = AndroidUtils.readTextInDirectory(
                            context,
                            "mach_credentials",
                            fileName
                    );
                    // A null read result is treated as a missing file.
                    if (fileContents == null) {
                        Log.i(
                                "MachCredentialsStorage",
                                "File in folder mach_credentials with name "
                                        + fileName
                                        + " doesn't exist."
                        );
                        return null;
                    }
                    JSONObject credentialObject = new JSONObject(fileContents);
                    if (!credentialObject.has("credentials") || !credentialObject.has("machId")) {
                        Log.e(
                                "MachCredentialsStorage",
                                "Retrieved credentials object doesn't have field credentials or machId."
                        );
                        return null;
                    }
                    // The cast requires the stored credentials field to hold a JSON object.
                    return (JSONObject) credentialObject.get("credentials");

                } catch (IOException | JSONException e) {
                    Log.i("MachCredentialsStorage", "Error reading file " + file + ".", e);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Wraps machCredentials with machId and updateTime, then writes the record under the id's
     * fixed file name, so saving again for the same id targets the same file. If a put throws, the
     * fields already put are still written, and write failures are only logged.
     */
    public void saveCredentials(
            String machId,
            JSONObject machCredentials
    ) {
        JSONObject object = new JSONObject();
        try {
            object.put("machId", machId);
            object.put("credentials", machCredentials);
            object.put("updateTime", System.currentTimeMillis());
        } catch (JSONException e) {
            Log.e("MachCredentialsStorage", "Creating object for storing update failed!", e);
        }

        // Store the credentials into a file
        String filename = machId + "_mach_credentials.json";
        try {
            AndroidUtils.writeTextInDirectory(
                    context,
                    "mach_credentials",
                    filename,
                    object.toString()
            );
        } catch (IOException e) {
            Log.e(
                 "MachCredentialsStorage",
                 "Storing MACH credentials into a private file failed!",
                 e
            );
        }
    }
}

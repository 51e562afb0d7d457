/*
 * Keeps published firmware in memory and answers update calls from it. publishFull stores FULL
 * releases by version, and publishImage stores BASIC images under a product/channel/type/stmId
 * key, with the STM id used only for "stm". publishDfu zips the firmware with a manifest and a
 * protobuf init packet carrying its SHA-256 hash, then stores the zip as a "dfu" image. handle
 * serves the FULL paths directly; for "mach-basic" or "mach-basic-lte" paths it first checks the
 * "auth" username and password against the CloudBackend accounts. Versions are compared number by
 * number, and a part missing on one side counts as 0. The maps are read and written only inside
 * synchronized methods; publishDfu builds its zip outside the lock and stores it through
 * publishImage.
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.server.StandInServer.Call;
import stubs.server.StandInServer.Reply;

/**
 * Stands in for the firmware update server (R.string.remote_updates_server_url, /updates/). It
 * holds the firmware published to it: FULL releases by version and release channel, each a list of
 * files; BASIC ("mach-basic") and BASIC LTE ("mach-basic-lte") images by channel, type ("dfu" or
 * "stm"), STM id and version. It answers the lists of newer versions, a FULL release's init and
 * parts and the BASIC images from them. The BASIC calls carry the app's account ("auth"), which
 * must be one the cloud backend knows.
 */
public class UpdateServer implements StandInServer.Service {

    /** A FULL release: its channel and its files in order, each a name and its text. */
    private static final class FullRelease {
        final String channel;
        final List<String[]> files = new ArrayList<>();

        FullRelease(String channel) {
            this.channel = channel;
        }
    }

    /** A BASIC or BASIC LTE image. */
    private static final class Image {
        final String fileName;
        final byte[] data;

        Image(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }

    private final CloudBackend backend;
    private final Map<String, FullRelease> fullReleases = new LinkedHashMap<>();
    /** Key: product/channel/type/stmId (the STM id only for "stm"); value: images by version. */
    private final Map<String, Map<String, Image>> images = new LinkedHashMap<>();

    public UpdateServer(CloudBackend backend) {
        this.backend = backend;
    }

    /* - - - publishing, for tests and runs - - - */

    /** Publishes a FULL release; files holds the file names and their texts, in order. */
    public synchronized void publishFull(String channel, String version, Map<String, String> files) {
        FullRelease release = new FullRelease(channel);
        for (Map.Entry<String, String> file : files.entrySet()) {
            release.files.add(new String[]{file.getKey(), file.getValue()});
        }
        fullReleases.put(version, release);
    }

    /** Publishes an image of product "mach-basic" or "mach-basic-lte"; stmId matters for "stm" only. */
    public synchronized void publishImage(String product, String channel, String type, String stmId,
                                          String version, String fileName, byte[] data) {
        images.computeIfAbsent(imageKey(product, channel, type, stmId), key -> new LinkedHashMap<>())
                .put(version, new Image(fileName, data));
    }

    /**
     * Publishes the application firmware of a BLE chip as a DFU package, packed as the package
     * tools pack it: manifest.json, application.bin and its init packet application.dat (protobuf
     * Packet.command: op INIT, init {fw_version x*10000+y*100+z, app_size, SHA-256 hash}).
     */
    public void publishDfu(String product, String channel, String version, String fileName, byte[] firmware)
            throws IOException, GeneralSecurityException {
        String[] parts = version.split("\\.");
        ByteArrayOutputStream hash = new ByteArrayOutputStream();
        hash.write(0x08);
        hash.write(3); // SHA256
        field(hash, 2, MessageDigest.getInstance("SHA-256").digest(firmware));
        ByteArrayOutputStream init = new ByteArrayOutputStream();
        init.write(0x08);
        varint(init, (Integer.parseInt(parts[0]) * 100 + Integer.parseInt(parts[1])) * 100 + Integer.parseInt(parts[2]));
        init.write(0x38);
        varint(init, firmware.length);
        field(init, 8, hash.toByteArray());
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        command.write(0x08);
        command.write(1); // INIT
        field(command, 2, init.toByteArray());
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        field(packet, 1, command.toByteArray());

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            String manifest = "{\"manifest\":{\"application\":{\"bin_file\":\"application.bin\",\"dat_file\":\"application.dat\"}}}";
            for (Object[] entry : new Object[][]{{"manifest.json", manifest.getBytes(StandardCharsets.UTF_8)},
                    {"application.bin", firmware}, {"application.dat", packet.toByteArray()}}) {
                out.putNextEntry(new ZipEntry((String) entry[0]));
                out.write((byte[]) entry[1]);
                out.closeEntry();
            }
        }
        publishImage(product, channel, "dfu", null, version, fileName, zip.toByteArray());
    }

    private static void field(ByteArrayOutputStream out, int number, byte[] bytes) {
        out.write(number << 3 | 2);
        varint(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static void varint(ByteArrayOutputStream out, long value) {
        for (; value >= 0x80; value >>>= 7) {
            out.write((int) (value & 0x7F) | 0x80);
        }
        out.write((int) value);
    }

    /* - - - /updates/ - - - */

    @Override
    public synchronized Reply handle(Call call) throws JSONException {
        JSONObject body = call.json();
        switch (call.path) {
            case "updatesAvailable":
                return Reply.json(newerFull(body.getString("releaseType"), body.getString("version")));
            case "updateInit": {
                String version = body.getString("version");
                FullRelease release = fullReleases.get(version);
                if (release == null) {
                    return Reply.error(404, "no release " + version);
                }
                JSONArray names = new JSONArray();
                for (String[] file : release.files) {
                    names.put(file[0]);
                }
                JSONObject info = new JSONObject().put("version", version).put("nfiles", release.files.size())
                        .put("releaseType", release.channel).put("files", names);
                return Reply.json(new JSONObject().put("versionInfo", info));
            }
            case "downloadUpdatePart": {
                FullRelease release = fullReleases.get(body.getString("version"));
                int index = body.getInt("fileN");
                if (release == null || index < 0 || index >= release.files.size()) {
                    return Reply.error(404, "no such file");
                }
                String[] file = release.files.get(index);
                return Reply.json(new JSONObject().put("fileName", file[0]).put("buffer", file[1]));
            }
        }

        String product = call.path.substring(0, Math.max(call.path.indexOf('/'), 0));
        if (!product.equals("mach-basic") && !product.equals("mach-basic-lte")) {
            return Reply.error(404, "no such endpoint: " + call.path);
        }
        JSONObject auth = body.optJSONObject("auth");
        CloudBackend.Account account = auth == null ? null : backend.account(auth.optString("username"));
        if (account == null || !account.password.equals(auth.optString("password"))) {
            return Reply.error(401, "invalid credentials");
        }
        JSONObject mach = body.getJSONObject("mach");
        String channel = mach.getString("releaseType");
        String stmId = mach.optString("stmId");
        switch (call.path.substring(product.length() + 1)) {
            case "updatesAvailable":
                return Reply.json(new JSONObject()
                        .put("dfu", newer(images.get(imageKey(product, channel, "dfu", stmId)), mach.getString("dfu")))
                        .put("stm", newer(images.get(imageKey(product, channel, "stm", stmId)), mach.getString("stm"))));
            case "downloadUpdate": {
                Map<String, Image> versions = images.get(imageKey(product, channel, mach.getString("type"), stmId));
                Image image = versions == null ? null : versions.get(mach.getString("version"));
                if (image == null) {
                    return Reply.error(404, "no such image");
                }
                JSONArray data = new JSONArray();
                for (byte b : image.data) {
                    data.put(b & 0xFF);
                }
                return Reply.json(new JSONObject().put("fname", image.fileName)
                        .put("content", new JSONObject().put("type", "Buffer").put("data", data)));
            }
        }
        return Reply.error(404, "no such endpoint: " + call.path);
    }

    private JSONArray newerFull(String channel, String current) throws JSONException {
        JSONArray newer = new JSONArray();
        for (Map.Entry<String, FullRelease> release : fullReleases.entrySet()) {
            if (release.getValue().channel.equals(channel) && compareVersions(release.getKey(), current) > 0) {
                newer.put(new JSONObject().put("version", release.getKey()));
            }
        }
        return newer;
    }

    private static JSONArray newer(Map<String, Image> versions, String current) throws JSONException {
        JSONArray newer = new JSONArray();
        if (versions != null) {
            for (String version : versions.keySet()) {
                if (compareVersions(version, current) > 0) {
                    newer.put(new JSONObject().put("version", version));
                }
            }
        }
        return newer;
    }

    private static String imageKey(String product, String channel, String type, String stmId) {
        return product + "/" + channel + "/" + type + "/" + (type.equals("stm") ? stmId : "");
    }

    /** Compares dotted versions number by number ("1.10.0" is above "1.9.2"). */
    static int compareVersions(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? Integer.parseInt(left[i]) : 0;
            int r = i < right.length ? Integer.parseInt(right[i]) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }
}

package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import stubs.server.StandInServer.Call;
import stubs.server.StandInServer.Reply;

/**
 * Stands in for the user-manual server: the manuals published per vehicle model (sections with a
 * background picture and hotspot markers, chapters in HTML, the pictures they name). get-manuals
 * answers with the model's sections, leaving out those made for a device the vehicle lacks;
 * get-chapter with one chapter; any other GET path with a stored file. A model with no manual
 * gets code 402 ("no layout for the model"). Calls without a token header are refused with 403.
 */
public class ManualServer implements StandInServer.Service {

    /** The model whose manual serves every model that has none of its own. */
    public static final String ANY_MODEL = "*";

    /** One model's manual. A section's optional "device" names the device it is about. */
    public static final class Manual {
        public final long modified = System.currentTimeMillis();
        public final JSONArray sections = new JSONArray();
        public final Map<Integer, JSONObject> chapters = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();
    }

    private final Map<String, Manual> manuals = new HashMap<>();

    public synchronized void publish(String model, Manual manual) {
        manuals.put(model, manual);
    }

    @Override
    public synchronized Reply handle(Call call) throws JSONException, IOException {
        String token = call.headers.getFirst("token");
        if (token == null || token.isEmpty()) {
            return Reply.json(403, new JSONObject().put("error", "missing token").put("code", 403));
        }
        if (call.method.equals("GET")) {
            for (Manual manual : manuals.values()) {
                byte[] file = manual.files.get(call.path);
                if (file != null) {
                    return new Reply(200, "application/octet-stream", file);
                }
            }
            return Reply.error(404, "no such file");
        }
        String model = call.query.get("model");
        Manual manual = manuals.containsKey(model) ? manuals.get(model) : manuals.get(ANY_MODEL);
        if (manual == null) {
            return Reply.json(402, new JSONObject().put("error", "no manual for model " + model).put("code", 402));
        }
        switch (call.path) {
            case "get-manuals":
                JSONArray devices = call.json().optJSONArray("devices");
                JSONArray sections = new JSONArray();
                for (int i = 0; i < manual.sections.length(); i++) {
                    JSONObject section = manual.sections.getJSONObject(i);
                    String device = section.optString("device", null);
                    if (device == null || listed(devices, device)) {
                        sections.put(section);
                    }
                }
                return Reply.json(new JSONObject().put("modified", manual.modified).put("sections", sections));
            case "get-chapter":
                JSONObject chapter = manual.chapters.get(Integer.valueOf(call.query.get("chapterId")));
                return chapter == null ? Reply.error(404, "no such chapter") : Reply.json(chapter);
        }
        return Reply.error(404, "no such endpoint: " + call.path);
    }

    private static boolean listed(JSONArray devices, String device) throws JSONException {
        for (int i = 0; devices != null && i < devices.length(); i++) {
            if (device.equals(devices.getString(i))) {
                return true;
            }
        }
        return false;
    }

    /** A small manual with one section, one hotspot, one chapter and their two pictures. */
    public void publishSample(String model) throws JSONException, IOException {
        Manual manual = new Manual();
        JSONObject marker = new JSONObject().put("top", 40).put("left", 50).put("name", "Control panel")
                .put("chapterId", 1).put("chapterModified", 1);
        manual.sections.put(new JSONObject().put("id", "overview").put("name", "Overview")
                .put("hotspotBackground", "user_manuals/overview.png").put("backgroundModified", 1)
                .put("markers", new JSONArray().put(marker)));
        manual.chapters.put(1, new JSONObject().put("id", 1).put("title", "Control panel")
                .put("contents", "<p>The panel switches the lights and shows the batteries.</p><img src=\"user_manuals/panel.png\"/>"));
        manual.files.put("user_manuals/overview.png", picture(Color.DARK_GRAY));
        manual.files.put("user_manuals/panel.png", picture(Color.LIGHT_GRAY));
        publish(model, manual);
    }

    private static byte[] picture(Color color) throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 64, 48);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}

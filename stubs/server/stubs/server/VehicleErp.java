/*
 * Keeps vehicles' equipment entries by chassis id, answers "equipment" with them as escaped XML
 * Table rows in insertion order, and through "controllers" records a machId and serialNumber only
 * for a chassis already added.
 */
package stubs.server;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.server.StandInServer.Call;
import stubs.server.StandInServer.Reply;

/**
 * Stands in for the vehicle maker's ERP. GET equipment?chassisId=N answers with the vehicle's
 * equipment as XML, one Table row per entry (a KEY element, then KEY_VALUE); POST controllers
 * (form chassisId, machId, serialNumber) records the controller fitted to that vehicle.
 */
public class VehicleErp implements StandInServer.Service {

    private final Map<Integer, Map<String, String>> vehicles = new HashMap<>();
    private final Map<Integer, String[]> controllers = new HashMap<>();

    /** A vehicle's entries in order: produkt, model, dolzina, motor, paket, id, sasija, matrica, sezona, equipment. */
    public synchronized void addVehicle(int chassisId, Map<String, String> entries) {
        vehicles.put(chassisId, new LinkedHashMap<>(entries));
    }

    /** {machId, serialNumber} recorded for the vehicle, or null. */
    public synchronized String[] controller(int chassisId) {
        return controllers.get(chassisId);
    }

    @Override
    public synchronized Reply handle(Call call) {
        switch (call.path) {
            case "equipment":
                Map<String, String> entries = vehicles.get(Integer.valueOf(call.query.get("chassisId")));
                if (entries == null) {
                    return Reply.error(404, "unknown chassis");
                }
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><NewDataSet>");
                for (Map.Entry<String, String> entry : entries.entrySet()) {
                    xml.append("<Table><KEY>").append(escape(entry.getKey())).append("</KEY><KEY_VALUE>")
                            .append(escape(entry.getValue())).append("</KEY_VALUE></Table>");
                }
                return Reply.text(200, "text/xml; charset=utf-8", xml.append("</NewDataSet>").toString());
            case "controllers":
                Map<String, String> form = call.form();
                int chassisId = Integer.parseInt(form.get("chassisId"));
                if (!vehicles.containsKey(chassisId)) {
                    return Reply.error(404, "unknown chassis");
                }
                controllers.put(chassisId, new String[]{form.get("machId"), form.get("serialNumber")});
                return Reply.empty();
        }
        return Reply.error(404, "no such endpoint: " + call.path);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

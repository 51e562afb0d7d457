/*
 * Checks MachRepository against the test database. It covers registered controllers and which one
 * is primary, removals waiting to be synced, notification history per controller, mobile events
 * per user, and stored places with their search filters. Each repository call goes through
 * DatabaseTestSupport's run or call. A new support object and repository are made before each test
 * and closed after it. The helpers device, notification and place build fixed records that vary
 * only in the arguments the tests compare.
 */
package com.misarex.app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.device.DatabaseBackedStorage;
import app.devicestore.SyncResult;
import app.device3.Transport;
import app.model.PlaceExporter;
import app.model.Principal;
import app.model.RegisteredDevice;
import codec.RetryPolicy;
import config.ConfigMap;
import model.MobileEvent;
import notification.Notification;
import notification.NotificationSubtype;
import notification.NotificationType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MachRepositoryTest {
    private DatabaseTestSupport db;
    private MachRepository repository;

    @Before
    public void openRepository() {
        db = new DatabaseTestSupport();
        repository = new MachRepository(RuntimeEnvironment.getApplication());
    }

    @After
    public void closeDatabase() throws Exception {
        db.close();
    }

    /**
     * Every device shares address, access level, connection type and token, and differs only in
     * machId and the name built from it, which getName is checked against.
     */
    private static RegisteredDevice device(String machId) {
        return new RegisteredDevice(machId, "AA:BB:CC:00:00:01", "Van " + machId,
                RetryPolicy.AccessLevel.FULL, Transport.ConnectionType.BLUETOOTH, "a2V5");
    }

    /**
     * Adds up getState over the list; the tests treat the sum as the number of selected devices
     * and expect exactly 1.
     */
    private static int selectedCount(List<RegisteredDevice> devices) {
        int selected = 0;
        for (RegisteredDevice device : devices) {
            selected += device.getState();
        }
        return selected;
    }

    @Test
    public void registeredDevicesAreStoredWithExactlyOnePrimary() throws Exception {
        db.run(() -> repository.addPages(Arrays.asList(device("M1"), device("M2"))));
        // with nothing selected, the first device added becomes primary
        assertEquals("M1", db.call(repository::getFirstPage).getMachId());
        assertEquals(2, db.call(repository::getAllPages).size());

        // Upserting M2, which is already stored, makes it the first page while the selected count
        // stays at one, so the old primary is cleared rather than joined by a second.
        db.run(() -> repository.upsertPage(device("M2")));
        assertEquals("M2", db.call(repository::getFirstPage).getMachId());
        assertEquals(1, selectedCount(db.call(repository::getAllPages)));
        assertEquals("Van M2", db.call(() -> repository.getPage("M2")).getName());

        // a removed device waits to be reported as deleted, unless it is registered again
        RegisteredDevice stored = db.call(() -> repository.getPage("M1"));
        db.run(() -> repository.removePages(Collections.singletonList(stored)));
        assertNull(db.call(() -> repository.getPage("M1")));
        // The removal leaves a MACH principal pending sync with M1's id. Upserting M1 again
        // empties that list and makes M1 primary, still with only one device selected.
        List<Principal> pending = db.call(() -> repository.getPendingSync(Principal.PrincipalType.MACH.toString()));
        assertEquals("M1", pending.get(0).getPrincipalId());
        db.run(() -> repository.upsertPage(device("M1")));
        assertTrue(db.call(() -> repository.getPendingSync(Principal.PrincipalType.MACH.toString())).isEmpty());
        assertEquals("M1", db.call(repository::getFirstPage).getMachId());
        assertEquals(1, selectedCount(db.call(repository::getAllPages)));
    }

    /**
     * Builds a heater device-error notification at time with the given title key. The message key,
     * the parameters E12 and 3, and the device metadata are fixed, and the first constructor
     * argument is null.
     */
    private static Notification notification(long time, String titleKey) {
        ConfigMap metadata = new ConfigMap();
        metadata.put("device", "heater");
        return new Notification(null, time, NotificationType.NOTIFICATION_TYPE_DEVICE_ERROR,
                NotificationSubtype.NOTIFICATION_SUBTYPE_DEVERR, titleKey, Arrays.asList("1"),
                "msg_heater_fault", Arrays.asList("E12", "3"), metadata);
    }

    @Test
    public void notificationsAreSavedCountedAndDismissedPerController() throws Exception {
        // Three upserts: two distinct notifications for M1 at 1000 and 2000, and the one at 1000
        // again for M2. The first upsert reports isComplete false.
        SyncResult first = db.call(() -> repository.upsertHistory(notification(1000L, "title_fault"), "M1", false));
        db.call(() -> repository.upsertHistory(notification(2000L, null), "M1", false));
        db.call(() -> repository.upsertHistory(notification(1000L, "title_fault"), "M2", false));
        assertFalse(first.isComplete());

        // the same notification again updates its row, including one without a title
        SyncResult again = db.call(() -> repository.upsertHistory(notification(1000L, "title_fault"), "M1", false));
        db.call(() -> repository.upsertHistory(notification(2000L, null), "M1", false));
        // Upserting an existing notification reports isComplete true and the same timestamp as its
        // first save, and M1 still has two rows. Repeats therefore update rows, including the one
        // whose title is null.
        assertTrue(again.isComplete());
        assertEquals(first.getTimestamp(), again.getTimestamp());
        assertEquals(2, (int) db.call(() -> repository.countHistory("M1")));

        // With 1500 only the entry at 2000 comes back, which is the one with the null title, and
        // its message parameters come back from storage in order.
        List<Notification> history = db.call(() -> repository.getHistoryEntries("M1", 1500L));
        assertEquals(1, history.size());
        assertNull(history.get(0).getTitleKey());
        assertEquals(Arrays.asList("E12", "3"), history.get(0).getMessageParams());
        // With 0 both M1 entries come back, and the metadata map is read back from storage.
        assertEquals("heater", db.call(() -> repository.getHistoryEntries("M1", 0L)).get(1).getMetadata().get("device"));

        // Deleting M1's history must leave M2's single entry in place.
        db.run(() -> repository.deleteHistory("M1"));
        assertEquals(0, (int) db.call(() -> repository.countHistory("M1")));
        assertEquals(1, (int) db.call(() -> repository.countHistory("M2")));
    }

    @Test
    public void dismissingChosenNotificationsKeepsTheOthers() throws Exception {
        SyncResult first = db.call(() -> repository.upsertHistory(notification(1000L, "title_fault"), "M1", false));
        db.call(() -> repository.upsertHistory(notification(2000L, null), "M1", false));

        // The timestamp from the first upsert serves as the id for removeIds on a
        // DatabaseBackedStorage bound to M1, and only that entry goes.
        db.run(() -> new DatabaseBackedStorage(repository, "M1").removeIds(Collections.singletonList(first.getTimestamp())));

        assertEquals(1, (int) db.call(() -> repository.countHistory("M1")));
    }

    @Test
    public void mobileEventsAreReadPerUserAndDeletedAfterUpload() throws Exception {
        // getEventNames returns the user id of the saved event, user-1.
        db.run(() -> repository.saveEvent(new MobileEvent(5L, "user-1", "M1", MobileEvent.EventType.SCREEN.name(), "home")));
        assertEquals(Collections.singletonList("user-1"), db.call(repository::getEventNames));
        MobileEvent event = db.call(() -> repository.getEvents("user-1", 500)).get(0);
        assertEquals("SCREEN", event.getEventType());
        // Deleting by the id of the event just read empties the user list, so no events remain.
        db.run(() -> repository.deleteEvents(Collections.singletonList(event.id)));
        assertTrue(db.call(repository::getEventNames).isEmpty());
    }

    /**
     * Builds a place as the update JSON carries it, with pname, description and letter as parallel
     * two-entry arrays.
     */
    private static JSONObject place(long id, double lat, double lng, String type, int source, boolean water) throws Exception {
        JSONObject place = new JSONObject();
        place.put("id", id);
        place.put("name", "Camp " + id);
        place.put("latitude", lat);
        place.put("longitude", lng);
        place.put("type", type);
        place.put("source", source);
        place.put("freshWater", water);
        place.put("pname", new JSONArray(Arrays.asList("Opening", "Price")));
        place.put("description", new JSONArray(Arrays.asList("April to October", "25 EUR")));
        place.put("letter", new JSONArray(Arrays.asList("O", "P")));
        return place;
    }

    @Test
    public void poiUpdatesRoundTripAndSearchesApplyTheFilters() throws Exception {
        // getVersion is null before any update has been saved.
        assertNull(db.call(repository::getVersion));
        JSONObject update = new JSONObject().put("method", "updatePOI").put("params", new JSONObject().put("pois",
                new JSONArray(Arrays.asList(place(7, 46.0, 14.5, "camp", 1, true), place(3, 46.2, 14.5, "service", 2, false)))));
        // saveVersionFromJson returns and stores 7 for an update carrying places 7 and 3.
        assertEquals(7, (int) db.call(() -> repository.saveVersionFromJson(update)));
        assertEquals(7, (int) db.call(repository::getVersion));
        // a second update of the same place replaces it and its texts
        assertEquals(7, (int) db.call(() -> repository.saveVersionFromJson(update)));

        Map<String, Boolean> none = new HashMap<>();
        // From latitude 46.19, place 3 at 46.2 lies nearer than place 7 at 46.0 and comes first;
        // with empty maps and 0, both places are returned.
        List<PlaceExporter> nearby = db.call(() -> repository.searchNearby(46.19, 14.5, 10, none, 0, none));
        assertEquals(Arrays.asList(3L, 7L), Arrays.asList(nearby.get(0).place.getId(), nearby.get(1).place.getId()));
        // Place 7's export must match the JSON it was saved from, key by key, compared as strings.
        JSONObject exported = nearby.get(1).toJson();
        JSONObject sent = place(7, 46.0, 14.5, "camp", 1, true);
        for (String key : new String[]{"id", "name", "latitude", "longitude", "type", "source", "freshWater", "pname", "description", "letter"}) {
            assertEquals(key, sent.get(key).toString(), exported.get(key).toString());
        }

        Map<String, Boolean> water = new HashMap<>();
        water.put("freshWater", true);
        Map<String, Boolean> campsOnly = new HashMap<>();
        campsOnly.put("camp", true);
        campsOnly.put("service", false);
        // Only place 7 has freshWater true, so the water filter leaves one result.
        assertEquals(1, db.call(() -> repository.searchNearby(46.19, 14.5, 10, water, 0, none)).size());
        // From 46.0 place 7 would be nearest, so 3 coming first shows that the argument 2 selects
        // place 3, whose source is 2.
        assertEquals(3L, db.call(() -> repository.searchNearby(46.0, 14.5, 10, none, 2, none)).get(0).place.getId());
        // Both places lie inside these bounds; with camp true and service false, place 7 is
        // returned first.
        assertEquals(7L, db.call(() -> repository.searchWithinBounds(45.9, 14.4, 46.3, 14.6, none, 0, campsOnly)).get(0).place.getId());
        // Only place 3 lies inside the narrower bounds, and its source is 2, so asking for source
        // 1 leaves nothing.
        assertTrue(db.call(() -> repository.searchWithinBounds(46.1, 14.4, 46.3, 14.6, none, 1, none)).isEmpty());
    }
}

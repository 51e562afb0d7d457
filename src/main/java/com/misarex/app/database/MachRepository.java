/*
 * Gathers the app's local database access behind one class: the constructor takes every DAO from
 * the MachDatabase instance, and each method forwards to one or a few of them, turning rows into
 * plain values, JSON or model objects. Registered devices, called pages here, work together with a
 * sync table of principals: removePages queues a MACH principal per removed page, while addPages,
 * replacePages and upsertPage delete those entries again. upsertPage leaves state 1 on the given
 * page only, clearing it on any other page, and getFirstPage reads that selected page back.
 */
package com.misarex.app.database;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.config.ReleaseChannel;

import app.storage.dao.DeletedObjectDao;
import app.storage.dao.LastUpdateDao;
import app.storage.dao.MachNameDao;
import app.storage.dao.MobileEventDao;
import app.storage.dao.NotificationDao;
import app.storage.dao.PlaceDao;
import app.storage.dao.RegisteredDeviceDao;
import app.storage.dao.SettingDao;
import app.storage.dao.StoredEntityDao;
import app.storage.dao.StoredMachConfigDao;
import app.storage.dao.ValueLogDao;

import app.devicestore.SyncResult;

import lombok.SneakyThrows;

import app.model.CodedLabel;
import app.model.DeviceInfo;
import app.model.DeviceInfo2;
import app.model.MachName;
import app.model.MachSetting;
import app.model.NotificationEntity;
import app.model.PlaceExporter;
import app.model.Principal;
import app.model.RegisteredDevice;
import app.model.StoredDeviceValue;
import model.MobileEvent;
import model.ValueLog;

import notification.Notification;

import mach.storage.MachBasicLteDriversDao;
import mach.storage.StoredDeviceValueDao;

import util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MachRepository {

    private final RegisteredDeviceDao pageDao;
    private final NotificationDao historyDao;
    private final SettingDao settingDao;
    private final MobileEventDao eventDao;
    private final ValueLogDao itemDao;
    private final LastUpdateDao versionDao;
    private final DeletedObjectDao syncDao;
    private final PlaceDao locationDao;
    private final MachNameDao attributeDao;
    private final StoredEntityDao aliasDao;
    private final StoredDeviceValueDao keyValueDao;
    private final MachBasicLteDriversDao configDao;
    private final StoredMachConfigDao jsonDao;

    /**
     * Every DAO is taken from the database that MachDatabase.getInstance returns for this context,
     * so nothing else needs to be set up before the methods are used.
     */
    public MachRepository(Context context){
        MachDatabase sdb = MachDatabase.getInstance(context);
        locationDao = sdb.getMobileEventsDao();
        jsonDao = sdb.getRegisteredDevicesDao();
        pageDao = sdb.getStoredMachInfoDao();
        syncDao = sdb.getStoredMachConfigDao();
        versionDao = sdb.getLastUpdateDao();
        keyValueDao = sdb.getLteDriversDao();
        aliasDao = sdb.getStoredDeviceValuesDao();
        historyDao = sdb.getStoredMachNamesDao();
        settingDao = sdb.getStoredMachNotificationsDao();
        attributeDao = sdb.getStoredCredentialsDao();
        itemDao = sdb.getValueLogsDao();
        eventDao = sdb.getStoredMachSettingsDao();
        configDao = sdb.getDeletedObjectsDao();
    }

    public void saveAttribute(String machId, String attr){
        MachName dailyNet = new MachName(machId, attr);
        attributeDao.insert(dailyNet);
    }

    public void saveKeyValue(String machId, String key, String val){
        StoredDeviceValue kgVal = new StoredDeviceValue(machId, key, val);
        keyValueDao.insert(kgVal);
    }

    /**
     * Returns null both when no row exists and when the stored value itself is null, so callers
     * cannot tell the two apart.
     */
    public String getKeyValue(String machId, String key){
        StoredDeviceValue kg = keyValueDao.get(machId, key);
        if(kg == null){
            return null;
        }
        return kg.getValue();
    }

    public DeviceInfo getJsonRecord(String machId) {
        return jsonDao.findByMachId(machId);
    }

    /**
     * An existing record keeps its address and only its type is replaced; a new record starts with
     * a null address.
     */
    public void saveJsonData(String machId, String json){
        DeviceInfo attribZ = getJsonRecord(machId);
        if(attribZ != null){
            attribZ.setType(json);
        }else{
            attribZ = new DeviceInfo(machId, null, json);
        }
        jsonDao.save(attribZ);
    }

    /**
     * Mirrors saveJsonData for the other column: the type of an existing record is kept, and a new
     * record starts with a null type.
     */
    public void saveJsonExtra(String machId, String to){
        DeviceInfo attribZ = getJsonRecord(machId);
        if(attribZ != null){
            attribZ.setAddress(to);
        }else{
            attribZ = new DeviceInfo(machId, to, null);
        }
        jsonDao.save(attribZ);
    }

    @SneakyThrows
    public JSONObject getJsonObject(String machId) {
        DeviceInfo mja = getJsonRecord(machId);
        if(mja == null){
            return null;
        }
        String json = mja.getAddress();
        if(json == null){
            return null;
        }
        return new JSONObject(json);
    }

    public void saveSetting(String machId, String attr, String to){
        MachSetting dailyWifi = new MachSetting(machId, attr, to);
        settingDao.insert(dailyWifi);
    }

    public String getSettingValue(String machId, String settingName) {
        MachSetting set = settingDao.get(machId, settingName);
        if(set != null){
            return set.getValue();
        }
        return null;
    }

    /**
     * Settings with the same name keep the last value the DAO returns, and a mach with no settings
     * yields an empty map rather than null.
     */
    public HashMap<String, Object> getSettingsMap(String machId) {
        HashMap<String, Object> tr = new HashMap<>();
        List<MachSetting> settings = settingDao.getAllForMach(machId);
        for(MachSetting w : settings){
            tr.put(w.getName(), w.getValue());
        }
        return tr;
    }

    public void saveEvent(MobileEvent in){
        eventDao.insert(in);
    }

    public List<MobileEvent> getEvents(String userId, int limit){
        return eventDao.getForUser(userId, limit);
    }

    /**
     * The ids of the users that have events waiting.
     */
    public List<String> getEventNames() {
        return eventDao.getUserIds();
    }

    public void saveConfig(Integer id, String name, long revisionDate){
        CodedLabel js = new CodedLabel(id, name, revisionDate);
        configDao.insert(js);
    }

    /**
     * Returns the latest row's code with its label parsed as JSON, or null when there is no row,
     * the label is null, or parsing fails; a parse failure is logged and reported to Crashlytics
     * instead of thrown.
     */
    public Pair<Integer, JSONObject> getLastDriversConfig2() {
        CodedLabel j = configDao.getLatest();
        if(j != null && j.getLabel() != null){
            try {
                return new Pair<>(j.getCode(), new JSONObject(j.getLabel()));
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e("MachDal", "getLastDriversConfig() threw exception: ", e);
            }
        }
        return null;
    }

    /**
     * -1 stands for no saved config, so callers can compare ids without a null check.
     */
    public Integer getLastDriversConfigId() {
        CodedLabel m = configDao.getLatest();
        if(m != null){
            return m.getCode();
        }
        return -1;
    }

    /**
     * Stores the controller's current firmware version (to), release channel and offered update
     * version (alias). Rule: the stored update version is null whenever it equals the current
     * version, ignoring case. platForm must be non-null, and on insert `to` must be non-null.
     */
    public void upsertAlias(String machId, String to, ReleaseChannel platForm, String alias) {
        // On insert the offered version is kept unless it equals `to` ignoring case; a null alias
        // stays null, since equalsIgnoreCase(null) is false. Example: to "2.1", alias "2.1" stores
        // a null update version, while alias "2.2" stores "2.2".
        DeviceInfo2 a = aliasDao.getByKey(machId);
        if(a == null){
            a = new DeviceInfo2(machId, to, platForm.toKey(), alias);
            if(to.equalsIgnoreCase(alias)){
                a.setUpdateVersion(null);
            }
            aliasDao.insert(a);
        }else{
            // The update path overwrites all three values from the arguments, so a null alias here
            // clears any update version stored earlier.
            a.setCurrentVersion(to);
            a.setReleaseType(platForm.toKey());
            if(alias == null || alias.equalsIgnoreCase(to)){
                a.setUpdateVersion(null);
            }else{
                a.setUpdateVersion(alias);
            }
            aliasDao.update(a);
        }
    }

    public void updateAlias(DeviceInfo2 alias){
        aliasDao.update(alias);
    }

    public DeviceInfo2 getAlias(String machId){
        return aliasDao.getByKey(machId);
    }

    public List<String> listItemIds() {
        return itemDao.getMachIds();
    }

    public void saveItems(ArrayList<ValueLog> allLogs) {
        itemDao.insertAll(allLogs);
    }

    public List<ValueLog> getItems(String machId, int n) {
        return itemDao.getForMach(machId, n);
    }

    /**
     * The version the DAO returns is recorded only when non-null, so a null result leaves the
     * previously stored version unchanged and is passed back to the caller as is.
     */
    public Integer saveVersionFromJson(JSONObject jo){
        Integer tr = locationDao.saveFromJson(jo);
        if(tr != null){
            versionDao.saveVersion(tr);
        }

        return tr;
    }

    public Integer getVersion(){
        return versionDao.getVersion();
    }

    public List<PlaceExporter> searchNearby(double lat, double lng, int limit, Map<String, Boolean> os, int canDrive, Map<String, Boolean> ofReBaseId) {
        return locationDao.findNearby(lat, lng, limit, os, canDrive, ofReBaseId);
    }

    public List<PlaceExporter> searchWithinBounds(double neLat, double swLat, double neLng, double swLng, Map<String, Boolean> os, int canDrive, Map<String, Boolean> ofReBaseId) {
        return locationDao.findInBounds(neLat, swLat, neLng, swLng, os, canDrive, ofReBaseId);
    }

    /**
     * Each removed mach id is also queued as a MACH principal in the sync table. addPages and
     * replacePages remove those entries again.
     */
    public void removePages(List<RegisteredDevice> pages){
        pageDao.deleteAllAndSelectDefault(pages);
        // Each queued principal holds the mach id and the MACH type string, the same shape the
        // page-adding methods delete by.
        List<Principal> deletedPages = new ArrayList<>();
        for(RegisteredDevice p : pages){
            deletedPages.add(new Principal(p.getMachId(), Principal.PrincipalType.MACH.toString()));
        }
        syncDao.insertAll(deletedPages);
    }

    public RegisteredDevice getPage(String pageId) {
        return pageDao.findByMachId(pageId);
    }

    /**
     * Empties only the JSON records, the pending sync principals and the pages; settings, logs,
     * events, history and aliases are left in place.
     */
    public void clearAll() {
        jsonDao.clear();
        syncDao.deleteAll(syncDao.getAll());
        List<RegisteredDevice> all = pageDao.getAll();
        pageDao.delete(all.toArray(new RegisteredDevice[all.size()]));
    }

    public void deletePagesByIds(List<String> machIds) {
        Collection<RegisteredDevice> pages = pageDao.getByMachIds(machIds);
        pageDao.delete(pages.toArray(new RegisteredDevice[pages.size()]));
    }

    /**
     * Looks the row up by the given key and returns its name field, or null when no row matches.
     */
    public String getAttribute(String attributeName){
        MachName dailyNet = attributeDao.get(attributeName);
        if(dailyNet == null){
            return null;
        }
        return dailyNet.getName();
    }

    /**
     * Deletes log rows by id.
     */
    public void deleteItems(List<Long> itemIds) {
        itemDao.deleteByIds(itemIds);
    }

    public void deleteEvents(List<Long> eventIds) {
        eventDao.deleteByIds(eventIds);
    }

    public int countHistory(String machId) {
        return historyDao.count(machId);
    }

    /**
     * Converts each stored entity back into a Notification in the order the DAO returns them; the
     * cutoff timestamp is passed through unchanged.
     */
    public List<Notification> getHistoryEntries(String machId, long thirtyDaysAgo) {
        List<NotificationEntity> ids = historyDao.getSince(machId, thirtyDaysAgo);
        List<Notification> hes = new ArrayList<>();
        for(NotificationEntity id : ids){
            hes.add(NotificationEntity.toMachNotification(id));
        }
        return hes;
    }

    public void deleteAliasesForPages(List<RegisteredDevice> deletedPages) {
        for(RegisteredDevice p : deletedPages){
            aliasDao.deleteByKey(p.getMachId());
        }
    }

    public void deleteAliases(List<String> machIdList) {
        for(String p : machIdList){
            aliasDao.deleteByKey(p);
        }
    }

    public void deleteHistory(String machId) {
        historyDao.deleteForMach(machId);
    }

    public void deleteHistoryEntries(List<Long> ids) {
        historyDao.deleteByIds(ids);
    }

    // Updates the matching stored entry unless overwriting is requested; otherwise inserts a new one.
    public SyncResult upsertHistory(Notification notification, String machId, boolean overwriteValues) {
        // A match needs the same mach id, title, time, type and subtype, compared in the form
        // NotificationEntity stores them.
        List<Long> dbIds = historyDao
                .findIds(machId,
                        notification.getTitleKey(),
                        notification.getTimestamp(),
                        notification.getType().getValue(),
                        notification.getSubtype().getValue()
                );

        // With several matching rows only the first id is updated, and the returned SyncResult
        // flag is true for an update and false for an insert.
        if(!dbIds.isEmpty() && !overwriteValues){
            long dbId = dbIds.get(0);
            // The entity is built from the incoming notification, so the row takes the new values
            // while keeping its stored id.
            NotificationEntity n = new NotificationEntity(machId, notification);
            n.setId(dbId);
            historyDao.update(n);
            return new SyncResult(dbId, true);
        }

        // Also reached with a match when overwriting is requested, which then adds a second row
        // with the same key fields.
        long dbId = historyDao.insert(new NotificationEntity(machId, notification));
        return new SyncResult(dbId, false);
    }

    // Marks the given page as selected and clears the flag on every other stored page.
    public void upsertPage(RegisteredDevice page) {
        // A null page is ignored, and no page's state is changed.
        if(page == null){
            return;
        }
        List<RegisteredDevice> dbPage = pageDao.getAll();
        List<RegisteredDevice> toUpdate = new ArrayList<>();

        boolean inserted = false;
        // The state is set before the loop so that both the insert and the update path store the
        // page as selected.
        page.setState(1);
        for(RegisteredDevice p : dbPage){
            // Matching relies on RegisteredDevice.equals; the page takes the stored row's id so
            // the later update writes to that row.
            if(p.equals(page)){
                page.setId(p.getId());
                page.setUpdateTime(System.currentTimeMillis());
                toUpdate.add(page);
                inserted = true;
            }else if(p.getState() == 1){
                p.setState(0);
                toUpdate.add(p);
            }
        }

        // Example: stored A (state 1) and B (state 0); upsertPage(C) inserts C with state 1, then
        // the update batch holds only A, now 0.
        if(!inserted){
            pageDao.insert(page);
        }
        pageDao.update(toUpdate.toArray(new RegisteredDevice[toUpdate.size()]));

        // A device that was removed and is now selected again is no longer reported as deleted
        // at the next sync.
        syncDao.deleteAll(Collections.singletonList(new Principal(page.getMachId(), Principal.PrincipalType.MACH.toString())));
    }

    /**
     * Selects the first given page only when no page is selected after the update, so the list
     * must not be empty in that case; pending deletions for all given pages are then cleared.
     */
    public void replacePages(List<RegisteredDevice> pages) {
        pageDao.update(pages.toArray(new RegisteredDevice[pages.size()]));
        RegisteredDevice f = getFirstPage();
        if(f == null) {
            upsertPage(pages.get(0));
        }
        List<Principal> deletedPages = new ArrayList<>();
        for(RegisteredDevice p : pages){
            deletedPages.add(new Principal(p.getMachId(), Principal.PrincipalType.MACH.toString()));
        }
        syncDao.deleteAll(deletedPages);
    }

    public RegisteredDevice getFirstPage() {
        return pageDao.getSelected();
    }

    public List<RegisteredDevice> getAllPages() {
        return pageDao.getAll();
    }

    /**
     * Returns the principals queued under the given type string, such as the MACH entries that
     * removePages adds.
     */
    public List<Principal> getPendingSync(String principalType) {
        return syncDao.getByType(principalType);
    }

    /**
     * Works like replacePages but inserts; upsertPage then finds the inserted first page through
     * equals and reuses its id instead of inserting it again.
     */
    public void addPages(List<RegisteredDevice> pages) {
        pageDao.insertAll(pages);
        RegisteredDevice f = getFirstPage();
        if(f == null) {
            upsertPage(pages.get(0));
        }
        List<Principal> deletedPages = new ArrayList<>();
        for(RegisteredDevice p : pages){
            deletedPages.add(new Principal(p.getMachId(), Principal.PrincipalType.MACH.toString()));
        }
        syncDao.deleteAll(deletedPages);
    }
}

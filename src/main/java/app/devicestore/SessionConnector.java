/*
 * Interface for a session-backed connection. Callers can check connection state, read and write
 * settings, list notification pages in a numeric range, and turn a page into a SyncResult. They
 * can also store or remove entries and create requests or sessions from a ConfigMap.
 */
package app.devicestore;

import config.ConfigMap;
import java.util.HashMap;
import java.util.List;
import notification.Notification;
import session.Request;
import session.Session;
import value.Value;

public interface SessionConnector {
    boolean isConnected();

    HashMap<String, String> getSettings();

    List<Notification> getPagesInRange(long from, long to);

    int getVersion();

    /**
     * The firstTime flag is passed through to the implementation.
     */
    SyncResult fetchResult(Notification page, boolean firstTime);

    Request createRequest(String r, ConfigMap respInfo);

    void storeEntries(List<String> ids, List<ConfigMap> entries);

    void removeIds(List<Long> ids);

    Session createSession(String session, ConfigMap info);

    void writeSetting(String key, String val);

    String readValue(String key);

    void disconnect();

    void applyOptions(List<String> optDefs, List<Value<?>> optVals);
}

/*
 * Converts a Notification to and from a ConfigMap keyed by fixed field names, storing type and
 * subtype as their values. toMap and fromMap use the same nine keys, and fromMap turns the type
 * and subtype strings back through fromValue.
 */
package app.net;

import config.ConfigList;
import config.ConfigMap;
import notification.Notification;
import notification.NotificationSubtype;
import notification.NotificationType;

import java.util.List;

public class MessageMapper {

    public static ConfigMap toMap(Notification notification) {

        // Null parameter lists become empty ConfigLists, so the map always holds a list under both
        // params keys.
        ConfigList messageParams = new ConfigList();
        List<String> msgparams = notification.getMessageParams();
        if (msgparams != null) {
            messageParams.addAll(msgparams);
        }

        ConfigList titleParams = new ConfigList();
        List<String> titleparams = notification.getTitleParams();
        if (titleparams != null) {
            titleParams.addAll(titleparams);
        }

        ConfigMap notificationMap = new ConfigMap();
        notificationMap.put("messageKey", notification.getMessageKey());
        notificationMap.put("messageParams", messageParams);
        // getType and getSubtype are dereferenced without null checks, so both must be set.
        notificationMap.put("type", notification.getType().getValue());
        notificationMap.put("subtype", notification.getSubtype().getValue());
        notificationMap.put("titleKey", notification.getTitleKey());
        notificationMap.put("titleParams", titleParams);
        notificationMap.put("metadata", notification.getMetadata());
        notificationMap.put("timestamp", notification.getTimestamp());
        notificationMap.put("id", notification.getId());

        return notificationMap;

    }

    /**
     * Values are cast directly: a missing key gives null, while a value of another class, such as
     * an Integer under timestamp or id, throws ClassCastException.
     */
    public static Notification fromMap(ConfigMap map) {
        String messageKey = (String) map.get("messageKey");
        String type = (String) map.get("type");
        String subtype = (String) map.get("subtype");
        String titleKey = (String) map.get("titleKey");
        Long timestamp = (Long) map.get("timestamp");
        ConfigList messageParams = (ConfigList) map.get("messageParams");
        ConfigList titleParams = (ConfigList) map.get("titleParams");
        ConfigMap metadata = (ConfigMap) map.get("metadata");
        Long id = (Long) map.get("id");
        return new Notification(id, timestamp, NotificationType.fromValue(type), NotificationSubtype.fromValue(subtype), titleKey, titleParams, messageKey, messageParams, metadata);
    }
}

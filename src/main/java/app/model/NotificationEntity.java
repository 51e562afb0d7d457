/*
 * Converts between a Notification and a flat, string-only entity. The Notification constructor
 * comma-joins the title and message parameter lists and turns metadata into a JSON string;
 * toMachNotification splits and parses them back. Field names don't match their content: address
 * holds the title key, protocol the subtype, description the message key, groups the title params
 * and groups2 the message params. Status starts at 0, and id stays 0 until setId assigns it.
 */
package app.model;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.simple.parser.ParseException;

import config.ConfigMap;
import notification.Notification;
import notification.NotificationSubtype;
import notification.NotificationType;
import json.JsonParser;

public class NotificationEntity {
    public long id;
    /**
     * Log tag used when the stored metadata JSON fails to parse.
     */
    private static String TAG = "MachNotificationEntity";
    private Long timestamp;
    private int status;
    private String name, type;
    /**
     * getTags returns groups and getGroups returns groups2, so the getter names cross over the
     * field names.
     */
    private String protocol, address, groups, description, extra;
    private String groups2;

    public NotificationEntity(String name, Long timestamp, String type, String protocol, String address, String tags, String description, String groups2, String extra) {
        this.name = name;
        this.timestamp = timestamp;
        this.type = type;
        this.protocol = protocol;
        this.address = address;
        this.groups = tags;
        this.description = description;
        this.groups2 = groups2;
        this.status = 0;
        this.extra = extra;
    }

    public NotificationEntity(String name, Notification notification) {
        this.name = name;
        this.timestamp = notification.getTimestamp();
        this.type = notification.getType().getValue();
        this.protocol = notification.getSubtype().getValue();
        this.address = notification.getTitleKey();
        this.groups = joinList(notification.getTitleParams());
        this.description = notification.getMessageKey();
        this.groups2 = joinList(notification.getMessageParams());
        this.status = 0;
        ConfigMap map = notification.getMetadata();
        // Absent or empty metadata is stored as null, so toMachNotification skips parsing and
        // passes null metadata.
        this.extra = (map == null || map.isEmpty()) ? null : map.toJsonString();
    }

    private String joinList(List<String> collection) {
        // Example: ["a","b"] becomes "a,b" and a null list stays null. An empty list becomes "",
        // which splits back into a one-element list holding "". An element containing a comma
        // comes back as several elements.
        return collection != null ? TextUtils.join(",", collection) : null;
    }

    public static Notification toMachNotification(NotificationEntity entity) {
        List<String> tags = new ArrayList<String>();
        if (entity.getTags() != null) {
            tags.addAll(Arrays.asList(entity.getTags().split(",")));
        }

        List<String> groups = new ArrayList<String>();
        if (entity.getGroups() != null) {
            groups.addAll(Arrays.asList(entity.getGroups().split(",")));
        }

        ConfigMap desc = null;
        if (entity.getExtra() != null) {
            JsonParser parser = new JsonParser();
            try {
                // On a ParseException the error is logged and desc stays null, so the notification
                // is still built, just without metadata.
                desc = (ConfigMap) parser.parse(entity.getExtra());
            }
            catch (ParseException err) {
                Log.e(TAG, "Conversion from MachNotificationEntity to MachNotification failed.", err);
            }
        }
        // getId boxes the public id field, which reads 0 for an entity that never went through
        // setId.
        return new Notification(entity.getId(), entity.getTimestamp(), NotificationType.fromValue(entity.getType()), NotificationSubtype.fromValue(entity.getProtocol()),
                entity.getAddress(), tags, entity.getDescription(), groups, desc);
    }

    public int getStatus() {return status;}
    public Long getId() {return id;}
    public String getName() {return name;}
    public String getDescription() {return description;}
    public String getGroups() {return groups2;}
    public String getProtocol() {return protocol;}
    public String getExtra() {return extra;}
    public Long getTimestamp() {return timestamp;}
    public String getAddress() {return address;}
    public String getTags() {return groups;}
    public String getType() {return type;}

    public void setStatus(int status) {
        this.status = status;
    }
    public void setId(long id) {
        this.id = id;
    }
}

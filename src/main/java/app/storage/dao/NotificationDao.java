package app.storage.dao;

import app.model.NotificationEntity;

import java.util.List;

/**
 * Access to stored_mach_notifications, the notification history of each controller.
 */
public interface NotificationDao {
    /**
     * An entity whose id is 0 gets a new id. Returns the row id.
     */
    long insert(NotificationEntity notification);

    /**
     * Overwrites the row with the entity's id.
     */
    void update(NotificationEntity notification);

    int count(String machId);

    /**
     * Notifications of machId at or after since (epoch ms), newest first.
     */
    List<NotificationEntity> getSince(String machId, long since);

    void deleteForMach(String machId);

    void deleteByIds(List<Long> ids);

    /**
     * Ids of the rows of machId with these values. type and subType are the stored enum values;
     * a null titleKey or subType matches rows where that column is null.
     */
    List<Long> findIds(String machId, String titleKey, long timestamp, String type, String subType);
}

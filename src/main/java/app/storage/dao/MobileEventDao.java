/*
 * Queue of events awaiting upload. A caller lists user ids, takes each user's oldest events in
 * batches and deletes the uploaded ones by id.
 */
package app.storage.dao;

import model.MobileEvent;

import java.util.List;

/**
 * Access to mobile_events, the events waiting for upload. Uploads are grouped by user.
 */
public interface MobileEventDao {
    void insert(MobileEvent event);

    List<String> getUserIds();

    /**
     * The oldest events of userId, at most limit of them.
     */
    List<MobileEvent> getForUser(String userId, int limit);

    void deleteByIds(List<Long> ids);
}

/*
 * getForMach returns each log with its id set, and deleteByIds takes those ids, so logs that have
 * been uploaded can be removed by id.
 */
package app.storage.dao;

import model.ValueLog;

import java.util.List;

/**
 * Access to value_logs, the value changes waiting for upload. Uploads are grouped by controller.
 */
public interface ValueLogDao {
    void insertAll(List<ValueLog> logs);

    List<String> getMachIds();

    /**
     * The oldest logs of machId, at most limit of them.
     */
    List<ValueLog> getForMach(String machId, int limit);

    void deleteByIds(List<Long> ids);
}

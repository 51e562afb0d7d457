package app.storage.dao;

import app.model.Principal;

import java.util.List;

public interface DeletedObjectDao {
    void insertAll(List<Principal> deletedObjects);

    /**
     * Removes the entry with the same type and objectId, if there is one.
     */
    void delete(Principal deletedObject);

    List<Principal> getAll();

    /**
     * type matches the value each record stored from getName.
     */
    List<Principal> getByType(String type);

    void deleteAll(List<Principal> deletedObjects);
}

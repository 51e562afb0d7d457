/*
 * Declares storage operations for deleted-object records held as Principal values, read in full or
 * filtered by type.
 */
package app.storage.dao;

import app.model.Principal;

import java.util.List;

public interface DeletedObjectDao {
    void insertAll(List<Principal> deletedObjects);

    void insert(Principal deletedObject);

    List<Principal> getAll();

    List<Principal> getByType(String type);

    void deleteAll(List<Principal> deletedObjects);
}

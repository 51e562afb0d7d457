/*
 * Rejects configurations in which two value entries share an "id", stopping at the first repeat
 * with IllegalArgumentException.
 */
package app.virtual.validation;

import config.ConfigList;
import config.ConfigMap;
import logging3.Logger2;

import java.util.HashSet;
import java.util.Set;

public class UniqueValueIdValidator implements Validator {

    public UniqueValueIdValidator() {
    }

    @Override
    public void validate(
            ConfigList values,
            ConfigList devices,
            ConfigList functions,
            Logger2 Log
    ) {
        Set<String> foundValueIds = new HashSet<>();

        // Only the values list is checked. Ids are compared exactly, and HashSet holds null, so
        // two entries with null ids are reported as duplicates.
        for (int i = 0; i < values.size(); i++) {
            ConfigMap element = (ConfigMap) values.get(i);
            String valueId = (String) element.get("id");
            if (foundValueIds.contains(valueId)) {
                throw new IllegalArgumentException(
                        "Duplicate valueId: " + valueId + " in configuration structures! "
                        + "Please fix virtual-devices.json!"
                );
            }
            foundValueIds.add(valueId);
        }
    }

}

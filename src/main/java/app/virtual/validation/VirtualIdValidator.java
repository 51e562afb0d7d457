/*
 * Collects the "id" entry of every config map in the first list and checks that each id in the
 * static required set is among them, throwing IllegalArgumentException on the first absent one;
 * the device and platform lists are not read.
 */
package app.virtual.validation;

import config.ConfigList;
import config.ConfigMap;
import logging3.Logger2;

import java.util.HashSet;
import java.util.Set;

public class VirtualIdValidator implements Validator {

    private static final Set<String> requiredVirtualIds = new HashSet<>();

    @Override
    public void validate(ConfigList configs, ConfigList devicesConfig, ConfigList platformConfig, final Logger2 logger) {
        final Set<String> ids = new HashSet<>();
        for (int i = 0; i < configs.size(); i++) {
            // Each entry must be a ConfigMap whose "id" is a String, or the casts throw
            // ClassCastException; duplicate ids collapse in the set.
            ids.add(((String) ((ConfigMap) (configs.get(i))).get("id")));
        }

        logger.errorArgs("validating presence of virtualIds for Android App");
        for (String id : requiredVirtualIds) {
            if (!ids.contains(id)) {
                throw new IllegalArgumentException("VirtualId " + id + " is missing in the configuration structures! Please fix virtual-devices.json!");
            }
        }
    }
}

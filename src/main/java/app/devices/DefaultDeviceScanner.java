/*
 * Scans a list of device descriptors and initializes each eligible device, collecting its config
 * into a list. The list is reported through a callback together with a timestamp. The descriptors
 * come from the provider for the configured source type. In non-extended mode, unmaintained
 * devices and later devices of an already found category are skipped. After probing, three filters
 * prune overlapping heater, refrigerator and air-conditioner entries. A lock-guarded flag rejects
 * a scan started while another runs, and the wrapped callback clears that flag when the scan
 * finishes.
 */
package app.devices;

import app.callback2.Callback;
import app.config.ValueConfigs;
import app.device4.AbstractDevice;
import app.virtual.validation.DeviceIdValidator;
import config.ConfigList;
import config.ConfigMap;
import logging3.Logger2;
import logging3.LoggerFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DefaultDeviceScanner implements DeviceScanner {

    private static final List<String> ELECTROBLOCK_IDS = Arrays.asList(
        DeviceIdValidator.DeviceType.NORDELETTRONICA_ELECTROBLOCK.toString(),
        DeviceIdValidator.DeviceType.LORVIREN_ELECTROBLOCK.toString()
    );

    private static final List<String> HEATER_IDS = Arrays.asList(
            DeviceIdValidator.DeviceType.ALDE_HEATER.toString(),
            DeviceIdValidator.DeviceType.IXLERIX_HEATERS.toString(),
            DeviceIdValidator.DeviceType.WHALE_WATER_HEATER.toString(),
            DeviceIdValidator.DeviceType.IXLERIX_COMBI_SYSTEM.toString(),
            DeviceIdValidator.DeviceType.CALRILIX_HEATER.toString()
    );

    /**
     * Guards the scanning flag, which scan sets on entry and the wrapper callback clears on
     * success or on error.
     */
    private final Object lock = new Object();
    private boolean scanning = false;
    private final Logger2 logger;

    /**
     * Passed unchanged to provider.getDescriptors on every scan.
     */
    private final String sourceType;
    private final DeviceDescriptorProvider provider;

    public DefaultDeviceScanner(DeviceDescriptorProvider provider, String sourceType, LoggerFactory loggerFactory) {
        this.logger = loggerFactory.getLogger(DefaultDeviceScanner.class);
        this.sourceType = sourceType;
        this.provider = provider;
    }

    /**
     * Drops the Calrilix entry when a Ixlerix or Alberio air conditioner is present. Every entry must
     * have an "id", or the equals call throws; with duplicate ids only the last one is tracked.
     */
    private ConfigList removeRedundantAirConditioners(ConfigList deviceConfigs) {
        Iterator<Object> iter = deviceConfigs.iterator();
        // Each match overwrites the earlier one, so only the last entry per id is kept; map is
        // just the loop variable.
        ConfigMap map = null, ixlerix = null, alberio = null, calrilix = null;
        while (iter.hasNext()) {
            map = (ConfigMap)iter.next();

            if(map.get("id").equals(DeviceIdValidator.DeviceType.IXLERIX_AIR_CONDITIONING.toString())) {
                ixlerix = map;
            } else if(map.get("id").equals(DeviceIdValidator.DeviceType.ALBERIO_AIR_CONDITIONING.toString())) {
                alberio = map;
            } else if(map.get("id").equals(DeviceIdValidator.DeviceType.CALRILIX_AIR_CONDITIONING.toString())) {
                calrilix = map;
            }

        }

        // Removal waits until the loop ends so the list is not changed while its iterator is in
        // use. Example: Calrilix and Alberio entries present → Calrilix removed; Calrilix alone →
        // list unchanged.
        if(calrilix != null && (ixlerix != null || alberio != null)) {
            deviceConfigs.remove(calrilix);
        }

        return deviceConfigs;

    }

    /**
     * Drops the Syvalor T2000 compressor entry when any Alberio R10/TCL10 or Syvalor N4000 entry
     * exists. Other drivers under these ids are ignored.
     */
    private ConfigList removeRedundantRefrigerators(ConfigList deviceConfigs) {
        Iterator<Object> iter = deviceConfigs.iterator();
        ConfigMap map = null, alberioAbsorption = null, alberioCompressor = null, syvalorAbsorption = null, syvalorCompressor = null;
        while (iter.hasNext()) {
            map = (ConfigMap)iter.next();
            // Entries with no driver or another driver under these ids match neither branch;
            // equals is called on the constant, so a missing driver gives false instead of
            // throwing.
            if(map.get("id").equals(DeviceIdValidator.DeviceType.ALBERIO_REFRIGERATOR.toString())) {
                String driver = (String)map.get("driver");
                if(ValueConfigs.DeviceType.ALBERIO_ABSORPTION_REFRIGERATOR_R10.toString().equals(driver)) {
                    alberioAbsorption = map;
                } else if(ValueConfigs.DeviceType.ALBERIO_COMPRESSOR_REFRIGERATOR_TCL10.toString().equals(driver)) {
                    alberioCompressor = map;
                }
            } else if(map.get("id").equals(DeviceIdValidator.DeviceType.SYVALOR_REFRIGERATOR.toString())) {
                String driver = (String)map.get("driver");
                if(ValueConfigs.DeviceType.SYVALOR_ABSORPTION_REFRIGERATOR_N4000.toString().equals(driver)) {
                    syvalorAbsorption = map;
                } else if(ValueConfigs.DeviceType.SYVALOR_COMPRESSOR_REFRIGERATOR_T2000.toString().equals(driver)) {
                    syvalorCompressor = map;
                }
            }
        }

        // Example: Alberio TCL10 plus Syvalor T2000 → T2000 removed; Syvalor N4000 plus T2000 →
        // T2000 removed; T2000 alone → kept.
        if((alberioAbsorption != null || alberioCompressor != null || syvalorAbsorption != null) && syvalorCompressor != null) {
            deviceConfigs.remove(syvalorCompressor);
        }

        return deviceConfigs;
    }

    /**
     * Ixlerix combi-system heater entries are always dropped. A plain Ixlerix heater entry is dropped
     * only when its electricity variant is also present.
     */
    private ConfigList removeRedundantHeaters(ConfigList deviceConfigs) {
        Iterator<Object> iter = deviceConfigs.iterator();
        // Only the last entry per driver is recorded, so if two combi entries share a driver, just
        // the last one is removed.
        ConfigMap map = null, ixlerixCombiHeaters = null, ixlerixCombiElectricity = null, ixlerixHeaters = null, ixlerixHeatersElectricity = null;
        while (iter.hasNext()) {
            map = (ConfigMap)iter.next();
            if(map.get("id").equals(DeviceIdValidator.DeviceType.IXLERIX_HEATERS.toString())) {
                String driver = (String)map.get("driver");
                if(ValueConfigs.DeviceType.IXLERIX_HEATERS.toString().equals(driver)) {
                    ixlerixHeaters = map;
                } else if(ValueConfigs.DeviceType.IXLERIX_HEATERS_ELECTRICITY.toString().equals(driver)) {
                    ixlerixHeatersElectricity = map;
                }
            } else if(map.get("id").equals(DeviceIdValidator.DeviceType.IXLERIX_COMBI_SYSTEM.toString())) {
                String driver = (String)map.get("driver");
                if(ValueConfigs.DeviceType.IXLERIX_AIR_CONDITIONING_HEATERS.toString().equals(driver)) {
                    ixlerixCombiHeaters = map;
                } else if(ValueConfigs.DeviceType.IXLERIX_AIR_CONDITIONING_HEATERS_ELECTRICITY.toString().equals(driver)) {
                    ixlerixCombiElectricity = map;
                }
            }
        }

        if(ixlerixCombiHeaters != null) {
            deviceConfigs.remove(ixlerixCombiHeaters);
        }
        if(ixlerixCombiElectricity != null) {
            deviceConfigs.remove(ixlerixCombiElectricity);
        }
        // Example: Ixlerix heater entries with both the plain and the electricity driver → the
        // plain one is removed and the electricity one stays; a plain entry alone stays.
        if(ixlerixHeaters != null && ixlerixHeatersElectricity != null) {
            deviceConfigs.remove(ixlerixHeaters);
        }

        return deviceConfigs;
    }

    @Override
    public void scan(final boolean extended, final Callback<ConfigMap> callback) {
        // Reads and sets the flag in one locked step, so two concurrent calls cannot both see
        // false; the local copy remembers whether a scan was already running.
        final boolean scanning;
        synchronized (lock) {
            scanning = this.scanning;
            this.scanning = true;
        }

        // Clears the flag before forwarding the result, so the caller may start a new scan from
        // inside its callback.
        Callback<ConfigMap> wrapper = new Callback<ConfigMap>() {
            @Override
            public void onSuccess(ConfigMap data) {
                synchronized (lock) {
                    DefaultDeviceScanner.this.scanning = false;
                }
                callback.onSuccess(data);
            }
            @Override
            public void onError(Throwable ex) {
                synchronized (lock) {
                    DefaultDeviceScanner.this.scanning = false;
                }
                callback.onError(ex);
            }
        };

        try {
            // The rejection goes to the caller's callback directly, not to the wrapper, so the
            // flag stays set for the scan that is still running.
            if(scanning) {
                callback.onError(new RuntimeException("Device scanner is already running."));
                return;
            }

            long start = System.currentTimeMillis();

            logger.debug("starting device scan at {}, extended: {}", start, extended);

            List<DeviceDescriptor> descriptors = provider.getDescriptors(sourceType);

            // Holds only categories of devices that actually produced a config, and is used only
            // in non-extended mode. Example: two ALWAYS descriptors share a category in
            // non-extended mode → the first one found is added and the second is skipped. If the
            // first fails to initialize, it is not recorded, so the second is still probed. In
            // extended mode both are probed.
            Map<DeviceLoader.DeviceCategory, String> uniqueDevices = new HashMap<>();

            ConfigList deviceConfigs = new ConfigList();
            for(DeviceDescriptor descriptor : descriptors) {
                ConfigMap deviceConfig = descriptor.getConfig();
                DeviceLoader.DeviceCategory deviceType = descriptor.getDeviceType();
                // A null category never counts as a duplicate, so such descriptors are never
                // skipped by this check.
                if(!extended && deviceType != null && uniqueDevices.containsKey(deviceType)) {
                    logger.debug("Device of type {} was already detected. Skipping device: {}", deviceType, descriptor.getDevice().getDeviceType());
                    continue;
                }

                // ALWAYS entries keep their config once initialize succeeds, with no connection
                // check; NEVER entries match neither branch and are left out.
                if (descriptor.getScanMode() == DeviceDescriptor.ScanMode.ALWAYS) {
                    AbstractDevice device = descriptor.getDevice();
                    if (!extended && !descriptor.isMaintained()) {
                        logger.debug("Device {} won't be scanned because it is not maintained and we are not in extended scan mode.", device.getDeviceType());
                        continue;
                    }

                    // A device that fails to initialize is skipped while the scan continues.
                    try {
                        device.initialize();
                    } catch (Throwable e) {
                        logger.warn("Error initializing device {}. Continuing with scanning devices.", device.getDeviceType());
                        continue;
                    }

                    logger.errorArgs("Extracting device config from device {}", device.getDeviceType().toString());
                    // The device config is written into the descriptor's own map under "config"
                    // before that map is added, so the descriptor's map carries it afterwards.
                    deviceConfig.put("config", descriptor.getDevice().getDeviceConfig());
                    deviceConfigs.add(deviceConfig);
                    // The device is shut down right after its config is read, giving an
                    // initialize, read, shutdown cycle per probed device.
                    device.shutdown();

                    // Recording the category only after success means a failed probe does not
                    // block a later device of the same category.
                    if(!extended && deviceType != null) {
                        logger.debug("Adding deviceType to list of unique devices for {}", device.getDeviceType());
                        uniqueDevices.put(deviceType, device.getDeviceType().toString());
                    }
                } else if (descriptor.getScanMode() == DeviceDescriptor.ScanMode.SOMETIMES) {
                    AbstractDevice device = descriptor.getDevice();
                    if (!extended && !descriptor.isMaintained()) {
                        logger.debug("Device {} won't be scanned because it is not maintained and we are not in extended scan mode.", device.getDeviceType());
                        continue;
                    }

                    try {
                        device.initialize();
                    } catch (Throwable e) {
                        logger.warn("Error initializing device {}. Continuing with scanning devices.", device.getDeviceType());
                        continue;
                    }

                    logger.errorArgs("Extracting device config from device {}", device.getDeviceType().toString());
                    // SOMETIMES entries are kept only if the initialized device reports a
                    // connection; either way the device is shut down afterwards.
                    if (device.isConnected2()) {
                        deviceConfig.put("config", device.getDeviceConfig());
                        deviceConfigs.add(deviceConfig);

                        if(!extended && deviceType != null) {
                            logger.debug("Adding deviceType to list of unique devices for {}", device.getDeviceType());
                            uniqueDevices.put(deviceType, device.getDeviceType().toString());
                        }
                    } else {
                        logger.errorArgs("Device {}:{} is not connected!", device.getDeviceType(), deviceConfig.get("driverVersion"));
                    }
                    device.shutdown();
                }
            }

            logger.debug("device scan took {} ms", (System.currentTimeMillis() - start));

            // Filters run on heaters first, then refrigerators, then air conditioners, each
            // returning the list it was given with matches removed. An entry lacking "id" makes a
            // filter throw, which the catch below reports through onError.
            deviceConfigs = removeRedundantAirConditioners(removeRedundantRefrigerators(removeRedundantHeaters(deviceConfigs)));

            // The result has two keys: "devices" with the filtered list and "timestamp" with the
            // time the scan finished in epoch milliseconds.
            ConfigMap root = new ConfigMap();
            root.put("devices", deviceConfigs);
            root.put("timestamp", System.currentTimeMillis());

            wrapper.onSuccess(root);
        } catch (Throwable ex) {
            logger.error("Exception while scanning devices!", ex);
            wrapper.onError(ex);
        }
    }

}

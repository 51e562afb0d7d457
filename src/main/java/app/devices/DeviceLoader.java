/*
 * Builds device descriptors from a JSON list of driver id and version pairs, using a fixed table
 * that maps each config device type and version to a validator device type, a maintained flag and
 * an optional appliance category. getDescriptors parses the JSON and, for every item, walks the
 * whole table. Each entry whose config type string and version match yields three things: a
 * descriptor map, a scan mode chosen from the device type plus the access level and connection
 * variant given to the constructor, and a device created through the factory. Devices that are
 * created are wrapped in DeviceDescriptor objects and returned, grouped by input item. Items with
 * no matching entry, or whose device cannot be created, contribute nothing.
 */
package app.devices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.simple.parser.ParseException;

import codec.RetryPolicy.AccessLevel;
import codec.RetryPolicy.ModelVariant;
import app.config.ValueConfigs;
import app.device4.AbstractDevice;
import app.device4.DeviceChannelFactory;
import json.JsonParser;
import app.virtual.validation.DeviceIdValidator;
import app.virtual.validation.DeviceIdValidator.DeviceType;
import common.DriverEntry;
import config.ConfigList;
import config.ConfigMap;
import logging3.Logger2;
import logging3.LoggerFactory;

/**
 * Keeps only constructor-set fields; the classification lists and the record of created entries
 * are rebuilt on each getDescriptors call, so one instance can serve repeated calls with different
 * inputs.
 */
public class DeviceLoader implements DeviceDescriptorProvider {
	/**
	 * Each entry is (validator device type, config device type, driver version, maintained flag,
	 * category). A config type may appear in several entries, for different versions or for
	 * different device types, and getDescriptors creates one device per matching entry. As a
	 * HashSet, its iteration order need not follow the insertion order below, so devices created
	 * from one input item need not come out in table order.
	 */
	private static final Set<DriverEntry<DeviceIdValidator.DeviceType, ValueConfigs.DeviceType, String, Boolean, DeviceCategory>> DRIVER_ENTRIES;

	static {
		DRIVER_ENTRIES = new HashSet<>();
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.ALBERIO_REFRIGERATOR, ValueConfigs.DeviceType.ALBERIO_ABSORPTION_REFRIGERATOR_R3000, "0.0.1", false, DeviceCategory.FRIDGE));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.ALBERIO_REFRIGERATOR, ValueConfigs.DeviceType.ALBERIO_ABSORPTION_REFRIGERATOR_R10, "0.0.1", true, DeviceCategory.FRIDGE));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.ALBERIO_REFRIGERATOR, ValueConfigs.DeviceType.ALBERIO_COMPRESSOR_REFRIGERATOR_TCL10, "0.0.1", true, DeviceCategory.FRIDGE));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.SYVALOR_REFRIGERATOR, ValueConfigs.DeviceType.SYVALOR_ABSORPTION_REFRIGERATOR_N3000, "0.0.1", false, DeviceCategory.FRIDGE));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.SYVALOR_REFRIGERATOR, ValueConfigs.DeviceType.SYVALOR_ABSORPTION_REFRIGERATOR_N4000, "0.0.1", true, DeviceCategory.FRIDGE));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.SYVALOR_REFRIGERATOR, ValueConfigs.DeviceType.SYVALOR_COMPRESSOR_REFRIGERATOR_T2000, "0.0.1", true, DeviceCategory.FRIDGE));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.IXLERIX_AIR_CONDITIONING, ValueConfigs.DeviceType.IXLERIX_AIR_CONDITIONING, "0.0.1", true, DeviceCategory.AIR_CONDITION));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.ALBERIO_AIR_CONDITIONING, ValueConfigs.DeviceType.ALBERIO_AIR_CONDITIONING_FRESHJET, "0.0.1", false, DeviceCategory.AIR_CONDITION));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.ALBERIO_AIR_CONDITIONING, ValueConfigs.DeviceType.ALBERIO_AIR_CONDITIONING_FRESHWELL, "0.0.1", false, DeviceCategory.AIR_CONDITION));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.ALBERIO_AIR_CONDITIONING, ValueConfigs.DeviceType.ALBERIO_AIR_CONDITIONING_FRESHJET_FJX, "0.0.1", false, DeviceCategory.AIR_CONDITION));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.CALRILIX_AIR_CONDITIONING, ValueConfigs.DeviceType.CALRILIX_AIR_CONDITIONING_ROOFTOP, "0.0.1", true, DeviceCategory.AIR_CONDITION));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.ALDE_HEATER, ValueConfigs.DeviceType.ALDE_HEATERS_3020, "0.0.1", true, DeviceCategory.HEATER));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.ALDE_HEATER, ValueConfigs.DeviceType.ALDE_HEATERS_3030, "0.0.1", true, DeviceCategory.HEATER));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.IXLERIX_HEATERS, ValueConfigs.DeviceType.IXLERIX_HEATERS, "0.0.1", true, DeviceCategory.HEATER));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.IXLERIX_HEATERS, ValueConfigs.DeviceType.IXLERIX_HEATERS_ELECTRICITY, "0.0.1", true, DeviceCategory.HEATER));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.CALRILIX_HEATER, ValueConfigs.DeviceType.CALRILIX_DIESEL_HEATER_AIR_TOP_40_55, "0.0.1", true, DeviceCategory.HEATER));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.NORDELETTRONICA_ELECTROBLOCK, ValueConfigs.DeviceType.NORDELETTRONICA_NE350_ELECTROBLOCK, "0.0.1", true, DeviceCategory.ELECTROBLOCK));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.NORDELETTRONICA_ELECTROBLOCK, ValueConfigs.DeviceType.NORDELETTRONICA_NE266_NE237_ELECTROBLOCK, "0.0.1", false, DeviceCategory.ELECTROBLOCK));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.LORVIREN_ELECTROBLOCK, ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_AD_50_ADAPTER, "0.0.1", false, DeviceCategory.ELECTROBLOCK));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.LORVIREN_ELECTROBLOCK, ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_CSV416, "0.0.1", true, DeviceCategory.ELECTROBLOCK));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.LORVIREN_ELECTROBLOCK, ValueConfigs.DeviceType.LORVIREN_ELECTROBLOCK_EBL227, "0.0.1", true, DeviceCategory.ELECTROBLOCK));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.WHALE_WATER_HEATER, ValueConfigs.DeviceType.WHALE_WATER_HEATER, "0.0.1", true, DeviceCategory.WATER_HEATER));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.WHALE_WATER_HEATER, ValueConfigs.DeviceType.WHALE_WATER_HEATER_ELECTRICITY, "0.0.1", false, DeviceCategory.WATER_HEATER));
		// These three entries share one config type and version, so one input item with that id
		// and version 0.0.1 can yield three devices, told apart later by the lin value put into
		// their config.
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.HELLA_IBS_CAR, ValueConfigs.DeviceType.HELLA_IBS_12V_200X, "0.0.1", false, null));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.HELLA_IBS_LIVING_SPACE, ValueConfigs.DeviceType.HELLA_IBS_12V_200X, "0.0.1", false, null));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.HELLA_IBS_ADDITIONAL_LIVING, ValueConfigs.DeviceType.HELLA_IBS_12V_200X, "0.0.1", false, null));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.CO2_SENSOR, ValueConfigs.DeviceType.CO2_SENSOR, "0.0.1", false, null));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.TEMPERATURE_HUMIDITY_SENSOR, ValueConfigs.DeviceType.TEMPERATURE_HUMIDITY_SENSOR, "0.0.1", false, null));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.TEMPERATURE_ONE_WIRE_SENSOR, ValueConfigs.DeviceType.TEMPERATURE_ONE_WIRE_SENSOR, "0.0.1", false, null));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.HTTP_PROXY_DEVICE, ValueConfigs.DeviceType.HTTP_PROXY_DEVICE, "0.0.1", false, null));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.LORVIREN_LIGHT_SYSTEM, ValueConfigs.DeviceType.LORVIREN_LIGHT_SYSTEM_LIS_111, "0.0.1", false, null));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.LORVIREN_LIGHT_SYSTEM, ValueConfigs.DeviceType.LORVIREN_LIGHT_SYSTEM_LIS_112, "0.0.1", true, null));
		// Entries that differ only in version, like this one and the one above, are separate; an
		// input item picks one of them through its version string, and a version absent from the
		// table matches nothing.
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.LORVIREN_LIGHT_SYSTEM, ValueConfigs.DeviceType.LORVIREN_LIGHT_SYSTEM_LIS_112, "0.0.2", true, null));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.LORVIREN_LIGHT_SYSTEM, ValueConfigs.DeviceType.LORVIREN_LIGHT_SYSTEM_LIS_104, "0.0.1", true, null));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.LORVIREN_LIGHT_SYSTEM, ValueConfigs.DeviceType.LORVIREN_LIGHT_SYSTEM_LIS_104, "0.0.2", true, null));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.GEMALTO_MODULE, ValueConfigs.DeviceType.GEMALTO_CINTERION_ELS61, "0.0.1", true, null));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.GEMALTO_MODULE, ValueConfigs.DeviceType.GEMALTO_CINTERION_PLS63, "0.0.1", true, null));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.GEMALTO_MODULE, ValueConfigs.DeviceType.GEMALTO_CINTERION_PLS63, "0.0.2", true, null));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.GEMALTO_MODULE, ValueConfigs.DeviceType.GEMALTO_CINTERION_PLS83, "0.0.1", true, null));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.GPS_MODULE, ValueConfigs.DeviceType.QUECTEL_L76_GNSS, "0.0.1", true, null));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.ACCELEROMETER, ValueConfigs.DeviceType.ACCELEROMETER, "0.0.1", true, null));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.PRESSURE_SENSOR, ValueConfigs.DeviceType.PRESSURE_SENSOR, "0.0.1", true, null));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.TYRE_PRESSURE_SENSOR, ValueConfigs.DeviceType.E_PRESSURE_SENSOR, "0.0.1", true, null));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.ENTRANCE_STAIR, ValueConfigs.DeviceType.ENTRANCE_STAIR, "0.0.1", true, null));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.BLACK_WATER_DIGITAL_SENSOR, ValueConfigs.DeviceType.BLACK_WATER_DIGITAL_SENSOR, "0.0.1", true, null));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.SIMARINE_GAS_SENSOR, ValueConfigs.DeviceType.SIMARINE_GAS_SENSOR, "0.0.1", true, null));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.SYSTEM_MACH, ValueConfigs.DeviceType.SYSTEM_MACH, "0.0.1", true, null));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.NDS_SOLAR_REGULATOR, ValueConfigs.DeviceType.NDS_SUN_CONTROL_2_SOLAR_REGULATOR, "0.0.1", true, null));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.NDS_SOLAR_REGULATOR, ValueConfigs.DeviceType.NDS_SUN_CONTROL_2_SOLAR_REGULATOR, "0.0.2", true, null));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.DIGITAL_OUTPUT_CONTROLLER, ValueConfigs.DeviceType.DIGITAL_OUTPUT_CONTROLLER, "0.0.1", true, null));
		DRIVER_ENTRIES.add(new DriverEntry<>(DeviceIdValidator.DeviceType.XGLOO_INFLATABLE_ROOF, ValueConfigs.DeviceType.XGLOO_INFLATABLE_ROOF, "0.0.1", true, null));
	}

	/**
	 * Appliance group carried into each DeviceDescriptor; sensors, modules and other non-appliance
	 * entries in the table use null instead.
	 */
	enum DeviceCategory {
		ELECTROBLOCK, HEATER, AIR_CONDITION, FRIDGE, WATER_HEATER
	}

	private final DeviceChannelFactory factory;
	/**
	 * accessLevel and connectionType are fixed at construction and read only while choosing scan
	 * modes, so the same JSON can give different modes on differently configured loaders.
	 */
	private final AccessLevel accessLevel;
	private final ModelVariant connectionType;
	private final Logger2 log;

	public DeviceLoader(DeviceChannelFactory factory, AccessLevel accessLevel, ModelVariant connectionType,
			LoggerFactory loggerFactory) {
		this.factory = factory;
		this.accessLevel = accessLevel;
		this.connectionType = connectionType;
		log = loggerFactory.getLogger(DeviceLoader.class);
	}

	/**
	 * Returns the created descriptors. A ParseException is logged and ends the call with the list
	 * built so far. A ClassCastException from input that is not an array of maps with string id
	 * and version is not caught here and reaches the caller.
	 */
	@Override
	public List<DeviceDescriptor> getDescriptors(String devices) {
		// These lists classify validator device types for the scan mode chain below; no type is in
		// two of them, and a type in none of them is decided by its config type string or stays
		// NEVER.
		List<DeviceType> fullSometimes = new ArrayList<>(
				Arrays.asList(DeviceType.TEMPERATURE_ONE_WIRE_SENSOR,
						DeviceType.TEMPERATURE_HUMIDITY_SENSOR,
						DeviceType.BLACK_WATER_DIGITAL_SENSOR,
						DeviceType.ENTRANCE_STAIR,
						DeviceType.PRESSURE_SENSOR, DeviceType.CO2_SENSOR,
						DeviceType.DIGITAL_OUTPUT_CONTROLLER));
		List<DeviceType> basicSometimes = new ArrayList<>(
				Arrays.asList(DeviceType.ACCELEROMETER,
				DeviceType.CALRILIX_HEATER));
		List<DeviceType> alwaysConnected = new ArrayList<>(
				Arrays.asList(DeviceType.SIMARINE_GAS_SENSOR,
						DeviceType.TYRE_PRESSURE_SENSOR));
		List<DeviceType> fullAlways = new ArrayList<>(
				Collections.singletonList(DeviceType.SYSTEM_MACH));
		List<DeviceType> sometimes = new ArrayList<>(
				Arrays.asList(DeviceType.NORDELETTRONICA_ELECTROBLOCK,
						DeviceType.LORVIREN_ELECTROBLOCK,
						DeviceIdValidator.DeviceType.LORVIREN_LIGHT_SYSTEM,
						DeviceType.ALDE_HEATER,
						DeviceType.IXLERIX_AIR_CONDITIONING,
						DeviceType.IXLERIX_HEATERS,
						DeviceType.WHALE_WATER_HEATER,
						DeviceType.ALBERIO_AIR_CONDITIONING,
						DeviceType.CALRILIX_AIR_CONDITIONING,
						DeviceType.HELLA_IBS_CAR,
						DeviceType.HELLA_IBS_LIVING_SPACE,
						DeviceType.HELLA_IBS_ADDITIONAL_LIVING,
						DeviceType.ALBERIO_REFRIGERATOR,
						DeviceType.SYVALOR_REFRIGERATOR,
						DeviceType.NDS_SOLAR_REGULATOR,
						DeviceType.XGLOO_INFLATABLE_ROOF));
		// Filled only after a device has been created and wrapped, so failed entries leave no
		// trace in the result.
		List<DeviceDescriptor> drivers = new ArrayList<>();

		// entries already turned into devices, kept in their string form
		List<DriverEntry<String, String, String, Boolean, DeviceCategory>> addedEntries =
				new ArrayList<>();
		ConfigList list;
		try {
			// The whole input must be one JSON array; each element is then read as a map.
			list = (ConfigList) new JsonParser().parse(devices);
			for (int z = 0; z < list.size(); z++) {
				ConfigMap driver = (ConfigMap) list.get(z);
				// A missing id or version gives a null string, which no table entry equals, so
				// such an item silently produces no device.
				String typeName = (String) driver.get("id");
				String driverVersion = (String) driver.get("version");
				// Logs every input item at warn level before matching, including ones that later
				// match nothing.
				log.warn("Version: {} for driver ID {}", driverVersion, typeName);

				// Scans the full table for every input item, so one item can produce several
				// devices, and n items cost n times the table size in checks.
				for (DriverEntry<DeviceIdValidator.DeviceType, ValueConfigs.DeviceType, String, Boolean, DeviceCategory> entry : DRIVER_ENTRIES) {
					// String copy of the entry in the same shape that is stored in addedEntries,
					// so the contains check compares like with like; spotting a repeat depends on
					// DriverEntry equality.
					DriverEntry<String, String, String, Boolean, DeviceCategory> testEntry =
							new DriverEntry<>(entry.getDeviceType().toString(), entry.getConfigType().toString(), entry.getVersion(),
									entry.getMaintained(), entry.getCategory());
					boolean maintained = entry.getMaintained();
					DeviceCategory category = entry.getCategory();
					// An entry matches when its config type string equals the item's id and its
					// version equals the item's version exactly. For example, an item naming a
					// config type listed at 0.0.1 and 0.0.2 with version 0.0.2 matches only the
					// 0.0.2 entry. Entries already recorded as created are skipped, so a repeated
					// item does not create a second device.
					if ((!addedEntries.contains(testEntry))
							&& (entry.getConfigType().toString().equals(typeName))
							&& (entry.getVersion().equals(driverVersion))) {
						String typeDevice = entry.getDeviceType().toString();
						String type = entry.getConfigType().toString();
						ValueConfigs.DeviceType configType = entry.getConfigType();
						// This RuntimeException is outside the inner try and is not a
						// ParseException, so it would end the whole call and discard descriptors
						// already built.
						if ((typeDevice == null) || (configType == null)) {
							throw new RuntimeException(
									"DriverId " + typeName + " is not in DEVICE_DRIVER_MAP!");
						}
						// descriptor is passed to the factory and kept in the DeviceDescriptor;
						// its id is the validator device type string and its driver the config
						// type string from the input.
						ConfigMap config2 = new ConfigMap();
						ConfigMap descriptor = new ConfigMap();
						descriptor.put("id", typeDevice);
						descriptor.put("driverVersion", driverVersion);
						descriptor.put("driver", typeName);
						descriptor.put("type", "device");
						// Gives each of the three entries sharing one config type a distinct lin
						// value: 1 for ADDITIONAL_LIVING, 2 for LIVING_SPACE, 3 for CAR. Every
						// other device gets an empty config map.
						if (typeDevice.equals(DeviceIdValidator.DeviceType.HELLA_IBS_ADDITIONAL_LIVING.toString())) {
							config2.put("lin", 1);
						} else if (typeDevice.equals(DeviceIdValidator.DeviceType.HELLA_IBS_LIVING_SPACE.toString())) {
							config2.put("lin", 2);
						} else if (typeDevice.equals(DeviceIdValidator.DeviceType.HELLA_IBS_CAR.toString())) {
							config2.put("lin", 3);
						}
						descriptor.put("config", config2);
						// The device type string is compared with the string of config type
						// HTTP_PROXY_DEVICE; a matching entry yields no device or descriptor and
						// is not recorded as added.
						if (!typeDevice.equals(ValueConfigs.DeviceType.HTTP_PROXY_DEVICE.toString())) {
							// Scan mode starts at NEVER and is raised only by the first matching
							// branch of the chain below. For example, ACCELEROMETER becomes
							// SOMETIMES with FULL or BASIC access and stays NEVER at any other
							// level, while TYRE_PRESSURE_SENSOR is ALWAYS at every level.
							DeviceDescriptor.ScanMode scanMode = DeviceDescriptor.ScanMode.NEVER;
							// valueOf maps the string back to the validator enum so it can be
							// looked up in the lists above.
							DeviceType deviceType = DeviceType.valueOf(typeDevice);
							if (alwaysConnected.contains(deviceType)) {
								scanMode = DeviceDescriptor.ScanMode.ALWAYS;
							} else if (fullSometimes.contains(deviceType)) {
								if (accessLevel == AccessLevel.FULL) {
									scanMode = DeviceDescriptor.ScanMode.SOMETIMES;
								}
							} else if (basicSometimes.contains(deviceType)) {
								if ((accessLevel == AccessLevel.FULL) || (accessLevel == AccessLevel.BASIC)) {
									scanMode = DeviceDescriptor.ScanMode.SOMETIMES;
								}
							} else if (sometimes.contains(deviceType)) {
								scanMode = DeviceDescriptor.ScanMode.SOMETIMES;
							} else if (fullAlways.contains(deviceType)) {
								if (accessLevel == AccessLevel.FULL) {
									scanMode = DeviceDescriptor.ScanMode.ALWAYS;
								}
							} else if (type.equals(ValueConfigs.DeviceType.GEMALTO_CINTERION_ELS61.toString())) {
								if ((accessLevel == AccessLevel.FULL)
										&& (connectionType == ModelVariant.FULL_ELS61)) {
									scanMode = DeviceDescriptor.ScanMode.ALWAYS;
								}
							} else if (type.equals(ValueConfigs.DeviceType.GEMALTO_CINTERION_PLS63.toString())) {
								if ((accessLevel == AccessLevel.FULL)
										&& (connectionType == ModelVariant.FULL_PLS63)) {
									scanMode = DeviceDescriptor.ScanMode.SOMETIMES;
								}
							} else if (type.equals(ValueConfigs.DeviceType.GEMALTO_CINTERION_PLS83.toString())) {
								if ((accessLevel == AccessLevel.FULL)
										&& (connectionType == ModelVariant.FULL_PLS83)) {
									scanMode = DeviceDescriptor.ScanMode.SOMETIMES;
								}
							} else if ((type.equals(ValueConfigs.DeviceType.QUECTEL_L76_GNSS.toString()))
									&& (accessLevel == AccessLevel.FULL)
									&& (connectionType == ModelVariant.FULL_ELS61)) {
								// The GNSS config type is scanned only with FULL access on the
								// FULL_ELS61 variant; on FULL_PLS63, for instance, it stays NEVER.
								scanMode = DeviceDescriptor.ScanMode.ALWAYS;
							}
							// Creation failures are contained per entry: any Throwable, including
							// a failing cast to AbstractDevice, is logged at debug level and the
							// loop goes on with the next entry.
							try {
								AbstractDevice device = (AbstractDevice) this.factory.create(typeDevice,
										configType, driverVersion, descriptor);

								DeviceDescriptor dd = new DeviceDescriptor(device, scanMode,
										descriptor, maintained, category);
								// Recorded only after successful creation, so an entry that failed
								// can be tried again by a later identical input item; typeName and
								// driverVersion equal the entry's own strings here, matching the
								// testEntry shape.
								addedEntries.add(new DriverEntry<>(typeDevice, typeName, driverVersion, maintained, category));

								// Logs each created device together with the scan mode chosen for
								// it.
								this.log.errorArgs("Created device {}, connected: {}.", device.getDeviceType(), scanMode);

								drivers.add(dd);
							} catch (Throwable ex) {
								// deviceType was set before the try, so the message names the
								// validator type even when the factory call itself fails.
								this.log.debug("Device {} cannot be initialized! Error {}", deviceType.toString(),
										ex);
							}
						}
					}
				}
			}
		} catch (ParseException e) {
			// If the failure is in the initial parse, no item has been processed and the returned
			// list is empty.
			this.log.error("Error parsing driver JSON object from string.", e);
			return drivers;
		}
		// An empty JSON array, or one whose items match no table entry, gives an empty list rather
		// than null.
		return drivers;
	}
}

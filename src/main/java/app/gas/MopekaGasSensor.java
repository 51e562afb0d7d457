/*
 * Decodes BLE advertisements from two packet formats, classic and pro, into gas level, height,
 * battery, tilt and status channels for a primary and a backup sensor slot. initialize restores
 * each slot's stored values, then registers ClassicCallback and ProCallback on two service UUIDs.
 * Each callback filters the packet, trims the sender id and hands the bytes to parseClassicMessage
 * or parseProMessage once per slot. A parse runs only when the sender matches that slot's
 * registered id, and it writes results to the in-memory channels and, through storeValue, to the
 * DeviceStore under keys suffixed with that id. writeValue sets registration, bottle height and
 * calibrations, readValues marks slots stale, and lastValues is the state all of these share.
 */
package app.gas;

import app.devicestore.DeviceStore;
import app.devicestore.StoreHelper;
import comms.AdvertisementListener;
import comms.BleConnection;
import codec.BitUtils;
import codec.HexUtil;
import codec.RetryPolicy;
import app.config.ValueConfigs;
import config.ConfigMap;
import logging3.LoggerFactory;
import util.Pair;
import value.Value;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Every channel comes in a primary and a _BACKUP variant. The private methods take one slot's
 * ValueIds as parameters, so the same logic serves both slots.
 */
public class MopekaGasSensor extends GasSensorDecoder {
  /**
   * Returned by getChannels. The set is unmodifiable. The pitch and roll ids appear twice in the
   * list, and the HashSet keeps one entry for each.
   */
  private final static Set<ValueConfigs.ValueId> supportedIds = Collections.unmodifiableSet(new HashSet<>(
          Arrays.asList(
                  ValueConfigs.ValueId.GAS_BOTTLE_LEVEL, // in %, vs. tank size
                  ValueConfigs.ValueId.GAS_BOTTLE_HEIGHT, // in cm
                  ValueConfigs.ValueId.REGISTERED_GAS_SENSOR, // MAC address of registered sensor
                  ValueConfigs.ValueId.DETECTED_GAS_SENSOR, // MAC address of detected sensor
                  ValueConfigs.ValueId.GAS_SENSOR_SCAN_STATE, // Scanning state of the sensor
                  ValueConfigs.ValueId.GAS_SENSOR_BATTERY_LEVEL, // in %
                  ValueConfigs.ValueId.GAS_BOTTLE_LEVEL_HEIGHT, // in cm
                  ValueConfigs.ValueId.GAS_SENSOR_PITCH_VALUE, // in degrees
                  ValueConfigs.ValueId.GAS_SENSOR_MANUFACTURER_MODE, // mode
                  ValueConfigs.ValueId.GAS_SENSOR_PRODUCT_VERSION, // product version
                  ValueConfigs.ValueId.GAS_BOTTLE_LEVEL_BACKUP, // in %, vs. tank size
                  ValueConfigs.ValueId.GAS_BOTTLE_HEIGHT_BACKUP, // in cm
                  ValueConfigs.ValueId.REGISTERED_GAS_SENSOR_BACKUP, // MAC address of registered sensor
                  ValueConfigs.ValueId.GAS_SENSOR_BATTERY_LEVEL_BACKUP, // in %
                  ValueConfigs.ValueId.GAS_BOTTLE_LEVEL_HEIGHT_BACKUP, // in cm
                  ValueConfigs.ValueId.GAS_SENSOR_UPDATE_TIME,
                  ValueConfigs.ValueId.GAS_SENSOR_UPDATE_TIME_BACKUP,
                  ValueConfigs.ValueId.GAS_SENSOR_MEASUREMENT_STATUS,
                  ValueConfigs.ValueId.GAS_SENSOR_MEASUREMENT_STATUS_BACKUP,
                  ValueConfigs.ValueId.GAS_SENSOR_PITCH_VALUE_BACKUP, // in degrees
                  ValueConfigs.ValueId.GAS_SENSOR_MANUFACTURER_MODE_BACKUP, // mode
                  ValueConfigs.ValueId.GAS_SENSOR_PRODUCT_VERSION_BACKUP, // product version
                  ValueConfigs.ValueId.GAS_SENSOR_TYPE,
                  ValueConfigs.ValueId.GAS_SENSOR_TYPE_BACKUP,
                  ValueConfigs.ValueId.GAS_SENSOR_PITCH_VALUE,
                  ValueConfigs.ValueId.GAS_SENSOR_PITCH_VALUE_BACKUP,
                  ValueConfigs.ValueId.GAS_SENSOR_ROLL_VALUE,
                  ValueConfigs.ValueId.GAS_SENSOR_ROLL_VALUE_BACKUP,
                  ValueConfigs.ValueId.GAS_SENSOR_PITCH_CALIBRATION_VALUE,
                  ValueConfigs.ValueId.GAS_SENSOR_ROLL_CALIBRATION_VALUE,
                  ValueConfigs.ValueId.GAS_SENSOR_PITCH_CALIBRATION_VALUE_BACKUP,
                  ValueConfigs.ValueId.GAS_SENSOR_ROLL_CALIBRATION_VALUE_BACKUP,
                  ValueConfigs.ValueId.GAS_SENSOR_MEASUREMENT_QUALITY,
                  ValueConfigs.ValueId.GAS_SENSOR_MEASUREMENT_QUALITY_BACKUP
          )));

  /**
   * Listener for the first service UUID, parsed as the classic format. The same instance must be
   * passed to removeListener in shutdown, so it is created once and kept.
   */
  private final ClassicCallback classicCallback;
  /**
   * Listener for the second service UUID, parsed as the pro format. It is kept for the same reason
   * as the classic listener.
   */
  private final ProCallback proCallback;
  /**
   * Source of advertisements. writeValue also uses it to restart scanning.
   */
  private final BleConnection bleManager;
  /**
   * Persistent key-value store behind storeValue and readStoredValue. It is flushed in initialize
   * and shut down in shutdown.
   */
  private final DeviceStore service;

  public MopekaGasSensor(ConfigMap deviceConfig, ConfigMap config, BleConnection connection, DeviceStore service, LoggerFactory loggerFactory) {
    super(config, loggerFactory.getLogger(MopekaGasSensor.class));
    // 60 * 1000 ms is one minute.
    setPollInterval(60 * 1000L);
    classicCallback = new ClassicCallback();
    proCallback = new ProCallback();
    bleManager = connection;
    this.service = service;

    // Seeds defaults before anything is restored or received: height 15 cm, measurement status 2,
    // empty registration strings and zero calibrations. The calibrations are Double values (0.0d)
    // to match the (Double) casts in parseProMessage.
    lastValues.put(ValueConfigs.ValueId.GAS_SENSOR_SCAN_STATE, 0);
    lastValues.put(ValueConfigs.ValueId.GAS_BOTTLE_HEIGHT, 15);
    lastValues.put(ValueConfigs.ValueId.GAS_BOTTLE_HEIGHT_BACKUP, 15);
    lastValues.put(ValueConfigs.ValueId.GAS_SENSOR_MEASUREMENT_STATUS, 2);
    lastValues.put(ValueConfigs.ValueId.GAS_SENSOR_MEASUREMENT_STATUS_BACKUP, 2);
    lastValues.put(ValueConfigs.ValueId.REGISTERED_GAS_SENSOR, "");
    lastValues.put(ValueConfigs.ValueId.REGISTERED_GAS_SENSOR_BACKUP, "");
    lastValues.put(ValueConfigs.ValueId.GAS_SENSOR_MANUFACTURER_MODE, 0);
    lastValues.put(ValueConfigs.ValueId.GAS_SENSOR_MANUFACTURER_MODE_BACKUP, 0);
    lastValues.put(ValueConfigs.ValueId.GAS_SENSOR_PITCH_VALUE, 0.0d);
    lastValues.put(ValueConfigs.ValueId.GAS_SENSOR_ROLL_VALUE, 0.0d);
    lastValues.put(ValueConfigs.ValueId.GAS_SENSOR_PITCH_VALUE_BACKUP, 0.0d);
    lastValues.put(ValueConfigs.ValueId.GAS_SENSOR_ROLL_VALUE_BACKUP, 0.0d);
    lastValues.put(ValueConfigs.ValueId.GAS_SENSOR_PITCH_CALIBRATION_VALUE, 0.0d);
    lastValues.put(ValueConfigs.ValueId.GAS_SENSOR_ROLL_CALIBRATION_VALUE, 0.0d);
    lastValues.put(ValueConfigs.ValueId.GAS_SENSOR_PITCH_CALIBRATION_VALUE_BACKUP, 0.0d);
    lastValues.put(ValueConfigs.ValueId.GAS_SENSOR_ROLL_CALIBRATION_VALUE_BACKUP, 0.0d);
    lastValues.put(ValueConfigs.ValueId.GAS_SENSOR_MEASUREMENT_QUALITY, 0);
    lastValues.put(ValueConfigs.ValueId.GAS_SENSOR_MEASUREMENT_QUALITY_BACKUP, 0);
  }

  @Override
  public ConfigMap getDeviceConfig() {
    // Returns a fresh empty ConfigMap on each call.
    return new ConfigMap();
  }

  @Override
  public void initialize() {
    try {
      service.flush();
      // Restores the primary slot. The arguments are all plain ValueIds and must follow the
      // parameter order of restoreStoredValues (height, registration, update time, type, pitch
      // cal, roll cal, mode, version, level, battery, level height, quality), because a swap would
      // still compile.
      restoreStoredValues(ValueConfigs.ValueId.GAS_BOTTLE_HEIGHT, ValueConfigs.ValueId.REGISTERED_GAS_SENSOR, ValueConfigs.ValueId.GAS_SENSOR_UPDATE_TIME,
              ValueConfigs.ValueId.GAS_SENSOR_TYPE, ValueConfigs.ValueId.GAS_SENSOR_PITCH_CALIBRATION_VALUE, ValueConfigs.ValueId.GAS_SENSOR_ROLL_CALIBRATION_VALUE, ValueConfigs.ValueId.GAS_SENSOR_MANUFACTURER_MODE,
              ValueConfigs.ValueId.GAS_SENSOR_PRODUCT_VERSION, ValueConfigs.ValueId.GAS_BOTTLE_LEVEL, ValueConfigs.ValueId.GAS_SENSOR_BATTERY_LEVEL,
              ValueConfigs.ValueId.GAS_BOTTLE_LEVEL_HEIGHT, ValueConfigs.ValueId.GAS_SENSOR_MEASUREMENT_QUALITY);
      // Restores the backup slot, with the same argument order as the primary call.
      restoreStoredValues(ValueConfigs.ValueId.GAS_BOTTLE_HEIGHT_BACKUP, ValueConfigs.ValueId.REGISTERED_GAS_SENSOR_BACKUP, ValueConfigs.ValueId.GAS_SENSOR_UPDATE_TIME_BACKUP,
              ValueConfigs.ValueId.GAS_SENSOR_TYPE_BACKUP, ValueConfigs.ValueId.GAS_SENSOR_PITCH_CALIBRATION_VALUE_BACKUP, ValueConfigs.ValueId.GAS_SENSOR_ROLL_CALIBRATION_VALUE_BACKUP, ValueConfigs.ValueId.GAS_SENSOR_MANUFACTURER_MODE_BACKUP,
              ValueConfigs.ValueId.GAS_SENSOR_PRODUCT_VERSION_BACKUP, ValueConfigs.ValueId.GAS_BOTTLE_LEVEL_BACKUP, ValueConfigs.ValueId.GAS_SENSOR_BATTERY_LEVEL_BACKUP,
              ValueConfigs.ValueId.GAS_BOTTLE_LEVEL_HEIGHT_BACKUP, ValueConfigs.ValueId.GAS_SENSOR_MEASUREMENT_QUALITY_BACKUP);
      // Listeners are added only after both restores. The first advertisements are therefore
      // compared against the restored registrations rather than the empty strings seeded in the
      // constructor.
      bleManager.addListener("0000ada0-0000-1000-8000-00805f9b34fb", classicCallback);
      bleManager.addListener("0000fee5-0000-1000-8000-00805f9b34fb", proCallback);
    } catch (Throwable e) {
      // Any failure, including checked exceptions from the store, is rethrown unchecked, so the
      // caller sees initialization fail.
      throw new RuntimeException(e);
    }
  }

  /**
   * Unsupported ids throw IllegalArgumentException instead of returning false. Categorical ids are
   * handled first. A categorical id other than the scan state therefore throws, even if the switch
   * below lists it.
   */
  @Override
  public boolean writeValue(ValueConfigs.ValueId valueId, Value<?> value) {
    // One config lookup drives both the categorical check and normalizeValue.
    final ConfigMap config = getConfig(valueId);

    if (ValueConfigs.getValueType(config) == ValueConfigs.ValueType.CATEGORICAL) {
      switch (valueId) {
        case GAS_SENSOR_SCAN_STATE:
          // in mopeka devices we need to initiate the BLE scan
          bleManager.restartScanIfStale();
          // A scan-state write only triggers a scan restart. The written value is ignored, and the
          // channel is not changed here.
          return true;
        default:
          throw new IllegalArgumentException(getClass().getSimpleName() + ": valueId: " + valueId + " not supported!");
      }
    }

    switch (valueId) {
      case GAS_BOTTLE_HEIGHT:
      {
        // normalizeValue applies the channel config, and the result is truncated to int. The
        // height is then stored under the global key and used to recompute the level percentage.
        int height = normalizeValue(value, config).intValue();
        log.debug("Setting gas bottle height (GAS_BOTTLE_HEIGHT) to {}", height);
        return storeAndSetInteger(valueId, ValueConfigs.ValueId.GAS_BOTTLE_LEVEL, ValueConfigs.ValueId.GAS_BOTTLE_LEVEL_HEIGHT, height);
      }
      case GAS_BOTTLE_HEIGHT_BACKUP:
      {
        int height = normalizeValue(value, config).intValue();
        log.debug("Setting gas bottle height (GAS_BOTTLE_HEIGHT_BACKUP) to {}", height);
        return storeAndSetInteger(valueId, ValueConfigs.ValueId.GAS_BOTTLE_LEVEL_BACKUP, ValueConfigs.ValueId.GAS_BOTTLE_LEVEL_HEIGHT_BACKUP, height);
      }
      // The registration keeps at most the last six characters, the same trimming the callbacks
      // and restoreStoredValues apply, so the equals checks in the parsers can match. For example,
      // "0123456789" becomes "456789". The registration is stored without a suffix. The update
      // time is reset to 0 under the new sensor's key; restoreStoredValues skips that 0, and
      // checkStaleValue treats the slot as stale.
      case REGISTERED_GAS_SENSOR: {
        String sensor = value.asString();
        if (sensor.length() > 6) {
          sensor = sensor.substring(sensor.length() - 6);
        }
        updateString(sensor, valueId);
        storeValue(valueId, "", sensor);
        updateLong(0L, ValueConfigs.ValueId.GAS_SENSOR_UPDATE_TIME);
        storeValue(ValueConfigs.ValueId.GAS_SENSOR_UPDATE_TIME, sensor, String.valueOf(0L));
        return true;
      }
      // Same steps as the primary registration, but for the backup slot and its update time.
      case REGISTERED_GAS_SENSOR_BACKUP: {
        String sensor = value.asString();
        if (sensor.length() > 6) {
          sensor = sensor.substring(sensor.length() - 6);
        }
        updateString(sensor, valueId);
        storeValue(valueId, "", sensor);
        updateLong(0L, ValueConfigs.ValueId.GAS_SENSOR_UPDATE_TIME_BACKUP);
        storeValue(ValueConfigs.ValueId.GAS_SENSOR_UPDATE_TIME_BACKUP, sensor, String.valueOf(0L));
        return true;
      }
      // Calibrations are kept per sensor, because the key carries the primary slot's current
      // registration. After a registration change, a different set of calibrations is restored.
      // parseProMessage subtracts these values from the measured angles.
      case GAS_SENSOR_PITCH_CALIBRATION_VALUE:
      case GAS_SENSOR_ROLL_CALIBRATION_VALUE: {
        double calibration = value.asDouble();
        updateDouble(calibration, valueId);
        storeValue(valueId, getRegisteredSensorSuffix(ValueConfigs.ValueId.REGISTERED_GAS_SENSOR), String.valueOf(calibration));
        return true;
      }
      // Backup calibrations use the backup slot's registration as the key suffix.
      case GAS_SENSOR_PITCH_CALIBRATION_VALUE_BACKUP:
      case GAS_SENSOR_ROLL_CALIBRATION_VALUE_BACKUP: {
        double calibration = value.asDouble();
        updateDouble(calibration, valueId);
        storeValue(valueId, getRegisteredSensorSuffix(ValueConfigs.ValueId.REGISTERED_GAS_SENSOR_BACKUP), String.valueOf(calibration));
        return true;
      }
      // Any write clears the detected-sensor channel, whatever value is sent. The callbacks set it
      // again when a packet has its pressed flag set.
      case DETECTED_GAS_SENSOR: {
        updateString("", valueId);
        return true;
      }
      default:
        throw new IllegalArgumentException(getClass().getSimpleName() + ": valueId: " + valueId + " not supported!");
    }
  }

  @Override
  public ValueConfigs.DeviceType getDeviceType() {
    // storeValue also uses this device type when it writes keys.
    return ValueConfigs.DeviceType.SIMARINE_GAS_SENSOR;
  }

  @Override
  public Value<?> getValue(ValueConfigs.ValueId valueId) {
    // Looks up the channel config and delegates to the two-argument getValue.
    return getValue(valueId, getConfig(valueId));
  }

  @Override
  public Set<ValueConfigs.ValueId> getChannels() {
    // Returns the shared unmodifiable set, not a copy.
    return supportedIds;
  }

  @Override
  public boolean shutdown() {
    // The && short-circuits, so if the store's shutdown returns false, super.shutdown() is not
    // called. Both listeners are removed in either case.
    boolean res = service.shutdown() && super.shutdown();
    bleManager.removeListener("0000ada0-0000-1000-8000-00805f9b34fb", classicCallback);
    bleManager.removeListener("0000fee5-0000-1000-8000-00805f9b34fb", proCallback);
    return res;
  }

  @Override
  protected void readValues() {
    // Runs the staleness check once per slot. checkStaleValue skips any slot without a
    // registration.
    checkStaleValue(ValueConfigs.ValueId.REGISTERED_GAS_SENSOR, ValueConfigs.ValueId.GAS_SENSOR_UPDATE_TIME, ValueConfigs.ValueId.GAS_SENSOR_MEASUREMENT_STATUS);
    checkStaleValue(ValueConfigs.ValueId.REGISTERED_GAS_SENSOR_BACKUP, ValueConfigs.ValueId.GAS_SENSOR_UPDATE_TIME_BACKUP, ValueConfigs.ValueId.GAS_SENSOR_MEASUREMENT_STATUS_BACKUP);
  }

  @Override
  public boolean isConnected2() {
    // Always returns true, whether or not any advertisement has arrived.
    return true;
  }

  // Callback
  private class ClassicCallback implements AdvertisementListener {
    /**
     * Trims the sender id to its last six characters before any check, so the detected id and the
     * slot comparisons use the same form. It drops packets that fail isValidHeader or hasAckFlag.
     * It publishes the id as detected when hasFlag is set, then offers the packet to both slots.
     */
    @Override
    public void onAdvertisement(byte[] bytes, String sensor) {
      if (sensor.length() > 6) {
        sensor = sensor.substring(sensor.length() - 6);
      }
      if (!isValidHeader(bytes)) {
        return;
      }
      if (!hasAckFlag(bytes)) {
        return;
      }
      boolean pressed = hasFlag(bytes);
      log.debug("================================================");
      log.debug("Detected Mopeka Check gas sensor with MAC {}, sync button pressed state is {}", sensor, pressed);

      if (pressed) {
        updateString(sensor, ValueConfigs.ValueId.DETECTED_GAS_SENSOR);
      }

      // Each slot checks its own registration. One packet can update the primary slot, the backup
      // slot, both if both hold this id, or neither.
      parseClassicMessage(sensor, bytes, ValueConfigs.ValueId.REGISTERED_GAS_SENSOR, ValueConfigs.ValueId.GAS_SENSOR_MANUFACTURER_MODE,
              ValueConfigs.ValueId.GAS_SENSOR_PRODUCT_VERSION, ValueConfigs.ValueId.GAS_SENSOR_MEASUREMENT_STATUS, ValueConfigs.ValueId.GAS_BOTTLE_LEVEL, ValueConfigs.ValueId.GAS_BOTTLE_LEVEL_HEIGHT,
              ValueConfigs.ValueId.GAS_BOTTLE_HEIGHT, ValueConfigs.ValueId.GAS_SENSOR_BATTERY_LEVEL, ValueConfigs.ValueId.GAS_SENSOR_UPDATE_TIME, ValueConfigs.ValueId.GAS_SENSOR_TYPE);
      parseClassicMessage(sensor, bytes, ValueConfigs.ValueId.REGISTERED_GAS_SENSOR_BACKUP, ValueConfigs.ValueId.GAS_SENSOR_MANUFACTURER_MODE_BACKUP,
              ValueConfigs.ValueId.GAS_SENSOR_PRODUCT_VERSION_BACKUP, ValueConfigs.ValueId.GAS_SENSOR_MEASUREMENT_STATUS_BACKUP, ValueConfigs.ValueId.GAS_BOTTLE_LEVEL_BACKUP, ValueConfigs.ValueId.GAS_BOTTLE_LEVEL_HEIGHT_BACKUP,
              ValueConfigs.ValueId.GAS_BOTTLE_HEIGHT_BACKUP, ValueConfigs.ValueId.GAS_SENSOR_BATTERY_LEVEL_BACKUP, ValueConfigs.ValueId.GAS_SENSOR_UPDATE_TIME_BACKUP, ValueConfigs.ValueId.GAS_SENSOR_TYPE_BACKUP);
    }
  }

  // Callback Pro
  private class ProCallback implements AdvertisementListener {
    /**
     * Accepts the packet only if it has at least 18 bytes and bytes 0, 1, 16 and 17 hold the fixed
     * values below. The length check also keeps the fixed offsets read here and in parseProMessage
     * (2 to 8) in range.
     */
    @Override
    public void onAdvertisement(byte[] bytes, String sensor) {
      if (bytes.length < 18) {
        return;
      }
      if ((bytes[0] & 0xff) != 0x0d) {
        return;
      }
      if ((bytes[1] & 0xff) != 0xff) {
        return;
      }
      if ((bytes[16] & 0xff) != 0xe5) {
        return;
      }
      if ((bytes[17] & 0xff) != 0xfe) {
        return;
      }
      // The id is trimmed only after the byte checks, unlike in the classic callback. The result
      // has the same six-character form.
      if (sensor.length() > 6) {
        sensor = sensor.substring(sensor.length() - 6);
      }
      // The pressed flag is the top bit of byte 6. The masked int is either 0 or 128, so the
      // comparison is a bit test. For example, 0xC3 gives 0x80 and counts as pressed, while 0x43
      // gives 0 and does not.
      boolean pressed = (bytes[6] & 0x80) > 0;
      if (pressed) {
        updateString(sensor, ValueConfigs.ValueId.DETECTED_GAS_SENSOR);
      }
      log.debug("================================================");
      log.debug("Detected Mopeka PRO gas sensor with MAC {}:{}", sensor, HexUtil.toHexString(bytes));
      log.debug("Detected Mopeka PRO gas sensor with MAC {}, sync button pressed state is {}", sensor, pressed);

      // Handle the incoming advertising packet and process it
      parseProMessage(sensor, bytes, ValueConfigs.ValueId.REGISTERED_GAS_SENSOR, ValueConfigs.ValueId.GAS_SENSOR_MANUFACTURER_MODE,
              ValueConfigs.ValueId.GAS_SENSOR_PRODUCT_VERSION, ValueConfigs.ValueId.GAS_SENSOR_MEASUREMENT_STATUS, ValueConfigs.ValueId.GAS_BOTTLE_LEVEL, ValueConfigs.ValueId.GAS_BOTTLE_LEVEL_HEIGHT,
              ValueConfigs.ValueId.GAS_BOTTLE_HEIGHT, ValueConfigs.ValueId.GAS_SENSOR_BATTERY_LEVEL, ValueConfigs.ValueId.GAS_SENSOR_UPDATE_TIME, ValueConfigs.ValueId.GAS_SENSOR_TYPE,
              ValueConfigs.ValueId.GAS_SENSOR_PITCH_VALUE, ValueConfigs.ValueId.GAS_SENSOR_ROLL_VALUE, ValueConfigs.ValueId.GAS_SENSOR_PITCH_CALIBRATION_VALUE, ValueConfigs.ValueId.GAS_SENSOR_ROLL_CALIBRATION_VALUE,
              ValueConfigs.ValueId.GAS_SENSOR_MEASUREMENT_QUALITY);
      // The same packet is offered to the backup slot, as in the classic callback.
      parseProMessage(sensor, bytes, ValueConfigs.ValueId.REGISTERED_GAS_SENSOR_BACKUP, ValueConfigs.ValueId.GAS_SENSOR_MANUFACTURER_MODE_BACKUP,
              ValueConfigs.ValueId.GAS_SENSOR_PRODUCT_VERSION_BACKUP, ValueConfigs.ValueId.GAS_SENSOR_MEASUREMENT_STATUS_BACKUP, ValueConfigs.ValueId.GAS_BOTTLE_LEVEL_BACKUP, ValueConfigs.ValueId.GAS_BOTTLE_LEVEL_HEIGHT_BACKUP,
              ValueConfigs.ValueId.GAS_BOTTLE_HEIGHT_BACKUP, ValueConfigs.ValueId.GAS_SENSOR_BATTERY_LEVEL_BACKUP, ValueConfigs.ValueId.GAS_SENSOR_UPDATE_TIME_BACKUP, ValueConfigs.ValueId.GAS_SENSOR_TYPE_BACKUP,
              ValueConfigs.ValueId.GAS_SENSOR_PITCH_VALUE_BACKUP, ValueConfigs.ValueId.GAS_SENSOR_ROLL_VALUE_BACKUP, ValueConfigs.ValueId.GAS_SENSOR_PITCH_CALIBRATION_VALUE_BACKUP, ValueConfigs.ValueId.GAS_SENSOR_ROLL_CALIBRATION_VALUE_BACKUP,
              ValueConfigs.ValueId.GAS_SENSOR_MEASUREMENT_QUALITY_BACKUP);
    }
  }

  /**
   * Does nothing unless the slot has a non-empty registration equal to the trimmed sender id; the
   * ValueId parameters choose the slot. Results typed as integers go into newIntegers and the
   * others into newValues. Both maps are published only at the end, after every store write.
   */
  private void parseClassicMessage(String sensor, byte[] bytes, ValueConfigs.ValueId registeredSensorValueId, ValueConfigs.ValueId manufacturerModeValueId,
                                   ValueConfigs.ValueId productVersionValueId, ValueConfigs.ValueId measurementStatus, ValueConfigs.ValueId bottleLevel, ValueConfigs.ValueId bottleLevelHeight,
                                   ValueConfigs.ValueId bottleHeight, ValueConfigs.ValueId batteryLevel, ValueConfigs.ValueId updateTime, ValueConfigs.ValueId gasSensorType) {
    final String registeredSensor = getRegisteredSensorSuffix(registeredSensorValueId);
    if (registeredSensor == null || registeredSensor.isEmpty()) {
      return;
    }
    if (!registeredSensor.equals(sensor)) {
      return;
    }
    log.debug("Received BLE message for: {}, classic Mopeka", sensor);
    // The returned value is only logged.
    Float temp = getSensorDistance(bytes);
    log.debug("Temperature from sensor {} extracted. Temp is: {}.", sensor, temp);
    final Map<ValueConfigs.ValueId, Integer> newIntegers = new HashMap<>();
    final Map<ValueConfigs.ValueId, Value<?>> newValues = new HashMap<>();
    // The cast makes 0xBB a signed byte, so it compares correctly with bytes[4]. The mode is
    // published as 0 or 1 but stored as "true" or "false", which restoreStoredValues reads back
    // with Boolean.parseBoolean.
    int mode = (bytes[4] == (byte) 0xBB) ? 1 : 0; // 0xBB in byte 4 marks the manufacturer mode
    newIntegers.put(manufacturerModeValueId, mode);
    log.debug("Manufacturer mode: {}", mode != 0);
    storeValue(manufacturerModeValueId, sensor, String.valueOf(mode != 0));
    // Without a payload, the status becomes 1, and version, level and height keep their previous
    // values. With a payload, it becomes 2. Together with the 0 set by checkStaleValue, these are
    // the three statuses this class writes.
    if (!hasPayload(bytes)) {
      newIntegers.put(measurementStatus, 1);
    } else {
      newIntegers.put(measurementStatus, 2);
      // read out the product version
      int currentProductVersion = bytes[5];
      // The mask turns the signed byte into 0..255. For example, byte 0x85 (-123) becomes 133.
      currentProductVersion &= 0x00FF;

      newValues.put(productVersionValueId, new Value<>(currentProductVersion));
      log.debug("Product version: {}", currentProductVersion);
      storeValue(productVersionValueId, sensor, String.valueOf(currentProductVersion));
      // read the height of the gas
      double levelPercent = levelPercent(bytes);
      // Rounded to the nearest integer and floored at 0: 12.6 gives 13, and -0.4 gives 0. The
      // unrounded value goes to calculateLevelPercent together with the slot's bottle height.
      int height = (int) Math.round(levelPercent);
      height = Math.max(height, 0);
      newValues.put(bottleLevelHeight, new Value<>(height));
      log.debug("Gas height: {} cm", height);
      storeValue(bottleLevelHeight, sensor, String.valueOf(height));

      int bottlePercent = calculateLevelPercent(levelPercent, (Integer) lastValues.get(bottleHeight));
      newValues.put(bottleLevel, new Value<>(bottlePercent));
      log.debug("Gas bottle level: {} %", bottlePercent);
      storeValue(bottleLevel, sensor, String.valueOf(bottlePercent));
    }

    // read out the battery level
    final int batteryPercent = simarineGasPercent(bytes);
    newValues.put(batteryLevel, new Value<>(batteryPercent));
    log.debug("Battery: {} %", batteryPercent);
    storeValue(batteryLevel, sensor, String.valueOf(batteryPercent));

    // The type string records which packet format last updated this slot. It is stored per sensor
    // and read back by restoreStoredValues.
    newValues.put(gasSensorType, new Value<>("mopeka_check"));
    storeValue(gasSensorType, sensor, "mopeka_check");

    // Wall-clock milliseconds. checkStaleValue compares this value with its 30-minute window.
    long time = System.currentTimeMillis();
    newValues.put(updateTime, new Value<>(time));
    storeValue(updateTime, sensor, String.valueOf(time));

    // Values are published first, then integers.
    updateValues(newValues);
    updateIntegers(newIntegers);
  }

  /**
   * Applies the same registration check and collect-then-publish pattern as parseClassicMessage.
   * Unlike the classic path, it sets the status to 2 on every packet. It also derives pitch and
   * roll, corrected by the slot's calibrations, and a measurement quality.
   */
  private void parseProMessage(String sensor, byte[] bytes, ValueConfigs.ValueId registeredSensorValueId, ValueConfigs.ValueId manufacturerModeValueId,
                               ValueConfigs.ValueId productVersionValueId, ValueConfigs.ValueId measurementStatus, ValueConfigs.ValueId bottleLevel, ValueConfigs.ValueId bottleLevelHeight,
                               ValueConfigs.ValueId bottleHeight, ValueConfigs.ValueId batteryLevel, ValueConfigs.ValueId updateTime, ValueConfigs.ValueId gasSensorType, ValueConfigs.ValueId pitchValueId,
                               ValueConfigs.ValueId rollValueId, ValueConfigs.ValueId pitchCalibrationId, ValueConfigs.ValueId rollCalibrationId, ValueConfigs.ValueId measurementQuality) {
    final String registeredSensor = getRegisteredSensorSuffix(registeredSensorValueId);
    if (registeredSensor == null || registeredSensor.isEmpty()) {
      return;
    }
    if (!registeredSensor.equals(sensor)) {
      return;
    }
    log.debug("Received BLE message for: {}, Mopeka Pro", sensor);
    Float temp = getTemperature(bytes);
    log.debug("Temperature from sensor {} extracted. Temp is: {}.", registeredSensor, temp);
    final Map<ValueConfigs.ValueId, Integer> newIntegers = new HashMap<>();
    final Map<ValueConfigs.ValueId, Value<?>> newValues = new HashMap<>();
    newIntegers.put(measurementStatus, 2);
    // read out the product version
    int currentProductVersion = BitUtils.extractLowBits(bytes[4], 7);
    log.debug("Product version: {}", currentProductVersion);
    newValues.put(productVersionValueId, new Value<>(currentProductVersion));
    storeValue(productVersionValueId, sensor, String.valueOf(currentProductVersion));

    // mode is 1 when bytes 2 and 3 are 0x59 and 0x00, and the published value is inverted with ^
    // 1. That pair therefore gives 0 ("false"), and any other pair gives 1 ("true").
    int mode = ((bytes[2] & 0xff) == 0x59 && (bytes[3] & 0xff) == 0x00) ? 1 : 0;
    newIntegers.put(manufacturerModeValueId, mode ^ 1);
    log.debug("Manufacturer mode: {}", (mode ^ 1) != 0);
    storeValue(manufacturerModeValueId, sensor, String.valueOf((mode ^ 1) != 0));

    // read the height of the gas
    double levelPercent = getBottleLevel(bytes);
    // Same rounding and floor at 0 as in the classic path. The unrounded value feeds
    // calculateLevelPercent.
    int height = (int) Math.round(levelPercent);
    height = Math.max(height, 0);
    newValues.put(bottleLevelHeight, new Value<>(height));
    log.debug("Gas height: {} cm", height);
    storeValue(bottleLevelHeight, sensor, String.valueOf(height));

    int bottlePercent = calculateLevelPercent(levelPercent, (Integer) lastValues.get(bottleHeight));
    newValues.put(bottleLevel, new Value<>(bottlePercent));
    log.debug("Gas bottle level: {} %", bottlePercent);
    storeValue(bottleLevel, sensor, String.valueOf(bottlePercent));

    // read out the battery level
    final int batteryPercent = mopekaBatteryPercent(bytes);
    newValues.put(batteryLevel, new Value<>(batteryPercent));
    log.debug("Battery: {} %", batteryPercent);
    storeValue(batteryLevel, sensor, String.valueOf(batteryPercent));

    // getTiltAngles yields pitch as the first element of the pair and roll as the second.
    Pair<Double, Double> angles = getTiltAngles(bytes);
    log.debug("Pitch value calculated: {}", angles.getFirst());
    log.debug("Roll value calculated: {}", angles.getSecond());

    // Calibrations come from lastValues, which the constructor, restoreStoredValues or writeValue
    // set. A missing entry counts as 0.0, so the raw angle passes through unchanged.
    Double pitchCal = (Double) lastValues.get(pitchCalibrationId);
    if (pitchCal == null) {
      pitchCal = 0.0d;
    }

    Double rollCal = (Double) lastValues.get(rollCalibrationId);
    if (rollCal == null) {
      rollCal = 0.0d;
    }

    // Each calibration is a plain offset: a raw pitch of 5.5 with a calibration of 2.0 reports
    // 3.5. Pitch and roll are published but never stored, so after a restart they stay at 0.0
    // until the next packet.
    double pitchValue = angles.getFirst() - pitchCal;
    double rollValue = angles.getSecond() - rollCal;

    newValues.put(pitchValueId, new Value<>(pitchValue));
    newValues.put(rollValueId, new Value<>(rollValue));

    log.debug("Pitch and Roll: {}, {}", pitchValue, rollValue);

    newValues.put(gasSensorType, new Value<>("mopeka_pro"));
    storeValue(gasSensorType, sensor, "mopeka_pro");

    // The quality is taken from byte 8 through BitUtils.extractTopBits with 2 bits, and stored per
    // sensor.
    int quality = BitUtils.extractTopBits(bytes[8], 2);
    newIntegers.put(measurementQuality, quality);
    log.debug("Measurement quality: {}", quality);
    storeValue(measurementQuality, sensor, String.valueOf(quality));

    long time = System.currentTimeMillis();
    newValues.put(updateTime, new Value<>(time));
    storeValue(updateTime, sensor, String.valueOf(time));

    updateValues(newValues);
    updateIntegers(newIntegers);
  }

  /**
   * Sets the slot's status to 0 when its last update is 30 minutes old or older. A fresh slot
   * keeps the status from its last parse, and an unregistered slot is left alone. A missing time
   * counts as 0, so a registered sensor that has never been heard is stale at once. For example,
   * at now = 10,000,000 ms the cutoff is 8,200,000: a time of 8,200,000 is stale, and 8,200,001 is
   * fresh.
   */
  private void checkStaleValue(ValueConfigs.ValueId registeredSensorValueId, ValueConfigs.ValueId updateTimeValueId, ValueConfigs.ValueId measurementStatusValueId) {
    final String registeredSensor = getRegisteredSensorSuffix(registeredSensorValueId);
    if (registeredSensor == null || registeredSensor.isEmpty()) {
      return;
    }
    Long time = (Long) lastValues.get(updateTimeValueId);
    if (time == null) {
      time = 0L;
    }
    // no update within the last 30 minutes resets the measurement status
    boolean upToDate = time > System.currentTimeMillis() - 30 * 60 * 1000;
    if (!upToDate) {
      updateInteger(0, measurementStatusValueId);
    }
  }

  /**
   * Builds the same key shape as storeValue: the id name, plus "_" and the suffix when the suffix
   * is non-empty. A null or empty suffix reads the global key.
   */
  private String readStoredValue(String valueId, String suffix) {
    if (suffix != null && !suffix.isEmpty()) {
      valueId += "_" + suffix;
    }
    String res = StoreHelper.readStringForDevice(deviceType, valueId, service, log);
    log.debug("read stored value for key {}: {}", valueId, res);
    return res;
  }

  /**
   * Restores one slot. Height and registration come from global keys, and the per-sensor keys are
   * read only if a non-empty registration was found. Stored zeros for time, version, levels,
   * battery, quality and calibrations are skipped, which leaves any earlier value in place. The
   * mode is restored even when it is false.
   */
  private void restoreStoredValues(ValueConfigs.ValueId bottleHeightValueId, ValueConfigs.ValueId registeredSensorValueId, ValueConfigs.ValueId updateTimeValueId,
                                   ValueConfigs.ValueId typeValueId, ValueConfigs.ValueId calibrationPitchValueId, ValueConfigs.ValueId calibrationRollValueId, ValueConfigs.ValueId manufacturerModeValueId,
                                   ValueConfigs.ValueId productVersionValueId, ValueConfigs.ValueId bottleLevel, ValueConfigs.ValueId batteryLevel,
                                   ValueConfigs.ValueId bottleLevelHeight, ValueConfigs.ValueId measurementQualityValueId) {
    try {
      String value = readStoredValue(bottleHeightValueId.toString(), "");
      if (value != null) {
        updateIntegerValue(Integer.parseInt(value), bottleHeightValueId);
      }

      String value2 = readStoredValue(registeredSensorValueId.toString(), "");
      if (value2 != null) {
        // Trimmed so the restored registration has the same six-character form the callbacks
        // compare against.
        if (value2.length() > 6) {
          value2 = value2.substring(value2.length() - 6);
        }
        updateString(value2, registeredSensorValueId);
      }
      // The trimmed registration is the suffix for every per-sensor key, which matches what the
      // parsers and writeValue wrote.
      if (value2 != null && !value2.isEmpty()) {
        value = readStoredValue(typeValueId.toString(), value2);
        if (value != null) {
          updateString(value, typeValueId);
        }
        value = readStoredValue(updateTimeValueId.toString(), value2);
        if (value != null) {
          long time = Long.parseLong(value);
          // writeValue stores 0 when a sensor is registered. Skipping it means no time is
          // restored, so checkStaleValue treats the slot as stale until a packet arrives.
          if (time != 0L) {
            updateLong(time, updateTimeValueId);
          }
        }
        value = readStoredValue(manufacturerModeValueId.toString(), value2);
        if (value != null) {
          boolean mode = Boolean.parseBoolean(value);
          updateInteger(mode ? 1 : 0, manufacturerModeValueId);
        }
        value = readStoredValue(productVersionValueId.toString(), value2);
        if (value != null) {
          int version = Integer.parseInt(value);
          if (version != 0) {
            updateIntegerValue(version, productVersionValueId);
          }
        }
        value = readStoredValue(bottleLevel.toString(), value2);
        if (value != null) {
          int version = Integer.parseInt(value);
          if (version != 0) {
            updateIntegerValue(version, bottleLevel);
          }
        }
        value = readStoredValue(bottleLevelHeight.toString(), value2);
        if (value != null) {
          int version = Integer.parseInt(value);
          if (version != 0) {
            updateIntegerValue(version, bottleLevelHeight);
          }
        }
        value = readStoredValue(batteryLevel.toString(), value2);
        if (value != null) {
          int version = Integer.parseInt(value);
          if (version != 0) {
            updateIntegerValue(version, batteryLevel);
          }
        }
        value = readStoredValue(measurementQualityValueId.toString(), value2);
        if (value != null) {
          int version = Integer.parseInt(value);
          if (version != 0) {
            updateIntegerValue(version, measurementQualityValueId);
          }
        }
        value = readStoredValue(calibrationPitchValueId.toString(), value2);
        if (value != null) {
          double calibration = Double.parseDouble(value);
          if (calibration != 0.0) {
            updateDouble(calibration, calibrationPitchValueId);
          }
        }
        value = readStoredValue(calibrationRollValueId.toString(), value2);
        if (value != null) {
          double calibration = Double.parseDouble(value);
          if (calibration != 0.0) {
            updateDouble(calibration, calibrationRollValueId);
          }
        }
      }
    } catch (Throwable e) {
      // A parse failure on any entry stops the rest of this slot's restore and is only logged. The
      // other slot is restored by its own call.
      log.error("Error reading stored values for Mopeka sensors.", e);
    }
  }

  /**
   * The key is valueId.toString(), plus "_" and the sensor id when given. For example, an id
   * printing as GAS_BOTTLE_LEVEL with sensor "456789" gives "GAS_BOTTLE_LEVEL_456789". An empty
   * sensor writes the global key used for height and registration.
   */
  private void storeValue(ValueConfigs.ValueId valueId, String registeredSensor, String value) {
    String storedKey = valueId.toString();
    if (registeredSensor != null && !registeredSensor.isEmpty()) {
      storedKey += "_" + registeredSensor;
    }
    StoreHelper.writeValueForDevice(getDeviceType(), storedKey, value, service);
  }

  /**
   * Sets the bottle height first. If a level height is known, it recomputes the level as level
   * height divided by bottle height, in percent, rounded and clamped to 0..100: 9 cm of 30 cm
   * gives 30, and 40 cm of 30 cm gives 133, clamped to 100. The division is in double, so a height
   * of 0 does not throw. Always returns true.
   */
  private boolean setIntegerWithRatio(ValueConfigs.ValueId bottleHeightValueId, ValueConfigs.ValueId bottleLevelValueId, ValueConfigs.ValueId bottleLevelHeight, int value) {
    updateIntegerValue(value, bottleHeightValueId);
    Integer level = (Integer) lastValues.get(bottleLevelHeight);
    if (level != null) {
      double ratio = (double) level;
      ratio /= value;
      ratio *= 100;
      updateIntegerValue(RetryPolicy.clampInt((int) Math.round(ratio), 0, 100), bottleLevelValueId);
    }
    return true;
  }

  /**
   * Persists the height under the global key before applying it, so restoreStoredValues finds it
   * after a restart.
   */
  private boolean storeAndSetInteger(ValueConfigs.ValueId bottleHeightValueId, ValueConfigs.ValueId bottleLevelValueId, ValueConfigs.ValueId bottleLevelHeight, int value) {
    storeValue(bottleHeightValueId, "", String.valueOf(value));
    return setIntegerWithRatio(bottleHeightValueId, bottleLevelValueId, bottleLevelHeight, value);
  }
}

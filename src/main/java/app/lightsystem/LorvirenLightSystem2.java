/*
 * Concrete Lorviren light system that offers fourteen channels: light groups 1–8 and 10, memory
 * slots 1–4 and the main button. writeValue turns the requested category string into its index in
 * the channel's config and hands it to applyValue. getValue turns the cached index back into a
 * category id. getDeviceConfig and isConnected2 each give the version query two tries. readValues
 * does nothing, so reading a channel never polls the bus.
 */
package app.lightsystem;

import static app.config.ValueConfigs.ValueId.*;

import app.config.ValueConfigs.ValueId;
import app.device4.AbstractDevice;
import app.device4.BusType;
import config.ConfigMap;
import logging3.Logger2;
import logging3.LoggerFactory;
import transport.UartCommunicator;
import value.Value;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LorvirenLightSystem2 extends AbstractLorvirenLightSystem {

  /**
   * Returned as-is by getChannels. The set is unmodifiable, so callers cannot change it.
   */
  private final static Set<ValueId> SUPPORTED_VALUE_IDS = Collections.unmodifiableSet(
      new HashSet<>(Arrays.asList(LIGHT_GROUP_1_BUTTON,
          LIGHT_GROUP_2_BUTTON,
          LIGHT_GROUP_3_BUTTON,
          LIGHT_GROUP_4_BUTTON,
          LIGHT_GROUP_5_BUTTON,
          LIGHT_GROUP_6_BUTTON,
          LIGHT_GROUP_7_BUTTON,
          LIGHT_GROUP_8_BUTTON,
          LIGHT_GROUP_10_BUTTON,
          LIGHT_SYSTEM_MEMORY_1,
          LIGHT_SYSTEM_MEMORY_2,
          LIGHT_SYSTEM_MEMORY_3,
          LIGHT_SYSTEM_MEMORY_4,
          LIGHT_SYSTEM_MAIN_BUTTON)));

  private final Logger2 logger2;
  /**
   * Kept only so getDeviceConfig can report the bus address under "lin".
   */
  private final BusType linDevice;

  public LorvirenLightSystem2(UartCommunicator connection, BusType lin, ConfigMap defaultConfig, ConfigMap myConfig,
                             LoggerFactory loggingFacility, Long updateInterval) {
    // myConfig goes into the parent's config parameter, and defaultConfig is not used in this
    // constructor.
    super(connection, lin, myConfig, loggingFacility);
    super.setPollInterval(updateInterval);
    logger2 = loggingFacility.getLogger(LorvirenLightSystem2.class);
    linDevice = lin;

    // Seeds every channel with index 0, so getValue has a cached entry before anything is written.
    lastValues.put(LIGHT_GROUP_1_BUTTON, Integer.valueOf(0));
    lastValues.put(LIGHT_GROUP_2_BUTTON, Integer.valueOf(0));
    lastValues.put(LIGHT_GROUP_3_BUTTON, Integer.valueOf(0));
    lastValues.put(LIGHT_GROUP_4_BUTTON, Integer.valueOf(0));
    lastValues.put(LIGHT_GROUP_5_BUTTON, Integer.valueOf(0));
    lastValues.put(LIGHT_GROUP_6_BUTTON, Integer.valueOf(0));
    lastValues.put(LIGHT_GROUP_7_BUTTON, Integer.valueOf(0));
    lastValues.put(LIGHT_GROUP_8_BUTTON, Integer.valueOf(0));
    lastValues.put(LIGHT_GROUP_10_BUTTON, Integer.valueOf(0));
    lastValues.put(LIGHT_SYSTEM_MEMORY_1, Integer.valueOf(0));
    lastValues.put(LIGHT_SYSTEM_MEMORY_2, Integer.valueOf(0));
    lastValues.put(LIGHT_SYSTEM_MEMORY_3, Integer.valueOf(0));
    lastValues.put(LIGHT_SYSTEM_MEMORY_4, Integer.valueOf(0));
    lastValues.put(LIGHT_SYSTEM_MAIN_BUTTON, Integer.valueOf(0));
  }

  @Override
  public ConfigMap getDeviceConfig() {

    ConfigMap cfg = new ConfigMap();
    cfg.put("lin", BusType.toNumber(linDevice));
    // Each query gets at most two tries. A try that throws moves on to the next one, and the first
    // success breaks out of the loop.
    final int numRetries = 2;
    for (int i = 0; i < numRetries; i += 1) {
      try {
        // After the first success the version comes from the cache, so retries only matter while
        // it is still unread. If both tries fail, "deviceVersion" is left out of the map.
        int version = getDeviceVersion();
        cfg.put("deviceVersion", version);
      } catch (Throwable thrown) {
        logger2.trace("Error extracting Lorviren light system version.");
        continue;
      }
      break;
    }

    for (int i = 0; i < numRetries; i += 1) {
      try {
        // This always goes to the bus, so both tries can cost a round trip. If both fail,
        // "firmwareVersion" is left out.
        String firmwareVersion = getFirmwareVersion();
        if (firmwareVersion != null) {
          cfg.put("firmwareVersion", firmwareVersion);
        }
      } catch (Throwable thrown) {
        logger2.trace("Error extracting Lorviren light system firmware version.");
        continue;
      }
      break;
    }

    // Only the nine light groups are flagged. The memory slots and the main button get no
    // "contains_" key even though they are in SUPPORTED_VALUE_IDS.
    cfg.put("contains_LIGHT_GROUP_1_BUTTON", Boolean.TRUE);
    cfg.put("contains_LIGHT_GROUP_2_BUTTON", Boolean.TRUE);
    cfg.put("contains_LIGHT_GROUP_3_BUTTON", Boolean.TRUE);
    cfg.put("contains_LIGHT_GROUP_4_BUTTON", Boolean.TRUE);
    cfg.put("contains_LIGHT_GROUP_5_BUTTON", Boolean.TRUE);
    cfg.put("contains_LIGHT_GROUP_6_BUTTON", Boolean.TRUE);
    cfg.put("contains_LIGHT_GROUP_7_BUTTON", Boolean.TRUE);
    cfg.put("contains_LIGHT_GROUP_8_BUTTON", Boolean.TRUE);
    cfg.put("contains_LIGHT_GROUP_10_BUTTON", Boolean.TRUE);

    return cfg;
  }

  /**
   * Once a version has been cached, getDeviceVersion no longer throws, so this returns true
   * without talking to the device.
   */
  @Override
  public boolean isConnected2() {
    final int numRetries = 2;
    for (int i = 0; i < numRetries; ++i) {
      // Getting version will throw in case device is off bus
      try {
        getDeviceVersion();
      } catch (Throwable thrown) {
        continue;
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean writeValue(ValueId valueId, Value<?> intendedValue) {
    // validateValue runs first so that a rejected value is checked before anything is sent.
    validateValue(valueId, intendedValue);
    final ConfigMap cfg = getConfig(valueId);
    // The category's position in the channel config is what gets sent. For example, the category
    // at index 1 makes applyValue send the zero frame.
    final int value = AbstractDevice.categoryIndexOf(intendedValue.asString(), cfg);
    return applyValue(valueId, value);
  }

  @Override
  public Value<?> getValue(ValueId valueId) {
    // Every channel reads the LIGHT_GROUP_1_BUTTON cache entry. Right after construction this is
    // 0, so getValue returns the category at index 0.
    Number tmpIndex = getValue4(valueId);
    final ConfigMap cfg = getConfig(valueId);
    String categoryId = AbstractDevice.categoryIdAt(tmpIndex.intValue(), cfg);
    return new Value<>(categoryId);
  }

  @Override
  public Set<ValueId> getChannels() {
    return SUPPORTED_VALUE_IDS;
  }

  /**
   * Left empty, so the values in lastValues are never refreshed from the device here.
   */
  @Override
  protected void readValues() {
  }
}

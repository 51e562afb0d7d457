/*
 * Holds the write path shared by Alberio fridges: a setter reads the current status, changes bits
 * in the trimmed 8-byte frame, sends it and checks the result through the subclass's readValues.
 * Error codes from status byte 6 are reported as flags into a device store opened as
 * alberio_fridge and returned as message keys. getValue reads the lastValues cache and turns
 * integers into category ids where the value's config is categorical, so the subclass must keep
 * every exposed id filled with the right type.
 */
package app.ralvavia;

import static app.config.ValueConfigs.ValueId.*;

import app.protocol.LinFrame;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.device4.AbstractDevice;
import app.device4.BusType;

import app.devicestore.DeviceStore;
import app.devicestore.DeviceStoreFactory;

import transport.UartCommunicator;

import config.ConfigMap;

import app.config.ValueConfigs;
import app.config.ValueConfigs.DeviceType;
import app.config.ValueConfigs.ValueId;
import app.config.ValueConfigs.ValueType;

import logging3.LoggerFactory;

import value.Value;

import codec.BitUtils;

import mapping.ConditionParser;
import lombok.SneakyThrows;

/**
 * Base for Alberio fridges on a LIN bus: status is requested on frame 0x0C, control frames are
 * sent on 0x0B, and values are cached in lastValues.
 */
public abstract class AlberioFridgeDevice extends AbstractDevice {
  private final DeviceStore store;
  private final UartCommunicator communicator;
  private final BusType busType;

  /**
   * Maps each known error code to a message key. parseError reports all entries and returns null
   * for any code not listed, including 0.
   */
  private static final Map<Integer, String> ERROR_MESSAGES =
      new HashMap<>() {{
        put(1, "dometicFridgeNTC1defective");
        put(2, "dometicFridgeNTC2defective");
        put(3, "alberioFridgeNoConnectionDisplay");
        put(4, "alberioFridgeNoConnectionCibus");
        put(5, "alberioFridgeAcLowVoltage");
        put(6, "alberioFridgeDcNotConnected");
        put(7, "alberioFridgeNoFunctionInGasmode");
        put(8, "alberioFridgeNoFunctionInAcMode");
        put(9, "alberioFridgeNoFunctionInDcMode");
        put(10, "dometicFridgeDoorOpenedLongerThan2Minutes");
        put(11, "alberioFridgeOverVoltage");
        put(12, "alberioFridgeGasValveTestError");
        put(13, "alberioFridgeDynamicValveOnError");
        put(14, "alberioFridgeLowVoltageOnBurningDemandDetected");
        put(50, "alberioFridgeGasBottleEmpty");
        put(51, "alberioFridgeGasLockout");
        put(52, "alberioFridgeGasValveDefective");
        put(53, "alberioFridgeIgnitionElectrodeDefective");
      }};

  AlberioFridgeDevice(final UartCommunicator communicator, final BusType busType, final DeviceType deviceType, final ConfigMap config,
                      final DeviceStoreFactory factory, final LoggerFactory loggerFactory) {
    super(deviceType, config, loggerFactory.getLogger(AlberioFridgeDevice.class));
    this.store = factory.open("alberio_fridge");
    this.communicator = communicator;
    this.busType = busType;
    lastValues.put(FRIDGE_VALUE, 0);
    lastValues.put(FRIDGE_FRAME_HEATER_VALUE, 0);
    lastValues.put(FRIDGE_ACTUAL_SETTING_VALUE, 0);
    lastValues.put(FRIDGE_POWER_MODE, 0);
    lastValues.put(FRIDGE_WORKING, 0);
    lastValues.put(FRIDGE_ERROR_VALUE, "");
  }

  /**
   * The cast assumes lastValues holds an Integer for every listed id; other ids,
   * FRIDGE_ERROR_VALUE among them, throw.
   */
  private Number getNumericValue(final ValueId id) {
    return switch (id) {
      case FRIDGE_VALUE, FRIDGE_POWER_MODE, FRIDGE_FRAME_HEATER_VALUE, FRIDGE_ACTUAL_SETTING_VALUE, FRIDGE_WORKING, FRIDGE_ICEMAKER_VALUE, FRIDGE_FAN_1_VALUE,
          FRIDGE_FAN_2_VALUE, FRIDGE_BUZZER_VALUE, FRIDGE_DOOR_VALUE -> (Integer) lastValues.get(id);

      default -> throw new IllegalArgumentException(getClass().getSimpleName() + ": valueId: " + id + " not supported!");
    };
  }

  private boolean setFrameHeater(final int value) {
    return setBitField(value, 2, 0, FRIDGE_FRAME_HEATER_VALUE);
  }

  private boolean setFridgeValue(final int value) {
    return setBitField(value, 0, 0, FRIDGE_VALUE);
  }

  /**
   * Writes value plus one into the low 4 bits of frame byte 1, which is reply byte 4. Setting 2
   * sends a nibble of 3, which readValues reads back as 2 for the check.
   */
  private boolean setActualSetting(final int value) {
    logger.debug("setting power to: {}", value);
    try {
      byte[] currentFrame = readStatusFrame();
      if (currentFrame != null) {
        currentFrame[1] = (byte) BitUtils.setBits(currentFrame[1], 0, 4, value + 1);
        return sendAndVerify(FRIDGE_ACTUAL_SETTING_VALUE, value, currentFrame);
      }
    } catch (Throwable e) {
      logger.error("Error sending Alberio fridge actual setting ctrl frame!", e);
    }
    return false;
  }

  private boolean setPowerMode(final int value) {
    try {
      byte[] currentFrame = readStatusFrame();
      if (currentFrame != null) {
        // Power mode occupies bits 1 and 2 of frame byte 0, the same field parsePowerMode reads
        // from reply byte 3.
        currentFrame[0] = (byte) BitUtils.setBits(currentFrame[0], 1, 2, value);
        return sendAndVerify(FRIDGE_POWER_MODE, value, currentFrame);
      }
    } catch (Throwable e) {
      logger.error("Error sending Alberio fridge ctrl frame!", e);
    }
    return false;
  }

  String parseError(final byte[] frame) {
    final int error = BitUtils.extractBits(frame[6], 0, 8);

    for (final Map.Entry<Integer, String> e : ERROR_MESSAGES.entrySet()) {
      // Every known code is reported each time, active only for the match, so a flag raised
      // earlier is cleared once the code changes. A byte 6 of 50 raises
      // alberioFridgeGasBottleEmpty and clears the other 17.
      reportFlag(e.getValue(), null, FRIDGE_WORKING, error == e.getKey());
    }

    return ERROR_MESSAGES.get(error);
  }

  @SneakyThrows
  byte[] readStatusFrame() {
    final LinFrame getFrame = new LinFrame(busType, (byte) 0x0C);
    final byte[] response = this.communicator.sendInfoFrame(getFrame);

    final byte[] frame;
    // Only an 11-byte reply is accepted; anything else yields null, which the setters treat as a
    // failed write.
    if (response.length != 11) {
      logger.traceArgs("Alberio response was incorrect. Length: " + response.length + "instead of 11");
      frame = null;
    } else {
      // Reply bytes 3 to 8 become frame bytes 0 to 5 and the last two are zero, so frame index n
      // is reply index n plus 3.
      frame = new byte[] {response[3], response[4], response[5], response[6], response[7], response[8], 0, 0};
    }
    return frame;
  }

  int parseActualSetting(final byte[] f) {
    return BitUtils.extractLowBits(f[4], 4);
  }

  int parseFrameHeater(final byte[] f) {
    return BitUtils.isBitSet(f[5], 0) ? 1 : 0;
  }

  int parseFridgeOn(final byte[] f) {
    return BitUtils.isBitSet(f[3], 0) ? 1 : 0;
  }

  int parsePowerMode(final byte[] f) {
    return BitUtils.extractBits(f[3], 1, 2);
  }

  public void reportFlag(String flagName, List<String> args, ValueId valueId, boolean active) {
    if (this.store != null) {
      reportError(flagName, args, valueId, active, this.store);
    }
  }

  /**
   * Sets one bit of the chosen frame byte from value, then hands off to sendAndVerify. Any
   * exception or a null status frame gives false.
   */
  boolean setBitField(final int value, final int byteIndex, final int bitOffset, final ValueId valueId) {
    try {
      byte[] currentFrame = readStatusFrame();
      if (currentFrame != null) {
        currentFrame[byteIndex] = (byte) BitUtils.setBits(currentFrame[byteIndex], bitOffset, 1, value);
        return sendAndVerify(valueId, value, currentFrame);
      }
    } catch (Throwable e) {
      logger.error("Error sending Alberio fridge ctrl frame!", e);
    }
    return false;
  }

  @Override
  public void initialize() {
    super.initialize();
    try {
      // Any flush failure is rethrown unchecked, so initialize fails with it.
      this.store.flush();
    } catch (Throwable t) {
      throw new RuntimeException(t);
    }
  }

  /**
   * Ids not listed throw IllegalArgumentException. AlberioAbsorptionFridgeR10 handles its extra
   * channels itself before falling back here.
   */
  boolean setValue(final ValueId valueId, final Number value) {
    int intValue = value.intValue();
    return switch (valueId) {
      case FRIDGE_VALUE -> setFridgeValue(intValue);
      case FRIDGE_POWER_MODE -> setPowerMode(intValue);
      case FRIDGE_FRAME_HEATER_VALUE -> setFrameHeater(intValue);
      case FRIDGE_ACTUAL_SETTING_VALUE -> setActualSetting(intValue);
      default -> throw new IllegalArgumentException(getClass().getSimpleName() + ": valueId: " + valueId + " not supported!");
    };
  }

  protected boolean sendAndVerify(final ValueId valueId, final int value, final byte[] frame) {
    final long waitInterval = 2000L;
    final int totalRetries = 3;
    logger.debug("setting {} to `{}` with wait interval {} and total retries {}", valueId, value, waitInterval, totalRetries);

    // Up to three tries, each sending the same frame, waiting 1000 ms, refreshing lastValues
    // through readValues and comparing. A miss waits another 2000 ms, so a failing write takes
    // about 9 s plus bus time.
    for (int i = 0; i < totalRetries; i++) {
      try {
        final LinFrame ctrl = new LinFrame(busType, (byte) 0x0B, frame);
        this.communicator.sendControlFrame(ctrl);
        Thread.sleep(waitInterval / 2);
        readValues();

        if (ConditionParser.getIntOrZero(valueId, lastValues) == value) {
          logger.debug("successfully set {} to {}", valueId, value);
          return true;
        }

        Thread.sleep(waitInterval);
      } catch (Throwable e) {
        // An exception ends that try early, skipping the remaining waits.
        logger.warn("Error setting new {} value in retry {}", getDeviceType(), i, e);
      }
    }

    logger.info("failed to set value of {}", valueId);
    return false;
  }

  @Override
  public Value<?> getValue(final ValueId valueId) {
    try {
      checkValueId(valueId);

      // The error channel holds a String and skips the numeric and category conversion.
      if (valueId == FRIDGE_ERROR_VALUE) {
        return new Value<>((String) lastValues.get(valueId));
      } else {
        final Number value = getNumericValue(valueId);
        final ConfigMap config = getConfig(valueId);
        if (ValueConfigs.getValueType(config) == ValueType.CATEGORICAL) {
          // Categorical values are stored as indexes and returned as the category id at that
          // index.
          final String strValue = categoryIdAt(value.intValue(), config);
          return new Value<>(strValue);
        } else {
          return new Value<>(getNumericValue(valueId));
        }
      }
    } catch (Throwable t) {
      // Every failure, including an unsupported id, surfaces as a RuntimeException naming the id.
      throw new RuntimeException("Exception while getting " + valueId + "!", t);
    }
  }
}

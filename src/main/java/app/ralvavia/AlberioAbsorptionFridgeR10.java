/*
 * Drives the Alberio R10 absorption fridge over LIN on top of AlberioFridgeDevice. Polling in
 * readValues reads the 11-byte status reply, fills the cached values and counts failures to mark
 * the fridge as not working. Writes first check the manual-mode bit, then either change a bit in
 * status byte 5 here or defer to the base setters, and both paths verify through readValues. The
 * device version comes from a separate diagnostic exchange and is cached after the first success;
 * getDeviceConfig and isConnected2 both depend on it.
 */
package app.ralvavia;

import static app.config.ValueConfigs.ValueId.*;

import app.protocol.LinFrame;

import com.misarex.lib.mach.devices.error.DeviceException;
import com.misarex.lib.mach.devices.error.DeviceTimedoutException;
import com.misarex.lib.mach.devices.error.MalformedMessageException;
import com.misarex.lib.mach.devices.error.RequestFailedException;
import com.misarex.lib.mach.devices.error.UartCommunicatorBlockedException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import app.device4.BusType;

import codec.BitUtils;

import config.ConfigMap;

import app.config.ValueConfigs;
import app.config.ValueConfigs.DeviceType;
import app.config.ValueConfigs.ValueId;
import app.config.ValueConfigs.ValueType;

import app.devicestore.DeviceStoreFactory;

import transport.UartCommunicator;

import logging3.LoggerFactory;

import value.Value;

import notification.NotificationType;

import lombok.SneakyThrows;

public class AlberioAbsorptionFridgeR10 extends AlberioFridgeDevice {

  private static final Set<ValueId> SUPPORTED_VALUES = Collections.unmodifiableSet(
      new HashSet<>(
          Arrays.asList(FRIDGE_VALUE, FRIDGE_POWER_MODE, FRIDGE_FRAME_HEATER_VALUE, FRIDGE_ACTUAL_SETTING_VALUE, FRIDGE_ICEMAKER_VALUE, FRIDGE_FAN_1_VALUE,
              FRIDGE_FAN_2_VALUE, FRIDGE_BUZZER_VALUE, FRIDGE_DOOR_VALUE, FRIDGE_WORKING, FRIDGE_ERROR_VALUE)));

  /**
   * Consecutive poll failures of the request, timeout and malformed kinds; reset by any poll whose
   * checksum passes.
   */
  private int errorCount = 0;
  /**
   * Null until a diagnostic exchange succeeds, then reused for the object's lifetime.
   */
  private Integer deviceVersion = null;

  private final boolean available = true;
  private final UartCommunicator communicator;
  private final BusType busType;

  public AlberioAbsorptionFridgeR10(final UartCommunicator communicator, final BusType busType, final ConfigMap config, final DeviceStoreFactory factory,
                                    final LoggerFactory loggerFactory,
                                    final Long pollFreqDurationMillis) {
    super(communicator, busType, DeviceType.ALBERIO_ABSORPTION_REFRIGERATOR_R10, config, factory, loggerFactory);
    setPollInterval(pollFreqDurationMillis);
    this.communicator = communicator;
    this.busType = busType;
    // Each channel starts at 0, and the error at an empty string, so getValue's Integer and String
    // casts see a value before the first poll. The base constructor sets only some of these.
    this.lastValues.put(FRIDGE_VALUE, 0);
    this.lastValues.put(FRIDGE_POWER_MODE, 0);
    this.lastValues.put(FRIDGE_FRAME_HEATER_VALUE, 0);
    this.lastValues.put(FRIDGE_ACTUAL_SETTING_VALUE, 0);
    this.lastValues.put(FRIDGE_ICEMAKER_VALUE, 0);
    this.lastValues.put(FRIDGE_FAN_1_VALUE, 0);
    this.lastValues.put(FRIDGE_FAN_2_VALUE, 0);
    this.lastValues.put(FRIDGE_BUZZER_VALUE, 0);
    this.lastValues.put(FRIDGE_DOOR_VALUE, 0);
    this.lastValues.put(FRIDGE_WORKING, 0);
    this.lastValues.put(FRIDGE_ERROR_VALUE, "");
  }

  private byte[] diagnosticRequestFrame() {
    return new byte[] {0x0B, 0x06, (byte) 0xB2, 0x00, 0x34, 0x12, 0x00, 0x00};
  }

  /**
   * Parse helpers index the full 11-byte status reply, unlike the 8-byte frame readStatusFrame
   * returns.
   */
  private int parseBuzzer(final byte[] f) {
    return BitUtils.isBitSet(f[5], 3) ? 1 : 0;
  }

  @SneakyThrows
  private byte[] exchangeDiagnostic(final byte[] frame) {
    // The diagnostic request goes out as a control frame on 0x3C and its reply is read with an
    // info frame on 0x3D.
    final LinFrame ctrl = new LinFrame(busType, (byte) 0x3C, frame);
    this.communicator.sendControlFrame(ctrl);

    final LinFrame getFrame = new LinFrame(busType, (byte) 0x3D);
    return this.communicator.sendInfoFrame(getFrame);
  }

  private int parseDoor(final byte[] f) {
    return BitUtils.isBitSet(f[7], 4) ? 1 : 0;
  }

  private int parseFan1(final byte[] f) {
    return BitUtils.isBitSet(f[5], 1) ? 1 : 0;
  }

  private int parseFan2(final byte[] f) {
    return BitUtils.isBitSet(f[5], 2) ? 1 : 0;
  }

  private int parseIcemaker(final byte[] f) {
    return BitUtils.isBitSet(f[5], 4) ? 1 : 0;
  }

  /**
   * Capability bits 0 to 3 of reply byte 8 say whether fan 1, fan 2, the frame heater and the
   * icemaker are fitted.
   */
  private boolean hasFan1(final byte[] frame) {
    return BitUtils.isBitSet(frame[8], 0);
  }

  private boolean hasFan2(final byte[] frame) {
    return BitUtils.isBitSet(frame[8], 1);
  }

  private boolean hasFrameHeater(final byte[] frame) {
    return BitUtils.isBitSet(frame[8], 2);
  }

  private boolean hasIcemaker(final byte[] frame) {
    return BitUtils.isBitSet(frame[8], 3);
  }

  private boolean isManualMode(final byte[] f) {
    return BitUtils.isBitSet(f[7], 3);
  }

  // Diagnostic response = { ?, ?, ?, ?, 0x06, 0xF2, 0x34, 0x12, 0x00, 0x00, <?> }
  private boolean isDiagnosticResponse(final byte[] response) {
    return response[4] == 0x06 && response[5] == (byte) 0xF2 && response[6] == 0x34 && response[7] == 0x12 && response[8] == 0x00
        && response[9] == 0x00;
  }

  /**
   * Byte index 2 of the trimmed frame is reply byte 5, so each setter writes the same bit its
   * parse helper reads, such as bit 3 for the buzzer.
   */
  private boolean setBuzzer(final int value) {
    return setBitField(value, 2, 3, FRIDGE_BUZZER_VALUE);
  }

  private boolean setFan1(final int value) {
    return setBitField(value, 2, 1, FRIDGE_FAN_1_VALUE);
  }

  private boolean setFan2(final int value) {
    return setBitField(value, 2, 2, FRIDGE_FAN_2_VALUE);
  }

  private boolean setIcemaker(final int value) {
    return setBitField(value, 2, 4, FRIDGE_ICEMAKER_VALUE);
  }

  @Override
  public ConfigMap getDeviceConfig() {
    final ConfigMap config = new ConfigMap();
    config.put("lin", BusType.toNumber(busType));
    int attempt = 0;

    // Two attempts at most; if both fail, the config simply lacks deviceVersion.
    while (attempt < 2) {
      try {
        config.put("deviceVersion", readDeviceVersion());
        break;
      } catch (Throwable e) {
        logger.trace("Error extracting Alberio fridge version.");
        attempt += 1;
      }
    }

    try {
      final LinFrame getFrame = new LinFrame(busType, (byte) 0x0C);
      final byte[] response = this.communicator.sendInfoFrame(getFrame);
      // The capability flags are added only when the reply's checksum passes. Otherwise, or on an
      // exception, the config holds only lin and possibly deviceVersion.
      if (BitUtils.verifyChecksum(response, true)) {
        config.put("contains_FRIDGE_FRAME_HEATER_VALUE", hasFrameHeater(response));
        config.put("contains_FRIDGE_ICEMAKER_VALUE", hasIcemaker(response));
        config.put("contains_FRIDGE_FAN_1_VALUE", hasFan1(response));
        config.put("contains_FRIDGE_FAN_2_VALUE", hasFan2(response));
      }
    } catch (Throwable e) {
      logger.error("Error sending info frame to Alberio fridge.", e);
    }

    return config;
  }

  @Override
  public boolean isConnected2() {
    // Connected means a checksum-valid status reply and a readable device version within two
    // attempts. An exception from either step is swallowed and the next attempt starts.
    for (int attempt = 0; attempt < 2; attempt++) {
      try {
        final LinFrame getFrame = new LinFrame(busType, (byte) 0x0C);
        final byte[] response = this.communicator.sendInfoFrame(getFrame);
        if (BitUtils.verifyChecksum(response, true)) {
          readDeviceVersion();
          return true;
        }
      } catch (Throwable ignored) {
      }
    }

    return false;
  }

  @Override
  public boolean writeValue(ValueId valueId, Value<?> value) {
    logger.debug("setting `{}` to: {}", valueId, value);
    validateValue(valueId, value);

    try {
      final LinFrame getFrame = new LinFrame(busType, (byte) 0x0C);
      final byte[] response = this.communicator.sendInfoFrame(getFrame);
      // If this status read fails, the error is logged and the write goes ahead without the
      // manual-mode check.
      if (isManualMode(response)) {
        emitEvent("alberioFridgeInManualMode", null, valueId, NotificationType.NOTIFICATION_TYPE_DEVICE_RESPONSE);
        return false;
      }
    } catch (Throwable e) {
      logger.error("Error retrieving Alberio fridge current state.", e);
    }

    final ConfigMap config = getConfig(valueId);

    final int numValue;
    // Categorical values are written as their index in the configured category list, numeric ones
    // as their integer part.
    if (ValueConfigs.getValueType(config) == ValueType.CATEGORICAL) {
      Number catIdx = categoryIndexOf(value.asString(), config);
      numValue = catIdx.intValue();
    } else {
      numValue = value.getNumber().intValue();
    }

    return switch (valueId) {
      case FRIDGE_ICEMAKER_VALUE -> setIcemaker(numValue);
      case FRIDGE_FAN_1_VALUE -> setFan1(numValue);
      case FRIDGE_FAN_2_VALUE -> setFan2(numValue);
      case FRIDGE_BUZZER_VALUE -> setBuzzer(numValue);
      // Other ids go to the base setValue, which throws IllegalArgumentException for ids outside
      // its list.
      default -> super.setValue(valueId, numValue);
    };
  }

  @SneakyThrows
  public int readDeviceVersion() {
    // The cached version short-circuits the exchange, so only the first successful call touches
    // the bus.
    if (deviceVersion != null) {
      return deviceVersion;
    }

    final byte[] diagnostic = diagnosticRequestFrame();
    byte[] response = null;

    try {
      response = exchangeDiagnostic(diagnostic);
    } catch (Exception e) {
      logger.debug("Error getting diagnostic response from Alberio absorption fridge. Error {}", e);
    }

    // A failed exchange and an unexpected reply both end in DeviceException, which callers here
    // catch as Throwable.
    if (response == null || !isDiagnosticResponse(response)) {
      throw new DeviceException("Wrong response from Alberio absorption fridge diagnostic frame!");
    }

    deviceVersion = response[10] & 0xFF;
    return deviceVersion;
  }

  @Override
  public Set<ValueId> getChannels() {
    return SUPPORTED_VALUES;
  }

  @Override
  protected void readValues() {
    try {
      // readStatusFrame performs its own 0x0C read, so each poll reads the status twice: once to
      // build the frame sent back on 0x0B and once to parse.
      final byte[] request = readStatusFrame();
      this.communicator.sendControlFrame(new LinFrame(busType, (byte) 0x0B, request));

      final LinFrame getFrame = new LinFrame(busType, (byte) 0x0C);
      final byte[] response = this.communicator.sendInfoFrame(getFrame);
      // A reply with a bad checksum changes nothing, neither the values nor errorCount.
      if (BitUtils.verifyChecksum(response, true)) {
        final HashMap<ValueId, Integer> values = new HashMap<>();
        values.put(FRIDGE_WORKING, 1);

        final int fridgeValue = parseFridgeOn(response);
        values.put(FRIDGE_VALUE, fridgeValue);
        final int powerMode = parsePowerMode(response);
        values.put(FRIDGE_POWER_MODE, powerMode);
        final int frameHeater = parseFrameHeater(response);
        values.put(FRIDGE_FRAME_HEATER_VALUE, frameHeater);
        // The device counts settings from 1: a raw nibble of 3 is stored as 2, and
        // setActualSetting adds the 1 back when writing.
        final int actualSetting = parseActualSetting(response) - 1;
        values.put(FRIDGE_ACTUAL_SETTING_VALUE, actualSetting);
        final int fan1 = parseFan1(response);
        values.put(FRIDGE_FAN_1_VALUE, fan1);
        final int fan2 = parseFan2(response);
        values.put(FRIDGE_FAN_2_VALUE, fan2);
        final int icemaker = parseIcemaker(response);
        values.put(FRIDGE_ICEMAKER_VALUE, icemaker);
        final int buzzer = parseBuzzer(response);
        values.put(FRIDGE_BUZZER_VALUE, buzzer);
        final int door = parseDoor(response);
        values.put(FRIDGE_DOOR_VALUE, door);
        updateIntegers(values);

        // parseError also updates every error flag in the store. An unlisted code gives null,
        // which clears the error string.
        final String error = parseError(response);

        if (error != null) {
          updateString(error, FRIDGE_ERROR_VALUE);
        } else {
          updateString("", FRIDGE_ERROR_VALUE);
        }

        errorCount = 0;
      }
    } catch (RequestFailedException | DeviceTimedoutException | MalformedMessageException e) {
      errorCount++;
      // The fifth failure in a row sets FRIDGE_WORKING to 0; four failures leave it unchanged.
      if (errorCount >= 5) {
        updateInteger(0, FRIDGE_WORKING);
      }
    } catch (UartCommunicatorBlockedException ignored) {
      logger.errorArgs("Cannot poll Alberio fridge values, because UART is blocked.");
    } catch (Throwable e) {
      logger.error("Error while polling values of Alberio fridge.", e);
    }
  }
}

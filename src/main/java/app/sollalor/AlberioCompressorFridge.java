/*
 * Controls a compressor fridge over a LIN bus through a UartCommunicator, exposing its state as
 * ValueId channels kept in lastValues. readValues reads the status response, echoes it back as a
 * control frame, reads it again and decodes bit fields into lastValues; repeated transport
 * failures mark the device not working. Writes patch one field of the status repacked by
 * readStatusFrame, and writeAndVerify resends it and re-polls until the decoded value matches.
 * readVersion caches the version from a diagnostic exchange for isConnected2 and getDeviceConfig.
 * The store opened in the constructor receives error states and is flushed in initialize.
 */
package app.sollalor;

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
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.device4.AbstractDevice;
import app.device4.BusType;
import app.config.ValueConfigs;
import app.config.ValueConfigs.DeviceType;
import app.config.ValueConfigs.ValueId;
import app.config.ValueConfigs.ValueType;
import codec.BitUtils;
import config.ConfigMap;
import app.devicestore.DeviceStore;
import app.devicestore.DeviceStoreFactory;
import logging3.LoggerFactory;
import lombok.SneakyThrows;
import mapping.ConditionParser;
import transport.UartCommunicator;
import value.Value;

import static app.config.ValueConfigs.ValueId.FRIDGE_ACTUAL_SETTING_VALUE;
import static app.config.ValueConfigs.ValueId.FRIDGE_COMPRESSOR_VALUE;
import static app.config.ValueConfigs.ValueId.FRIDGE_CONDENSER_FAN_VALUE;
import static app.config.ValueConfigs.ValueId.FRIDGE_ERROR_VALUE;
import static app.config.ValueConfigs.ValueId.FRIDGE_POWER_MODE;
import static app.config.ValueConfigs.ValueId.FRIDGE_TYPE;
import static app.config.ValueConfigs.ValueId.FRIDGE_USER_MODE;
import static app.config.ValueConfigs.ValueId.FRIDGE_VALUE;
import static app.config.ValueConfigs.ValueId.FRIDGE_WORKING;

public class AlberioCompressorFridge extends AbstractDevice {

  // LIN frame ids
  private static final byte CMD_CONTROL_ID = 11;
  private static final byte RESPONSE_STATUS_ID = 12;
  private static final byte CMD_DIAGNOSTIC_ID = 60;
  private static final byte RESPONSE_DIAGNOSTIC_ID = 61;

  /**
   * Returned as is by getChannels; because it is unmodifiable, callers cannot change the device's
   * channel set.
   */
  private static final Set<ValueId> supportedValueIds = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
      FRIDGE_VALUE,
      FRIDGE_POWER_MODE,
      FRIDGE_USER_MODE,
      FRIDGE_ACTUAL_SETTING_VALUE,
      FRIDGE_COMPRESSOR_VALUE,
      FRIDGE_CONDENSER_FAN_VALUE,
      FRIDGE_TYPE,
      FRIDGE_ERROR_VALUE,
      FRIDGE_WORKING
  )));

  /**
   * Keys are the error codes parseErrorMessage extracts from the status frame, and every entry is
   * reported as an error state on each decoded poll.
   */
  private static final Map<Integer, String> errorMessages = new HashMap<Integer, String>() {
    {
      put(1, "dometicFridgeNTC1defective");
      put(2, "dometicFridgeNTC2defective");
      put(3, "alberioFridgeNoConnectionDisplay");
      put(4, "alberioFridgeNoConnectionCibus");
      put(10, "dometicFridgeDoorOpenedLongerThen2Minutes");
      put(11, "alberioFridgeOverOrUnderVoltage");
      put(14, "dometicFridgeEvaporatorFan2Defective");
      put(17, "alberioFridgeDefrostHeaterFaultLowCurrent");
      put(18, "alberioFridgeDefrostHeaterFaultHighCurrent");
      put(19, "alberioFridgeBatteryVoltageInputLow");
      put(26, "alberioFridgeAmbientSensorDefective");
      put(32, "alberioFridgeFanOverCurrent");
      put(33, "alberioFridgeCompressorNotStarted");
      put(34, "alberioFridgeCompressorOverloaded");
      put(35, "alberioFridgeControllerOverTemperature");
    }
  };

  private final UartCommunicator transport;
  private final BusType link;

  /**
   * Set only on a valid diagnostic response, so a failed read is retried on the next call instead
   * of being cached.
   */
  private Integer cachedVersion = null;

  // consecutive failed polls
  private int failureCount = 0;

  private final DeviceStore storage;

  public AlberioCompressorFridge(final UartCommunicator transport, final BusType bus,
      final ConfigMap deviceConfig, DeviceStoreFactory storeFactory, LoggerFactory log,
      final Long defaultPollInterval) {
    super(DeviceType.ALBERIO_COMPRESSOR_REFRIGERATOR_TCL10, deviceConfig, log.getLogger(AlberioCompressorFridge.class));
    this.storage = storeFactory.open("alberio_fridge_tcl10");
    this.transport = transport;
    this.link = bus;

    // set poll interval
    super.setPollInterval(defaultPollInterval);

    // Seeds every channel so getValue finds an Integer or a String of the expected kind before the
    // first successful poll.
    lastValues.put(ValueId.FRIDGE_VALUE, 0);
    lastValues.put(FRIDGE_POWER_MODE, 0);
    lastValues.put(FRIDGE_USER_MODE, 0);
    lastValues.put(FRIDGE_ACTUAL_SETTING_VALUE, 0);
    lastValues.put(ValueId.FRIDGE_WORKING, 0);
    lastValues.put(ValueId.FRIDGE_COMPRESSOR_VALUE, 0);
    lastValues.put(ValueId.FRIDGE_CONDENSER_FAN_VALUE, 0);
    lastValues.put(ValueId.FRIDGE_ERROR_VALUE, "");
    lastValues.put(ValueId.FRIDGE_TYPE, "");
  }

  private String parseErrorMessage(byte frameByte8) {
    // The id here is the error code; 0, or any code missing from the map, makes the method return
    // null.
    int id = BitUtils.extractBits(frameByte8, 0, 7);
    for (Map.Entry<Integer, String> entry : errorMessages.entrySet()) {
      // Every known code is reported on each call, with the flag true only for the code equal to
      // id; with id 33, only the 33 entry gets true.
      reportWorkingState(entry.getValue(), null, FRIDGE_WORKING, id == entry.getKey());
    }
    return errorMessages.get(id);
  }

  private byte[] readStatusFrame() throws DeviceTimedoutException, MalformedMessageException, RequestFailedException, UartCommunicatorBlockedException {
    final LinFrame f = new LinFrame(link, RESPONSE_STATUS_ID);
    byte[] r = transport.sendInfoFrame(f);

    final byte[] result;
    // Only an 11-byte response is accepted; anything else returns null, which the setters treat as
    // a failed write.
    if (r.length != 11) {
      result = null;
      logger.warn("Alberio response was incorrect. Length: {} instead of 11", r.length);
    } else {
      // Builds the 8-byte control payload by copying response bytes 3, 4 and 10 into payload bytes
      // 0, 1 and 7. A setter that patches payload byte 0, 1 or 7 therefore edits the same field
      // that readValues decodes from response byte 3, 4 or 10.
      result = new byte[]{
          r[3], r[4], (byte) 0xFF, 0, 0, 0, 0, r[10]
      };
    }
    return result;
  }

  private byte[] diagnosticFrame() {
    // Returns a new array on each call, so the caller may change it without affecting later
    // requests.
    return new byte[]{2, 6, -78, 0, 52, 18, 1, 12};
  }

  private int getTemperatureSetting(byte frameByte) {
    return BitUtils.extractLowBits(frameByte, 4);
  }

  private boolean isCompressorOn(byte frameByte2) {
    return BitUtils.isBitSet(frameByte2, 6);
  }

  private boolean isCondenserFanOn(byte frameByte4) {
    return BitUtils.isBitSet(frameByte4, 1);
  }

  private byte[] requestDiagnostic(byte[] payload) throws DeviceTimedoutException, MalformedMessageException, RequestFailedException, UartCommunicatorBlockedException {
    final LinFrame f = new LinFrame(link, CMD_DIAGNOSTIC_ID, payload);
    transport.sendControlFrame(f);
    final LinFrame response = new LinFrame(link, RESPONSE_DIAGNOSTIC_ID);
    // The request goes out as a control frame on the diagnostic command id; the reply is then read
    // with an info request on the response id and returned raw.
    return transport.sendInfoFrame(response);
  }

  private boolean isFridgeOn(byte frameByte8) {
    return BitUtils.isBitSet(frameByte8, 7);
  }

  private String getFridgeType(byte frameByte) {
    String result;
    if (BitUtils.isBitSet(frameByte, 0)) {
      result = "compressor";
    } else {
      result = "abs";
    }
    return result;
  }

  private int getPowerMode(byte frameByte3) {
    return BitUtils.extractBits(frameByte3, 1, 2);
  }

  private int getUserMode(byte frameByte3) {
    return BitUtils.extractBits(frameByte3, 3, 2);
  }

  private void reportWorkingState(final String stateName, final List<String> cleared,
      final ValueId valueId, boolean isWorking) {
    // The null check skips reporting when the factory returned no store.
    if (storage != null) {
      reportError(stateName, cleared, valueId, isWorking, storage);
    }
  }

  private boolean isDiagnosticValid(byte[] response) {
    // Expects at least 10 bytes and compares bytes 4 to 9 against fixed values; a shorter array
    // throws instead of returning false.
    return (response[4] == 0x06) && (response[5] == -14) && (response[6] == 52)
        && (response[7] == 18) && (response[8] == 1) && (response[9] == 12);
  }

  private boolean setFridgeValue(int value) {

    try {
      byte[] frame = readStatusFrame();
      if (frame != null) {
        // setBits writes into payload byte 7, copied from response byte 10, where readValues tests
        // bit 7 for the on state.
        frame[7] = (byte) BitUtils.setBits(frame[7], 7, 1, value);
        return writeAndVerify(FRIDGE_VALUE, value, frame);
      }
    } catch (Throwable e) {
      logger.error("Error sending Alberio fridge ctrl frame!", e);
    }
    return false;
  }

  private boolean setActualSetting(int value) {
    logger.debug("setting power to: {}", value);
    try {
      byte[] frame = readStatusFrame();
      if (frame != null) {
        // Stored as value + 1 because readValues subtracts 1 after extracting the low four bits;
        // setting 2 writes 3, which reads back as 2.
        frame[1] = (byte) BitUtils.setBits(frame[1], 0, 4, value + 1);
        return writeAndVerify(FRIDGE_ACTUAL_SETTING_VALUE, value, frame);
      }
    } catch (Throwable e) {
      logger.error("Error sending Alberio fridge actual setting ctrl frame!", e);
    }
    return false;
  }

  private boolean setUserMode(int value) {
    Integer val;
    logger.debug("setting power to: {}", value);
    try {
      byte[] frame = readStatusFrame();
      if (frame != null) {
        // Inverse of the decoding in readValues, which reads raw 2 and 3 back as 1 and 2 and raw 0
        // as 0. Setting 1 therefore writes 2 and compares equal after the re-poll; any value other
        // than 1 or 2 writes 0.
        if (value == 1) {
          val = 0x02;
        } else if (value == 2) {
          val = 0x03;
        } else {
          val = 0x00;
        }
        frame[0] = (byte) BitUtils.setBits(frame[0], 3, 2, val);
        return writeAndVerify(FRIDGE_USER_MODE, value, frame);
      }
    } catch (Throwable e) {
      logger.error("Error sending Alberio fridge actual setting ctrl frame!", e);
    }
    return false;
  }

  /**
   * Returns true only after a re-poll shows the target value in lastValues; the same frame is
   * resent on each of up to three tries.
   */
  private boolean writeAndVerify(ValueId valueId, int value, final byte[] frame) {

    final long sendInterval = 2000L;
    final int tryCount = 3;

    logger.debug("setting {} to `{}` with wait interval {} and total retries {}",
        valueId, value, sendInterval, tryCount);

    boolean success = false;
    int tries;
    for (tries = 0; tries < tryCount; tries++) {
      try {
        LinFrame f = new LinFrame(link, CMD_CONTROL_ID, frame);
        transport.sendControlFrame(f);
        // Waits a second for the fridge to apply the frame before readValues re-polls; a mismatch
        // waits another two seconds, so three mismatching tries take at least nine seconds.
        Thread.sleep(1000);
        // readValues handles its own errors, so after a failed poll the check below compares
        // against the previous lastValues entry.
        readValues();
        // Check actual result
        int actualValue = ConditionParser.getIntOrZero(valueId, lastValues);
        if (actualValue == value) {
          success = true;
          logger.debug("successfully set {} to {}", valueId, value);
          break;
        }
        Thread.sleep(sendInterval);
      } catch (Throwable e) {
        // An exception, including an interrupted sleep, ends only that try; the loop continues to
        // the next one.
        logger.warn("Error setting new {} value in retry {}", getDeviceType(), tries, e);
      }
    }

    if (!success) {
      logger.errorArgs("failed to set value of {}", valueId);
    }

    return success;
  }

  @Override
  public ConfigMap getDeviceConfig() {
    ConfigMap dev = new ConfigMap();
    dev.put("lin", BusType.toNumber(link));
    // Two attempts at the version; if both fail, the map holds only the bus number.
    for (int i = 0;
        i < 2; i++) {
      try {
        dev.put("deviceVersion", readVersion());
        break;
      } catch (Throwable e) {
        logger.errorArgs("Error extracting Alberio fridge version.");
      }
    }
    return dev;
  }

  @Override
  public boolean isConnected2() {
    for (int i = 0; i < 2; i++) {
      try {
        LinFrame f = new LinFrame(link, RESPONSE_STATUS_ID);
        // A status reply with a valid checksum counts only if readVersion also succeeds; once the
        // version is cached, later checks depend on the checksum alone.
        if (BitUtils.verifyChecksum(transport.sendInfoFrame(f), true)) {
          readVersion();
          return true;
        }
      } catch (Throwable e) {
        // ignored, next attempt follows
      }
    }
    return false;
  }

  /**
   * SneakyThrows lets the checked DeviceException escape although the method declares none;
   * isConnected2 and getDeviceConfig absorb it by catching Throwable.
   */
  @SneakyThrows
  public int readVersion() {
    if (cachedVersion != null) return cachedVersion;

    byte[] frame = diagnosticFrame();
    byte[] response = null;
    try {
      response = requestDiagnostic(frame);
    } catch (Exception e) {
      logger.debug("Error getting diagnostic response from Alberio compressor fridge. Error {}", e);
    }

    // Transport errors were only logged above, so they surface here as the same DeviceException as
    // a malformed reply.
    if (response == null || !isDiagnosticValid(response)) {
      throw new DeviceException("Wrong response from Alberio compressor fridge diagnostic frame!");
    }

    // Masked to read the byte as unsigned; a byte of -2 gives version 254.
    cachedVersion = response[10] & 0xFF;
    return cachedVersion;
  }

  @Override
  public void initialize() {
    super.initialize();
    try {
      // A flush failure aborts initialization as an unchecked exception, after super.initialize
      // has already run.
      storage.flush();
    } catch (Throwable e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean writeValue(ValueId valueId, Value<?> value) {
    logger.debug("setting `{}` to: {}", valueId, value);
    validateValue(valueId, value);
    final ConfigMap valueConfig = getConfig(valueId);
    final int val;

    // Categorical values are converted to the index of their category string; other values are
    // used as integers.
    if (ValueConfigs.getValueType(valueConfig) == ValueType.CATEGORICAL) {
      val = categoryIndexOf(value.asString(), valueConfig);
    } else {
      val = value.asInteger();
    }

    // Only these three channels are writable; any other id throws.
    switch (valueId) {
      case FRIDGE_VALUE:
        return setFridgeValue(val);
      case FRIDGE_USER_MODE:
        return setUserMode(val);
      case FRIDGE_ACTUAL_SETTING_VALUE:
        return setActualSetting(val);
      default:
        throw new IllegalArgumentException(getClass().getSimpleName() + ": valueId: " + valueId + " not supported!");
    }
  }

  @Override
  public Value<?> getValue(ValueId valueId) {
    try {

      checkValueId(valueId);
      Value<?> result;
      switch (valueId) {
        case FRIDGE_TYPE:
        case FRIDGE_ERROR_VALUE:
          // String channels return the stored text, while the integer channels below return their
          // category id instead of the number.
          result = new Value<String>((String) lastValues.get(valueId));
          break;
        case FRIDGE_VALUE:
        case FRIDGE_POWER_MODE:
        case FRIDGE_USER_MODE:
        case FRIDGE_ACTUAL_SETTING_VALUE:
        case FRIDGE_WORKING:
        case FRIDGE_COMPRESSOR_VALUE:
        case FRIDGE_CONDENSER_FAN_VALUE:
          final ConfigMap cfg = getConfig(valueId);
          String id = categoryIdAt((Integer) lastValues.get(valueId), cfg);
          return new Value<String>(id);
        default:
          throw new IllegalArgumentException(getClass().getSimpleName() + ": valueId: " + valueId + " not supported!");
      }
      return result;
    } catch (Throwable e) {
      // Every failure, including an unsupported id, is rethrown as a RuntimeException naming the
      // valueId.
      throw new RuntimeException("Exception while getting " + valueId + "!", e);
    }
  }

  @Override
  public Set<ValueId> getChannels() {
    return supportedValueIds;
  }

  @Override
  protected void readValues() {
    final byte[] frame;

    try {
      byte[] data = readStatusFrame();
      // The current status, repacked by readStatusFrame, is sent back as a control frame before
      // the status read that gets decoded.
      transport.sendControlFrame(new LinFrame(link, CMD_CONTROL_ID, data));

      LinFrame f = new LinFrame(link, RESPONSE_STATUS_ID);
      frame = transport.sendInfoFrame(f);
      // A bad checksum leaves lastValues and failureCount unchanged, so it neither counts as a
      // failure nor resets the count.
      if (BitUtils.verifyChecksum(frame, true)) {
        Map<ValueId, Integer> result = new HashMap<>();

        // Every valid poll marks the device working again, undoing a 0 set after failures.
        result.put(FRIDGE_WORKING, 1);
        boolean fridgeVal = isFridgeOn(frame[10]);
        result.put(ValueId.FRIDGE_VALUE, fridgeVal ? 1 : 0);
        int powerMode = getPowerMode(frame[3]);
        result.put(FRIDGE_POWER_MODE, powerMode);
        int userMode = getUserMode(frame[3]);
        // Raw 0 and 1 both decode to 0, raw 2 to 1 and raw 3 to 2.
        if (userMode > 0) {
          userMode = userMode - 1;
        }
        result.put(FRIDGE_USER_MODE, userMode);
        // A raw low nibble of 1 decodes to 0; raw 0 would give -1.
        int actualSettingValue = getTemperatureSetting(frame[4]) - 1;
        result.put(FRIDGE_ACTUAL_SETTING_VALUE, actualSettingValue);
        boolean cmpOn = isCompressorOn(frame[3]);
        result.put(ValueId.FRIDGE_COMPRESSOR_VALUE, cmpOn ? 1 : 0);
        boolean cfOn = isCondenserFanOn(frame[5]);
        result.put(FRIDGE_CONDENSER_FAN_VALUE, cfOn ? 1 : 0);
        String fridgeTypeValue = getFridgeType(frame[6]);
        updateString(fridgeTypeValue, FRIDGE_TYPE);
        updateIntegers(result);

        String e = parseErrorMessage(frame[9]);
        if (e != null) {
          updateString(e, FRIDGE_ERROR_VALUE);
        } else {
          // An unknown or zero code clears any earlier error text.
          updateString("", FRIDGE_ERROR_VALUE);
        }
        failureCount = 0;
      }
    } catch (RequestFailedException | DeviceTimedoutException | MalformedMessageException e) {
      // Only these three transport errors count; the fifth consecutive one sets FRIDGE_WORKING to
      // 0, and it stays 0 until a valid poll.
      failureCount++;
      if (failureCount >= 5) {
        updateInteger(0, FRIDGE_WORKING);
      }
    } catch (UartCommunicatorBlockedException e) {
      // A blocked UART neither counts as a failure nor resets the count.
      logger.warn("Cannot poll Alberio fridge values, because UART is blocked.");
    } catch (Throwable e) {
      logger.error("Error while polling values of Alberio fridge.", e);
    }
  }
}

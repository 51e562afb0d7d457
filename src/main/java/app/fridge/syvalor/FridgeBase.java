/*
 * Drives a fridge over a LIN bus through a UartCommunicator and keeps its last known state in
 * lastValues. readValues polls a 0x0C info frame, checks its checksum, decodes the bit fields and
 * stores them with updateIntegers and updateString. getValue only reads this cache, and it maps
 * categorical indexes to category ids. writeValue normalizes an incoming value, and applyValue
 * hands it to a setter; the power and automatic mode setters fetch the current status frame,
 * change a few bits and send it back with retries. failureCount is kept across polls and marks the
 * fridge as not working after five failed requests in a row.
 */
package app.fridge.syvalor;

import app.config.ValueConfigs;
import app.config.ValueConfigs.DeviceType;
import app.config.ValueConfigs.ValueId;
import app.config.ValueConfigs.ValueType;
import app.device.syvalor.SyvalorFridgeDevice;
import app.device4.AbstractDevice;
import app.device4.BusType;
import app.devicestore.DeviceStoreFactory;
import app.protocol.LinFrame;

import com.misarex.lib.mach.devices.error.DeviceTimedoutException;
import com.misarex.lib.mach.devices.error.MalformedMessageException;
import com.misarex.lib.mach.devices.error.RequestFailedException;
import com.misarex.lib.mach.devices.error.UartCommunicatorBlockedException;

import codec.BitUtils;
import config.ConfigMap;
import logging3.Logger2;
import transport.UartCommunicator;
import value.Value;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Base class for the Syvalor N3000 and N4000 fridges.
 */
public abstract class FridgeBase extends SyvalorFridgeDevice {

	/**
	 * Fixed, unmodifiable set of eight channels; getChannels hands out this same instance on every
	 * call.
	 */
	private static final Set<ValueId> supportedValues;
	private final BusType device;

	/**
	 * Counts consecutive failed polls and is set back to 0 only by a poll whose response passes
	 * the checksum.
	 */
	private int failureCount = 0;
	private final UartCommunicator transport;

	static {
		HashSet<ValueId> set = new HashSet<ValueId>();
		set.add(ValueId.FRIDGE_VALUE);
		set.add(ValueId.FRIDGE_POWER_MODE);
		set.add(ValueId.FRIDGE_AUTOMATIC_MODE);
		set.add(ValueId.FRIDGE_FRAME_HEATER_VALUE);
		set.add(ValueId.FRIDGE_ACTUAL_SETTING_VALUE);
		set.add(ValueId.FRIDGE_DOOR_VALUE);
		set.add(ValueId.FRIDGE_WORKING);
		set.add(ValueId.FRIDGE_ERROR_VALUE);
		supportedValues = Collections.unmodifiableSet(set);
	}

	FridgeBase(UartCommunicator transport, BusType device, DeviceType deviceType, ConfigMap deviceConfig, DeviceStoreFactory storeFactory, Logger2 logger) {
		super(transport, device, deviceType, deviceConfig, storeFactory, logger);

		this.transport = transport;
		this.device = device;

		// Seeds every channel so that the getters and getValue return 0 or the empty string before
		// the first poll, instead of a null that would fail in val.intValue().
		lastValues.put(ValueId.FRIDGE_VALUE, 0);
		lastValues.put(ValueId.FRIDGE_AUTOMATIC_MODE, 0);
		lastValues.put(ValueId.FRIDGE_FRAME_HEATER_VALUE, 0);
		lastValues.put(ValueId.FRIDGE_ACTUAL_SETTING_VALUE, 0);
		lastValues.put(ValueId.FRIDGE_POWER_MODE, 0);
		lastValues.put(ValueId.FRIDGE_DOOR_VALUE, 0);
		lastValues.put(ValueId.FRIDGE_WORKING, 0);
		lastValues.put(ValueId.FRIDGE_ERROR_VALUE, "");
	}

	private Integer getActualSettingValue() {
		return (Integer) lastValues.get(ValueId.FRIDGE_ACTUAL_SETTING_VALUE);
	}

	private Integer getAutomaticMode() {
		return (Integer) lastValues.get(ValueId.FRIDGE_AUTOMATIC_MODE);
	}

	/**
	 * Maps a channel to its cached value. FRIDGE_ERROR_VALUE has no case here, so getValue must
	 * handle it before calling this method, or an IllegalArgumentException is thrown.
	 */
	private Number getValueById(ValueId valueId) {
		switch (valueId) {
			case FRIDGE_VALUE:
				return getFridgeValue();
			case FRIDGE_POWER_MODE:
				return getPowerMode();
			case FRIDGE_AUTOMATIC_MODE:
				return getAutomaticMode();
			case FRIDGE_FRAME_HEATER_VALUE:
				return getFrameHeaterValue();
			case FRIDGE_ACTUAL_SETTING_VALUE:
				return getActualSettingValue();
			case FRIDGE_DOOR_VALUE:
				return getDoorValue();
			case FRIDGE_WORKING:
				return getWorkingValue();
			default:
				throw new IllegalArgumentException(this.getClass().getSimpleName() + ": valueId: " + valueId + " not supported!");
		}
	}

	private Integer getDoorValue() {
		return (Integer) lastValues.get(ValueId.FRIDGE_DOOR_VALUE);
	}

	/**
	 * Bit 0 of byte 5 gives the frame heater state as 1 or 0, so the frame must hold at least six
	 * bytes.
	 */
	private static int parseFrameHeater(byte[] rawFrame) {
		return (BitUtils.isBitSet(rawFrame[5], 0) ? 1 : 0);
	}

	private Integer getFrameHeaterValue() {
		return (Integer) lastValues.get(ValueId.FRIDGE_FRAME_HEATER_VALUE);
	}

	private Integer getFridgeValue() {
		return (Integer) lastValues.get(ValueId.FRIDGE_VALUE);
	}

	private Integer getWorkingValue() {
		return (Integer) lastValues.get(ValueId.FRIDGE_WORKING);
	}

	/**
	 * Extracts the power source bits (bits 1-2 of byte 3) from the LIN frame.
	 * 
	 * @param rawFrame frame to be parsed
	 * 
	 * @return 0 if no power source is available, otherwise the power mode plus one
	 */
	private static int parseTemperature(byte[] rawFrame) {
		// The field is two bits wide, so the result is 0 to 3. readValues treats 0 as no power
		// source and subtracts one from any other value.
		return BitUtils.extractBits(rawFrame[3], 1, 2);
	}

	private Integer getPowerMode() {
		return (Integer) lastValues.get(ValueId.FRIDGE_POWER_MODE);
	}

	/**
	 * Bit 3 of byte 3 is reported directly as the automatic mode, 1 or 0.
	 */
	private static int parseAutomaticMode(byte[] rawFrame) {
		return (BitUtils.isBitSet(rawFrame[3], 3) ? 1 : 0);
	}

	private boolean setAutomaticMode(int fridgeValue) {
		final int automaticUpdate;
		// The written bit is the inverse of the requested mode: fridgeValue 0 writes 1, and any
		// other value writes 0. sendValueWithRetries still receives the requested fridgeValue.
		if (fridgeValue == 0) {
			automaticUpdate = 1;
		} else {
			automaticUpdate = 0;
		}

		// Read-modify-write: the current status frame is fetched and only bit 3 of byte 0
		// changes, so the other control bits keep their state. Returns false when no frame comes
		// back or on any exception.
		try {
			byte[] responseData = requestStatusFrame();
			if (responseData != null) {
				responseData[0] = (byte) BitUtils.setBits(responseData[0], 3, 1, automaticUpdate);
				return sendValueWithRetries(ValueId.FRIDGE_AUTOMATIC_MODE, fridgeValue, responseData);
			}
		} catch (Throwable e) {
			logger.error("Error sending Syvalor fridge ctrl frame!", e);
		}
		return false;
	}

	private boolean setFrameHeater(int fridgeValue) {
		return sendBitControl(fridgeValue, 2, 0, ValueId.FRIDGE_FRAME_HEATER_VALUE);
	}

	/**
	 * Sets the power mode.
	 * 
	 * @param fridgeValue power mode
	 * 
	 * @return true if successful
	 */
	private boolean setPowerMode(int fridgeValue) {
		// Mirrors readValues, which subtracts one. Power mode 1 is written as 2 into bits 1-2 of
		// byte 0 and reads back as 2 - 1 = 1.
		int invertedPowerModeValue = fridgeValue + 1;
		try {
			byte[] responseData = requestStatusFrame();
			if (responseData != null) {
				// Only bits 1-2 of byte 0 change, and the rest of the fetched status frame is sent
				// back as it came.
				responseData[0] = (byte) BitUtils.setBits(responseData[0], 1, 2, invertedPowerModeValue);
				return sendValueWithRetries(ValueId.FRIDGE_POWER_MODE, fridgeValue, responseData);
			}
		} catch (Throwable e) {
			logger.error("Error sending Syvalor fridge ctrl frame!", e);
		}
		return false;
	}

	@Override
	public boolean writeValue(ValueId valueId, Value<?> value) {
		validateValue(valueId, value);
		final ConfigMap config = this.getConfig(valueId);
		Number normalized;
		// A categorical channel is written as the index of the value's category in its config;
		// every other channel goes through normalizeValue.
		if (ValueConfigs.getValueType(config) == ValueType.CATEGORICAL) {
			int idx = AbstractDevice.categoryIndexOf(value.asString(), config);
			normalized = idx;
		} else {
			normalized = AbstractDevice.normalizeValue(value, config);
		}
		// Door, working and error channels have no case in applyValue and throw
		// IllegalArgumentException there if they get this far.
		return applyValue(valueId, normalized);
	}

	@Override
	public Value<?> getValue(ValueId valueId) {
		checkValueId(valueId);
		// The error text is read straight from the cache because getValueById has no case for it.
		if (valueId == ValueId.FRIDGE_ERROR_VALUE) {
			return new Value<String>((String) lastValues.get(valueId));
		}
		Number val = getValueById(valueId);
		ConfigMap config = this.getConfig(valueId);
		// A categorical channel caches an index, which is turned back into its category id from
		// the config, the reverse of writeValue.
		if (ValueConfigs.getValueType(config) == ValueType.CATEGORICAL) {
			String category = AbstractDevice.categoryIdAt(val.intValue(), config);
			return new Value<>(category);
		}
		return new Value<>(getValueById(valueId));
	}

	@Override
	public Set<ValueId> getChannels() {
		return supportedValues;
	}

	/**
	 * Only five channels are writable. Each case passes the value as an int to its setter and
	 * yields that setter's success flag.
	 */
	protected boolean applyValue(ValueId valueId, final Number val) {
		return switch (valueId) {
			case FRIDGE_VALUE -> { 
				boolean sendValueControl = sendValueControl(val.intValue());
				yield sendValueControl;
			}
			case FRIDGE_POWER_MODE -> { 
				boolean setPowerMode = setPowerMode(val.intValue());
				yield setPowerMode;
			}
			case FRIDGE_AUTOMATIC_MODE -> { 
				boolean setAutomaticMode = setAutomaticMode(val.intValue());
				yield setAutomaticMode;
			}
			case FRIDGE_FRAME_HEATER_VALUE -> { 
				boolean setFrameHeater = setFrameHeater(val.intValue());
				yield setFrameHeater;
			}
			case FRIDGE_ACTUAL_SETTING_VALUE -> {
				boolean sendActualSettingControl = sendActualSettingControl(val.intValue());
				yield sendActualSettingControl;
			}
			default -> throw new IllegalArgumentException(this.getClass().getSimpleName() + ": valueId: " + valueId + " not supported!");
		};
	}

	/**
	 * This method specifies how the state (values) of the Syvalor fridge are to be
	 * read from the fridge. The following values are read:<br/>
	 * * fridge value<br/>
	 * * power mode<br/>
	 * * automatic mode<br/>
	 * * frame heater<br/>
	 * * actual setting value<br/>
	 * * door value<br/>
	 * * error value<br/>
	 */
	@Override
	public void readValues() {
		try {
			// Requests info frame 0x0C on this fridge's bus. A response that fails the checksum
			// leaves every cached value and failureCount unchanged.
			LinFrame request = new LinFrame(device, (byte) 0x0C);
			byte[] response = this.transport.sendInfoFrame(request);

			if (BitUtils.verifyChecksum(response, true)) {

				HashMap<ValueId, Integer> fridge2Values = new HashMap<ValueId, Integer>();
				// Any response with a valid checksum counts as the fridge working, which undoes an
				// earlier 0 set after repeated failures.
				fridge2Values.put(ValueId.FRIDGE_WORKING, 1);

				int fridgeValue = SyvalorFridgeDevice.isFlagSetAt3(response);
				fridge2Values.put(ValueId.FRIDGE_VALUE, fridgeValue);

				// power mode
				int powerMode = parseTemperature(response);
				// The no-power-source flag is passed to reportValue on every valid poll, true or
				// false, so the report also changes back when power returns.
				reportValue("syvalorFridgeNoPowerSourceAvailable", null, null, powerMode == 0);
				// When the field is 0, FRIDGE_POWER_MODE is left out of the update and keeps its
				// previous value. A raw field of 3, for example, is stored as mode 2.
				if (powerMode > 0) {
					powerMode--; // the frame holds the power mode shifted by one
					fridge2Values.put(ValueId.FRIDGE_POWER_MODE, powerMode);
				}

				// automatic mode
				int automaticMode = parseAutomaticMode(response);
				fridge2Values.put(ValueId.FRIDGE_AUTOMATIC_MODE, automaticMode);

				// frame heater
				int frameHeaterValue = parseFrameHeater(response);
				fridge2Values.put(ValueId.FRIDGE_FRAME_HEATER_VALUE, frameHeaterValue);

				// actual value
				int actualSettingValue = SyvalorFridgeDevice.readNibbleAt4(response);
				fridge2Values.put(ValueId.FRIDGE_ACTUAL_SETTING_VALUE, actualSettingValue);

				// door
				int doorValue = SyvalorFridgeDevice.isFlagSetAt5(response);
				fridge2Values.put(ValueId.FRIDGE_DOOR_VALUE, doorValue);

				// A null error message is stored as the empty string, so the cache keeps a String
				// for getValue's cast.
				String errorValue = getErrorMessage(response);
				if (errorValue != null) {
					updateString(errorValue, ValueId.FRIDGE_ERROR_VALUE);
				} else {
					updateString("", ValueId.FRIDGE_ERROR_VALUE);
				}

				// All integer channels are written in one call after decoding, so an exception
				// while parsing leaves them unchanged.
				updateIntegers(fridge2Values);

				// Reset the failure counter
				failureCount = 0;
			}
		} catch (RequestFailedException | MalformedMessageException | DeviceTimedoutException e) {
			// Only request, malformed-message and timeout failures count here. On the fifth one in
			// a row, and on every one after it, FRIDGE_WORKING drops to 0 until a valid poll sets
			// it back to 1.
			failureCount++;
			if (failureCount >= 5) {
				updateInteger(0, ValueId.FRIDGE_WORKING);
			}
		} catch (UartCommunicatorBlockedException e) {
			// A blocked UART neither counts as a failure nor resets the counter.
			logger.warn("Error polling Syvalor fridge values, because UART is blocked.");
		} catch (Throwable e) {
			// Other errors are logged and also leave failureCount untouched.
			logger.error("Error while polling values of Syvalor fridge.", e);
		}
	}
}

/*
 * Drives a heater over a LIN bus through a UartCommunicator. Writes start from a fresh status
 * frame (id 0x1B), which is checksum-checked. Its bytes 6 to 8 are copied into an 8-byte control
 * payload, the targeted bits are patched, and the payload is sent with id 0x1A. After each send,
 * readValues refreshes lastValues and the written value is compared with it, for up to three
 * attempts. Status bytes are decoded into temperatures, sensor health and error notifications sent
 * to a device store. The heater model and firmware version come from a 0x3C/0x3D diagnostic
 * exchange and are cached in detectedType and heaterVersion.
 */
package app.dallelio;

import app.protocol.LinFrame;

import app.config.ValueConfigs;
import config.ConfigMap;
import value.Value;
import codec.BitUtils;
import app.devicestore.DeviceStore;
import app.devicestore.DeviceStoreFactory;
import app.log.Severity;
import notification.NotificationType;
import app.device4.AbstractDevice;
import app.device4.BusType;
import transport.UartCommunicator;
import mapping.ConditionParser;
import logging3.LoggerFactory;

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

import lombok.SneakyThrows;

public abstract class AbstractAldeHeater extends AbstractDevice {

	/**
	 * Fixed, unmodifiable set that getChannels returns for every instance.
	 */
	private final static Set<ValueConfigs.ValueId> supportedValueIds = Collections
			.unmodifiableSet(new HashSet<>(Arrays.asList(new ValueConfigs.ValueId[] {
					ValueConfigs.ValueId.LIVING_MEASURED_TEMPERATURE,
					ValueConfigs.ValueId.ACTUAL_TEMPERATURE_BED_SENSOR,
					ValueConfigs.ValueId.OUTSIDE_MEASURED_TEMPERATURE,
					ValueConfigs.ValueId.AIR_HEATER_TEMPERATURE,
					ValueConfigs.ValueId.WANTED_TEMPERATURE_BED,
					ValueConfigs.ValueId.ALDE_PANEL_VALUE,
					ValueConfigs.ValueId.ENERGY_SOURCE,
					ValueConfigs.ValueId.ENERGY_SOURCE_PRIORITY_SETTING,
					ValueConfigs.ValueId.WATER_HEATER_TEMPERATURE,
					ValueConfigs.ValueId.AUTOMATIC_CLIMATE_CONTROL_SETTING,
					ValueConfigs.ValueId.AIR_HEATER_VALUE,
					ValueConfigs.ValueId.HEATER_NOTIFICATION,
					ValueConfigs.ValueId.AUTOMATIC_CLIMATE_CONTROL_RANGE,
					ValueConfigs.ValueId.INSIDE_TEMP_SENSOR_WORKING,
					ValueConfigs.ValueId.BED_TEMP_SENSOR_WORKING,
					ValueConfigs.ValueId.OUTSIDE_TEMP_SENSOR_WORKING,
					ValueConfigs.ValueId.AIR_HEATER_WORKING,
					ValueConfigs.ValueId.BED_HEATER_WORKING,
					ValueConfigs.ValueId.ACC_WORKING,
					ValueConfigs.ValueId.WATER_HEATER_WORKING,
					ValueConfigs.ValueId.AIR_HEATER_ERROR_VALUE }

	)));

	/**
	 * Raw sensor-byte codes 251 to 255 mapped to notification key prefixes; updateSensorErrors
	 * appends the location, for example code 253 at "Bed" gives the 253 name followed by "Bed".
	 */
	private static final Map<Integer, String> sensorErrorNames = new HashMap<Integer, String>() {
		{
			put(251, "aldeHeatersSensorTemperatureBelow42Degrees");
			put(252, "aldeHeatersSensorTemperatureAbove83Degrees");
			put(253, "aldeHeatersSensorTemperatureNotInstalled");
			put(254, "aldeHeatersSensorTemperatureFieldNotImplemented");
			put(255, "aldeHeatersSensorTemperatureInvalid");
		}
	};

	/**
	 * Codes 51 to 63 of the six-bit heater temperature field mapped to key prefixes, with "Heater"
	 * appended after the location; codes 51 to 58 share one name.
	 */
	private static final Map<Integer, String> temperatureErrorNames = new HashMap<Integer, String>() {
		{
			put(51, "aldeHeatersIllegalValue");
			put(52, "aldeHeatersIllegalValue");
			put(53, "aldeHeatersIllegalValue");
			put(54, "aldeHeatersIllegalValue");
			put(55, "aldeHeatersIllegalValue");
			put(56, "aldeHeatersIllegalValue");
			put(57, "aldeHeatersIllegalValue");
			put(58, "aldeHeatersIllegalValue");
			put(59, "aldeHeatersTemperatureBelow5Degrees");
			put(60, "aldeHeatersTemperatureAbove30Degrees");
			put(61, "aldeHeatersTemperatureNotInstalled");
			put(62, "aldeHeatersTemperatureFieldNotImplemented");
			put(63, "aldeHeatersTemperatureInvalid");
		}
	};

	private final UartCommunicator communicator;
	/**
	 * Opened in the constructor, flushed in initialize and used by publishNotification for every
	 * error notification.
	 */
	private final DeviceStore notificationChannel;
	private final BusType address;

	/**
	 * 0 means no energy source has been chosen yet; setGasHeaterState stores every nonzero value,
	 * and setAirHeaterValue derives one from the priority setting while it is still 0.
	 */
	protected int gasState = 0;
	/**
	 * Model code 1, 2 or 3 from detectHeaterType; null until getHeaterVersion first runs
	 * detection.
	 */
	protected Byte detectedType = null;
	/**
	 * Taken from byte 10 of the diagnostic reply; once set, getHeaterVersion sends no more frames.
	 */
	protected Integer heaterVersion = null;

	AbstractAldeHeater(UartCommunicator communicator, BusType address,
			ValueConfigs.DeviceType deviceType,
			ConfigMap config, DeviceStoreFactory channelFactory,
			LoggerFactory loggerFactory) {

		super(deviceType, config,
				loggerFactory.getLogger(AbstractAldeHeater.class));

		this.communicator = communicator;
		this.notificationChannel = channelFactory.open("alde_heater");
		this.address = address;

		// Seeds lastValues so getValue and the setters find entries before the first read. Both
		// temperature setpoints start at 5, the smallest value 5 + field * 0.5 can give (field 0),
		// and the error text starts empty.
		this.lastValues.put(ValueConfigs.ValueId.LIVING_MEASURED_TEMPERATURE, 0);
		this.lastValues.put(ValueConfigs.ValueId.ACTUAL_TEMPERATURE_BED_SENSOR, 0);
		this.lastValues.put(ValueConfigs.ValueId.OUTSIDE_MEASURED_TEMPERATURE, 0);
		this.lastValues.put(ValueConfigs.ValueId.AIR_HEATER_TEMPERATURE, 5);
		this.lastValues.put(ValueConfigs.ValueId.WANTED_TEMPERATURE_BED, 5);
		this.lastValues.put(ValueConfigs.ValueId.ALDE_PANEL_VALUE, 0);
		this.lastValues.put(ValueConfigs.ValueId.ENERGY_SOURCE_PRIORITY_SETTING, 0);
		this.lastValues.put(ValueConfigs.ValueId.WATER_HEATER_TEMPERATURE, 0);
		this.lastValues.put(ValueConfigs.ValueId.AUTOMATIC_CLIMATE_CONTROL_SETTING, 0);
		this.lastValues.put(ValueConfigs.ValueId.ENERGY_SOURCE, 0);
		this.lastValues.put(ValueConfigs.ValueId.AIR_HEATER_VALUE, 0);
		this.lastValues.put(ValueConfigs.ValueId.HEATER_NOTIFICATION, 0);

		this.lastValues.put(ValueConfigs.ValueId.AUTOMATIC_CLIMATE_CONTROL_RANGE, 5);
		this.lastValues.put(ValueConfigs.ValueId.AIR_HEATER_ERROR_VALUE, "");
	}

	int isBurnerActive(byte[] statusFrame) {
		// Byte 6 of the status frame is also copied into control byte 3 by buildControlFrame, so
		// its bits are sent back to the heater on every write.
		return BitUtils.isBitSet(statusFrame[6], 7) ? 1 : 0;
	}

	int isHeaterOn(byte b) {
		return BitUtils.isBitSet(b, 6) ? 1 : 0;
	}

	Severity getSeverity(byte b) {
		// Only bit 2 decides the result: set gives ERROR, clear gives NONE.
		boolean boolVal = BitUtils.isBitSet(b, 2);
		Severity severity = Severity.NONE;
		if (boolVal) {
			severity = Severity.ERROR;
		}
		return severity;
	}

	int getPrioritySetting(byte b) {
		// Uses the two-bit field read by getPriorityField; setEnergySourcePriority writes control
		// byte 3 instead.
		return getPriorityField(b);
	}

	boolean isAcInstalled(byte b) {
		return BitUtils.isBitSet(b, 5);
	}

	// Raw sensor values above 250 are error codes; otherwise half degrees offset by 42.
	int getBedTemperature(byte[] statusFrame) {
		int v = statusFrame[4] & 0xFF;
		if (v > 250 && lastValues.containsKey(ValueConfigs.ValueId.ACTUAL_TEMPERATURE_BED_SENSOR)) {
			updateSensorErrors(v, "Bed");
		}

		// Raw 130 gives 65 - 42 = 23; integer division drops the half degree, so raw 131 also
		// gives 23. An error code such as 253 still returns 126 - 42 = 84 after the error is
		// published.
		return v / 2 - 42;
	}

	/**
	 * Same decoding as getBedTemperature on byte 5, with errors published under "Outdoor".
	 */
	int getOutdoorTemperature(byte[] statusFrame) {
		int v = statusFrame[5] & 0xFF;
		if (v > 250) {
			updateSensorErrors(v, "Outdoor");
		}

		return v / 2 - 42;
	}

	/**
	 * Same decoding on byte 3, with errors published under "Sofa".
	 */
	int getSofaTemperature(byte[] statusFrame) {
		int v = statusFrame[3] & 0xFF;
		if (v > 250) {
			updateSensorErrors(v, "Sofa");
		}

		return v / 2 - 42;
	}

	boolean isSofaSensorWorking(byte[] statusFrame) {
		// Raw 250 still counts as a reading (83 degrees); 251 and up are the error codes of
		// sensorErrorNames.
		return (statusFrame[3] & 0xFF) < 251;
	}

	boolean isBedSensorWorking(byte[] statusFrame) {
		return (statusFrame[4] & 0xFF) < 251;
	}

	boolean isOutdoorSensorWorking(byte[] statusFrame) {
		return (statusFrame[5] & 0xFF) < 251;
	}

	int isAirHeaterOn(byte[] statusFrame) {
		return BitUtils.isBitSet(statusFrame[6], 6) ? 1 : 0;
	}

	boolean isBedHeaterInstalled(byte[] statusFrame) {
		// Field values 59 to 63 of the low six bits count as not installed; the setters check this
		// before sending anything.
		return getTemperatureField(statusFrame[7]) < 59;
	}

	boolean isSofaHeaterInstalled(byte[] statusFrame) {
		return getTemperatureField(statusFrame[6]) < 59;
	}

	int getBedHeaterTemperature(byte[] statusFrame) {
		int v = getTemperatureField(statusFrame[7]);
		if (v > 50 && this.lastValues.containsKey(ValueConfigs.ValueId.ACTUAL_TEMPERATURE_BED_SENSOR)) {
			updateTemperatureErrors(v, "Bed");
		}

		// The field is in half degrees above 5: field 30 gives 5 + 15 = 20, and field 31 gives
		// floor(20.5) = 20. Fields 51 to 63 publish temperature errors first, but a number is
		// still returned.
		return (int) Math.floor(5.0 + (double) v * 0.5);
	}

	int getSofaHeaterTemperature(byte[] statusFrame) {
		int v = getTemperatureField(statusFrame[6]);
		if (v > 50) {
			updateTemperatureErrors(v, "Sofa");
		}

		return (int) Math.floor(5.0 + (double) v * 0.5);
	}

	int getHeaterErrorCode(byte[] statusFrame) {
		// The top two bits of byte 7 share the byte with the six-bit bed heater temperature field.
		return BitUtils.extractTopBits(statusFrame[7], 2);
	}

	int updatePanelErrors(byte b) {
		// Bit 2 sets the active state of the panel error notification, and bit 0 is returned as
		// the panel value.
		boolean err = BitUtils.isBitSet(b, 0);
		boolean w = BitUtils.isBitSet(b, 2);
		publishNotification("aldeHeatersErrorActiveOnPanel", null, ValueConfigs.ValueId.ALDE_PANEL_VALUE, w);
		return err ? 1 : 0;
	}

	@Override
	public Set<ValueConfigs.ValueId> getChannels() {
		return supportedValueIds;
	}

	private int isPanelBusy(byte b) {
		// Bit 1 of status byte 8; checked only after every control attempt has failed.
		boolean sel0 = BitUtils.isBitSet(b, 1);
		return sel0 ? 1 : 0;
	}

	private boolean isDiagnosticResponse(byte[] statusFrame) {
		// -14 is 0xF2 read as a signed byte. Callers must pass a reply of at least six bytes.
		return statusFrame[4] == 6 && statusFrame[5] == -14;
	}

	private byte[] buildDiagnosticFrame(byte cmd, byte param) {
		// The last two bytes carry the command, which is the model code, and its parameter. The
		// same layout is used both to probe models and to read the version.
		byte[] data = new byte[] {
				0x10, 0x06, (byte) 0xB2, 0x00, (byte) 0xDE, 0x41, cmd, param
		};

		return data;
	}

	private Integer getAutomaticClimateControlSetting() {
		// Returns null if the entry is missing; the constructor seeds it with 0.
		return (Integer) this.lastValues.get(ValueConfigs.ValueId.AUTOMATIC_CLIMATE_CONTROL_SETTING);
	}

	private Integer getEnergySourcePriority() {
		return (Integer) this.lastValues.get(ValueConfigs.ValueId.ENERGY_SOURCE_PRIORITY_SETTING);
	}

	@Override
	public Value<?> getValue(ValueConfigs.ValueId valueId) {
		checkValueId(valueId);

		if (valueId == ValueConfigs.ValueId.AIR_HEATER_ERROR_VALUE) {
			return new Value<String>((String) this.lastValues.get(valueId));
		}

		Number n = getNumericValue(valueId);
		ConfigMap config = getConfig(valueId);

		if (ValueConfigs.getValueType(config) == ValueConfigs.ValueType.CATEGORICAL) {
			String catId = AbstractDevice.categoryIdAt(n.intValue(), config);
			return new Value<String>(catId);
		} else {
			return new Value<Number>(n);
		}
	}

	private Number getNumericValue(ValueConfigs.ValueId valueId) {
		// Lists only channels stored as Integer in lastValues. AIR_HEATER_ERROR_VALUE is handled
		// earlier by getValue, and any other ID throws.
		switch (valueId) {
		case LIVING_MEASURED_TEMPERATURE:
		case ACTUAL_TEMPERATURE_BED_SENSOR:
		case OUTSIDE_MEASURED_TEMPERATURE:
		case WANTED_TEMPERATURE_BED:
		case AIR_HEATER_TEMPERATURE:
		case ALDE_PANEL_VALUE:
		case WATER_HEATER_TEMPERATURE:
		case ENERGY_SOURCE:
		case ENERGY_SOURCE_PRIORITY_SETTING:
		case AUTOMATIC_CLIMATE_CONTROL_SETTING:
		case AIR_HEATER_VALUE:
		case HEATER_NOTIFICATION:
		case AUTOMATIC_CLIMATE_CONTROL_RANGE:
		case INSIDE_TEMP_SENSOR_WORKING:
		case BED_TEMP_SENSOR_WORKING:
		case OUTSIDE_TEMP_SENSOR_WORKING:
		case AIR_HEATER_WORKING:
		case BED_HEATER_WORKING:
		case ACC_WORKING:
		case WATER_HEATER_WORKING:
			return (Integer) this.lastValues.get(valueId);
		default:
			throw new IllegalArgumentException(getClass().getSimpleName() + ": valueId: " + valueId
					+ " not supported!");

		}
	}

	@Override
	public boolean writeValue(ValueConfigs.ValueId valueId, Value<?> value) {
		// validateValue runs before conversion. Categorical inputs become their category index,
		// and others are normalized with the channel config before applyValue.
		validateValue(valueId, value);

		ConfigMap config = getConfig(valueId);

		if (ValueConfigs.getValueType(config) == ValueConfigs.ValueType.CATEGORICAL) {
			return applyValue(valueId, AbstractDevice.categoryIndexOf(value.asString(), config));
		} else {
			return applyValue(valueId, AbstractDevice.normalizeValue(value, config));
		}
	}

	protected boolean applyValue(ValueConfigs.ValueId valueId, Number n) {
		// intValue drops any fraction, so 21.7 is applied as 21. Only eight channels are writable;
		// sensor readings and the working flags throw IllegalArgumentException.
		int value = n.intValue();

		switch (valueId) {
		case WANTED_TEMPERATURE_BED:
			return setBedHeaterTemperature(value);
		case AIR_HEATER_TEMPERATURE:
			return setAirHeaterTemperature(value);
		case ALDE_PANEL_VALUE:
			return setPanelValue(value);
		case WATER_HEATER_TEMPERATURE:
			return setWaterHeaterTemperature(value);
		case ENERGY_SOURCE:
			return setGasHeaterState(value);
		case ENERGY_SOURCE_PRIORITY_SETTING:
			return setEnergySourcePriority(value);
		case AUTOMATIC_CLIMATE_CONTROL_SETTING:
			return setAutomaticClimateControl(value);
		case AIR_HEATER_VALUE:
			return setAirHeaterValue(value);
		default:
			throw new IllegalArgumentException(getClass().getSimpleName() + ": valueId: " + valueId
					+ " not supported!");
		}

	}

	@SneakyThrows
	protected byte detectHeaterType() {
		// Probes the three models in order, each with its own diagnostic exchange, and returns the
		// code of the first that answers. If none answers, the DeviceException passes through
		// undeclared because of SneakyThrows.
		if (isAlde3020HE()) {
			logger.info("Detected Alde 3020_HE");
			return 1;
		} else if (isAlde3030()) {
			logger.info("Detected Alde 3030");
			return 2;
		} else if (isAlde3020Plus()) {
			logger.info("Detected Alde 3020_Plus");
			return 3;
		}

		throw new DeviceException("Alde heater is not connected!");
	}

	@SneakyThrows
	public int getHeaterVersion() {
		if (this.heaterVersion != null) {
			return this.heaterVersion;
		}

		byte heaterType = 0;

		if (detectedType != null) {
			heaterType = detectedType;
		} else {
			heaterType = detectHeaterType();
			detectedType = heaterType;
		}

		byte[] message = buildDiagnosticFrame(heaterType, (byte) 0x00);
		byte[] response = null;

		try {
			response = requestDiagnosticResponse(message);
		} catch (DeviceTimedoutException | MalformedMessageException | RequestFailedException
				| UartCommunicatorBlockedException e) {
			logger.info("Error getting diagnostic response from Alde heater. Error {}", e);
		}

		if (response == null || !isDiagnosticResponse(response)) {
			throw new DeviceException("Alde heaters are not connected!");
		}

		// Masked to the range 0 to 255 before caching.
		this.heaterVersion = response[10] & 0xFF;

		return this.heaterVersion;
	}

	/**
	 * Reads a fresh status frame so the other fields of the control payload keep their current
	 * values. A missing status or an uninstalled bed heater returns false without sending.
	 */
	private synchronized boolean setBedHeaterTemperature(int value) {
		byte[] status = readStatusFrame();
		if (status == null) {
			return false;
		}

		if (!isBedHeaterInstalled(status)) {
			emitEvent("aldeHeatersTemperatureNotInstalledBedHeater", null, ValueConfigs.ValueId.WANTED_TEMPERATURE_BED,
					NotificationType.NOTIFICATION_TYPE_DEVICE_RESPONSE);

			return false;
		}

		try {
			byte[] message = buildControlFrame(status);
			// This is the inverse of getBedHeaterTemperature: 20 degrees gives (20 - 5) * 2 = 30.
			// It is written into control byte 4, copied from status byte 7, where the read-back
			// decodes it. Byte 5 also gets the same field that setPanelValue writes, set to 1.
			message[4] = (byte) BitUtils.setBits(message[4], 0, 6, (value - 5) * 2);
			message[5] = (byte) BitUtils.setBits(message[5], 0, 1, 1);

			return sendControlFrameWithRetry(ValueConfigs.ValueId.WANTED_TEMPERATURE_BED, value, message);
		} catch (Throwable t) {
			logger.error("Error sending Alde bed heater ctrl frame!", t);
		}

		return false;
	}

	private synchronized boolean setAirHeaterTemperature(int value) {
		byte[] status = readStatusFrame();
		if (status == null) {
			return false;
		}

		if (!isSofaHeaterInstalled(status)) {
			emitEvent("aldeHeatersTemperatureNotInstalledSofaHeater", null, ValueConfigs.ValueId.AIR_HEATER_TEMPERATURE,
					NotificationType.NOTIFICATION_TYPE_DEVICE_RESPONSE);

			return false;
		}

		try {
			byte[] message = buildControlFrame(status);
			// Same encoding as the bed path, written into control byte 3, which was copied from
			// status byte 6, where getSofaHeaterTemperature reads it back.
			message[3] = (byte) BitUtils.setBits(message[3], 0, 6, (value - 5) * 2);
			message[5] = (byte) BitUtils.setBits(message[5], 0, 1, 1);

			return sendControlFrameWithRetry(ValueConfigs.ValueId.AIR_HEATER_TEMPERATURE, value, message);
		} catch (Throwable t) {
			logger.error("Error sending Alde Heaters ctrl frame!", t);
		}

		return false;
	}

	private synchronized boolean setWaterHeaterTemperature(int value) {
		try {
			byte[] status = readStatusFrame();
			if (status == null) {
				return false;
			}

			byte[] message = buildControlFrame(status);
			// The panel field is set only for a nonzero value, so 0 leaves the current panel state
			// as copied from the status frame.
			message[5] = (byte) BitUtils.setBits(message[5], 3, 2, value);
			if (value != 0) {
				message[5] = (byte) BitUtils.setBits(message[5], 0, 1, 1);
			}

			return sendControlFrameWithRetry(ValueConfigs.ValueId.WATER_HEATER_TEMPERATURE, value, message);
		} catch (Throwable t) {
			logger.error("Error sending Alde water heater ctrl frame!", t);
		}

		return false;
	}

	private boolean setGasHeaterState(int value) {
		// Splits the value into two fields for sendGasControlFrame. 0 gives (0, 0), 1 gives (1,
		// 0), 2 to 4 give (0, value - 1), and 5 and up give (1, value - 4); for example 6 gives 1
		// and 2. A 0 leaves gasState alone, so a later turn-on restores the previous choice.
		boolean dataSent = false;

		if (value != 0) {
			this.gasState = value;
		}

		if (value == 0) {
			dataSent = sendGasControlFrame(0, 0, value);
		} else if (value == 1) {
			dataSent = sendGasControlFrame(1, 0, value);
		} else if (value > 1 && value < 5) {
			int v = value - 1;
			dataSent = sendGasControlFrame(0, v, value);
		} else {
			int v = value - 4;
			dataSent = sendGasControlFrame(1, v, value);
		}

		return dataSent;
	}

	private boolean setAirHeaterValue(int value) {
		// Turning off first sets automatic climate control to 0 when it is 1, then sends energy
		// source 0.
		if (value == 0) {
			Integer acc = getAutomaticClimateControlSetting();
			if (acc == 1) {
				setAutomaticClimateControl(0);
			}
		}

		// Turning on reuses the remembered gasState, or derives one while it is 0: priority 0
		// gives 2, and any other or missing priority gives 1. For example, gasState 0, priority 0
		// and value 1 lead to setGasHeaterState(2), which sends 0 and 1. Any nonzero value acts
		// the same.
		if (this.gasState == 0) {
			Integer priority = getEnergySourcePriority();
			if (priority != null) {
				if (priority == 0) {
					this.gasState = 2;
				} else {
					this.gasState = 1;
				}
			} else {
				this.gasState = 1;
			}
		}

		int v = value == 0 ? 0 : this.gasState;
		return setGasHeaterState(v);
	}

	private synchronized boolean setPanelValue(int value) {
		try {
			byte[] status = readStatusFrame();
			if (status == null) {
				return false;
			}

			byte[] message = buildControlFrame(status);
			// Writes the same byte-5 field that the other turn-on paths set to 1.
			message[5] = (byte) BitUtils.setBits(message[5], 0, 1, value);

			return sendControlFrameWithRetry(ValueConfigs.ValueId.ALDE_PANEL_VALUE, value, message);
		} catch (Throwable t) {
			logger.error("Error sending Alde panel ctrl frame!", t);
		}

		return false;
	}

	private synchronized boolean setEnergySourcePriority(int value) {
		try {
			byte[] status = readStatusFrame();
			if (status == null) {
				return false;
			}

			byte[] message = buildControlFrame(status);
			message[3] = (byte) BitUtils.setBits(message[3], 7, 1, value);

			return sendControlFrameWithRetry(ValueConfigs.ValueId.ENERGY_SOURCE_PRIORITY_SETTING, value, message);
		} catch (Throwable t) {
			logger.error("Error sending Alde Heaters ctrl frame!", t);
		}

		return false;
	}

	private synchronized boolean setAutomaticClimateControl(int value) {
		byte[] status = readStatusFrame();
		if (status == null) {
			return false;
		}

		// Requires bit 5 of status byte 8. Turning control on also sets the panel field, and
		// turning it off leaves that field as read.
		if (!isAcInstalled(status[8])) {
			emitEvent("aldeAcNotInstalled", null, ValueConfigs.ValueId.AUTOMATIC_CLIMATE_CONTROL_SETTING,
					NotificationType.NOTIFICATION_TYPE_DEVICE_RESPONSE);

			return false;
		}

		try {
			byte[] message = buildControlFrame(status);
			message[5] = (byte) BitUtils.setBits(message[5], 6, 1, value);
			if (value == 1) {
				message[5] = (byte) BitUtils.setBits(message[5], 0, 1, 1);
			}

			return sendControlFrameWithRetry(ValueConfigs.ValueId.AUTOMATIC_CLIMATE_CONTROL_SETTING, value, message);
		} catch (Throwable t) {
			logger.error("Error sending Alde ACC ctrl frame!", t);
		}

		return false;
	}

	private synchronized boolean sendGasControlFrame(int mag, int level, int value) {
		try {
			byte[] status = readStatusFrame();
			if (status == null) {
				return false;
			}

			byte[] msg = buildControlFrame(status);
			msg[3] = (byte) BitUtils.setBits(msg[3], 6, 1, mag);
			msg[4] = (byte) BitUtils.setBits(msg[4], 6, 2, level);
			// The panel field is set only when either field is nonzero. Verification compares the
			// read-back ENERGY_SOURCE with the original value, not with these two fields.
			if (mag != 0 || level != 0) {
				msg[5] = (byte) BitUtils.setBits(msg[5], 0, 1, 1);
			}

			return sendControlFrameWithRetry(ValueConfigs.ValueId.ENERGY_SOURCE, value, msg);
		} catch (Throwable t) {
			logger.error("Error sending Alde gas ctrl frame!", t);
		}

		return false;
	}

	// Sends the control frame up to three times until the read-back value matches.
	private boolean sendControlFrameWithRetry(ValueConfigs.ValueId valueId, int value, byte[] payload) {
		logger.info("setting {} to `{}`", valueId, value);

		// Each attempt waits 1 s before the read-back and another 1 s after a mismatch, so three
		// failed attempts take about six seconds plus bus time. The calling setters hold this
		// object's lock the whole time. Exceptions inside an attempt are logged, and the loop
		// moves on.
		for (int i = 0; i < 3; i++) {
			try {
				LinFrame controlFrame = new LinFrame(address,
						(byte) 0x1A, payload);
				communicator.sendControlFrame(controlFrame);

				Thread.sleep(1_000L);

				readValues();

				// The match depends on readValues having stored the heater's current value for
				// valueId in lastValues.
				if (ConditionParser.getIntOrZero(valueId, this.lastValues) == value) {
					logger.info("successfully set {} to {}", valueId, value);
					return true;
				}

				Thread.sleep(1_000L);
			} catch (Throwable t) {
				logger.warn("Error setting new {} value in retry {}", getDeviceType(), i, t);
			}
		}

		byte[] status = readStatusFrame();
		// The length guard keeps byte 8 readable, so the busy event is emitted only when a status
		// frame can be read after the failures.
		if (status != null && status.length > 8 && isPanelBusy(status[8]) == 1) {
			emitEvent("aldeHeatersPanelIsBusy", null, ValueConfigs.ValueId.ALDE_PANEL_VALUE,
					NotificationType.NOTIFICATION_TYPE_DEVICE_RESPONSE);
		}

		logger.errorArgs("failed to set value of {}", valueId);
		return false;
	}

	// Copies the control bytes of an 11-byte status frame into an 8-byte control payload.
	private byte[] buildControlFrame(byte[] statusFrame) {
		byte[] buffer = new byte[8];

		// Only 11-byte frames are accepted. Payload bytes 0 to 2, 6 and 7 stay zero.
		if (statusFrame.length != 11) {
			throw new IllegalArgumentException("Current Alde status is not valid -> LIN CRC not OK.");
		}

		buffer[3] = statusFrame[6];
		buffer[4] = statusFrame[7];
		buffer[5] = statusFrame[8];

		return buffer;
	}

	private int getTemperatureField(byte b) {
		return BitUtils.extractLowBits(b, 6);
	}

	private int getPriorityField(byte b) {
		return BitUtils.extractBits(b, 3, 2);
	}

	private void updateTemperatureErrors(int errorCode, String location) {
		// Publishes every known key, with isError true only where the code matches, so a new code
		// clears the notifications of other codes. The error text is then set to the matched name
		// or emptied.
		for (Map.Entry<Integer, String> entry : temperatureErrorNames.entrySet()) {
			String errName = entry.getValue();
			publishNotification(errName + location + "Heater", null, ValueConfigs.ValueId.AIR_HEATER_VALUE,
					errorCode == entry.getKey());
		}

		String errName = temperatureErrorNames.get(errorCode);
		if (errName != null) {
			updateString(errName + location + "Heater", ValueConfigs.ValueId.AIR_HEATER_ERROR_VALUE);
		} else {
			updateString("", ValueConfigs.ValueId.AIR_HEATER_ERROR_VALUE);
		}
	}

	private void updateSensorErrors(int errorCode, String location) {
		// Same scheme as updateTemperatureErrors, but the location is appended with no "Heater"
		// suffix.
		for (Map.Entry<Integer, String> entry : sensorErrorNames.entrySet()) {
			String errName = entry.getValue();

			publishNotification(errName + location, null, ValueConfigs.ValueId.AIR_HEATER_VALUE,
					errorCode == entry.getKey());
		}

		String errName = sensorErrorNames.get(errorCode);
		if (errName != null) {
			updateString(errName + location, ValueConfigs.ValueId.AIR_HEATER_ERROR_VALUE);
		} else {
			updateString("", ValueConfigs.ValueId.AIR_HEATER_ERROR_VALUE);
		}
	}

	private byte[] requestDiagnosticResponse(byte[] message) throws DeviceTimedoutException,
			MalformedMessageException, RequestFailedException, UartCommunicatorBlockedException {
		// Sends the request in frame 0x3C, then polls the reply with 0x3D. Every communicator
		// exception reaches the caller.
		LinFrame linMessage = new LinFrame(address,
				(byte) 0x3C, message);
		communicator.sendControlFrame(linMessage);

		linMessage = new LinFrame(address,
				(byte) 0x3D);
		return communicator.sendInfoFrame(linMessage);
	}

	private boolean sendDiagnosticAndVerify(byte[] diagnosticMessage, byte nad) {
		// After dropping its first three bytes and its last byte, the reply must equal these seven
		// bytes with the model code at index 5. So only an 11-byte reply can match.
		byte[] expected = new byte[] {
				0x10, 0x06, (byte) 0xF2, (byte) 0xDE, 0x41, nad, 0
		};

		LinFrame linMessage = new LinFrame(address,
				(byte) 0x3C, diagnosticMessage);
		try {
			this.communicator.sendControlFrame(linMessage);
		} catch (DeviceTimedoutException | MalformedMessageException e) {
			logger.info("Sending Alde heater control diagnostic frame failed. Returning from method with result false!");
		}

		linMessage = new LinFrame(address,
				(byte) 0x3D);
		byte[] response = null;

		try {
			response = communicator.sendInfoFrame(linMessage);
		} catch (DeviceTimedoutException | RequestFailedException | MalformedMessageException e) {
			logger.info("Sending Alde heater info diagnostic frame failed. Returning from method with result false!");

			return false;

		} catch (UartCommunicatorBlockedException e) {
			logger.info("Uart is blocked. Cannot send Alde info message.");
			return false;
		}

		response = Arrays.copyOfRange(response, 3, response.length - 1);

		return Arrays.equals(expected, response);
	}

	private boolean isAlde3020HE() {
		return sendDiagnosticAndVerify(buildDiagnosticFrame((byte) 0x01, (byte) 0x00), (byte) 0x01);
	}

	private boolean isAlde3030() {
		return sendDiagnosticAndVerify(buildDiagnosticFrame((byte) 0x02, (byte) 0x00), (byte) 0x02);
	}

	private boolean isAlde3020Plus() {
		return sendDiagnosticAndVerify(buildDiagnosticFrame((byte) 0x03, (byte) 0x00), (byte) 0x03);
	}

	private byte[] readStatusFrame() {
		byte[] response = null;

		try {
			LinFrame message = new LinFrame(address,
					(byte) 0x1B);
			response = communicator.sendInfoFrame(message);

			// The reply is returned only when verifyChecksum accepts it, and null when it does
			// not. On a throwable, response is returned as it stands, which is null when
			// sendInfoFrame itself threw.
			if (BitUtils.verifyChecksum(response, true)) {
				return response;
			}
		} catch (Throwable t) {
			logger.warn("Error while sending Alde Heaters info frame!", t.getMessage());
			return response;
		}

		return null;
	}

	@Override
	public void initialize() {
		// The store is flushed after the base initialization, and any failure is rethrown
		// unchecked.
		super.initialize();

		try {
			this.notificationChannel.flush();
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}

	public void publishNotification(String key, List<String> logParams,
			ValueConfigs.ValueId vid, boolean isError) {
		// Skipped when no store is open. Otherwise reportError receives the store along with the
		// key, parameters, channel and active flag.
		if (this.notificationChannel != null) {
			reportError(key, logParams, vid, isError, notificationChannel);
		}
	}
}

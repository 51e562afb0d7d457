/*
 * Polls a LIN electroblock for battery, tank, panel, light, pump, aux and relay values, and
 * switches its panel, lights, pump and aux outputs. readValues sends info frame 0x37 and parses
 * battery and tank bytes from its reply, then sends frame 0x39 and parses the output and supply
 * bits from that reply; a reply is used only if its checksum verifies. The parsed values go into
 * the base class through updateValues and updateIntegers, and the cached lastValues feed later
 * writes. Each write except the panel's first brings the panel to state 2 with ensurePanelOn, then
 * sends a fixed five-byte control frame through setValueWithRetry.
 */
package app.device2;

import app.protocol.LinFrame;

import app.config.ValueConfigs;
import app.device4.BusType;
import app.devicestore.DeviceStoreFactory;
import codec.BatteryMath;
import codec.BitUtils;
import config.ConfigMap;
import logging3.LoggerFactory;
import transport.UartCommunicator;
import value.Value;

import com.misarex.lib.mach.devices.error.DeviceTimedoutException;
import com.misarex.lib.mach.devices.error.MalformedMessageException;
import com.misarex.lib.mach.devices.error.RequestFailedException;
import com.misarex.lib.mach.devices.error.UartCommunicatorBlockedException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Nordelettronica NE266/NE237 electroblock, polled and controlled over LIN.
 */
public class NordElectroblock extends AbstractValueDevice {
	/**
	 * Every id this device polls or writes; getChannels returns this set as is, and the
	 * unmodifiable wrapper keeps callers from changing it.
	 */
	private final static Set<ValueConfigs.ValueId> supportedValueIds = Collections.unmodifiableSet(new HashSet<>(Arrays
			.asList(ValueConfigs.ValueId.PANEL_VALUE, ValueConfigs.ValueId.MAINS_SUPPLY_VALUE, ValueConfigs.ValueId
					.ENGINE_RELAY_VALUE, ValueConfigs.ValueId.FRESH_WATER_LEVEL, ValueConfigs.ValueId
					.WASTE_WATER_LEVEL, ValueConfigs.ValueId.INTERNAL_LIGHT_VALUE, ValueConfigs.ValueId
					.EXTERNAL_LIGHT_VALUE, ValueConfigs.ValueId.WATER_PUMP_VALUE, ValueConfigs.ValueId.AUX_VALUE,
					ValueConfigs.ValueId.LIVING_BATTERY_CURRENT, ValueConfigs.ValueId.LIVING_BATTERY_VOLTAGE,
					ValueConfigs.ValueId.LIVING_BATTERY_SOC, ValueConfigs.ValueId.CAR_BATTERY_SOC,
					ValueConfigs.ValueId.CAR_BATTERY_VOLTAGE)));

	/**
	 * Kept here as well as in the base class because the polling, probing and config methods below
	 * use them directly.
	 */
	private final UartCommunicator communicator;
	private final BusType linDevice;

	public NordElectroblock(UartCommunicator communicator, BusType linDevice, ConfigMap deviceConfig, ConfigMap
			configs, DeviceStoreFactory storeFactory, LoggerFactory loggerFactory, Long pollInterval) {
		super(communicator, linDevice, ValueConfigs.DeviceType.NORDELETTRONICA_NE266_NE237_ELECTROBLOCK, configs,
				storeFactory, loggerFactory);
		super.setPollInterval(pollInterval);

		this.communicator = communicator;
		this.linDevice = linDevice;
	}

	/**
	 * Reads the cached panel state from the last poll, so it is only as fresh as the last
	 * readValues. A missing (null) or different state triggers a switch to 2; this relies on a
	 * poll having filled PANEL_VALUE.
	 */
	private boolean ensurePanelOn() {
		Integer panelState = (Integer)lastValues.get(ValueConfigs.ValueId.PANEL_VALUE);
		if (panelState == null || panelState != 2) {
			return sendPanelStatus(2);
		}
		return true;
	}

	private boolean sendPanelStatus(int status) {

		try {
			byte[] ctrl_frame;
			// The second byte selects the command: status 2 sends 0x01, status 1 sends 0x03, and
			// any other value, including 0, sends 0x02.
			if (status == 2) ctrl_frame = new byte[] {0x3A, (byte) 0x01, 0x00, 0x00, 0x00};
			else if (status == 1)
				ctrl_frame = new byte[] {0x3A, (byte) 0x03, 0x00, 0x00, 0x00};
			else
				ctrl_frame = new byte[] {0x3A, (byte) 0x02, 0x00, 0x00, 0x00};

			return setValueWithRetry(ValueConfigs.ValueId.PANEL_VALUE, status, ctrl_frame, 3000L);
		}
		catch (Throwable e) {
			logger.error("Error sending Nordelettronica Panel Status ctrl frame!", e);
			return false;
		}
	}

	private boolean sendWaterPump(int state) {
		try {
			// Aborts the write if the panel could not be brought to state 2 first; the same guard
			// precedes each light and aux write.
			if (!ensurePanelOn()) return false;

			// The frame is identical for both states; the requested state goes only to
			// setValueWithRetry.
			byte[] ctrl_frame = new byte[] {0x3A, 0x06, 0x00, 0x00, 0x00};
			return setValueWithRetry(ValueConfigs.ValueId.WATER_PUMP_VALUE, state, ctrl_frame, 3000L);
		}
		catch (Throwable e) {
			logger.error("Error sending Nordelettronica Water pump ctrl frame!", e);
			return false;
		}
	}

	/**
	 * Bit 4 of byte 4 gives the pump state, and bit 2 of byte 5 is registered as the pump
	 * short-circuit flag on every poll.
	 */
	private int parseWaterPumpState(byte[] responseData) {
		byte state = responseData[4];
		registerSetting("nordeWaterPumpShortCircuitErr", null, null, BitUtils.isBitSet(responseData[5], 2));
		return BitUtils.isBitSet(state, 4) ? 1 : 0;
	}

	private boolean sendInternalLight(int state) {
		try {
			if (!ensurePanelOn()) return false;

			byte[] ctrl_frame = new byte[] {0x3A, 0x04, 0x00, 0x00, 0x00};
			return setValueWithRetry(ValueConfigs.ValueId.INTERNAL_LIGHT_VALUE, state, ctrl_frame, 3000L);
		}
		catch (Throwable e) {
			logger.error("Error sending Nordelettronica Internal light ctrl frame!", e);
			return false;
		}
	}

	private int parseInternalLight(byte[] responseData) {
		// Bit 2 of byte 4 of the 0x39 reply; byte 4 also holds the panel (bits 0 and 1), external
		// light (3), pump (4) and aux (5) bits.
		return BitUtils.isBitSet(responseData[4], 2) ? 1 : 0;
	}

	private boolean sendExternalLight(int state) {
		try {
			if (!ensurePanelOn()) return false;

			byte[] ctrl_frame = new byte[] {0x3A, 0x05, 0x00, 0x00, 0x00};
			return setValueWithRetry(ValueConfigs.ValueId.EXTERNAL_LIGHT_VALUE, state, ctrl_frame, 3000L);
		}
		catch (Throwable e) {
			logger.error("Error sending Nordelettronica External light ctrl frame!", e);
			return false;
		}
	}

	private int parseExternalLight(byte[] responseData) {
		byte state = responseData[4];
		// Bit 6 of byte 5 is the external light short-circuit flag; bit 3 of byte 4 is its on
		// state.
		registerSetting("nordeExternalLightShortCircuitErr", null, null, BitUtils.isBitSet(responseData[5], 6));
		return BitUtils.isBitSet(state, 3) ? 1 : 0;
	}

	private boolean sendAux(int state) {
		try {
			if (!ensurePanelOn()) return false;

			byte[] ctrl_frame = new byte[] {0x3A, 0x07, 0x00, 0x00, 0x00};
			return setValueWithRetry(ValueConfigs.ValueId.AUX_VALUE, state, ctrl_frame, 3000L);
		}
		catch (Throwable e) {
			logger.error("Error sending Nordelettronica AUX ctrl frame!", e);
			return false;
		}
	}

	private int parseAuxState(byte[] responseData) {
		byte state = responseData[4];
		// Bit 7 of byte 5 is the aux short-circuit flag; bit 5 of byte 4 is its on state.
		registerSetting("nordeAuxShortCircuitErr", null, null, BitUtils.isBitSet(responseData[5], 7));
		return BitUtils.isBitSet(state, 5) ? 1 : 0;
	}

	/**
	 * Example: mode 0x03 sets panelState to 2 from bit 0, then to 1 from bit 1; mode 0x00 leaves
	 * 0.
	 */
	private int parsePanelValue(byte[] responseData) {
		byte mode = responseData[4];
		int panelState = 0;

		// bit 0 gives state 2, bit 1 gives state 1 and takes precedence
		if ((mode & 0x01) > 0) {
			panelState = 0x02;
		}
		if (BitUtils.isBitSet(mode, 1)) {
			panelState = 0x01;
		}
		return panelState;
	}

	private int parseWasteWaterLevel(byte[] data) {
		// Unsigned byte, so values run 0 to 255 rather than going negative above 127.
		return (data[6] & 0xff);
	}


	private int parseFreshWaterLevel(byte[] data) {
		return (data[5] & 0xff);
	}


	/**
	 * Parses engine relay value.
	 *
	 * @param responseData LIN response
	 * @return 0 for OFF or 1 for ON
	 */
	private int parseEngineRelay(byte[] responseData) {
		// Bit 1 of byte 5 in the 0x39 reply; bit 0 of the same byte is the mains supply.
		return BitUtils.isBitSet(responseData[5], 1) ? 1 : 0;
	}


	/**
	 * Parses mains supply value.
	 *
	 * @param responseData LIN response
	 * @return 0 for OFF or 1 for ON
	 */
	private int parseMainsSupply(byte[] responseData) {
		return BitUtils.isBitSet(responseData[5], 0) ? 1 : 0;
	}

	private double parseLivingBatteryVoltage(byte[] data) {
		// One raw step is 0.1 V, e.g. byte 8 = 125 gives 12.5 V; byte 7 holds the car battery
		// voltage the same way.
		return (data[8] & 0xff) / 10.0;
	}

	private double parseCarBatteryVoltage(byte[] data) {
		return (data[7] & 0xff) / 10.0;
	}


	/**
	 * Magnitude in 0.1 A steps with the sign separate, e.g. byte 10 = 35 with bit 7 of byte 9 set
	 * gives -3.5.
	 */
	private double parseLivingBatteryCurrent(byte[] data) {
		double current = (data[10] & 0xff) / 10.0;

		// the sign is carried in bit 7 of byte 9
		if (BitUtils.isBitSet(data[9], 7))
				current = -current;


		return current;
	}


	private void checkEngineAndMains(byte[] responseData) {
		Number engineOn = parseEngineRelay(responseData);
		Integer mainsOn = parseMainsSupply(responseData);

		// True only when both bits are 1; engine 0 with mains 0 is equal but yields false.
		registerSetting("nordeBothEngineAndMainsOn", null, null, engineOn.intValue() == 1 && mainsOn.equals(engineOn));
	}

	@Override
	public ConfigMap getDeviceConfig() {
		// Builds a new map holding only the LIN bus number.
		ConfigMap config = new ConfigMap();
		config.put("lin", BusType.toNumber(linDevice));
		return config;
	}

	@Override
	public boolean isConnected2() {
		// Up to two probes with frame 0x37; the first reply whose checksum verifies returns true,
		// and an exception counts as a failed attempt.
		for (int i = 0; i < 2; i++) {
			try {
				LinFrame linFrame = new LinFrame(linDevice, (byte) 0x37);
				byte[] response = communicator.sendInfoFrame(linFrame);

				if (BitUtils.verifyChecksum(response, false)) return true;
			}
			catch (Throwable ignored) {}
		}
		return false;
	}

	@Override
	public boolean writeValue(ValueConfigs.ValueId valueId, Value<?> value) {
		logger.debug("setting `{}` to: {}", valueId, value);
		// Validation runs before the category lookup, so categoryIndexOf only sees values that
		// passed it.
		validateValue(valueId, value);

		ConfigMap config = getConfig(valueId);
		// Categorical values are sent as their index among the configured categories; others as
		// plain integers.
		int intValue = (ValueConfigs.getValueType(config) == ValueConfigs.ValueType.CATEGORICAL)
				       ? categoryIndexOf(value.asString(), config)
				       : value.asInteger();

		switch (valueId) {
			case PANEL_VALUE:
				return sendPanelStatus(intValue);
			case INTERNAL_LIGHT_VALUE:
				return sendInternalLight(intValue);
			case EXTERNAL_LIGHT_VALUE:
				return sendExternalLight(intValue);
			case WATER_PUMP_VALUE:
				return sendWaterPump(intValue);
			case AUX_VALUE:
				return sendAux(intValue);
			// Read-only ids such as tank levels or battery values reach this branch and throw.
			default:
				throw new IllegalArgumentException(getDeviceType() + ": valueId: " + valueId + " not supported!");
		}
	}

	@Override
	public Value<?> getValue(ValueConfigs.ValueId valueId) {
		checkValueId(valueId);
		Number number = getValueById(valueId);
		ConfigMap config = getConfig(valueId);
		if (ValueConfigs.getValueType(config) == ValueConfigs.ValueType.CATEGORICAL) {
			// Reverses the index mapping used in writeValue, turning the stored integer back into
			// its category id.
			String category = categoryIdAt(number.intValue(), config);
			return new Value<>(category);
		}
		else return new Value<>(number);
	}

	@Override
	public Set<ValueConfigs.ValueId> getChannels() {
		return supportedValueIds;
	}

	@Override
	public synchronized void readValues() {
		// One try covers both frames, so an exception on frame 0x37 skips frame 0x39 for this
		// poll; a bad checksum on the first does not.
		try {
			LinFrame linFrame = new LinFrame(linDevice, (byte) 0x37);
			byte[] responseData = communicator.sendInfoFrame(linFrame);

			if (BitUtils.verifyChecksum(responseData, false)) {
				Map<ValueConfigs.ValueId, Value<?>> newValues = new HashMap<>();

				newValues.put(ValueConfigs.ValueId.LIVING_BATTERY_CURRENT, new Value<>(parseLivingBatteryCurrent(
						responseData)));
				double livingVoltage = parseLivingBatteryVoltage(responseData);
				newValues.put(ValueConfigs.ValueId.LIVING_BATTERY_VOLTAGE, new Value<>(livingVoltage));
				// State of charge is derived from the voltage just parsed, not read from the
				// reply.
				int livingSoc = BatteryMath.voltageToPercent(livingVoltage);
				newValues.put(ValueConfigs.ValueId.LIVING_BATTERY_SOC, new Value<>(livingSoc));

				double carVoltage = parseCarBatteryVoltage(responseData);
				newValues.put(ValueConfigs.ValueId.CAR_BATTERY_VOLTAGE, new Value<>(carVoltage));
				int carSoc = BatteryMath.voltageToPercent(carVoltage);
				newValues.put(ValueConfigs.ValueId.CAR_BATTERY_SOC, new Value<>(carSoc));

				newValues.put(ValueConfigs.ValueId.FRESH_WATER_LEVEL, new Value<>(parseFreshWaterLevel(
						responseData)));
				newValues.put(ValueConfigs.ValueId.WASTE_WATER_LEVEL, new Value<>(parseWasteWaterLevel(
						responseData)));

				// Only the six battery and tank values change here; a failed checksum leaves their
				// previous values in place.
				updateValues(newValues);
			}
			else {
				logger.debug("CRC error while polling NordE values from LIN. {}", Arrays.toString(responseData));
			}

			linFrame = new LinFrame(linDevice, (byte) 0x39);
			responseData = communicator.sendInfoFrame(linFrame);

			if (BitUtils.verifyChecksum(responseData, false)) {
				Map<ValueConfigs.ValueId, Integer> newIntegerValues = new HashMap<>();

				newIntegerValues.put(ValueConfigs.ValueId.PANEL_VALUE, parsePanelValue(responseData));
				newIntegerValues.put(ValueConfigs.ValueId.INTERNAL_LIGHT_VALUE, parseInternalLight(responseData));
				newIntegerValues.put(ValueConfigs.ValueId.EXTERNAL_LIGHT_VALUE, parseExternalLight(responseData));
				newIntegerValues.put(ValueConfigs.ValueId.WATER_PUMP_VALUE, parseWaterPumpState(responseData));

				newIntegerValues.put(ValueConfigs.ValueId.ENGINE_RELAY_VALUE, parseEngineRelay(responseData));
				newIntegerValues.put(ValueConfigs.ValueId.MAINS_SUPPLY_VALUE, parseMainsSupply(responseData));
				newIntegerValues.put(ValueConfigs.ValueId.AUX_VALUE, parseAuxState(responseData));

				updateIntegers(newIntegerValues);
				// Runs after updateIntegers and parses the same reply again.
				checkEngineAndMains(responseData);
			}
			else {
				logger.debug("CRC error while polling NordE values from LIN. {}", Arrays.toString(responseData));
			}
		}
		catch (DeviceTimedoutException e) {
			logger.debug("Timeout exception while polling NordElettronica values from LIN.");
		}
		catch (RequestFailedException | MalformedMessageException e) {
			logger.error("Error while polling NordE values from LIN.", e);
		}
		catch (UartCommunicatorBlockedException e) {
			logger.warn("Cannot poll Norde values, because UART is blocked.");
		}
		catch (Throwable e) {
			logger.error("Error while polling values of Norde EBL.", e);
		}
	}
}

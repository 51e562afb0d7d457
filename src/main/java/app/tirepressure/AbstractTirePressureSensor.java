/*
 * Holds shared state and parsing for tire pressure sensor devices: cached tire addresses, axle
 * pressure limits, temperature limit and scan state are read from lastValues, and raw sensor
 * payloads are turned into state, temperature, pressure and voltage. readValue wraps a cached
 * entry in a Value, casting it by the Java type stored for that id, and maps the scan state index
 * to its category id.
 */
package app.tirepressure;

import app.config.ValueConfigs;
import app.device4.AbstractDevice;
import config.ConfigMap;
import logging3.Logger2;
import value.Value;

import java.util.Arrays;
import java.util.List;

public abstract class AbstractTirePressureSensor extends AbstractDevice {

	/**
	 * The same logger is handed to the base constructor and kept here for subclasses.
	 */
	protected Logger2 database;


	AbstractTirePressureSensor(ConfigMap config, Logger2 database) {
		super(ValueConfigs.DeviceType.E_PRESSURE_SENSOR, config, database);
		this.database = database;
	}

	/**
	 * Tires are numbered 1 to 6; any other number, and a tire with no cached address, gives null.
	 */
	private String getTireAddress(int number) {
		switch (number) {
			case 1:
				return (String) lastValues.get(ValueConfigs.ValueId.TIRE_1_ADDRESS);
			case 2:
				return (String) lastValues.get(ValueConfigs.ValueId.TIRE_2_ADDRESS);
			case 3:
				return (String) lastValues.get(ValueConfigs.ValueId.TIRE_3_ADDRESS);
			case 4:
				return (String) lastValues.get(ValueConfigs.ValueId.TIRE_4_ADDRESS);
			case 5:
				return (String) lastValues.get(ValueConfigs.ValueId.TIRE_5_ADDRESS);
			case 6:
				return (String) lastValues.get(ValueConfigs.ValueId.TIRE_6_ADDRESS);
			default:
				return null;
		}
	}

	/**
	 * Always six entries in tire order, with null for unknown addresses; the list is fixed-size.
	 */
	List<String> getTireAddresses() {
		return Arrays.asList(getTireAddress(1), getTireAddress(2), getTireAddress(3), getTireAddress(4),
				getTireAddress(5), getTireAddress(6));
	}

	/**
	 * Only axles 1 to 3 exist; other numbers return null, as does a limit not yet cached.
	 */
	Double getAxlePressureLimitHigh(int axle) {
		switch (axle) {
			case 1:
				return (Double) lastValues.get(ValueConfigs.ValueId.AXLE_1_PRESSURE_LIMIT_HIGH);
			case 2:
				return (Double) lastValues.get(ValueConfigs.ValueId.AXLE_2_PRESSURE_LIMIT_HIGH);
			case 3:
				return (Double) lastValues.get(ValueConfigs.ValueId.AXLE_3_PRESSURE_LIMIT_HIGH);
			default:
				return null;
		}
	}

	Double getAxlePressureLimitLow(int axle) {
		switch (axle) {
			case 1:
				return (Double) lastValues.get(ValueConfigs.ValueId.AXLE_1_PRESSURE_LIMIT_LOW);
			case 2:
				return (Double) lastValues.get(ValueConfigs.ValueId.AXLE_2_PRESSURE_LIMIT_LOW);
			case 3:
				return (Double) lastValues.get(ValueConfigs.ValueId.AXLE_3_PRESSURE_LIMIT_LOW);
			default:
				return null;
		}
	}

	Integer getTireScanState() {
		return (Integer)lastValues.get(ValueConfigs.ValueId.TIRE_SCAN_STATE);
	}

	/**
	 * The payload must be at least 15 bytes, since parsing reads indexes 11 through 14.
	 */
	int parseTireState(byte[] payload) {
		return (payload[14] & 0xFF);
	}

	/**
	 * Temperature is the raw byte minus an offset of 55.
	 */
	int parseTireTemperature(byte[] payload) {
		// Example: raw 80 gives 25; raw 0 gives -55.
		return (payload[13] & 0xFF) - 55;
	}

	double parseTirePressure(byte[] payload) {
		// R * 0.01 + 1.22
		return (payload[11] & 0xFF) * 0.01f + 1.22f;
	}

	double parseTireVoltage(byte[] payload) {
		// R * 1.572 * 2
		return (payload[12] & 0xFF) * 1.572f * 2;

	}

	Integer getTireTemperatureLimit() {
		return (Integer)lastValues.get(ValueConfigs.ValueId.TIRE_TEMPERATURE_LIMIT);
	}

	Value<?> readValue(ValueConfigs.ValueId valueId, ConfigMap config) {
		switch (valueId) {
			case TIRE_1_PRESSURE:
			case TIRE_2_PRESSURE:
			case TIRE_3_PRESSURE:
			case TIRE_4_PRESSURE:
			case TIRE_5_PRESSURE:
			case TIRE_6_PRESSURE:
			case TIRE_1_VOLTAGE:
			case TIRE_2_VOLTAGE:
			case TIRE_3_VOLTAGE:
			case TIRE_4_VOLTAGE:
			case TIRE_5_VOLTAGE:
			case TIRE_6_VOLTAGE:
			case AXLE_1_PRESSURE_LIMIT_LOW:
			case AXLE_1_PRESSURE_LIMIT_HIGH:
			case AXLE_2_PRESSURE_LIMIT_LOW:
			case AXLE_2_PRESSURE_LIMIT_HIGH:
			case AXLE_3_PRESSURE_LIMIT_LOW:
			case AXLE_3_PRESSURE_LIMIT_HIGH:
				// Each cast must match the type stored for that id, otherwise a ClassCastException
				// is thrown.
				return new Value<>((Double) lastValues.get(valueId));
			case TIRE_1_TEMPERATURE:
			case TIRE_2_TEMPERATURE:
			case TIRE_3_TEMPERATURE:
			case TIRE_4_TEMPERATURE:
			case TIRE_5_TEMPERATURE:
			case TIRE_6_TEMPERATURE:
			case TIRE_TEMPERATURE_LIMIT:
				return new Value<>((Integer) lastValues.get(valueId));
			case TIRE_1_UPDATE_TIME:
			case TIRE_2_UPDATE_TIME:
			case TIRE_3_UPDATE_TIME:
			case TIRE_4_UPDATE_TIME:
			case TIRE_5_UPDATE_TIME:
			case TIRE_6_UPDATE_TIME:
				return new Value<>((Long) lastValues.get(valueId));
			case TIRE_1_ADDRESS:
			case TIRE_2_ADDRESS:
			case TIRE_3_ADDRESS:
			case TIRE_4_ADDRESS:
			case TIRE_5_ADDRESS:
			case TIRE_6_ADDRESS:
			case TIRE_DETECTED:
				return new Value<>((String) lastValues.get(valueId));
			case TIRE_SCAN_STATE:
				// The cached integer is an index into the configured categories, returned as its
				// category id.
				return new Value<>(categoryIdAt(getTireScanState(), config));
			default:
				throw new IllegalArgumentException(getClass().getSimpleName() + ": valueId: " + valueId + " not supported!");
		}
	}
}

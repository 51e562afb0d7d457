/*
 * Tracks up to six tire sensors on three axles: initialize restores each tire's last readings,
 * address and update time, plus the axle pressure limits and the temperature limit, from the
 * device store, publishes them, then registers an advertisement listener. Each advertisement from
 * a listed tire address is decoded, checked against its axle's pressure limits, the temperature
 * limit and a fixed voltage threshold, published and written back to the store. An advertisement
 * from an unlisted address with state 2 is published as TIRE_DETECTED instead. writeValue assigns
 * tire addresses, changes limits and restarts scanning, storing each change under the same ids
 * initialize reads. The n-th address in the tire list maps to the TIRE_n ids, and tires 2k-1 and
 * 2k share axle k's limits.
 */
package app.tirepressure;

import app.config.ValueConfigs;
import app.config.ValueConfigs.DeviceType;
import app.config.ValueConfigs.ValueId;
import app.config.ValueConfigs.ValueType;
import app.devicestore.DeviceStore;
import app.devicestore.StoreHelper;
import codec.HexUtil;
import comms.AdvertisementListener;
import comms.BleConnection;
import config.ConfigMap;
import logging3.LoggerFactory;
import value.Value;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static app.config.ValueConfigs.ValueId.*;

/**
 * Sensor device for up to six tires on three axles. Readings arrive only through BLE
 * advertisements, and the last ones are restored from storage in initialize, so the
 * periodic readValues does nothing.
 */
public class TirePressureDevice extends AbstractTirePressureSensor  {

    /**
     * A single listener instance, so shutdown removes the same object that initialize registered.
     */
    private final PressureEventListener eventListener;
    private final BleConnection bleConnection;
    private final DeviceStore storage;

    /**
     * Holds 39 ids: five per tire for six tires, the detection and scan-state ids, a low and a
     * high pressure limit for each axle, and one temperature limit. It is unmodifiable, so
     * getChannels can return it directly.
     */
    private static final Set<ValueId> SUPPORTED_VALUE_IDS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    TIRE_1_PRESSURE, TIRE_2_PRESSURE, TIRE_3_PRESSURE, TIRE_4_PRESSURE, TIRE_5_PRESSURE, TIRE_6_PRESSURE,
                    TIRE_1_VOLTAGE, TIRE_2_VOLTAGE, TIRE_3_VOLTAGE, TIRE_4_VOLTAGE, TIRE_5_VOLTAGE, TIRE_6_VOLTAGE,
                    TIRE_1_TEMPERATURE, TIRE_2_TEMPERATURE, TIRE_3_TEMPERATURE, TIRE_4_TEMPERATURE, TIRE_5_TEMPERATURE, TIRE_6_TEMPERATURE,
                    TIRE_1_ADDRESS, TIRE_2_ADDRESS, TIRE_3_ADDRESS, TIRE_4_ADDRESS, TIRE_5_ADDRESS, TIRE_6_ADDRESS,
                    TIRE_1_UPDATE_TIME, TIRE_2_UPDATE_TIME, TIRE_3_UPDATE_TIME, TIRE_4_UPDATE_TIME, TIRE_5_UPDATE_TIME, TIRE_6_UPDATE_TIME,
                    TIRE_DETECTED,
                    TIRE_SCAN_STATE,
                    AXLE_1_PRESSURE_LIMIT_LOW, AXLE_1_PRESSURE_LIMIT_HIGH, AXLE_2_PRESSURE_LIMIT_LOW, AXLE_2_PRESSURE_LIMIT_HIGH,
                    AXLE_3_PRESSURE_LIMIT_LOW, AXLE_3_PRESSURE_LIMIT_HIGH,
                    TIRE_TEMPERATURE_LIMIT
            )));

    public TirePressureDevice(ConfigMap config,
                              ConfigMap deviceConfig,
                              BleConnection bleConnection,
                              DeviceStore storage,
                              LoggerFactory loggerFactory) {

        super(config, loggerFactory.getLogger(TirePressureDevice.class));
        // database is a logger, not a store; every log call in this class goes through it.
        database = loggerFactory.getLogger(TirePressureDevice.class);
        // 3600000 ms is one hour.
        setPollInterval(3600000);
        this.eventListener = new PressureEventListener();
        this.bleConnection = bleConnection;
        this.storage = storage;

        // Defaults apply until initialize loads stored values, which replace any that
        // exist.
        lastValues.put(ValueConfigs.ValueId.TIRE_SCAN_STATE, 0);
        // These limits are compared with the decoded pressure in onAdvertisement, so until other
        // limits are stored a tire is flagged below 100.0 or at 640.0 and above.
        lastValues.put(ValueId.AXLE_1_PRESSURE_LIMIT_LOW, 100.0);
        lastValues.put(ValueId.AXLE_2_PRESSURE_LIMIT_LOW, 100.0);
        lastValues.put(ValueId.AXLE_3_PRESSURE_LIMIT_LOW, 100.0);
        lastValues.put(ValueId.AXLE_1_PRESSURE_LIMIT_HIGH, 640.0);
        lastValues.put(ValueId.AXLE_2_PRESSURE_LIMIT_HIGH, 640.0);
        lastValues.put(ValueId.AXLE_3_PRESSURE_LIMIT_HIGH, 640.0);
        // An integer limit, compared with the decoded temperature using >=.
        lastValues.put(ValueId.TIRE_TEMPERATURE_LIMIT, 50);

    }

    /**
     * The result feeds the short-circuiting && in shutdown.
     */
    private boolean shutdownStorage() {
        return storage.shutdown();
    }

    // Keeps only the last six characters of the address
    private String shortenMacAddress(String value) {

        // For example, "A1B2C3D4E5F6" becomes "D4E5F6", and shorter strings pass through
        // unchanged. Stored, written and advertised addresses all go through this, so they only
        // match in the shortened form. A null value throws NullPointerException.
        return value.length() > 6 ? value.substring(value.length() - 6) : value;
    }

    @Override
    public ConfigMap getDeviceConfig() {

        // Returns a fresh empty map on each call; the deviceConfig constructor argument is not
        // kept.
        return new ConfigMap();
    }

    @Override
    public void initialize() {
        super.initialize();

        storage.flush();

        DeviceType deviceType = getDeviceType();

        Map<ValueId, Value<?>> values = new HashMap<>();

        // Builds the TIRE_n ids by name for n = 1..6, so each composed name must exist in ValueId
        // or valueOf throws IllegalArgumentException.
        for (int i = 1; i <= 6; i++) {

            ValueId temperatureId = ValueId.valueOf("TIRE_" + i + "_TEMPERATURE");
            ValueId pressureId = ValueId.valueOf("TIRE_" + i + "_PRESSURE");
            ValueId voltageId = ValueId.valueOf("TIRE_" + i + "_VOLTAGE");
            ValueId updateTimeId = ValueId.valueOf("TIRE_" + i + "_UPDATE_TIME");
            ValueId addressId = ValueId.valueOf("TIRE_" + i + "_ADDRESS");

            String tirePressure = StoreHelper.readStringForDevice(deviceType, pressureId.toString(), storage, database);
            String tireVoltage = StoreHelper.readStringForDevice(deviceType, voltageId.toString(), storage, database);
            String tireTemperature = StoreHelper.readStringForDevice(deviceType, temperatureId.toString(), storage, database);
            String tireUpdateTimestamp = StoreHelper.readStringForDevice(deviceType, updateTimeId.toString(), storage, database);
            String tireMac = StoreHelper.readStringForDevice(deviceType, addressId.toString(), storage, database);

            // Each reading is restored on its own. A missing key leaves that id out of the map,
            // and a value that fails to parse is skipped without stopping the loop.
            if (tirePressure != null) {

                try {
                    values.put(pressureId, new Value<>(Double.parseDouble(tirePressure)));
                } catch (Exception ignore) {
                }
            }

            if (tireVoltage != null) {

                try {
                    values.put(voltageId, new Value<>(Double.parseDouble(tireVoltage)));
                } catch (Exception ignore) {
                }
            }

            if (tireTemperature != null) {

                // onAdvertisement stores temperature as an integer string, so Integer.parseInt
                // reads it back; a string such as "21.5" would be skipped.
                try {
                    values.put(temperatureId, new Value<>(Integer.parseInt(tireTemperature)));
                } catch (Exception ignore) {
                }
            }

            if (tireUpdateTimestamp != null) {

                try {
                    long timestamp = Long.parseLong(tireUpdateTimestamp);

                    // A stored 0 marks a slot whose address writeValue has just reassigned, so no
                    // update time is restored for it.
                    if (timestamp != 0) {
                        values.put(updateTimeId, new Value<>(timestamp));
                    }

                }
                catch (Exception ignore) {
                }
            }

            if (tireMac != null) {

                // Stored addresses are shortened again on restore and need no parsing, so they
                // never fail.
                String shortendMac = shortenMacAddress(tireMac);
                values.put(addressId, new Value<>(shortendMac));
            }
        }

        String axlePressureLowF1 = StoreHelper.readStringForDevice(deviceType, ValueId.AXLE_1_PRESSURE_LIMIT_LOW.toString(), storage, database);
        String axlePressureLowF2 = StoreHelper.readStringForDevice(deviceType, ValueId.AXLE_2_PRESSURE_LIMIT_LOW.toString(), storage, database);
        String axlePressureLowF3 = StoreHelper.readStringForDevice(deviceType, ValueId.AXLE_3_PRESSURE_LIMIT_LOW.toString(), storage, database);
        String axlePressureHighF1 = StoreHelper.readStringForDevice(deviceType, ValueId.AXLE_1_PRESSURE_LIMIT_HIGH.toString(), storage, database);
        String axlePressureHighF2 = StoreHelper.readStringForDevice(deviceType, ValueId.AXLE_2_PRESSURE_LIMIT_HIGH.toString(), storage, database);
        String axlePressureHighF3 = StoreHelper.readStringForDevice(deviceType, ValueId.AXLE_3_PRESSURE_LIMIT_HIGH.toString(), storage, database);

        String tempLimit = StoreHelper.readStringForDevice(deviceType, ValueId.TIRE_TEMPERATURE_LIMIT.toString(), storage, database);

        // These parses are not wrapped in try. A non-numeric stored limit throws
        // NumberFormatException out of initialize, before updateValues and before the listener is
        // registered.
        if (axlePressureLowF1 != null) values.put(ValueId.AXLE_1_PRESSURE_LIMIT_LOW, new Value<>(Double.parseDouble(axlePressureLowF1)));
        if (axlePressureLowF2 != null) values.put(ValueId.AXLE_2_PRESSURE_LIMIT_LOW, new Value<>(Double.parseDouble(axlePressureLowF2)));
        if (axlePressureLowF3 != null) values.put(ValueId.AXLE_3_PRESSURE_LIMIT_LOW, new Value<>(Double.parseDouble(axlePressureLowF3)));

        if (axlePressureHighF1 != null) values.put(ValueId.AXLE_1_PRESSURE_LIMIT_HIGH, new Value<>(Double.parseDouble(axlePressureHighF1)));
        if (axlePressureHighF2 != null) values.put(ValueId.AXLE_2_PRESSURE_LIMIT_HIGH, new Value<>(Double.parseDouble(axlePressureHighF2)));
        if (axlePressureHighF3 != null) values.put(ValueId.AXLE_3_PRESSURE_LIMIT_HIGH, new Value<>(Double.parseDouble(axlePressureHighF3)));

        if (tempLimit != null) values.put(ValueId.TIRE_TEMPERATURE_LIMIT, new Value<>(Integer.parseInt(tempLimit)));

        // Publishes all restored values in one call. Ids with nothing stored keep the constructor
        // defaults or stay unset.
        updateValues(values);

        // Registered only after the restored values are published, so a fresh reading is not
        // replaced by an older stored one.
        bleConnection.addListener("0000fbb0-0000-1000-8000-00805f9b34fb", eventListener);
    }

    @Override
    public boolean writeValue(ValueId id, Value<?> value) {

        // Categorical ids are handled before the switch, and only TIRE_SCAN_STATE is accepted. The
        // given value is not used: the call only asks the connection to restart a stale scan.
        if (ValueType.CATEGORICAL == ValueConfigs.getValueType(getConfig(id))) {

            if (id == TIRE_SCAN_STATE) {
                bleConnection.restartScanIfStale();
            } else {
                throw new IllegalArgumentException(this.getClass().getSimpleName() + ": valueId: " + id + " not supported!");
            }
            return true;
        }

        switch (id) {
            case TIRE_1_ADDRESS:
            case TIRE_2_ADDRESS:
            case TIRE_3_ADDRESS:
            case TIRE_4_ADDRESS:
            case TIRE_5_ADDRESS:
            case TIRE_6_ADDRESS: {
                // The address is shortened before it is published and stored, so it later matches
                // the shortened advertisement address.
                String address = shortenMacAddress(value.asString());
                updateString(address, id);
                StoreHelper.writeValueForId(getDeviceType(), id, address, storage);
                database.info("storing MAC address now: " + address + " for " + id);
                // Takes the tire number from the id name: TIRE_3_ADDRESS gives "3" and therefore
                // TIRE_3_UPDATE_TIME. That update time is reset to 0 both live and in storage, so
                // the newly assigned sensor shows no reading time until it reports.
                int tireNumber = Integer.parseInt(id.toString().replaceAll("\\D", ""));
                ValueId updateTimeId = ValueId.valueOf("TIRE_" + tireNumber + "_UPDATE_TIME");
                updateLong(0L, updateTimeId);
                StoreHelper.writeValueForId(getDeviceType(), updateTimeId, String.valueOf(0), storage);
            }
            return true;

            case TIRE_TEMPERATURE_LIMIT: {

                int temperatureLimit = value.asInteger();
                // The new limit is published, then stored so initialize restores it after a
                // restart.
                updateIntegerValue(temperatureLimit, id);
                StoreHelper.writeValueForId(getDeviceType(), id, String.valueOf(temperatureLimit), storage);
            }
            return true;

            case AXLE_1_PRESSURE_LIMIT_LOW:
            case AXLE_2_PRESSURE_LIMIT_LOW:
            case AXLE_3_PRESSURE_LIMIT_LOW:
            case AXLE_1_PRESSURE_LIMIT_HIGH:
            case AXLE_2_PRESSURE_LIMIT_HIGH:
            case AXLE_3_PRESSURE_LIMIT_HIGH: {

                // String.valueOf writes a double such as 250.0 as "250.0", which
                // Double.parseDouble in initialize reads back.
                double pressureLimit = value.asDouble();
                updateDouble(pressureLimit, id);
                StoreHelper.writeValueForId(getDeviceType(), id, String.valueOf(pressureLimit), storage);
            }
            return true;

            case TIRE_DETECTED: {
                // Clears the detected-sensor string. The written value is ignored and nothing is
                // stored.
                updateString("", TIRE_DETECTED);
                return true;
            }

            default: {
                // Every other id lands here, including the per-tire readings and update times, so
                // those can be set only by advertisements.
                throw new IllegalArgumentException(this.getClass().getSimpleName() + ": valueId: " + id + " not supported!");
            }
        }
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.E_PRESSURE_SENSOR;
    }

    @Override
    public Value<?> getValue(ValueId valueId) {
        return readValue(valueId, getConfig(valueId));
    }

    @Override
    public Set<ValueId> getChannels() {
        return SUPPORTED_VALUE_IDS;
    }

    @Override
    public boolean shutdown() {

        // The && short-circuits: if the store reports failure, super.shutdown is not called, but
        // the listener is removed either way.
        boolean shutdown = shutdownStorage() && super.shutdown();
        bleConnection.removeListener("0000fbb0-0000-1000-8000-00805f9b34fb", eventListener);

        return shutdown;
    }

    @Override
    public boolean isConnected2() {
        // Reports connected unconditionally.
        return true;
    }

    @Override
    protected void readValues() {
    }

    /**
     * Handles each advertisement for the outer device, reading its tire address list and limits
     * and writing through its updateValues and storage.
     */
    private class PressureEventListener implements AdvertisementListener {

        @Override
        public void onAdvertisement(byte[] payload, String address) {

            // The address list is read on every event, so an address assigned through writeValue
            // applies from the next advertisement.
            List<String> macs = getTireAddresses();

            String value = shortenMacAddress(address);

            int pressureEvent = parseTireState(payload);

            // State 255 is ignored
            if (pressureEvent == 255) return;

            // Only listed addresses get readings, so the indexOf result below is never -1.
            if (!macs.contains(value)) {

                // Unknown sensor: state 2 reports it as newly detected
                if (pressureEvent == 2) {

                    database.debug("Tire sensor detected with MAC: {}", value);
                    updateString(value, TIRE_DETECTED);

                }

                return;
            }

            database.debug("E-Pressure event: {}:{}", value, HexUtil.toHexString(payload));

            Map<ValueId, Value<?>> values = new HashMap<>();

            int temperature = parseTireTemperature(payload);
            double pressure = parseTirePressure(payload);  // Battery voltage, 1.22 to 3.77 V
            double tensionPressure = parseTireVoltage(payload); // Pressure, 0 to 801 kPa

            long timestamp = System.currentTimeMillis();

            // The position in the list picks the tire, with index 0 being TIRE_1. If an address
            // appears twice, the first matching slot wins.
            int sensorId = macs.indexOf(value);

            ValueId tirePressureId;
            ValueId tireVoltageId;
            ValueId tireTemperatureId;
            ValueId tireUpdateTimeId;
            ValueId tireIdName;

            tireIdName = ValueId.valueOf("TIRE_" + (sensorId + 1) + "_TEMPERATURE");
            tirePressureId = ValueId.valueOf("TIRE_" + (sensorId + 1) + "_PRESSURE");
            tireVoltageId = ValueId.valueOf("TIRE_" + (sensorId + 1) + "_VOLTAGE");
            tireTemperatureId = tireIdName;
            tireUpdateTimeId = ValueId.valueOf("TIRE_" + (sensorId + 1) + "_UPDATE_TIME");

            // Two tires per axle: indexes 0 and 1 give axle 1, 2 and 3 give axle 2, and 4 and 5
            // give axle 3.
            int axle = sensorId / 2;

            double lowLimit = getAxlePressureLimitLow(axle + 1);
            double highLimit = getAxlePressureLimitHigh(axle + 1);

            int tempLimit = getTireTemperatureLimit();

            // Check limit!

            boolean isBelowLowLimit = tensionPressure < lowLimit;
            // The low limit is exclusive and the high limit inclusive. With limits 100 and 640, a
            // reading of 640.0 is too high while 100.0 is not too low. Temperature is likewise
            // flagged at the limit itself.
            boolean isHigherThanHighLimit = tensionPressure >= highLimit;
            boolean tempTooHigh = temperature >= tempLimit;
            // The variable named pressure carries the battery voltage, so the battery warning
            // fires below 2.5.
            boolean voltageTooLow = pressure < 2.5;

            // Called on every reading with the current flag, so each condition is raised or
            // cleared by the latest event.
            // The tire warnings' texts take the tire, its reading and the crossed limit.
            String tire = String.valueOf(sensorId + 1);
            // Rounded only for the message text, e.g. 231.6 becomes "232"; the published and
            // stored values keep the full double.
            String reading = String.valueOf(Math.round(tensionPressure));
            reportError("tirePressureTooLow", Arrays.asList(tire, reading, String.valueOf(Math.round(lowLimit))), tirePressureId, isBelowLowLimit, storage);
            reportError("tirePressureTooHigh", Arrays.asList(tire, reading, String.valueOf(Math.round(highLimit))), tirePressureId, isHigherThanHighLimit, storage);

            reportError("tireTemperatureTooHigh", Arrays.asList(tire, String.valueOf(temperature), String.valueOf(tempLimit)), tireTemperatureId, tempTooHigh, storage);
            // The battery warning takes no text arguments.
            reportError("tireSensorBatteryTooLow", null, tireVoltageId, voltageTooLow, storage);

            // tensionPressure goes under the pressure id and pressure under the voltage id,
            // matching what each parse returns.
            values.put(tirePressureId, new Value<>(tensionPressure));
            values.put(tireVoltageId, new Value<>(pressure));
            values.put(tireTemperatureId, new Value<>(temperature));
            values.put(tireUpdateTimeId, new Value<>(timestamp));

            updateValues(values);

            // Persisted after publishing so the next restore in initialize shows this
            // reading.
            StoreHelper.writeValueForId(getDeviceType(), tireTemperatureId, String.valueOf(temperature), storage);
            // Written with String.valueOf so initialize can parse each back as its own type: an
            // integer temperature, double pressure and voltage, and a long timestamp.
            StoreHelper.writeValueForId(getDeviceType(), tirePressureId, String.valueOf(tensionPressure), storage);
            StoreHelper.writeValueForId(getDeviceType(), tireVoltageId, String.valueOf(pressure), storage);
            StoreHelper.writeValueForId(getDeviceType(), tireUpdateTimeId, String.valueOf(timestamp), storage);

        }
    }
}

/*
 * Keeps the last read values of a device in lastValues and writes new values to it as LinFrame
 * frames over a UART link, addressed by the device's bus address. setValueWithRetry sends a frame,
 * sleeps, calls readValues and compares the read-back value with the requested one, trying up to
 * three times. Writes are serialized on the instance and kept at least 500 ms apart through a
 * shared last-write timestamp. registerSetting reports each setting through a store channel opened
 * at construction and flushed in initialize, and records the signatures flagged as unused.
 */
package app.device2;

import app.config.ValueConfigs;
import app.config.ValueConfigs.ValueId;
import app.device4.AbstractDevice;
import app.device4.BusType;
import app.devicestore.DeviceStore;
import app.devicestore.DeviceStoreFactory;
import app.protocol.LinFrame;
import config.ConfigMap;
import logging3.LoggerFactory;
import mapping.ConditionParser;
import transport.UartCommunicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Common functionality for devices that keep their last read values and write new values with retries.
 */
public abstract class AbstractValueDevice extends AbstractDevice {
    /**
     * Opened by name in the constructor, flushed in initialize, and passed to reportError by
     * registerSetting whenever it is non-null.
     */
    private final DeviceStore eblChannel;
    private final UartCommunicator sender;
    private final BusType deviceAddress;
    /**
     * Signatures given to registerSetting with the unused flag set, kept in call order; because
     * this is a list, a repeated signature is stored again.
     */
    protected final ArrayList<String> recentKeys = new ArrayList<>();

    AbstractValueDevice(UartCommunicator sender, BusType deviceAddress, ValueConfigs.DeviceType deviceType, ConfigMap config,
                        DeviceStoreFactory hawkerFactory, LoggerFactory loggerFactory) {
        super(deviceType, config, loggerFactory.getLogger(AbstractValueDevice.class));
        this.eblChannel = hawkerFactory.open("norde_ebl");
        this.sender = sender;
        this.deviceAddress = deviceAddress;

        // Seeds the seven output values with 0 so that their getters return 0 before any read;
        // battery, current and water-level entries are not seeded here.
        lastValues.put(ValueId.INTERNAL_LIGHT_VALUE, 0);
        lastValues.put(ValueId.EXTERNAL_LIGHT_VALUE, 0);
        lastValues.put(ValueId.PANEL_VALUE, 0);
        lastValues.put(ValueId.WATER_PUMP_VALUE, 0);
        lastValues.put(ValueId.MAINS_SUPPLY_VALUE, 0);
        lastValues.put(ValueId.AUX_VALUE, 0);
        lastValues.put(ValueId.ENGINE_RELAY_VALUE, 0);
    }

    /**
     * Each getter casts the stored entry to the type its id carries: Integer for outputs, levels
     * and SOC, Double for voltages and current. An entry stored with another type fails with
     * ClassCastException.
     */
    private Integer getAuxValue() {
        return (Integer) lastValues.get(ValueId.AUX_VALUE);
    }

    private Integer getCarBatterySoc() {
        return (Integer) lastValues.get(ValueId.CAR_BATTERY_SOC);
    }

    private Double getCarBatteryVoltage() {
        return (Double) lastValues.get(ValueId.CAR_BATTERY_VOLTAGE);
    }

    private Integer getEngineRelayValue() {
        return (Integer) lastValues.get(ValueId.ENGINE_RELAY_VALUE);
    }

    private Integer getExternalLightValue() {
        return (Integer) lastValues.get(ValueId.EXTERNAL_LIGHT_VALUE);
    }

    private Integer getFreshWaterLevel() {
        return (Integer) lastValues.get(ValueId.FRESH_WATER_LEVEL);
    }

    private Integer getInternalLightValue() {
        return (Integer) lastValues.get(ValueId.INTERNAL_LIGHT_VALUE);
    }

    private Double getLivingBatteryCurrent() {
        return (Double) lastValues.get(ValueId.LIVING_BATTERY_CURRENT);
    }

    private Integer getLivingBatterySoc() {
        return (Integer) lastValues.get(ValueId.LIVING_BATTERY_SOC);
    }

    private Double getLivingBatteryVoltage() {
        return (Double) lastValues.get(ValueId.LIVING_BATTERY_VOLTAGE);
    }

    private Integer getMainsSupplyValue() {
        return (Integer) lastValues.get(ValueId.MAINS_SUPPLY_VALUE);
    }

    private Integer getPanelValue() {
        return (Integer) lastValues.get(ValueId.PANEL_VALUE);
    }

    private Integer getWasteWaterLevel() {
        return (Integer) lastValues.get(ValueId.WASTE_WATER_LEVEL);
    }

    private Integer getWaterPumpValue() {
        return (Integer) lastValues.get(ValueId.WATER_PUMP_VALUE);
    }

    /**
     * Sends each supported id to its typed getter and returns the boxed Integer or Double as a
     * Number; any other id throws IllegalArgumentException naming the concrete subclass.
     */
    Number getValueById(ValueId id) {
        switch (id) {
            case INTERNAL_LIGHT_VALUE:
                return getInternalLightValue();
            case EXTERNAL_LIGHT_VALUE:
                return getExternalLightValue();

            case PANEL_VALUE:
                return getPanelValue();

            case WATER_PUMP_VALUE:
                return getWaterPumpValue();
            case MAINS_SUPPLY_VALUE:
                return getMainsSupplyValue();

            case AUX_VALUE:
                return getAuxValue();
            case ENGINE_RELAY_VALUE:
                return getEngineRelayValue();

            case FRESH_WATER_LEVEL:
                return getFreshWaterLevel();
            case WASTE_WATER_LEVEL:
                return getWasteWaterLevel();

            case LIVING_BATTERY_CURRENT:
                return getLivingBatteryCurrent();
            case LIVING_BATTERY_SOC:
                return getLivingBatterySoc();
            case LIVING_BATTERY_VOLTAGE:
                return getLivingBatteryVoltage();

            case CAR_BATTERY_SOC:
                return getCarBatterySoc();
            case CAR_BATTERY_VOLTAGE:
                return getCarBatteryVoltage();
            default:
                throw new IllegalArgumentException(getClass().getSimpleName() + ": valueId: " + id + " not supported!");
        }
    }

    @Override
    public void initialize() {
        // Base initialization runs before the flush. Any failure in the flush, checked or not, is
        // wrapped in a RuntimeException so that initialize declares no checked exception.
        super.initialize();
        try {
            eblChannel.flush();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    public void registerSetting(String signature, List<String> timeline, ValueId id, boolean unused) {
        DeviceStore channel = eblChannel;
        // Reporting is skipped when the channel is null, but the signature is still recorded below
        // when unused is true.
        if (channel != null) {
            reportError(signature, timeline, id, unused, channel);
        }
        if (unused) {
            recentKeys.add(signature);
        }
    }

    /**
     * The first byte of message goes to LinFrame on its own and the rest becomes the body: for
     * example {0x12, 0x01, 0x02} gives 0x12 and body {0x01, 0x02}. A null or empty message throws
     * inside the try and counts as a failed attempt. Worst case, the method takes three times (up
     * to 500 ms gap plus timeout).
     */
    protected boolean setValueWithRetry(ValueId valueId, int newValue, byte[] message, long timeout) {
        final int maxAttempts = 3;
        final long msDelayBetweenAttempts = 2000;

        logger.debug("setting {} to `{}` with wait interval {} and total retries {}", valueId, newValue, msDelayBetweenAttempts, maxAttempts);

        for (int index = 0; index < maxAttempts; ++index) {
            try {
                // Writes are serialized on `this` and spaced by waitForWriteGap().
                synchronized (this) {
                    waitForWriteGap();

                    byte[] body = Arrays.copyOfRange(message, 1, message.length);
                    LinFrame frame = new LinFrame(deviceAddress, message[0], body, 1350L);
                    // markWriteTime runs inside the lock right after the send, so the next
                    // writer's 500 ms gap is measured from this frame.
                    sender.sendControlFrame(frame);
                    markWriteTime();
                }

                // wait before reading the values back
                Thread.sleep(timeout);

                // The read-back value is taken from lastValues after readValues returns, so the
                // comparison sees whatever that call stored.
                readValues();
                int outcomeValue = ConditionParser.getIntOrZero(valueId, lastValues);

                // Only exact equality counts as success. After three mismatches or exceptions, the
                // loop ends, logs an error and returns false.
                if (outcomeValue == newValue) {
                    logger.debug("successfully set {} to {}", valueId, newValue);
                    return true;
                }
            } catch (Throwable e) {
                // Any exception, including InterruptedException from either sleep, is caught here
                // and counted as a failed attempt. The write time is stamped again so the next
                // attempt still waits for the gap.
                markWriteTime();

                logger.warn("Error setting new {} value in retry {}", getDeviceType(), index, e);
            }
        }

        logger.errorArgs("failed to set value of {}", valueId);
        return false;
    }

    protected void markWriteTime() {
        lastWriteTime.set(System.currentTimeMillis());
    }

    /**
     * Epoch milliseconds of the last write. It starts at 0, so the first gap check sees a huge
     * delta and does not sleep.
     */
    private final AtomicLong lastWriteTime = new AtomicLong(0);

    protected void waitForWriteGap() {
        try {
            // Example: a write 200 ms ago gives delta 200, so the thread sleeps 300 ms; a delta of
            // 500 or more means no sleep.
            long delta = System.currentTimeMillis() - lastWriteTime.get();
            final int safetyGap = 500;
            if (delta < safetyGap) {
                Thread.sleep(safetyGap - delta);
            }
        } catch (Throwable e) {
            // Any throwable, including InterruptedException, reaches the caller unchanged; the
            // returned type only lets it be written as a throw statement.
            throw rethrow(e);
        }
    }

    // Rethrows any throwable without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so a checked throwable is thrown as-is while the
        // signature treats it as unchecked.
        throw (T) thrown;
    }

}

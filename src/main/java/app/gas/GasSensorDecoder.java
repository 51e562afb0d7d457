/*
 * Decodes raw sensor frames (byte arrays) into readings such as fill level, battery percentage,
 * temperature, distance and tilt angles, and serves stored readings by value id. Each decode
 * helper reads fixed byte offsets in the frame it is given. Several helpers index bytes without
 * checking length, so callers must pass frames long enough for the offsets used. getValue reads
 * from the inherited lastValues map and casts each entry to the type its case expects, so whoever
 * fills that map must store matching types.
 */
package app.gas;

import codec.BitUtils;
import codec.RetryPolicy;
import app.config.ValueConfigs.DeviceType;
import app.config.ValueConfigs.ValueId;
import app.device4.AbstractDevice;
import config.ConfigMap;
import logging3.Logger2;
import util.Pair;
import value.Value;

public abstract class GasSensorDecoder extends AbstractDevice {
    /**
     * Byte indexes that getTiltAngles reads for the x (pitch) and y (roll) accelerometer samples.
     */
    private static final int PITCH_OFFSET = 12;
    private static final int ROLL_OFFSET = 13;
    /**
     * Divisor that turns an unsigned byte 0..255 into 0 to about 0.249.
     */
    private static final double ACCELEROMETER_RESOLUTION = 1024.0;
    protected Logger2 log;

    GasSensorDecoder(ConfigMap gasSensorConfig, Logger2 log) {
        super(DeviceType.SIMARINE_GAS_SENSOR, gasSensorConfig, log);
        this.log = log;
    }

    /**
     * Looks up a category id string for the stored integer through AbstractDevice.categoryIdAt and
     * the app config, then wraps it as a Value.
     */
    private Value<?> getStringValue(Integer scanStatus, ConfigMap appConfig) {
        String categoryId = AbstractDevice.categoryIdAt(scanStatus, appConfig);
        return new Value<>(categoryId);
    }

    /**
     * Multiplies raw by 20 and then by 0.015; for example, raw 100 gives about 30.
     */
    private double rawToInches(int sensorDistanceRaw) {
        return sensorDistanceRaw * 20.0d * 0.015f;
    }

    /**
     * Divides inches by about 39.37 inches per meter, so raw 100 gives 30 in, which is about
     * 0.762.
     */
    private double rawToMeters(int sensorDistanceRaw) {
        return rawToInches(sensorDistanceRaw) / 39.37009811401367;
    }

    /**
     * Chooses the XOR scheme from the message type in byte 5. Types 0x02 and 0x03 XOR bytes 8..26
     * onto a seed of 0x35. Type 0x40 starts from 0x96, XORs a shifted mix of bytes 8..22, then
     * XORs bytes 23..26 as they are. Any other type yields 0. The array must have at least 27
     * bytes for the handled types.
     */
    private int computeChecksum(byte[] data) {
        int messageType = getMessageType(data);
        int crc = 0;

        if (messageType == 0x02 || messageType == 0x03) {
            crc = 0x35;

            for (int i = 8; i < 27; i++) {
                int b = data[i] & 0xFF;
                crc ^= b;
            }
        } else if (messageType == 0x40) {
            crc = 0x96;

            for (int i = 8; i < 23; i++) {
                int b = data[i] & 0xFF;
                // This operates on an int, so bits shifted above bit 7 survive until the final
                // mask. For example, b = 0x03 gives 0x180 | 0x01 = 0x181.
                int feedback = b << 7 | b >> 1;
                crc ^= feedback;
            }

            for (int i = 23; i < 27; i++) {
                // Here a signed byte is sign-extended, so bytes of 0x80 or more set high bits. The
                // mask at the end removes them, so the low 8 bits equal an unsigned XOR.
                crc ^= data[i];
            }
        }

        // Keeps only 8 bits, so the result always lies in 0..255.
        crc &= 0xFF;
        return crc;
    }

    private int getMessageType(byte[] data) {
        return data[5] & 0xFF;
    }

    /**
     * Returns true as soon as any byte in 8..22 is non-zero, so an all-zero region means no
     * payload. The frame needs at least 23 bytes.
     */
    boolean hasPayload(byte[] data) {
        for (int i = 8; i < 23; i++) {
            if ((data[i] & 0xFF) != 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Byte 6 read unsigned and divided by 256 gives 0 to 0.996, which maps to 1.5 to about 3.49 V.
     * The value then goes through (V - 2.2) / 0.65 * 100, is bounded by clampDouble to 0..100, and
     * is truncated. For example, byte 128 gives 0.5, then 2.5 V, then about 46.15, so the result
     * is 46.
     */
    int simarineGasPercent(byte[] data) {
        double voltageIndex = (data[6] & 0xFF) / 256f;
        double voltage = 1.5d + (2 * voltageIndex);
        log.errorArgs("Simarine gas sensor voltage: {} V", voltage);
        double percent = (voltage - 2.2f) / 0.65f * 100;
        double bottleLevel = RetryPolicy.clampDouble(percent, 0.0, 100.0).doubleValue();
        return (int) bottleLevel;
    }

    /**
     * The low 7 bits of byte 5 divided by 32 give 0 to about 3.97 V, which then follows the same
     * linear map. For example, 80 gives 2.5 V, then 46.15, so the result is 46. The top bit of
     * byte 5 is ignored.
     */
    int mopekaBatteryPercent(byte[] data) {
        double voltage = (data[5] & 0x7F) / 32.0d;
        log.errorArgs("Mopeka Pro gas sensor voltage: {} V", voltage);
        double percent = (voltage - 2.2) / 0.65 * 100;
        int batteryLevel = RetryPolicy.clampDouble(percent, 0.0d, 100.0d).intValue();
        log.errorArgs("Mopeka Pro gas sensor battery level: {} %", batteryLevel);
        return batteryLevel;
    }

    /**
     * Takes the 0..255 result of computeChecksum as the raw distance, converts it to meters and
     * scales by 100. For example, 100 gives 0.762 and then 76.2.
     */
    double levelPercent(byte[] data) {
        int sensorDistanceRaw = computeChecksum(data);
        double distanceInMeters = rawToMeters(sensorDistanceRaw);
        return distanceInMeters * 100;
    }

    /**
     * Builds a 14-bit raw value with byte 8 as the high byte and byte 7 as the low byte. When bit
     * 7 of byte 4 is set, it extends the value to raw * 4 + 16384. It then scales by a quadratic
     * in the 7-bit value of byte 6, used without the -40 offset that getTemperature applies, and
     * negative results become 0. For example, raw 1000 with t 40 gives a coefficient of 0.573045 -
     * 0.11288 - 0.00856 = 0.451605, so the result is about 45.16.
     */
    double getBottleLevel(byte[] data) {
        double[] c1 = new double[]{0.573045d, -0.002822d, -0.00000535d};
        int highByte = data[8] & 0xFF;
        int lowByte = data[7] & 0xFF;
        int rawTankByte1 = highByte * 256 + lowByte;
        rawTankByte1 = rawTankByte1 & 0x3FFF;

        if (BitUtils.isBitSet(data[4], 7)) {
            rawTankByte1 = 4 * rawTankByte1 + 16384;
        }

        double temperature = data[6] & 0x7F;
        double percent = (rawTankByte1 * (c1[0] + c1[1] * temperature + c1[2] * temperature * temperature)) / 10;

        if (percent < 0) {
            return 0;
        } else {
            return percent;
        }
    }

    /**
     * Pitch is atan2(y, |x|) and roll is atan2(x, |y|), in degrees. sqrt(v * v + 0) is just |v|.
     * Both inputs are non-negative, so each angle lies between 0 and 90. Equal x and y give 45 and
     * 45, and two zeros give 0 and 0.
     */
    Pair<Double, Double> getTiltAngles(byte[] data) {
        double xAccelerometer = (data[PITCH_OFFSET] & 0xFF) / ACCELEROMETER_RESOLUTION;
        double yAccelerometer = (data[ROLL_OFFSET] & 0xFF) / ACCELEROMETER_RESOLUTION;
        double pitchRad = Math.atan2(yAccelerometer, Math.sqrt(xAccelerometer * xAccelerometer + 0));
        double rollRad = Math.atan2(xAccelerometer, Math.sqrt(yAccelerometer * yAccelerometer + 0));
        double pitch = Math.toDegrees(pitchRad);
        double roll = Math.toDegrees(rollRad);
        log.errorArgs("Mopeka Pro sensor pitch: {}, roll: {} degrees", pitch, roll);
        return new Pair<>(pitch, roll);
    }

    /**
     * Keeps only the last 6 characters of a longer stored string, so "ABCDEFGH" becomes "CDEFGH".
     * Null or shorter strings are returned unchanged.
     */
    String getRegisteredSensorSuffix(ValueId valueId) {
        String registeredGasSensor = (String) lastValues.get(valueId);

        if ((registeredGasSensor != null) && (registeredGasSensor.length() > 6)) {
            registeredGasSensor = registeredGasSensor.substring(registeredGasSensor.length() - 6);
        }

        return registeredGasSensor;
    }

    /**
     * Groups ids by the Java type held in lastValues and casts to it. A stored value of another
     * type throws ClassCastException, and an id not listed throws IllegalArgumentException. For
     * the direct-cast cases, a missing entry yields a Value wrapping null.
     */
    Value<?> getValue(ValueId valueId, ConfigMap appConfig) {
        switch (valueId) {
            case GAS_BOTTLE_LEVEL:
            case GAS_BOTTLE_LEVEL_BACKUP:
            case GAS_SENSOR_PRODUCT_VERSION:
            case GAS_SENSOR_PRODUCT_VERSION_BACKUP:
            case GAS_BOTTLE_HEIGHT:
            case GAS_BOTTLE_HEIGHT_BACKUP:
            case GAS_SENSOR_BATTERY_LEVEL:
            case GAS_SENSOR_BATTERY_LEVEL_BACKUP:
            case GAS_BOTTLE_LEVEL_HEIGHT:
            case GAS_BOTTLE_LEVEL_HEIGHT_BACKUP:
                return new Value<>((Integer) lastValues.get(valueId));
            case GAS_SENSOR_SCAN_STATE:
            case GAS_SENSOR_MANUFACTURER_MODE:
            case GAS_SENSOR_MANUFACTURER_MODE_BACKUP:
            case GAS_SENSOR_MEASUREMENT_STATUS_BACKUP:
            case GAS_SENSOR_MEASUREMENT_STATUS:
            case GAS_SENSOR_MEASUREMENT_QUALITY:
            case GAS_SENSOR_MEASUREMENT_QUALITY_BACKUP:
                return getStringValue((Integer) lastValues.get(valueId), appConfig);
            case REGISTERED_GAS_SENSOR:
            case REGISTERED_GAS_SENSOR_BACKUP:
                return new Value<>(getRegisteredSensorSuffix(valueId));
            case DETECTED_GAS_SENSOR:
            case GAS_SENSOR_TYPE:
            case GAS_SENSOR_TYPE_BACKUP:
                return new Value<>((String) lastValues.get(valueId));
            case GAS_SENSOR_UPDATE_TIME:
            case GAS_SENSOR_UPDATE_TIME_BACKUP:
                return new Value<>((Long) lastValues.get(valueId));
            case GAS_SENSOR_PITCH_VALUE:
            case GAS_SENSOR_PITCH_VALUE_BACKUP:
            case GAS_SENSOR_ROLL_VALUE:
            case GAS_SENSOR_ROLL_VALUE_BACKUP:
            case GAS_SENSOR_PITCH_CALIBRATION_VALUE:
            case GAS_SENSOR_ROLL_CALIBRATION_VALUE:
            case GAS_SENSOR_PITCH_CALIBRATION_VALUE_BACKUP:
            case GAS_SENSOR_ROLL_CALIBRATION_VALUE_BACKUP:
                return new Value<>((Double) lastValues.get(valueId));
            default:
                throw new IllegalArgumentException(getClass().getSimpleName() + ": valueId: " + valueId + " not supported!");
        }
    }

    /**
     * Returns null for frames shorter than 8 bytes and when the low 6 bits of byte 7 are 0.
     * Otherwise it returns (raw - 25) * 1.776964, so raw 35 gives about 17.77 and raw below 25
     * gives a negative value.
     */
    Float getSensorDistance(byte[] data) {
        if (data.length < 8) return null;
        int distRaw = BitUtils.extractLowBits(data[7], 6);
        if (distRaw == 0) return null;
        return (distRaw - 25) * 1.776964f;
    }

    /**
     * The low 7 bits of byte 6 minus 40 give a range of -40..87; for example, 60 gives 20. Frames
     * shorter than 7 bytes give null.
     */
    Float getTemperature(byte[] data) {
        if (data.length < 7) return null;
        return (data[6] & 0x7F) - 40f;
    }

    boolean hasAckFlag(byte[] data) {
        // Java bytes are signed, so 0xFF must be compared as (byte) 0xFF, which is -1.
        return (data.length >= 2) && (data[1] == (byte)0xFF);
    }

    boolean hasFlag(byte[] data) {
        // Reads bit 7 of the same byte whose low 6 bits getSensorDistance uses.
        return (data.length > 7) && (BitUtils.isBitSet(data[7], 7));
    }

    boolean isValidHeader(byte[] data) {
        return (data.length >= 4) && (data[2] == 0x0D) && (data[3] == 0x00);
    }

    /**
     * Maps voltage linearly so that 3.81 gives 0% and the int argument gives 100%, then rounds and
     * clamps to 0..100. For example, 4.0 V with an argument of 5 gives 19 / 1.19 ≈ 15.97, so the
     * result is 16.
     */
    int calculateLevelPercent(double voltage, int appConfig) {
        double percent = (voltage - 3.81) * 100.0 / (appConfig - 3.81);
        return RetryPolicy.clampInt((int) Math.round(percent), 0, 100);
    }
}

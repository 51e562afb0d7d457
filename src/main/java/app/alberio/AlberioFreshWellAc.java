/*
 * Reads an Alberio air conditioner over LIN through a UART communicator and turns each 0x17 info
 * response into published channel values. readValues first checks the mainsSupplyOn flag that
 * update() sets, then verifies the frame checksum. It decodes fields with helpers inherited from
 * AlberioAc and sends integers and long values in two batches. The failureCount field ties
 * readValues to resetStateOnFailure: successes clear it, bad frames and request errors raise it,
 * and from five on the published values are reset. getDeviceConfig and isConnected2 each make up
 * to two attempts and swallow errors.
 */
package app.alberio;

import app.config.ValueConfigs;
import app.device4.BusType;
import app.devicestore.DeviceStoreFactory;
import app.protocol.LinFrame;
import codec.BitUtils;
import codec.RetryPolicy;
import config.ConfigMap;
import logging3.Logger2;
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
 * Polls the unit over LIN like AlberioFreshJetAc, but has no light channel, and isConnected2
 * accepts only the FreshWell model.
 */
public class AlberioFreshWellAc extends AlberioAc {

    /**
     * Ten channel ids returned by getChannels. MAINS_SUPPLY_VALUE is registered separately in the
     * constructor through addValueId and is the only id update() handles.
     */
    private static final Set<ValueConfigs.ValueId> supportedValues = Collections
            .unmodifiableSet(new HashSet<ValueConfigs.ValueId>(Arrays.asList(
                    ValueConfigs.ValueId.LIVING_MEASURED_TEMPERATURE, ValueConfigs.ValueId.AIR_CONDITION_TEMPERATURE,
                    ValueConfigs.ValueId.AIR_CONDITION_FAN_MODE, ValueConfigs.ValueId.AIR_CONDITION_MODE,
                    ValueConfigs.ValueId.AIR_CONDITION_ECO_MODE_VALUE,
                    ValueConfigs.ValueId.AIR_CONDITION_COMPRESSOR_VALUE,
                    ValueConfigs.ValueId.AIR_CONDITION_INVERTER_VALUE, ValueConfigs.ValueId.AIR_CONDITION_VALUE,
                    ValueConfigs.ValueId.INSIDE_TEMP_SENSOR_WORKING, ValueConfigs.ValueId.AC_WORKING)));
    private final Logger2 logger;
    private final BusType linAddress;
    private final UartCommunicator communicator;
    /**
     * Number of failed polls in a row. A checksum mismatch or a request, malformed-message or
     * timeout exception raises it, and a complete decode zeroes it.
     */
    private int failureCount = 0;
    /**
     * True until update() says otherwise; readValues checks it first and sends no frame while it
     * is false.
     */
    private boolean mainsSupplyOn = true;

    public AlberioFreshWellAc(UartCommunicator communicator, BusType linAddress, ConfigMap config,
            ConfigMap deviceConfig, DeviceStoreFactory deviceStoreFactory, LoggerFactory loggerFactory,
            Long pollInterval) {
        super(communicator, linAddress, ValueConfigs.DeviceType.ALBERIO_AIR_CONDITIONING_FRESHWELL, deviceConfig,
                deviceStoreFactory, loggerFactory);
        super.setPollInterval(pollInterval);
        this.communicator = communicator;
        this.linAddress = linAddress;
        this.logger = loggerFactory.getLogger(AlberioFreshWellAc.class);
        super.addValueId(ValueConfigs.ValueId.MAINS_SUPPLY_VALUE);
        // Initial last-known values. Temperature starts at -(2^53 - 1), i.e. -9007199254740991,
        // the marker later written when no set-point applies, and the integer channels start at 0.
        lastValues.put(ValueConfigs.ValueId.AIR_CONDITION_TEMPERATURE, (long) (-((Math.pow(2, 53) - 1))));
        lastValues.put(ValueConfigs.ValueId.AIR_CONDITION_FAN_MODE, (int) 0);
        lastValues.put(ValueConfigs.ValueId.AIR_CONDITION_MODE, (int) 0);
        lastValues.put(ValueConfigs.ValueId.AIR_CONDITION_ECO_MODE_VALUE, (int) 0);
        lastValues.put(ValueConfigs.ValueId.AIR_CONDITION_COMPRESSOR_VALUE, (int) 0);
        lastValues.put(ValueConfigs.ValueId.AIR_CONDITION_INVERTER_VALUE, (int) 0);
        lastValues.put(ValueConfigs.ValueId.AIR_CONDITION_VALUE, (int) 0);
        lastValues.put(ValueConfigs.ValueId.INSIDE_TEMP_SENSOR_WORKING, (int) 0);
        lastValues.put(ValueConfigs.ValueId.AC_WORKING, (int) 0);
    }

    /**
     * Threshold check on the passed count: 1 to 4 leave everything untouched. Five or more publish
     * the temperature marker through updateLong and 0 for all eight integer channels; living
     * temperature is not reset.
     */
    private void resetStateOnFailure(int failureCount) {
        if (failureCount >= 5) {
            this.updateLong((long) (-(Math.pow(2, 53) - 1)), ValueConfigs.ValueId.AIR_CONDITION_TEMPERATURE);
            Map<ValueConfigs.ValueId, Integer> resetInts = new HashMap<>();
            resetInts.put(ValueConfigs.ValueId.INSIDE_TEMP_SENSOR_WORKING, 0);
            resetInts.put(ValueConfigs.ValueId.AC_WORKING, 0);
            resetInts.put(ValueConfigs.ValueId.AIR_CONDITION_MODE, 0);
            resetInts.put(ValueConfigs.ValueId.AIR_CONDITION_FAN_MODE, 0);
            resetInts.put(ValueConfigs.ValueId.AIR_CONDITION_ECO_MODE_VALUE, 0);
            resetInts.put(ValueConfigs.ValueId.AIR_CONDITION_INVERTER_VALUE, 0);
            resetInts.put(ValueConfigs.ValueId.AIR_CONDITION_COMPRESSOR_VALUE, 0);
            resetInts.put(ValueConfigs.ValueId.AIR_CONDITION_VALUE, 0);
            updateIntegers(resetInts);
        }
    }

    @Override
    public ConfigMap getDeviceConfig() {
        // The "lin" entry is set before any probing, so it is present even when both detectModel
        // attempts throw. In that case the loop ends and the map comes back without "model".
        ConfigMap config = new ConfigMap();
        config.put("lin", BusType.toNumber(linAddress));
        for (int i = 0; i < 2; i++) {
            try {
                config.put("model", this.detectModel().toString());
                return config;
            } catch (Throwable ex) {
                logger.trace("Error extracting Alberio AC model.");
                continue;
            }
        }
        return config;
    }

    @Override
    public Set<ValueConfigs.ValueId> getChannels() {
        return supportedValues;
    }

    @Override
    public void update(ValueConfigs.ValueId id, Value<?> value) {
        // "on" turns polling on and any other non-null string turns it off. A null string keeps
        // the current setting, and ids other than mains are only warned about.
        if (id == ValueConfigs.ValueId.MAINS_SUPPLY_VALUE) {
            String str = value.asString();
            if (str != null) {
                this.mainsSupplyOn = str.equals("on");
            }
        } else {
            logger.warn("Received value update for {} which should not be received by this device!", id);
        }
    }

    @Override
    protected void readValues() {
        // Passing a fixed 5 makes the reset happen on the first skipped poll, while failureCount
        // itself stays untouched.
        if (!this.mainsSupplyOn) {
            logger.errorArgs("Mains supply is not connected. Will not attempt to send messages to the device.");
            resetStateOnFailure(5);
            return;
        }
        try {
            // A single request is decoded throughout, reading bytes up to index 9.
            LinFrame request = new LinFrame(linAddress, (byte) 0x17);
            byte[] response = communicator.sendInfoFrame(request);
            if (BitUtils.verifyChecksum(response, true)) {
                Map<ValueConfigs.ValueId, Integer> intMap = new HashMap<ValueConfigs.ValueId, Integer>();
                Map<ValueConfigs.ValueId, Value<?>> longMap = new HashMap<ValueConfigs.ValueId, Value<?>>();
                // Both health channels become 1 as soon as the checksum passes.
                intMap.put(ValueConfigs.ValueId.INSIDE_TEMP_SENSOR_WORKING, 1);
                intMap.put(ValueConfigs.ValueId.AC_WORKING, 1);

                // A true result triggers a second send whose reply is ignored, followed by
                // resetState; the first response is still used below.
                if (isInsideSensorOk(response)) {
                    communicator.sendInfoFrame(request);
                    this.resetState();
                }

                int fanValue = decodeFanMode(response);
                intMap.put(ValueConfigs.ValueId.AIR_CONDITION_MODE, fanValue);

                // Set the living temp value.
                byte compFlag = response[9];
                int livingTemp = getCompressorFlag(compFlag);
                // Values outside 0..63 are left out of the map rather than clamped, so nothing is
                // published for living temperature on that poll.
                if (livingTemp >= 0 && livingTemp <= 63) {
                    longMap.put(ValueConfigs.ValueId.LIVING_MEASURED_TEMPERATURE, new Value<>(livingTemp));
                }

                // Read and set the A/C state
                int airConValue = isAcOn(response);
                intMap.put(ValueConfigs.ValueId.AIR_CONDITION_VALUE, airConValue);

                // Read and set the temperature
                if (1 == airConValue) {
                    long temp = decodeTemperature(response);
                    longMap.put(ValueConfigs.ValueId.AIR_CONDITION_TEMPERATURE, new Value<>(temp));
                } else {
                    longMap.put(ValueConfigs.ValueId.AIR_CONDITION_TEMPERATURE,
                            new Value<>((long) (-(Math.pow(2, 53) - 1))));
                }

                // Decode the A/C mode
                int decodedACMode = decodeMode(response);
                intMap.put(ValueConfigs.ValueId.AIR_CONDITION_FAN_MODE, decodedACMode);

                // Decode the ECO mode
                int isCompressor = isCompressorRunning(response);
                intMap.put(ValueConfigs.ValueId.AIR_CONDITION_ECO_MODE_VALUE, isCompressor);

                // This is a checking condition if the ECO Mode is ON and user changes to
                // another mode
                // or its OFF then its set to No Eco Mode ( 0x00 )
                if (1 == isCompressor && 4 != fanValue) {
                    if (setEcoMode(0)) {
                        intMap.put(ValueConfigs.ValueId.AIR_CONDITION_ECO_MODE_VALUE, 0);
                    }
                }

                // Decode the compressor ON/OFF
                int sensorWorking = isSensorWorking(response);
                intMap.put(ValueConfigs.ValueId.AIR_CONDITION_COMPRESSOR_VALUE, sensorWorking);

                // Decode the inverter ECO mode value
                int decodeEcoMode = isEcoMode(response);
                intMap.put(ValueConfigs.ValueId.AIR_CONDITION_INVERTER_VALUE, decodeEcoMode);
                
                // Both batches are sent before the counter resets; an exception in either means
                // this poll does not clear failureCount.
                updateIntegers(intMap);
                updateValues(longMap);
                failureCount = 0;
            } else {
                // A failed checksum is counted like a request failure and may trigger the reset at
                // five.
                resetStateOnFailure(++failureCount);
            }
        } catch (RequestFailedException | MalformedMessageException | DeviceTimedoutException ex) {
            resetStateOnFailure(++failureCount);
            // Only counts accepted by RetryPolicy.isPowerOfTwo are logged, but every counted
            // failure reaches resetStateOnFailure.
            if (RetryPolicy.isPowerOfTwo(failureCount)) {
                logger.debug("Polling Alberio AC values failed. ", ex);
            }
        } catch (UartCommunicatorBlockedException ex) {
            // Neither a blocked UART nor the catch-all below increments failureCount, so these
            // errors never reset the published values.
            logger.errorArgs("Error communicating with Alberio FreshWell AC, because UART is blocked.");
        } catch (Throwable ex) {
            logger.debug("Error while polling values of Alberio AC.", ex);
        }
    }

    @Override
    public boolean isConnected2() {
        // Returns true only if one of two probes gets a valid checksum and detectModel reports
        // FreshWell. Exceptions are dropped, so a bus error on both tries gives false.
        for (int i = 0; i < 2; i++) {
            try {
                LinFrame request = new LinFrame(linAddress, (byte) 0x17);
                byte[] message = communicator.sendInfoFrame(request);
                if (BitUtils.verifyChecksum(message, true)) {
                    if (this.detectModel() == FreshMode.FreshWell) {
                        return true;
                    }
                }
            } catch (Throwable ex) {
            }
        }
        return false;
    }
}

/*
 * Polls an Alberio air conditioner over a LIN bus through a UART communicator and publishes the
 * decoded frame as channel values. isConnected2 accepts the unit only when detectModel reports
 * FreshJet. Each readValues call sends one info request with id 0x17 and checks its checksum. It
 * then decodes the bytes with helpers inherited from AlberioAc and pushes integer and long values
 * in two batches. A failure counter shared by readValues and resetStateOnFailure clears the
 * published values once five failed polls accumulate. The mainsSupplyOn flag, set through
 * update(), gates every poll, so no frame is sent while mains is off.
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
 * This class implements the Alberio FreshJet Inverter air conditioning
 */
public class AlberioFreshJetAc extends AlberioAc {

    /**
     * Eleven channel ids that getChannels reports. MAINS_SUPPLY_VALUE is not among them; the
     * constructor adds it on its own through addValueId, and it is the one id update() acts on.
     */
    private static final Set<ValueConfigs.ValueId> supportedValues = Collections
            .unmodifiableSet(new HashSet<ValueConfigs.ValueId>(Arrays.asList( ValueConfigs.ValueId.LIVING_MEASURED_TEMPERATURE,
                    ValueConfigs.ValueId.AIR_CONDITION_TEMPERATURE, ValueConfigs.ValueId.AIR_CONDITION_FAN_MODE, ValueConfigs.ValueId.AIR_CONDITION_MODE,
                    ValueConfigs.ValueId.AIR_CONDITION_ECO_MODE_VALUE, ValueConfigs.ValueId.AIR_CONDITION_COMPRESSOR_VALUE,
                    ValueConfigs.ValueId.AIR_CONDITION_INVERTER_VALUE, ValueConfigs.ValueId.AIR_CONDITION_VALUE,
                    ValueConfigs.ValueId.AIR_CONDITION_LIGHT_VALUE, ValueConfigs.ValueId.INSIDE_TEMP_SENSOR_WORKING,
                    ValueConfigs.ValueId.AC_WORKING)));
    private final Logger2 logger;
    private final BusType linAddress;
    private final UartCommunicator communicator;
    private final boolean active = true;
    /**
     * Consecutive failed polls. A bad checksum or a request, malformed-message or timeout
     * exception raises it, a fully decoded poll sets it back to 0, and resetStateOnFailure
     * compares it against 5.
     */
    private int failureCount = 0;
    /**
     * Starts true, so polling runs until update() delivers a mains value other than "on"; while
     * false, readValues sends nothing.
     */
    private boolean mainsSupplyOn = true;

    public AlberioFreshJetAc(UartCommunicator communicator, BusType linAddress, ConfigMap config, ConfigMap deviceConfig,
                             DeviceStoreFactory deviceStoreFactory, LoggerFactory loggerFactory, Long pollInterval) {
        super(communicator, linAddress, ValueConfigs.DeviceType.ALBERIO_AIR_CONDITIONING_FRESHJET, deviceConfig, deviceStoreFactory, loggerFactory);
        super.setPollInterval(pollInterval);
        this.communicator = communicator;
        this.linAddress = linAddress;
        this.logger = loggerFactory.getLogger(AlberioFreshJetAc.class);
        super.addValueId(ValueConfigs.ValueId.MAINS_SUPPLY_VALUE);
        // Seeds the last-known values. Temperature and light start at -(2^53 - 1), that is
        // -9007199254740991, the same figure written later whenever no reading applies, and the
        // integer channels start at 0. LIVING_MEASURED_TEMPERATURE is not seeded.
        lastValues.put(ValueConfigs.ValueId.AIR_CONDITION_TEMPERATURE, (long)(-((Math.pow(2, 53)-1))));
        lastValues.put(ValueConfigs.ValueId.AIR_CONDITION_LIGHT_VALUE, (long)(-((Math.pow(2, 53)-1))));
        lastValues.put(ValueConfigs.ValueId.AIR_CONDITION_FAN_MODE, (int)0 );
        lastValues.put(ValueConfigs.ValueId.AIR_CONDITION_MODE, (int)0);
        lastValues.put(ValueConfigs.ValueId.AIR_CONDITION_ECO_MODE_VALUE, (int)0 );
        lastValues.put(ValueConfigs.ValueId.AIR_CONDITION_COMPRESSOR_VALUE, (int)0);
        lastValues.put(ValueConfigs.ValueId.AIR_CONDITION_INVERTER_VALUE, (int)0);
        lastValues.put(ValueConfigs.ValueId.AIR_CONDITION_VALUE, (int)0);
        lastValues.put(ValueConfigs.ValueId.INSIDE_TEMP_SENSOR_WORKING, (int)0);
        lastValues.put(ValueConfigs.ValueId.AC_WORKING, (int)0);
    }

    /**
     * Applied to response byte 3. When the bit BitUtils.isBitSet checks at position 6 is clear,
     * readValues publishes the -(2^53 - 1) marker instead of a light level.
     */
    private boolean isLightFlagSet(byte flagValue) {
        return BitUtils.isBitSet(flagValue, 6);
    }

    /**
     * Reports one more than what extractLowBits takes from byte 8, so a raw 0 reads as 1.
     */
    private int decodeLightValue(byte[] response) {
        return BitUtils.extractLowBits(response[8], 5) + 1;
    }

    /**
     * Does nothing below five. At five or more it publishes the -(2^53 - 1) marker for temperature
     * and light and 0 for the eight integer channels. So a count of 3 changes nothing, while 5, 6
     * and so on repeat the reset on every further failure; living temperature is left as it was.
     */
    private void resetStateOnFailure(int failureCount) {
        if (failureCount >= 5) {
            Map<ValueConfigs.ValueId, Value<?>> resetVals = new HashMap<>();
            resetVals.put(ValueConfigs.ValueId.AIR_CONDITION_TEMPERATURE, new Value<Long>((long) (-(Math.pow(2, 53) - 1))));
            resetVals.put(ValueConfigs.ValueId.AIR_CONDITION_LIGHT_VALUE, new Value<Long>((long) (-(Math.pow(2, 53) - 1))));
            updateValues(resetVals);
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
        // Always carries the LIN address as a number. The model is added only if detectModel
        // succeeds within two attempts, and any Throwable, including a null model's toString, just
        // moves on to the next try, so after two failures the map holds only "lin".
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
        // Only the mains id is acted on: "on" enables polling, any other non-null string disables
        // it, and a null string leaves the flag unchanged.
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
        // With mains off, passing 5 forces the reset at once without touching failureCount, and no
        // frame goes out.
        if (!this.mainsSupplyOn) {
            logger.errorArgs("Mains supply is not connected. Will not attempt to send messages to the device.");
            resetStateOnFailure(5);
            return;
        }
        try {
            // Requests the info frame with id 0x17. All decoding below reads this single response
            // at indices up to 9, so it must hold at least ten bytes.
            LinFrame request = new LinFrame(linAddress, (byte) 0x17);
            byte[] response = communicator.sendInfoFrame(request);
            if (BitUtils.verifyChecksum(response, true)) {
                Map<ValueConfigs.ValueId, Integer> intMap = new HashMap<ValueConfigs.ValueId, Integer>();
                Map<ValueConfigs.ValueId, Value<?>> longMap = new HashMap<ValueConfigs.ValueId, Value<?>>();
                // Any response that passes the checksum marks both health channels as 1, whatever
                // the decoded fields show.
                intMap.put(ValueConfigs.ValueId.INSIDE_TEMP_SENSOR_WORKING, 1);
                intMap.put(ValueConfigs.ValueId.AC_WORKING, 1);

                if (isInsideSensorOk(response)) {
                    // When isInsideSensorOk holds, the same request is sent once more and its
                    // reply is dropped, then resetState runs; decoding continues from the first
                    // response.
                    communicator.sendInfoFrame(request);
                    this.resetState();
                }

                int fanValue = decodeFanMode(response);
                intMap.put(ValueConfigs.ValueId.AIR_CONDITION_MODE, fanValue);

                // Set the living temp value.
                byte compFlag = response[9];
                int livingTemp = getCompressorFlag(compFlag);
                // Only readings from 0 to 63 are put in the map; outside that range this poll
                // carries no entry for the living temperature.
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
                    longMap.put(ValueConfigs.ValueId.AIR_CONDITION_TEMPERATURE, new Value<>((long) (-(Math.pow(2, 53) - 1))));
                }

                // Decode the A/C mode
                int decodedACMode = decodeMode(response);
                intMap.put(ValueConfigs.ValueId.AIR_CONDITION_FAN_MODE, decodedACMode);

                // Decode the ECO mode
                int isCompressor = isCompressorRunning(response);
                intMap.put(ValueConfigs.ValueId.AIR_CONDITION_ECO_MODE_VALUE, isCompressor);

                // This is a checking condition if the ECO Mode is ON and user changes to another mode or its OFF then its set to No Eco Mode ( 0x00 )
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

                // Decode the inverter Light Value
                byte ledFlag = response[3];
                long lightMode = isLightFlagSet(ledFlag) ? decodeLightValue(response) : (long) (-(Math.pow(2, 53) - 1));
                longMap.put(ValueConfigs.ValueId.AIR_CONDITION_LIGHT_VALUE, new Value<>(lightMode));
                // Integers go out before long values, and the counter is cleared only after both
                // batches are handed over. An exception from either batch therefore leaves
                // failureCount as it was.
                updateIntegers(intMap);
                updateValues(longMap);
                failureCount = 0;
            } else {
                // A checksum mismatch counts as a failure just like a request exception.
                resetStateOnFailure(++failureCount);
            }
        } catch (RequestFailedException | MalformedMessageException | DeviceTimedoutException ex) {
            resetStateOnFailure(++failureCount);
            // Logging is limited to counts that RetryPolicy.isPowerOfTwo accepts, while the reset
            // check above still runs on every failure.
            if (RetryPolicy.isPowerOfTwo(failureCount)) {
                logger.debug("Polling Alberio AC values failed. ", ex);
            }
        } catch (UartCommunicatorBlockedException ex) {
            // A blocked UART is logged but not counted, so it never leads to a reset. The same
            // holds for any other Throwable below, such as an index error from a response shorter
            // than ten bytes.
            logger.errorArgs("Error communicating with Alberio FreshJet AC, because UART is blocked.");
        } catch (Throwable ex) {
            logger.debug("Error while polling values of Alberio AC.", ex);
        }
    }

    @Override
    public boolean isConnected2() {
        // Makes up to two probes. The unit counts as connected only when a response passes the
        // checksum and detectModel then returns FreshJet; every exception is swallowed, so a
        // failing bus yields false.
        for (int i = 0; i < 2; i++) {
            try {
                LinFrame request = new LinFrame(linAddress, (byte) 0x17);
                byte[] message = communicator.sendInfoFrame(request);
                if (BitUtils.verifyChecksum(message, true)) {
                    if (this.detectModel() == FreshMode.FreshJet) {
                        return true;
                    }
                }
            } catch (Throwable ex) {
            }
        }
        return false;
    }
}

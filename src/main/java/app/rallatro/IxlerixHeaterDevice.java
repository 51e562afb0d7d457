/*
 * Polls a heater on a LIN bus through a UartCommunicator, turns two info-frame responses into
 * channel values, and writes values back through the superclass. The constructor seeds the value
 * cache and, when the instance params carry a type, rewrites the energy-source value definition in
 * the device config. Each readValues call sends two control frames, then reads frames 58 and 56.
 * Any response with a valid checksum resets failedPolls and marks the device available. Bad
 * checksums and request errors raise failedPolls, and from 10 onward the values are reset, writes
 * are refused and a flag is reported. getDeviceConfig and isConnected2 each make up to two
 * attempts.
 */
package app.rallatro;

import app.protocol.LinFrame;

import com.misarex.lib.mach.devices.error.DeviceTimedoutException;
import com.misarex.lib.mach.devices.error.MalformedMessageException;
import com.misarex.lib.mach.devices.error.RequestFailedException;
import com.misarex.lib.mach.devices.error.UartCommunicatorBlockedException;

import codec.BitUtils;
import codec.RetryPolicy;
import app.config.ValueConfigs;
import app.device4.AbstractDevice;
import app.device4.BusType;
import app.devicestore.DeviceStore;
import app.log.Severity;
import notification.NotificationType;
import util.Pair;
import config.ConfigMap;
import logging3.Logger2;
import logging3.LoggerFactory;
import transport.UartCommunicator;
import value.Value;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class IxlerixHeaterDevice extends IxlerixHeater {
    /**
     * Fixed channel set returned by getChannels; the constructor seeds a cached value for each of
     * these ids.
     */
    private static final Set<ValueConfigs.ValueId> SUPPORTED_PROPERTIES =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                    ValueConfigs.ValueId.AIR_HEATER_TEMPERATURE, ValueConfigs.ValueId.WATER_HEATER_TEMPERATURE, ValueConfigs.ValueId.ENERGY_SOURCE,
                    ValueConfigs.ValueId.HEATER_FLAG_MANUAL_MODE, ValueConfigs.ValueId.MAINS_SUPPLY_VALUE, ValueConfigs.ValueId.AIR_HEATER_VALUE,
                    ValueConfigs.ValueId.HEATER_NOTIFICATION, ValueConfigs.ValueId.WATER_HEATER_WORKING, ValueConfigs.ValueId.AIR_HEATER_WORKING,
                    ValueConfigs.ValueId.AIR_HEATER_ERROR_VALUE
            )));

    /**
     * Device store passed with every reportFlag call.
     */
    private final DeviceStore context;
    private final UartCommunicator communicator;
    /**
     * LIN address put into every frame and reported as "lin" by getDeviceConfig.
     */
    private final BusType address;
    /**
     * Decides whether isConnected2 also checks status compatibility.
     */
    private final ValueConfigs.DeviceType supplyType;
    private final Logger2 log3;
    private final boolean ready = true;
    /**
     * Consecutive failed polls. Any valid-checksum response in readValues sets it back to 0, and
     * handleWrongResponse compares it against 10.
     */
    private int failedPolls = 0;
    /**
     * Gates writeValue. It is cleared once the failure limit is reached and set again by the next
     * valid response.
     */
    private boolean available = true;

    public IxlerixHeaterDevice(UartCommunicator communicator, BusType address, ConfigMap params, ConfigMap deviceConfig,
                             DeviceStore context, LoggerFactory loggerFactory, ValueConfigs.DeviceType deviceType, Long pollInterval) {
        super(communicator, address, params, deviceConfig, context, loggerFactory, deviceType);
        super.setPollInterval(pollInterval);
        this.context = context;
        this.communicator = communicator;
        this.address = address;
        this.supplyType = deviceType;
        log3 = loggerFactory.getLogger(IxlerixHeaterDevice.class);
        // Stays null when "type" is absent or not a String, in which case the device config is
        // left unchanged.
        String type = null;

        if (params.containsKey("type")) {
            try {
                type = (String) params.get("type");
            } catch (ClassCastException exc) {
                log3.error("Error extracting type of Ixlerix heater from instance config.", exc);
            }
        }
        // adjust the energy source value definition for the configured heater type
        if (type != null) {
            // Expects deviceConfig to hold a "values" map. The adjusted energy-source definition
            // replaces the entry keyed by the property's string form.
            final ConfigMap dvalues = (ConfigMap) deviceConfig.get("values");
            final ValueConfigs.ValueId energySourceProp = ValueConfigs.ValueId.ENERGY_SOURCE;
            final ConfigMap esValueDef = fixCategories(type, getConfig(energySourceProp));
            dvalues.put(energySourceProp.toString(), esValueDef);
        }
        // Starts every supported channel at a default, with zero for the integer channels and an
        // empty error text.
        lastValues.put(ValueConfigs.ValueId.MAINS_SUPPLY_VALUE, 0);
        lastValues.put(ValueConfigs.ValueId.HEATER_FLAG_MANUAL_MODE, 0);
        lastValues.put(ValueConfigs.ValueId.ENERGY_SOURCE, 0);
        lastValues.put(ValueConfigs.ValueId.WATER_HEATER_TEMPERATURE, 0);
        // Same sentinel that readValues compares against to report the air heater as off.
        lastValues.put(ValueConfigs.ValueId.AIR_HEATER_TEMPERATURE, -9007199254740991L);
        lastValues.put(ValueConfigs.ValueId.AIR_HEATER_VALUE, 0);
        lastValues.put(ValueConfigs.ValueId.HEATER_NOTIFICATION, 0);
        lastValues.put(ValueConfigs.ValueId.WATER_HEATER_WORKING, 0);
        lastValues.put(ValueConfigs.ValueId.AIR_HEATER_WORKING, 0);
        lastValues.put(ValueConfigs.ValueId.AIR_HEATER_ERROR_VALUE, "");
    }

    /**
     * The parameter is the already-incremented count passed in by readValues.
     */
    private void handleWrongResponse(int failedPolls) {
        // after 10 failed polls the heater values are reset and the device is marked unavailable
        if (failedPolls >= 10) {
            final HashMap<ValueConfigs.ValueId, Integer> axisReading = new HashMap<>();
            axisReading.put(ValueConfigs.ValueId.WATER_HEATER_WORKING, 0);
            axisReading.put(ValueConfigs.ValueId.AIR_HEATER_WORKING, 0);
            // Air heater temperature is a long and goes through updateLong, while the rest are
            // batched into one updateIntegers call. The notification and error text keep their
            // last values.
            updateLong(-9007199254740991L, ValueConfigs.ValueId.AIR_HEATER_TEMPERATURE);
            axisReading.put(ValueConfigs.ValueId.AIR_HEATER_VALUE, 0);
            axisReading.put(ValueConfigs.ValueId.WATER_HEATER_TEMPERATURE, 0);
            axisReading.put(ValueConfigs.ValueId.ENERGY_SOURCE, 0);
            axisReading.put(ValueConfigs.ValueId.MAINS_SUPPLY_VALUE, 0);
            axisReading.put(ValueConfigs.ValueId.HEATER_FLAG_MANUAL_MODE, 0);
            updateIntegers(axisReading);
            available = false;
            // Raised here; readValues clears it on the next valid response.
            super.reportFlag("ixlerixHeatersWrongResponsesLimitReached", true, context);
        }
    }

    @Override
    public ConfigMap getDeviceConfig() {
        // Built anew on each call. "lin" is always present, and the other keys appear only when
        // their reads succeed.
        final ConfigMap deviceConfig = new ConfigMap();
        deviceConfig.put("lin", BusType.toNumber(address));
        // At most two attempts, stopping at the first success. Any Throwable moves on to the next
        // attempt, and after two failures neither "deviceVersion" nor "type" is set.
        for (int i = 0; i < 2; i++) {
            try {
                final int version = super.getDiagnosticStatus();
                deviceConfig.put("deviceVersion", version);

                // The model name comes from the version just read; a null name leaves out "type"
                // but still counts as success.
                final String type = super.getModelName(version);
                if (type != null) {
                    deviceConfig.put("type", type);
                }
                break;
            } catch (Throwable exc) {
                log3.trace("Error extracting Ixlerix heater version or type.");
            }
        }

        // Firmware is read independently with its own two attempts. A null result ends the loop
        // without adding the key.
        for (int i = 0; i < 2; i++) {
            try {
                final String firmwareVersion = super.readFirmwareVersion();
                if (firmwareVersion != null) {
                    deviceConfig.put("firmwareVersion", firmwareVersion);
                }
                break;
            } catch (Throwable exc) {
                log3.trace("Error extracting Ixlerix heater firmware version.");
            }
        }
        return deviceConfig;
    }

    @Override
    public boolean isConnected2() {
        /*
         * try twice
         */
        for (int i = 0; i < 2; i++) {
            try {
                // Same frame 58 request that readValues uses for the air heater.
                LinFrame readPropertiesRequest = new LinFrame(address, (byte) 58);
                byte[] response = communicator.sendInfoFrame(readPropertiesRequest);
                // An invalid checksum or an exception falls through to the second attempt. A
                // status judged incompatible returns false at once, with no retry.
                if (BitUtils.verifyChecksum(response, true)) {
                    final int status = super.getDiagnosticStatus();

                    if (supplyType == ValueConfigs.DeviceType.IXLERIX_HEATERS_ELECTRICITY) {
                        return super.isStatusCompatible(status);
                    } else {
                        return true;
                    }
                }
            } catch (Throwable exc) {
                // retry
            }
        }
        return false;
    }

    @Override
    public boolean writeValue(ValueConfigs.ValueId property, Value<?> value) {
        // Validation runs before the availability check, so it applies even when the write is then
        // refused.
        validateValue(property, value);
        if(available){
            final ConfigMap valueConfig = getConfig(property);
            // Categorical values are sent as their category index in the value config, and other
            // values are normalized against that config.
            if (ValueConfigs.getValueType(valueConfig) == ValueConfigs.ValueType.CATEGORICAL) {
                return super.setValue(property, AbstractDevice.categoryIndexOf(value.asString(), valueConfig));
            } else {
                return super.setValue(property, AbstractDevice.normalizeValue(value, valueConfig));
            }
        }else{
            // No frame is sent. An event with the same limit-reached name and the property is
            // emitted, and false is returned.
            super.emitEvent("ixlerixHeatersWrongResponsesLimitReached", null, property, NotificationType.NOTIFICATION_TYPE_DEVICE_RESPONSE);
            return false;
        }
    }

    @Override
    public Set<ValueConfigs.ValueId> getChannels() {
        return SUPPORTED_PROPERTIES;
    }

    /**
     * Polls the air and water heater values.
     */
    @Override
    public void readValues() {
        // A heartbeat failure is only logged, and polling continues.
        try {
            // heartbeat messages sent before polling
            communicator.sendControlFrame(super.createEnergyFrame(address));
            communicator.sendControlFrame(super.createReadFrame(address));
        } catch (Throwable exc) {
            log3.error("Error sending heartbeat message to Ixlerix Heater.", exc);
        }
        try {
            final LinFrame readPropertiesRequest = new LinFrame(address, (byte) 58);
            final byte[] response = communicator.sendInfoFrame(readPropertiesRequest);
            final HashMap<ValueConfigs.ValueId, Integer> axisReading = new HashMap<>();

            // A valid air heater response marks it working and resets the failure state.
            if (BitUtils.verifyChecksum(response, true)) {
                axisReading.put(ValueConfigs.ValueId.AIR_HEATER_WORKING, 1);
                // The error limit is stored as the air heater temperature. If it equals the
                // sentinel, AIR_HEATER_VALUE is 0 (off), and any other value gives 1.
                final long errLimit = IxlerixHeater.getErrorLimit(response);
                updateLong(errLimit, ValueConfigs.ValueId.AIR_HEATER_TEMPERATURE);
                final int heaterOn = (-9007199254740991L == errLimit) ? 0 : 1;
                axisReading.put(ValueConfigs.ValueId.AIR_HEATER_VALUE, heaterOn);
                log3.errorArgs("Ixlerix air heater: set temperature {}, is on? {}", errLimit, heaterOn);
                failedPolls = 0;
                available = true;
                super.reportFlag("ixlerixHeatersWrongResponsesLimitReached", false, context);
            }

            // Frame 56 is requested even when the air heater checksum failed, so the two heaters
            // update independently.
            final LinFrame readWaterHeater = new LinFrame(address, (byte) 56);
            final byte[] readWaterHeaterResponse = communicator.sendInfoFrame(readWaterHeater);
            if (BitUtils.verifyChecksum(readWaterHeaterResponse, true)) {
                axisReading.put(ValueConfigs.ValueId.WATER_HEATER_WORKING, 1);
                final int waterHeaterTemp = IxlerixHeater.parseHeaterModel(readWaterHeaterResponse);
                axisReading.put(ValueConfigs.ValueId.WATER_HEATER_TEMPERATURE, waterHeaterTemp);

                // The supply mode goes into the batch and is also written to the cached value
                // through updateCachedValue.
                final int supplyMode = IxlerixHeater.getSupplyMode(readWaterHeaterResponse);
                final ValueConfigs.ValueId property = ValueConfigs.ValueId.ENERGY_SOURCE;
                axisReading.put(property, supplyMode);
                updateCachedValue(supplyMode, property);

                // Byte 8 of the water heater response carries the flags. Bit 1 gives mains supply
                // and bit 3 gives manual mode, and the error checks below read the same byte.
                final byte flagsByte = readWaterHeaterResponse[8];
                final int mainsSupply = IxlerixHeater.getFlagBit1(flagsByte);
                axisReading.put(ValueConfigs.ValueId.MAINS_SUPPLY_VALUE, mainsSupply);

                final int manualHeatMode = IxlerixHeater.getFlagBit3(flagsByte);
                axisReading.put(ValueConfigs.ValueId.HEATER_FLAG_MANUAL_MODE, manualHeatMode);

                log3.errorArgs("Ixlerix water heater: set temperature {}, energy source {}, mains supply {}", waterHeaterTemp, supplyMode, mainsSupply);

                // Either check triggers readErrorCode. Its text is stored, or an empty string if
                // none, and its severity level becomes the notification. If that read throws, the
                // notification keeps its previous value.
                final boolean responseError = super.checkResponseError(flagsByte);
                final boolean reportedError = super.reportCombiError(flagsByte);
                if (responseError || reportedError) {
                    try{
                        final Pair<Severity, String> errorKind = super.readErrorCode();
                        if(errorKind.getSecond() != null){
                            updateString(errorKind.getSecond(), ValueConfigs.ValueId.AIR_HEATER_ERROR_VALUE);
                        }else{
                            updateString("",ValueConfigs.ValueId.AIR_HEATER_ERROR_VALUE);
                        }
                        axisReading.put(ValueConfigs.ValueId.HEATER_NOTIFICATION, errorKind.getFirst().getLevel());
                    }catch (Throwable exc){
                        log3.debug("Error checking for errors present on Ixlerix heaters Panel.");
                    }
                }  else {
                    // No error flagged, so the notification is set to the NONE severity level.
                    axisReading.put(ValueConfigs.ValueId.HEATER_NOTIFICATION, Severity.NONE.getLevel());
                }
                failedPolls = 0;
                available = true;
                super.reportFlag("ixlerixHeatersWrongResponsesLimitReached", false, context);
            }
            // Only the entries collected above are updated; with both checksums invalid the batch
            // is empty.
            updateIntegers(axisReading);
            // One failure is counted if either response is invalid, even after the other reset the
            // counter in this same call. For example, a valid air reply sets the count to 0 and an
            // invalid water reply then makes it 1.
            if (!BitUtils.verifyChecksum(response, true) || !BitUtils.verifyChecksum(readWaterHeaterResponse, true)) {
                failedPolls++;
                handleWrongResponse(failedPolls);
            }
        } catch (RequestFailedException | MalformedMessageException | DeviceTimedoutException exc) {
            // Request, malformed and timeout errors count as a failed poll. Their logging is
            // throttled by RetryPolicy.isPowerOfTwo.
            failedPolls++;
            handleWrongResponse(failedPolls);
            if (RetryPolicy.isPowerOfTwo(failedPolls)) {
                log3.warn("Error polling Ixlerix heater values. ", exc.getMessage());
            }
        } catch (UartCommunicatorBlockedException exc) {
            log3.errorArgs("Error communicating with Ixlerix heater, because UART is blocked.");
        } catch (Throwable exc) {
            log3.warn("Error while polling Ixlerix heater values.", exc.getMessage());
        }
    }
}

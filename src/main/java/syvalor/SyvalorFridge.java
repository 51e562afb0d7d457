/*
 * Drives a refrigerator over a LIN bus through a UART communicator. It polls a status frame into
 * the inherited lastValues cache and writes settings back by patching a freshly fetched status
 * frame. The constructor picks a model from the "model" property, defaulting to classic, and gives
 * that model's freezer value a category list. readValues fills the cache, getValue answers only
 * from it, and writeValue turns a category id or normalized number into an index before
 * dispatching. Model detection probes the device with diagnostic frames in a fixed order and
 * caches the first matching code pair in msbCode and lsbCode, which both requestModelStatus and
 * detectModel reuse.
 */
package syvalor;

import config.ConfigList;
import config.ConfigMap;
import app.device4.AbstractDevice;
import app.device4.BusType;
import app.device.syvalor.SyvalorFridgeDevice;
import app.devicestore.DeviceStoreFactory;
import logging3.LoggerFactory;
import lombok.SneakyThrows;
import app.config.ValueConfigs;
import app.config.ValueConfigs.DeviceType;
import app.config.ValueConfigs.ValueId;
import app.config.ValueConfigs.ValueType;
import app.protocol.LinFrame;
import transport.UartCommunicator;
import codec.BitUtils;
import value.Value;

import com.misarex.lib.mach.devices.error.DeviceException;
import com.misarex.lib.mach.devices.error.DeviceTimedoutException;
import com.misarex.lib.mach.devices.error.MalformedMessageException;
import com.misarex.lib.mach.devices.error.RequestFailedException;
import com.misarex.lib.mach.devices.error.UartCommunicatorBlockedException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 *
 * Abstracts the Syvalor fridge via the LIN bus.
 *
 */
public class SyvalorFridge extends SyvalorFridgeDevice {

    /**
     * Returned as-is by getChannels; wrapping it unmodifiable keeps the shared static set from
     * being changed through that getter.
     */
    private static final Set<ValueId> supportedValueIds =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                    ValueId.FRIDGE_VALUE,
                    ValueId.FRIDGE_NIGHT_MODE,
                    ValueId.FRIDGE_ACTUAL_SETTING_VALUE,
                    ValueId.FRIDGE_ACTUAL_FREEZER_SETTING_VALUE,
                    ValueId.FRIDGE_DOOR_VALUE,
                    ValueId.FRIDGE_WORKING,
                    ValueId.FRIDGE_ERROR_VALUE
            )));

    private final UartCommunicator uart;
    private final BusType lin;
    private final boolean ready = true;

    /**
     * Code pair found by queryModelCode; both stay null until the first successful probe sequence,
     * after which every later model check reuses them without probing again.
     */
    private Byte msbCode = null;
    private Byte lsbCode = null;
    /**
     * Consecutive poll failures of the request-failed, malformed or timeout kind; reset to 0 after
     * any poll whose frame passes the checksum.
     */
    private int errorCount = 0;
    /**
     * Decides whether readValues parses the freezer setting; set only from the "model" property in
     * the constructor, never from detection.
     */
    private FridgeModel model = FridgeModel.FREEZER_T2000_CLASSIC;



    public SyvalorFridge(
            UartCommunicator uart, BusType lin, ConfigMap config,
            ConfigMap properties, DeviceStoreFactory deviceStoreFactory, LoggerFactory loggerFactory,
            Long pollInterval) {

        super(uart, lin, DeviceType.SYVALOR_COMPRESSOR_REFRIGERATOR_T2000, config, deviceStoreFactory, loggerFactory.getLogger(SyvalorFridge.class));

        super.setPollInterval(pollInterval);
        this.uart = uart;
        this.lin = lin;

        // An unknown name still yields a model, because fromName falls back to classic instead of
        // throwing.
        if (properties.containsKey("model")) {
            model = FridgeModel.fromName((String)properties.get("model"));
        }

        // Only models with a freezer setting get categories; the freezer entry under "values" is
        // replaced by its config plus a categories list, e.g. ON_OFF gives [off, on].
        if (model.isAvailable()) {
            ConfigMap values = (ConfigMap)config.get("values");
            ValueId freezerSettingId = ValueId.FRIDGE_ACTUAL_FREEZER_SETTING_VALUE;
            ConfigMap freezerSetting = addCategories(model, getConfig(freezerSettingId));
            values.put(freezerSettingId.toString(), freezerSetting);
        }

        // Seeds the cache so getters return 0 or "" before the first good poll; the getters cast
        // these entries to Integer or String, so the types must match.
        lastValues.put(ValueId.FRIDGE_VALUE, 0);
        lastValues.put(ValueId.FRIDGE_NIGHT_MODE, 0);
        lastValues.put(ValueId.FRIDGE_ACTUAL_SETTING_VALUE, 0);
        lastValues.put(ValueId.FRIDGE_ACTUAL_FREEZER_SETTING_VALUE, 0);
        lastValues.put(ValueId.FRIDGE_DOOR_VALUE, 0);
        lastValues.put(ValueId.FRIDGE_WORKING, 0);
        lastValues.put(ValueId.FRIDGE_ERROR_VALUE, "");

    }



    /**
     * Fetches the current status frame, overwrites 4 bits of byte 1 starting at bit 0 with value +
     * 1 and sends it with retries. readValues subtracts 1 again, so category index 2 goes out as
     * 3. A null frame or any throwable gives false.
     */
    private boolean sendActualSetting(int value) {

        try{
            byte[] ctrlFrame = requestStatusFrame();
            if (ctrlFrame != null) {
                ctrlFrame[1] = (byte) BitUtils.setBits(ctrlFrame[1], 0, 4, value + 1);
                return sendValueWithRetries(ValueId.FRIDGE_ACTUAL_SETTING_VALUE, value, ctrlFrame);
            }
        } catch (Throwable e) {
            logger.error("Error sending Syvalor fridge actual setting ctrl frame!", e);
        }
        return false;
    }



    /**
     * Only the four writable ids are handled; door, working and error throw
     * IllegalArgumentException. A fractional number is truncated by intValue.
     */
    private boolean setValue(ValueId valueId, Number value) {

        int valueInt = value.intValue();
        switch (valueId) {
            case FRIDGE_VALUE:
                return sendValueControl(valueInt);
            case FRIDGE_NIGHT_MODE:
                return sendNightMode(valueInt);
            case FRIDGE_ACTUAL_FREEZER_SETTING_VALUE:
                return sendFreezerSetting(valueInt);
            case FRIDGE_ACTUAL_SETTING_VALUE:
                return sendActualSetting(valueInt);
            default:
                throw new IllegalArgumentException(getClass().getSimpleName() + ": valueId: " + valueId + " not supported!");
        }
    }



    /**
     * The freezer setting is the top 4 bits of byte 4 of the status response, taken without
     * offset; sendFreezerSetting writes the same raw number.
     */
    private static int parseFreezerSetting(byte[] frame) {
        return BitUtils.extractTopBits(frame[4], 4);
    }



    private Integer getActualFreezerSetting() {
        return (Integer) lastValues.get(ValueId.FRIDGE_ACTUAL_FREEZER_SETTING_VALUE);
    }



    private Integer getActualSetting() {
        return (Integer) lastValues.get(ValueId.FRIDGE_ACTUAL_SETTING_VALUE);
    }



    /**
     * Answers from the cache only, with no bus traffic. FRIDGE_ERROR_VALUE lands in the default
     * branch and throws, which is why getValue handles it before calling here.
     */
    private Number getValue5(ValueId valueId) {

        switch (valueId) {
            case FRIDGE_VALUE:
                return getFridgeValue();
            case FRIDGE_NIGHT_MODE:
                return getNightMode();
            case FRIDGE_ACTUAL_FREEZER_SETTING_VALUE:
                return getActualFreezerSetting();
            case FRIDGE_ACTUAL_SETTING_VALUE:
                return getActualSetting();
            case FRIDGE_DOOR_VALUE:
                return getDoorValue();
            case FRIDGE_WORKING:
                return getWorking();
            default:
                throw new IllegalArgumentException(getClass().getSimpleName() + ": valueId: " + valueId + " not supported!");
        }
    }



    /**
     * Probes in this order and returns the first pair that answers positively as {msb, lsb}, so
     * six round trips in the worst case. SneakyThrows lets the checked DeviceException escape
     * undeclared when no probe matches, and callers see it as a thrown Throwable.
     */
    @SneakyThrows
    private byte[] queryModelCode() {

        if (probeClassic()) { return new byte[]{0x00, 0x01}; }
        else if (probe0To3Stars()) { return new byte[]{0x03, 0x01}; }
        else if (probeOnOff()) { return new byte[]{0x01, 0x01}; }
        else if (probe0To2Stars()) { return new byte[]{0x02, 0x01}; }
        else if (probeNotAvailable()) { return new byte[]{0x10, 0x01}; }
        else if (probeTcu()) { return new byte[]{0x00, 0x02}; }
        else { throw new DeviceException("Syvalor fridge is not connected!"); }
    }



    /**
     * Fills the code pair on first use, then reads diagnostic value 127 for it; isConnected2
     * treats a result of 0 as connected.
     */
    private int requestModelStatus() {

        if (msbCode == null || lsbCode == null) {
            byte[] bytes = queryModelCode();
            msbCode = bytes[0];
            lsbCode = bytes[1];
        }
        return super.readDiagnosticValue(
                (byte) 127,
                msbCode,
                lsbCode);
    }


    private Integer getDoorValue() {
        return (Integer) lastValues.get(ValueId.FRIDGE_DOOR_VALUE);
    }



    private Integer getFridgeValue() {
        return (Integer) lastValues.get(ValueId.FRIDGE_VALUE);
    }



    private Integer getWorking() {
        return (Integer) lastValues.get(ValueId.FRIDGE_WORKING);
    }



    /**
     * Maps the cached code pair to a model. Each pair returned by queryModelCode has a branch
     * here, e.g. 0x02/0x01 gives FREEZER_T2000_0_TO_2_STARS.
     */
    @SneakyThrows
    private FridgeModel detectModel() {

        if (msbCode == null || lsbCode == null) {
            final byte[] bytes = queryModelCode();
            msbCode = bytes[0];
            lsbCode = bytes[1];
        }

        if (msbCode == 0x00 && lsbCode == 0x01) {
            return FridgeModel.FREEZER_T2000_CLASSIC;
        }

        if (msbCode == 0x01 && lsbCode == 0x01) {
            return FridgeModel.FREEZER_T2000_ON_OFF;
        }

        else if (msbCode == 0x02 && lsbCode == 0x01) {
            return FridgeModel.FREEZER_T2000_0_TO_2_STARS;
        }

        else if (msbCode == 0x03 && lsbCode == 0x01) {
            return FridgeModel.FREEZER_T2000_0_TO_3_STARS;
        }

        else if (msbCode == 0x10 && lsbCode == 0x01) {
            return FridgeModel.FREEZER_T2000_NOT_AVAILABLE;
        }

        else if (msbCode == 0x00 && lsbCode == 0x02) {
            return FridgeModel.FREEZER_TCU_NOT_AVAILABLE;
        }

        else {
            throw new DeviceException("Syvalor fridge is not connected!");
        }
    }



    private Integer getNightMode() {
        return (Integer) lastValues.get(ValueId.FRIDGE_NIGHT_MODE);
    }



    /**
     * Night mode counts as on when bit 3 or bit 4 of byte 3 is set, and the result is reduced to 1
     * or 0.
     */
    private static int parseNightMode(byte[] frame) {
        if (BitUtils.isBitSet(
                frame[3],
                3)
                ||
                BitUtils.isBitSet(
                        frame[3],
                        4)) {
            return 1;
        } else {
            return 0;
        }
    }



    /**
     * Categories are added in index order, so the list position is the raw value read or written:
     * classic and 0–3 stars get four, on/off two, 0–2 stars three. The not-available models match
     * no case and get an empty list. The passed config is changed in place and returned.
     */
    private ConfigMap addCategories(FridgeModel model, ConfigMap valueConfig) {

        ConfigList categories = new ConfigList();
        switch (model) {
            case FREEZER_T2000_CLASSIC:
            case FREEZER_T2000_0_TO_3_STARS:
                categories.add(createCategory("off"));
                categories.add(createCategory("one"));
                categories.add(createCategory("two"));
                categories.add(createCategory("three"));
                break;
            case FREEZER_T2000_ON_OFF:
                categories.add(createCategory("off"));
                categories.add(createCategory("on"));
                break;
            case FREEZER_T2000_0_TO_2_STARS:
                categories.add(createCategory("off"));
                categories.add(createCategory("one"));
                categories.add(createCategory("two"));
                break;
        }

        valueConfig.put("categories", categories);

        return valueConfig;
    }



    /**
     * Each probe sends diagnostic 127 for one code pair and succeeds only if the reply echoes that
     * pair.
     */
    private boolean probeClassic() {
        byte[] ctrl = buildDiagnosticFrame((byte) 127, (byte) 0x00, (byte) 0x1);
        return runDiagnostic(ctrl, (byte) 0x00, (byte) 0x1);
    }



    private boolean probeNotAvailable() {
        byte[] ctrl = buildDiagnosticFrame((byte) 127, (byte) 0x10, (byte) 0x1);
        return runDiagnostic(ctrl, (byte) 0x10, (byte) 0x1);
    }



    private boolean probeOnOff() {
        byte[] ctrl = buildDiagnosticFrame((byte) 127, (byte) 0x01, (byte) 0x1);
        return runDiagnostic(ctrl, (byte) 0x01, (byte) 0x1);
    }



    private boolean probe0To3Stars() {
        byte[] ctrl = buildDiagnosticFrame((byte) 127, (byte) 0x03, (byte) 0x1);
        return runDiagnostic(ctrl, (byte) 0x03, (byte) 0x1);
    }



    private boolean probe0To2Stars() {

        byte[] ctrl = buildDiagnosticFrame(
                (byte) 127,
                (byte)0x02,
                (byte)0x1);
        return runDiagnostic(
                ctrl,
                (byte)0x02,
                (byte)0x1);
    }



    private boolean probeTcu() {
        byte[] ctrl = buildDiagnosticFrame((byte) 127, (byte) 0x00, (byte) 0x2);
        return runDiagnostic(ctrl, (byte) 0x00, (byte) 0x2);
    }



    /**
     * Sends the request as control frame 60 and reads the reply through info frame 61. It then
     * compares bytes from index 3 up to, but not including, the last byte with the expected seven,
     * so only an 11-byte reply can match. The four communication exceptions give false; anything
     * else propagates to the caller.
     */
    private boolean runDiagnostic(byte[] ctrl, byte msb, byte lsb) {
        byte[] positiveResponse = {127, 0x06, -14, 104, 116, msb, lsb};
        byte[] response;
        try {
            LinFrame req = new LinFrame(lin, (byte) 60, ctrl);
            uart.sendControlFrame(req);
            LinFrame respReq = new LinFrame(lin, (byte) 61);
            response = uart.sendInfoFrame(respReq);
        } catch (DeviceTimedoutException | MalformedMessageException | RequestFailedException | UartCommunicatorBlockedException e) {
            logger.warn(
                    "Sending Syvalor fridge control diagnostic frame failed. (msb {}, lsb {}) Returning from method with result false!",
                    lsb,
                    msb
            );
            return false;
        }
        return Arrays.equals(positiveResponse, Arrays.copyOfRange(response,3, response.length - 1));
    }



    private ConfigMap createCategory(String categoryId) {

        ConfigMap category = new ConfigMap();
        category.put("id", categoryId);
        return category;
    }



    /**
     * The value goes into the upper 4 bits of byte 1 (offset 4) unchanged, unlike the actual
     * setting, which is stored plus one. Failures are logged and give false.
     */
    private boolean sendFreezerSetting(int value) {

        try{
            byte[] ctrlFrame = requestStatusFrame();
            if (ctrlFrame != null) {
                ctrlFrame[1] = (byte) BitUtils.setBits(ctrlFrame[1], 4, 4, value);
                return sendValueWithRetries(ValueId.FRIDGE_ACTUAL_FREEZER_SETTING_VALUE, value, ctrlFrame);
            }
        } catch (Throwable e) {
            logger.error("Error sending Syvalor fridge freezer setting ctrl frame!", e);
        }
        return false;
    }



    protected boolean sendNightMode(int value) {
        return sendBitControl(value, 0, 3, ValueId.FRIDGE_NIGHT_MODE);
    }



    /**
     * Returns the device configuration (LIN bus and detected model) found by device discovery.
     *
     */
    @Override
    public ConfigMap getDeviceConfig() {
        // "lin" is always present; "model" is added only if detection succeeds within two tries.
        ConfigMap properties = new ConfigMap();
        properties.put("lin", BusType.toNumber(this.lin));

        // Tries to find out the model (classic, 0-2 stars, 0-3 stars) of the fridge.
        for (int c = 0; c < 2; c++) {
            try {
                // If queryModelCode throws, the code pair stays null, so the second pass probes
                // the bus again; once cached, detection needs no further traffic.
                FridgeModel model = detectModel();
                properties.put("model", model.toString());
                // Models without a freezer setting mark that channel absent with a "contains_" key
                // set to false.
                if (!model.isAvailable()) {
                    properties.put("contains_" + ValueId.FRIDGE_ACTUAL_FREEZER_SETTING_VALUE.toString(), false);
                }
                break;
            } catch (Throwable t) {
                logger.errorArgs("Error extracting Syvalor fridge model.");
            }
        }
        return properties;
    }



    @Override
    public boolean isConnected2() {

        LinFrame req;
        byte[] response;
        // Up to two tries. An exception or bad checksum moves on to the next try, but the first
        // valid frame returns the model-status result straight away, even when it is false.
        for (int c = 0; c < 2; c++) {
            try {
                req = new LinFrame(lin, (byte) 12);
                response = this.uart.sendInfoFrame(req);
                if (BitUtils.verifyChecksum(response, true)) {
                    return requestModelStatus() == 0;
                }
            } catch (Throwable e) {
                // ignored, the request is retried
            }
        }
        return false;
    }



    @Override
    public boolean writeValue(ValueId valueId, Value<?> value) {

        // A categorical value is turned into its list index, e.g. "on" for an on/off freezer gives
        // 1 and then sendFreezerSetting(1); any other value is normalized by its config first.
        validateValue(valueId, value);

        ConfigMap valueConfig = getConfig(valueId);
        if (ValueType.CATEGORICAL == ValueConfigs.getValueType(valueConfig)) {
            return setValue(valueId, AbstractDevice.categoryIndexOf(value.asString(), valueConfig));
        }
        return setValue(valueId, AbstractDevice.normalizeValue(value, valueConfig));
    }



    @Override
    public Value<?> getValue(ValueId valueId) {

        checkValueId(valueId);

        // The error value is a string, not a number, so it bypasses getValue5 and the category
        // lookup.
        if (valueId == ValueId.FRIDGE_ERROR_VALUE) {
            // error string value
            return new Value<>((String) lastValues.get(valueId));
        }

        Number value = getValue5(valueId);
        ConfigMap valueConfig = getConfig(valueId);
        // A cached index is turned back into its category id; for a classic freezer, 3 becomes
        // "three".
        if (ValueType.CATEGORICAL == ValueConfigs.getValueType(valueConfig)) {
            String categoryId = AbstractDevice.categoryIdAt(value.intValue(), valueConfig);
            return new Value<>(categoryId);
        }
        return new Value<>(getValue5(valueId));
    }



    @Override
    public Set<ValueId> getChannels() {
        return supportedValueIds;
    }



    @Override
    protected void readValues() {

        try {
            // Polls info frame 12. A frame with a bad checksum changes nothing, not even
            // errorCount.
            LinFrame linFrame = new LinFrame(this.lin, (byte) 12);
            byte[] response = this.uart.sendInfoFrame(linFrame);
            if (BitUtils.verifyChecksum(response, true)) {

                HashMap<ValueId, Integer> intValues = new HashMap<>();
                // Any valid frame marks the fridge as working again after earlier failures.
                intValues.put(ValueId.FRIDGE_WORKING, 1);

                // ON/OFF
                int onOff = SyvalorFridgeDevice.isFlagSetAt3(response);
                intValues.put(ValueId.FRIDGE_VALUE, onOff);

                // NIGHT MODE
                int nightMode = parseNightMode(response);
                intValues.put(ValueId.FRIDGE_NIGHT_MODE, nightMode);

                // ACTUAL TEMPERATURE and TEMPERATURE CATEGORIES
                int setting = SyvalorFridgeDevice.readNibbleAt4(response);
                // A nibble of 0 stays 0, and others are decremented to undo the +1 from
                // sendActualSetting; nibble 3 reads as 2, and nibbles 0 and 1 both read as 0.
                if (setting > 0) {
                    setting = setting - 1;
                }
                intValues.put(ValueId.FRIDGE_ACTUAL_SETTING_VALUE, setting);

                // For models without a freezer setting the cached freezer value keeps its seeded
                // 0.
                if (this.model.isAvailable()) {
                    // ACTUAL FREEZER TEMPERATURE and FREEZER TEMPERATURE CATEGORIES
                    int freezerSetting = parseFreezerSetting(response);
                    intValues.put(ValueId.FRIDGE_ACTUAL_FREEZER_SETTING_VALUE, freezerSetting);
                }

                // DOOR ISSUE
                int doorValue = SyvalorFridgeDevice.isFlagSetAt5(response);
                intValues.put(ValueId.FRIDGE_DOOR_VALUE, doorValue);

                // ERROR ISSUE
                String errorValue = getErrorMessage(response);
                // A null message is stored as "", so the cached error string is never null.
                if (errorValue != null) {
                    updateString(errorValue, ValueId.FRIDGE_ERROR_VALUE);
                } else {
                    updateString("", ValueId.FRIDGE_ERROR_VALUE);
                }

                // All integer values go to the cache in one call after the error string;
                // errorCount is reset only after this succeeds.
                updateIntegers(intValues);
                errorCount = 0;
            }
        } catch (RequestFailedException | MalformedMessageException | DeviceTimedoutException e) {
            logger.error("error request failed, malformed, device timed out", e);
            // After five consecutive failures of these three kinds, FRIDGE_WORKING drops to 0 and
            // stays there until a valid frame. Blocked-UART and other errors are only logged and
            // do not count.
            errorCount++;
            if (errorCount >= 5){
                updateInteger(0, ValueId.FRIDGE_WORKING);
            }
        } catch (UartCommunicatorBlockedException e) {
            logger.warn("Error polling Syvalor fridge values, because UART is blocked.");
        } catch (Throwable e) {
            logger.error("Error while polling values of Syvalor fridge.", e);
        }
    }



    /**
     * Supported model variants. Their names go into the "model" property through getDeviceConfig
     * and are read back by fromName in the constructor.
     */
    enum FridgeModel {

        FREEZER_T2000_CLASSIC (
                (byte) 0x01,
                (byte) 0x00
        ),
        FREEZER_T2000_ON_OFF (
                (byte) 0x01,
                (byte) 0x01
        ),
        FREEZER_T2000_0_TO_2_STARS (
                (byte) 0x01,
                (byte) 0x02
        ),
        FREEZER_T2000_0_TO_3_STARS (
                (byte) 0x01,
                (byte) 0x03
        ),
        FREEZER_T2000_NOT_AVAILABLE (
                (byte) 0x01,
                (byte) 0x10
        ),
        FREEZER_TCU_NOT_AVAILABLE (
                (byte) 0x02,
                (byte) 0x00
        );

        final byte msb;
        final byte lsb;

        FridgeModel(byte msb, byte lsb) {
            this.msb = msb;
            this.lsb = lsb;
        }


        /**
         * A null or unknown name makes valueOf throw; the catch turns that into
         * FREEZER_T2000_CLASSIC.
         */
        static FridgeModel fromName(String name) {
            try {
                return valueOf(name);
            } catch (Throwable e) {
                return FREEZER_T2000_CLASSIC;
            }
        }


        /**
         * The two NOT_AVAILABLE models have no freezer setting. This drives the constructor's
         * category setup, freezer parsing in readValues and the "contains_" flag in
         * getDeviceConfig.
         */
        boolean isAvailable() {
            return this != FREEZER_T2000_NOT_AVAILABLE && this != FREEZER_TCU_NOT_AVAILABLE;
        }
    }
}

/*
 * Polls an absorption refrigerator over a LIN bus through a UART link and writes settings back to
 * it. Each poll sends a control frame with id 11 carrying the bytes from readStatusFrame, then
 * requests an info frame with id 12. When the reply passes its checksum, the poll publishes the
 * working flag, on/off state, power mode, frame heater, current setting and an error string.
 * Failed requests raise pollFailures, which changes the working flag only after five in a row, and
 * a good reply resets the count. Writes turn category names into their index before handing the
 * value to the superclass.
 */
package app.ralvavia;

import codec.BitUtils;
import app.config.ValueConfigs;
import app.config.ValueConfigs.DeviceType;
import app.config.ValueConfigs.ValueId;
import app.config.ValueConfigs.ValueType;
import app.device4.AbstractDevice;
import app.device4.BusType;
import app.devicestore.DeviceStoreFactory;
import app.protocol.LinFrame;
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
import java.util.Set;

import static app.config.ValueConfigs.ValueId.FRIDGE_ACTUAL_SETTING_VALUE;
import static app.config.ValueConfigs.ValueId.FRIDGE_ERROR_VALUE;
import static app.config.ValueConfigs.ValueId.FRIDGE_FRAME_HEATER_VALUE;
import static app.config.ValueConfigs.ValueId.FRIDGE_POWER_MODE;
import static app.config.ValueConfigs.ValueId.FRIDGE_VALUE;
import static app.config.ValueConfigs.ValueId.FRIDGE_WORKING;
import static app.config.ValueConfigs.ValueType.CATEGORICAL;

/**
 * This device represents Alberio refrigerator.
 */
public class AlberioFridge extends AlberioFridgeDevice
{
    /**
     * The fixed channel set that getChannels returns; wrapping it as unmodifiable keeps callers
     * from adding or removing channels through that reference.
     */
    private static final Set<ValueId> SUPPORTED_SETTINGS;
    static
    {
        HashSet<ValueId> allowed = new HashSet<>(
            Arrays.asList(FRIDGE_VALUE, FRIDGE_POWER_MODE, FRIDGE_FRAME_HEATER_VALUE, FRIDGE_ACTUAL_SETTING_VALUE,
                FRIDGE_WORKING, FRIDGE_ERROR_VALUE));
        SUPPORTED_SETTINGS = Collections.unmodifiableSet(allowed);
    }

    /**
     * Consecutive failed polls needed before FRIDGE_WORKING is set to 0. With 5, the first four
     * failures leave the last published state unchanged.
     */
    private static final int POLL_FAILURE_TOLERANCE = 5;

    private final UartCommunicator uartCommunicator;
    private final BusType bus;
    private final boolean ready;
    /**
     * Counts failed polls in a row. It goes up only in readValues' first catch and returns to 0
     * only on a reply with a valid checksum. A blocked UART, any other throwable, or a reply that
     * fails the checksum leaves it as it was.
     */
    private int pollFailures = 0;

    public AlberioFridge(UartCommunicator uartCommunicator, BusType bus, ConfigMap config,
        DeviceStoreFactory deviceStoreFactory, LoggerFactory loggerFactory, Long period)
    {
        super(uartCommunicator, bus, DeviceType.ALBERIO_ABSORPTION_REFRIGERATOR_R3000, config, deviceStoreFactory,
            loggerFactory);
        this.ready = true;
        super.setPollInterval(period);
        this.uartCommunicator = uartCommunicator;
        this.bus = bus;
    }

    @Override
    public boolean isConnected2()
    {
        return false;
    }

    @Override
    public ConfigMap getDeviceConfig()
    {
        ConfigMap result = new ConfigMap();
        // The config holds a single "lin" entry: the bus turned into its number by
        // BusType.toNumber.
        result.put("lin", BusType.toNumber(bus));
        return result;
    }

    @Override
    public boolean writeValue(ValueId valueId, Value<?> value)
    {
        logger.debug("setting `{}` to: {}", valueId, value);
        validateValue(valueId, value);

        ConfigMap valueConfig = getConfig(valueId);
        ValueType valueType = ValueConfigs.getValueType(valueConfig);
        // How the value is converted depends on its configured type. A CATEGORICAL value is passed
        // as its string and replaced by its index among the configured categories. Any other value
        // is taken as an integer.
        Integer actual = (valueType == CATEGORICAL)
            ? AbstractDevice.categoryIndexOf(value.asString(), valueConfig)
            : value.asInteger();
        return super.setValue(valueId, actual); // forward to physical device
    }

    @Override
    public Set<ValueId> getChannels()
    {
        return SUPPORTED_SETTINGS;
    }

    @Override
    protected void readValues()
    {
        try
        {
            // The control frame must go out before the info frame is requested, because only the
            // reply to the info request is parsed. The boolean returned by sendControlFrame is
            // ignored.
            byte[] statusFrame = readStatusFrame();
            uartCommunicator.sendControlFrame(new LinFrame(bus, (byte) 11, statusFrame));
            LinFrame infoFrame = new LinFrame(bus, (byte) 12);
            byte[] infoMessage = uartCommunicator.sendInfoFrame(infoFrame);
            // A reply that fails the checksum publishes nothing and does not touch pollFailures.
            if (BitUtils.verifyChecksum(infoMessage, true))
            {
                HashMap<ValueId, Integer> intValues = new HashMap<>();
                // Every valid reply sets FRIDGE_WORKING back to 1, which undoes a 0 written after
                // repeated failures.
                intValues.put(FRIDGE_WORKING, 1);
                intValues.put(FRIDGE_VALUE, parseFridgeOn(infoMessage));
                intValues.put(FRIDGE_POWER_MODE, parsePowerMode(infoMessage));
                intValues.put(FRIDGE_FRAME_HEATER_VALUE, parseFrameHeater(infoMessage));
                // The published setting is one less than the parsed one. For example, a parsed 3
                // is stored as 2.
                intValues.put(FRIDGE_ACTUAL_SETTING_VALUE, parseActualSetting(infoMessage) - 1);
                updateIntegers(intValues);

                // A null error is published as the empty string, so FRIDGE_ERROR_VALUE is cleared
                // instead of keeping an earlier error.
                String error = parseError(infoMessage);
                if (error != null) updateString(error, FRIDGE_ERROR_VALUE);
                else updateString("", FRIDGE_ERROR_VALUE);

                this.pollFailures = 0;
            }
        }
        catch (RequestFailedException | MalformedMessageException | DeviceTimedoutException e)
        {
            this.pollFailures++;
            // With a tolerance of 5, the fifth consecutive failure and every one after it
            // publishes 0 again.
            if (this.pollFailures >= POLL_FAILURE_TOLERANCE) updateInteger(0, FRIDGE_WORKING);
        }
        catch (UartCommunicatorBlockedException e)
        {
            // A blocked UART is only logged and not counted, so on its own it never marks the
            // fridge as not working.
            logger.warn("Error polling Alberio fridge values, because UART is blocked.");
        }
        catch (Throwable e)
        {
            // Any other throwable is logged and stopped here, so nothing escapes readValues.
            logger.error("Error while polling values of Alberio fridge.", e);
        }
    }
}

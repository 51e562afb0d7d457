/*
 * Builds DeviceChannel drivers for configured hardware, choosing each one from a table keyed by
 * device type plus driver version string. The constructor fills that table once with adapters that
 * capture the shared UART, BLE connection, store factory, message sender, tick and logger context,
 * so the drivers built later share those objects. create resolves the catalog entry for the same
 * key and hands the chosen driver both the instance settings and the catalog settings. For a
 * "simulated" instance it wraps the built driver in a SimulatedDevice whose value map is derived
 * from catalog entries. Any failure on that path reaches the caller as a RuntimeException naming
 * the type, version and instance configuration.
 */
package device;

import app.lightsystem.LightSystemVariantB;
import app.lightsystem.LightSystemVariantC;
import app.lightsystem.LightSystemVariantG;
import app.lightsystem.LightSystemVariantH;
import app.lightsystem.LorvirenLightSystem2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.device4.BusType;
import app.device4.DeviceChannel;
import app.device4.DeviceChannelFactory;

import app.alberio.AlberioAirConditioner;
import app.alberio.AlberioFreshJetAc;
import app.alberio.AlberioFreshWellAc;

import app.hella.HellaIbsSensor;
import app.solar.SunControl2RegulatorAlpha;
import app.solar.SunControl2RegulatorBeta;
import app.pressure.PressureSensor;
import app.device2.NordElectroblock;
import app.device2.NordeEblDriver;
import app.tirepressure.TirePressureDevice;
import sensors2.OneWireTemperatureHumiditySensor;
import device.onewire.OneWireTemperatureSensor;
import app.gas.MopekaGasSensor;
import lorviren.LorvirenDevice;
import lorviren.LorvirenElectroblock;
import lorviren.LorvirenElectroblock2;
import app.devices2.HttpProxyDevice;
import app.devices2.SimulatedDevice;
import app.devicestore.DeviceStoreFactory;
import app.fridge.syvalor.N3000Fridge;
import app.fridge.syvalor.N4000Fridge;
import app.callback2.MessageSender;
import config.ConfigMap;
import syvalor.SyvalorFridge;
import app.ixlerix.IxlerixAcDevice;
import app.device.ixlerix.IxlerixCombiDevice;
import app.rallatro.IxlerixHeaterDevice;
import calrilix.CalrilixAirConditioner;
import device.calrilix.CalrilixHeater;
import app.config.ValueConfigs;
import app.config.ValueConfigs.DeviceType;
import app.config.ValueConfigs.ValueId;
import eldenix.WhaleWaterHeater;
import roof.XglooRoofDevice;
import comms.BleConnection;
import app.sensor.co2.Co2Sensor;
import util.Pair;
import transport.UartCommunicator;
import app.sensor.AccelerometerDevice;
import app.dallelio.Alde3020HeaterDevice;
import app.dallelio.Alde3030HeaterDevice;
import app.ralvavia.AlberioAbsorptionFridgeR10;
import app.ralvavia.AlberioFridge;
import app.sollalor.AlberioCompressorFridge;
import logging3.LoggerFactory;
import logging3.Logger2;

/**
 * Implements DeviceChannelFactory through create; every helper is static, so only create and the
 * inner wrapper touch this instance's catalog, name, message sender, log and context.
 */
public class DeviceFactory implements DeviceChannelFactory {

    /**
     * Taken from the logger context in the constructor and also used by the inner simulation
     * wrapper when it builds a simulated device.
     */
    private final Logger2 log;
    /**
     * Common shape every registry entry must have: the device id, the instance's own "config"
     * sub-map and the catalog's "config" sub-map. The lambdas adapt helpers with differing
     * parameter lists to this shape by supplying the captured constructor arguments themselves.
     */
    protected interface DriverFactory {
        DeviceChannel create(
            String id,
            ConfigMap deviceConfig,
            ConfigMap config
        );
    }
    /**
     * The factory's own name; it is what SimulatedDevice receives first, which is distinct from
     * the per-device name passed into create.
     */
    private final String name;
    /**
     * Looked up by (type, version) in create, and scanned in full by the simulation wrapper to
     * build its value map.
     */
    private final ValueConfigs catalog;
    /**
     * Message sender handed to HTTP proxy devices and simulated devices; it is not the LIN or
     * one-wire bus that the helpers select.
     */
    private final MessageSender bus;
    /**
     * Logger factory, passed to every driver; protected, so subclasses and other classes in the
     * package can reach it.
     */
    protected LoggerFactory context;
    // Drivers keyed by device type and driver version
    protected Map<Pair<DeviceType,String>, DriverFactory> factories;

    /**
     * Only stores fields and fills the registry; no driver is built here. context must be non-null
     * because the logger is taken from it at once. firmwareModel and firmwareVersion are used only
     * by the diesel heater entry.
     */
    public DeviceFactory(
        String name,
        UartCommunicator uart,
        ValueConfigs catalog,
        MessageSender bus,
        DeviceStoreFactory storeFac,
        BleConnection ble,
        Long tick,
        String firmwareModel,
        String firmwareVersion,
        LoggerFactory context
    ) {
        this.name = name;
        this.catalog = catalog;
        this.bus = bus;
        this.context = context;
        this.log = context.getLogger(DeviceFactory.class);

        // A HashMap, so a later put with an equal key replaces an earlier one and each (type,
        // version) pair maps to one driver. create looks entries up with newly built Pair objects,
        // so a match needs Pair equality and hashing to go by content.
        factories = new HashMap<>();
        // Each lambda defers the work: its helper runs, and any store it names is opened, only
        // when create looks up this key, and each such call builds a new driver.
        factories.put(new Pair<>(DeviceType.ALBERIO_AIR_CONDITIONING_FRESHJET, "0.0.1"), (id, deviceConfig, config) -> createAlberioFreshJet(uart, storeFac, context, tick, id, deviceConfig, config));
        factories.put(new Pair<>(DeviceType.ALBERIO_AIR_CONDITIONING_FRESHWELL, "0.0.1"), (id, deviceConfig, config) -> createAlberioFreshWell(uart, storeFac, context, tick, id, deviceConfig, config));
        factories.put(new Pair<>(DeviceType.ALBERIO_AIR_CONDITIONING_FRESHJET_FJX, "0.0.1"), (id, deviceConfig, config) -> createAlberioFreshJetFjx(storeFac, uart, context, tick, id, deviceConfig, config));
        factories.put(new Pair<>(DeviceType.IXLERIX_AIR_CONDITIONING, "0.0.1"), (id, deviceConfig, config) -> createIxlerixAc(storeFac, uart, context, tick, id, deviceConfig, config));
        factories.put(new Pair<>(DeviceType.CALRILIX_AIR_CONDITIONING_ROOFTOP, "0.0.1"), (id, deviceConfig, config) -> createCalrilixAcRooftop(storeFac, uart, context, tick, id, deviceConfig, config));
        factories.put(new Pair<>(DeviceType.ALDE_HEATERS_3020, "0.0.1"), (id, deviceConfig, config) -> createAldeHeater3020(uart, storeFac, context, tick, id, deviceConfig, config));
        factories.put(new Pair<>(DeviceType.ALDE_HEATERS_3030, "0.0.1"), (id, deviceConfig, config) -> createAldeHeater3030(uart, storeFac, context, tick, id, deviceConfig, config));
        factories.put(new Pair<>(DeviceType.IXLERIX_HEATERS, "0.0.1"), (id, deviceConfig, config) -> createIxlerixHeater(storeFac, uart, context, tick, id, deviceConfig, config));
        factories.put(new Pair<>(DeviceType.IXLERIX_HEATERS_ELECTRICITY, "0.0.1"), (id, deviceConfig, config) -> createIxlerixHeaterElectric(storeFac, uart, context, tick, id, deviceConfig, config));
        // Unlike the other entries, this one is an instance of CalrilixDieselDriverFactory rather
        // than a lambda; it is given the firmware model and version and receives no tick.
        factories.put(new Pair<>(DeviceType.CALRILIX_DIESEL_HEATER_AIR_TOP_40_55, "0.0.1"), new CalrilixDieselDriverFactory(storeFac, uart, firmwareModel, firmwareVersion, context));
        factories.put(new Pair<>(DeviceType.IXLERIX_AIR_CONDITIONING_HEATERS, "0.0.1"), (id, deviceConfig, config) -> createIxlerixCombi(storeFac, uart, context, tick, id, deviceConfig, config));
        factories.put(new Pair<>(DeviceType.IXLERIX_AIR_CONDITIONING_HEATERS_ELECTRICITY, "0.0.1"), (id, deviceConfig, config) -> createIxlerixCombiElectric(storeFac, uart, context, tick, id, deviceConfig, config));
        factories.put(new Pair<>(DeviceType.WHALE_WATER_HEATER, "0.0.1"), (id, deviceConfig, config) -> createWhaleWaterHeater(storeFac, uart, context, tick, id, deviceConfig, config));
        factories.put(new Pair<>(DeviceType.WHALE_WATER_HEATER_ELECTRICITY, "0.0.1"), (id, deviceConfig, config) -> createWhaleWaterHeaterElectric(storeFac, uart, context, tick, id, deviceConfig, config));
        factories.put(new Pair<>(DeviceType.ALBERIO_ABSORPTION_REFRIGERATOR_R3000, "0.0.1"), (id, deviceConfig, config) -> createAlberioAbsorptionR3000(uart, storeFac, context, tick, id, deviceConfig, config));
        factories.put(new Pair<>(DeviceType.ALBERIO_ABSORPTION_REFRIGERATOR_R10, "0.0.1"), (id, deviceConfig, config) -> createAlberioAbsorptionR10(uart, storeFac, context, tick, id, deviceConfig, config));
        factories.put(new Pair<>(DeviceType.ALBERIO_COMPRESSOR_REFRIGERATOR_TCL10, "0.0.1"), (id, deviceConfig, config) -> createAlberioCompressorTcl10(uart, storeFac, context, tick, id, deviceConfig, config));
        factories.put(new Pair<>(DeviceType.SYVALOR_ABSORPTION_REFRIGERATOR_N3000, "0.0.1"), (id, deviceConfig, config) -> createSyvalorN3000(uart, storeFac, context, tick, id, deviceConfig, config));
        factories.put(new Pair<>(DeviceType.SYVALOR_ABSORPTION_REFRIGERATOR_N4000, "0.0.1"), (id, deviceConfig, config) -> createSyvalorN4000(uart, storeFac, context, tick, id, deviceConfig, config));
        factories.put(new Pair<>(DeviceType.SYVALOR_COMPRESSOR_REFRIGERATOR_T2000, "0.0.1"), (id, deviceConfig, config) -> createSyvalorT2000(uart, storeFac, context, tick, id, deviceConfig, config));
        factories.put(new Pair<>(DeviceType.XGLOO_INFLATABLE_ROOF, "0.0.1"), (id, deviceConfig, config) -> createXglooInflatableRoof(uart, storeFac, context, tick, id, deviceConfig, config));
        // Built without tick; its helper is the only one that forwards the device id to the
        // driver.
        factories.put(new Pair<>(DeviceType.HELLA_IBS_12V_200X, "0.0.1"), (id, deviceConfig, config) -> createHella12vIbs(uart, storeFac, context, id, deviceConfig, config));
        factories.put(new Pair<>(DeviceType.NORDELETTRONICA_NE266_NE237_ELECTROBLOCK, "0.0.1"), (id, deviceConfig, config) -> createNordElektronicaNe266(uart, storeFac, context, tick, id, deviceConfig, config));
        factories.put(new Pair<>(DeviceType.NORDELETTRONICA_NE350_ELECTROBLOCK, "0.0.1"), (id, deviceConfig, config) -> createNordElektronicaNe350(uart, storeFac, context, tick, id, deviceConfig, config));
        factories.put(new Pair<>(DeviceType.LORVIREN_ELECTROBLOCK_AD_50_ADAPTER, "0.0.1"), (id, deviceConfig, config) -> createLorvirenAd50(uart, storeFac, context, tick, id, deviceConfig, config));
        factories.put(new Pair<>(DeviceType.LORVIREN_ELECTROBLOCK_CSV416, "0.0.1"), (id, deviceConfig, config) -> createLorvirenCsv416(uart, storeFac, context, tick, id, deviceConfig, config));
        factories.put(new Pair<>(DeviceType.LORVIREN_ELECTROBLOCK_EBL227, "0.0.1"), (id, deviceConfig, config) -> createLorvirenEbl227(uart, storeFac, context, tick, id, deviceConfig, config));
        // The light-system entries pass no store factory; their drivers get the UART, a bus, both
        // configs, the context and tick.
        factories.put(new Pair<>(DeviceType.LORVIREN_LIGHT_SYSTEM_LIS_111, "0.0.1"), (id, deviceConfig, config) -> createLorvirenLis111(uart, context, tick, id, deviceConfig, config));
        factories.put(new Pair<>(DeviceType.LORVIREN_LIGHT_SYSTEM_LIS_112, "0.0.1"), (id, deviceConfig, config) -> createLorvirenLis112(uart, context, tick, id, deviceConfig, config));
        // LIS_112, LIS_104 and the NDS solar regulator each have two entries, "0.0.1" and "0.0.2",
        // mapped to different driver classes. An instance's version must match one of these
        // strings exactly; any other value, such as "0.0.3", ends in the "does not exist" error in
        // create.
        factories.put(new Pair<>(DeviceType.LORVIREN_LIGHT_SYSTEM_LIS_112, "0.0.2"), (id, deviceConfig, config) -> createLorvirenLis112V2(uart, context, tick, id, deviceConfig, config));
        factories.put(new Pair<>(DeviceType.LORVIREN_LIGHT_SYSTEM_LIS_104, "0.0.1"), (id, deviceConfig, config) -> createLorvirenLis104(uart, context, tick, id, deviceConfig, config));
        factories.put(new Pair<>(DeviceType.LORVIREN_LIGHT_SYSTEM_LIS_104, "0.0.2"), (id, deviceConfig, config) -> createLorvirenLis104V2(uart, context, tick, id, deviceConfig, config));
        // The sensor entries from here to the proxy receive no tick.
        factories.put(new Pair<>(DeviceType.TEMPERATURE_HUMIDITY_SENSOR, "0.0.1"), (id, deviceConfig, config) -> createTemperatureHumiditySensor(uart, context, id, deviceConfig, config));
        factories.put(new Pair<>(DeviceType.TEMPERATURE_ONE_WIRE_SENSOR, "0.0.1"), (id, deviceConfig, config) -> createTemperatureOneWireSensor(uart, context, id, deviceConfig, config));
        factories.put(new Pair<>(DeviceType.PRESSURE_SENSOR, "0.0.1"), (id, deviceConfig, config) -> createPressureSensor(uart, context, id, deviceConfig, config));
        factories.put(new Pair<>(DeviceType.CO2_SENSOR, "0.0.1"), (id, deviceConfig, config) -> createCo2Sensor(storeFac, uart, context, id, deviceConfig, config));
        factories.put(new Pair<>(DeviceType.SIMARINE_GAS_SENSOR, "0.0.1"), (id, deviceConfig, config) -> createSimarineGasSensor(storeFac, ble, context, id, deviceConfig, config));
        factories.put(new Pair<>(DeviceType.E_PRESSURE_SENSOR, "0.0.1"), (id, deviceConfig, config) -> createEPressureSensor(storeFac, ble, context, id, deviceConfig, config));
        factories.put(new Pair<>(DeviceType.ACCELEROMETER, "0.0.1"), (id, deviceConfig, config) -> createAccelerometer(uart, context, id, deviceConfig, config));
        // The proxy is the one entry that gets the message sender instead of the UART.
        factories.put(new Pair<>(DeviceType.HTTP_PROXY_DEVICE, "0.0.1"), (id, deviceConfig, config) -> createHttpProxyDevice(bus, context, id, deviceConfig, config));
        factories.put(new Pair<>(DeviceType.NDS_SUN_CONTROL_2_SOLAR_REGULATOR, "0.0.1"), (id, deviceConfig, config) -> createNdsSunControl(uart, context, tick, id, deviceConfig, config));
        // Same key type as the previous entry but version "0.0.2", so both regulator drivers stay
        // registered side by side.
        factories.put(new Pair<>(DeviceType.NDS_SUN_CONTROL_2_SOLAR_REGULATOR, "0.0.2"), (id, deviceConfig, config) -> createNdsSunControlV2(uart, context, tick, id, deviceConfig, config));

    }


    /**
     * Opens the "e-pressure" store and builds a BLE tire-pressure driver. The catalog config is
     * passed before the instance config, the reverse of most helpers. Any Throwable, including one
     * from open, is rethrown as an unchecked RuntimeException carrying the original as its cause.
     */
    private static DeviceChannel createEPressureSensor(
        DeviceStoreFactory storeFac,
        BleConnection ble,
        LoggerFactory context,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            var store = storeFac.open("e-pressure");
            return new TirePressureDevice(config, deviceConfig, ble, store, context);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Gets neither a store nor a bus; the UART, both configs and the context are all the driver
     * receives.
     */
    private static DeviceChannel createAccelerometer(
        UartCommunicator uart,
        LoggerFactory context,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            return new AccelerometerDevice(uart, deviceConfig, config, context);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The bus argument here is the message sender; the driver receives no UART.
     */
    private static DeviceChannel createHttpProxyDevice(
        MessageSender bus,
        LoggerFactory context,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            return new HttpProxyDevice(deviceConfig, config, bus, context);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Opens the "calrilix_ac" store before it resolves the bus from the instance config, so a bus
     * failure is raised only after the store is open.
     */
    private static DeviceChannel createCalrilixAcRooftop(
        DeviceStoreFactory storeFac,
        UartCommunicator uart,
        LoggerFactory context,
        Long tick,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            var store = storeFac.open("calrilix_ac");
            // LIN_1 is the fallback bus handed to fromConfig. The CO2 sensor, Xgloo roof, Hella
            // sensor, both Nordelettronica blocks and the Lorviren CSV416/EBL227 blocks pass LIN_2
            // instead.
            var bus = BusType.fromConfig(deviceConfig, BusType.LIN_1);
            return new CalrilixAirConditioner(uart, bus, deviceConfig, config, store, context, tick);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Version "0.0.1" of the regulator; bus resolution matches the "0.0.2" helper, and only the
     * driver class differs. No store is opened.
     */
    private static DeviceChannel createNdsSunControl(
        UartCommunicator uart,
        LoggerFactory context,
        Long tick,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            var bus = BusType.fromConfig(deviceConfig, BusType.LIN_1);
            return new SunControl2RegulatorAlpha(uart, bus, deviceConfig, config, context, tick);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    private static DeviceChannel createNdsSunControlV2(
        UartCommunicator uart,
        LoggerFactory context,
        Long tick,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            var bus = BusType.fromConfig(deviceConfig, BusType.LIN_1);
            return new SunControl2RegulatorBeta(uart, bus, deviceConfig, config, context, tick);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Hands the store factory itself to the driver rather than an opened store, so this helper
     * names no store.
     */
    private static DeviceChannel createAldeHeater3020(
        UartCommunicator uart,
        DeviceStoreFactory storeFac,
        LoggerFactory context,
        Long tick,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            var bus = BusType.fromConfig(deviceConfig, BusType.LIN_1);
            return new Alde3020HeaterDevice(uart, bus, deviceConfig, config, storeFac, context, tick);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same steps as the 3020 helper, with the 3030 driver class.
     */
    private static DeviceChannel createAldeHeater3030(
        UartCommunicator uart,
        DeviceStoreFactory storeFac,
        LoggerFactory context,
        Long tick,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            var bus = BusType.fromConfig(deviceConfig, BusType.LIN_1);
            return new Alde3030HeaterDevice(uart, bus, deviceConfig, config, storeFac, context, tick);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Passes DeviceType.IXLERIX_HEATERS explicitly, which matches the registry key under which
     * this helper is installed.
     */
    private static DeviceChannel createIxlerixHeater(
        DeviceStoreFactory storeFac,
        UartCommunicator uart,
        LoggerFactory context,
        Long tick,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            // The gas and electric heater variants open the same "ixlerix_heater" store. Only the
            // DeviceType argument tells the driver which variant it is.
            var store = storeFac.open("ixlerix_heater");
            var bus = BusType.fromConfig(deviceConfig, BusType.LIN_1);
            return new IxlerixHeaterDevice(
                uart, bus, deviceConfig, config, store, context, DeviceType.IXLERIX_HEATERS, tick
            );
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same steps as createIxlerixHeater; only the DeviceType constant handed to the driver
     * changes.
     */
    private static DeviceChannel createIxlerixHeaterElectric(
        DeviceStoreFactory storeFac,
        UartCommunicator uart,
        LoggerFactory context,
        Long tick,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            // This uses the same store name as createIxlerixHeater, so both variants share the
            // store.
            var store = storeFac.open("ixlerix_heater");
            var bus = BusType.fromConfig(deviceConfig, BusType.LIN_1);
            return new IxlerixHeaterDevice(
                uart, bus, deviceConfig, config, store, context, DeviceType.IXLERIX_HEATERS_ELECTRICITY, tick
            );
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Like the FreshWell helper, it passes the store factory on and opens no store here.
     */
    private static DeviceChannel createAlberioFreshJet(
        UartCommunicator uart,
        DeviceStoreFactory storeFac,
        LoggerFactory context,
        Long tick,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            var bus = BusType.fromConfig(deviceConfig, BusType.LIN_1);
            return new AlberioFreshJetAc(uart, bus, deviceConfig, config, storeFac, context, tick);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    private static DeviceChannel createAlberioFreshWell(
        UartCommunicator uart,
        DeviceStoreFactory storeFac,
        LoggerFactory context,
        Long tick,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            var bus = BusType.fromConfig(deviceConfig, BusType.LIN_1);
            return new AlberioFreshWellAc(uart, bus, deviceConfig, config, storeFac, context, tick);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    private static DeviceChannel createIxlerixCombi(
        DeviceStoreFactory storeFac,
        UartCommunicator uart,
        LoggerFactory context,
        Long tick,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            // The plain and electric combi variants both open "ixlerix_combi" and differ only in the
            // DeviceType passed.
            var store = storeFac.open("ixlerix_combi");
            var bus = BusType.fromConfig(deviceConfig, BusType.LIN_1);
            return new IxlerixCombiDevice(
                uart, bus, deviceConfig, config, store, context, DeviceType.IXLERIX_AIR_CONDITIONING_HEATERS, tick
            );
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same store and bus handling as createIxlerixCombi; registered under
     * IXLERIX_AIR_CONDITIONING_HEATERS_ELECTRICITY and passes that constant.
     */
    private static DeviceChannel createIxlerixCombiElectric(
        DeviceStoreFactory storeFac,
        UartCommunicator uart,
        LoggerFactory context,
        Long tick,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            var store = storeFac.open("ixlerix_combi");
            var bus = BusType.fromConfig(deviceConfig, BusType.LIN_1);
            return new IxlerixCombiDevice(
                uart, bus, deviceConfig, config, store, context, DeviceType.IXLERIX_AIR_CONDITIONING_HEATERS_ELECTRICITY, tick
            );
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    private static DeviceChannel createWhaleWaterHeater(
        DeviceStoreFactory storeFac,
        UartCommunicator uart,
        LoggerFactory context,
        Long tick,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            // Opens "whale_water_heater", the same store name used by
            // createWhaleWaterHeaterElectric; only the DeviceType argument separates the two
            // variants.
            var store = storeFac.open("whale_water_heater");
            var bus = BusType.fromConfig(deviceConfig, BusType.LIN_1);
            return new WhaleWaterHeater(uart, bus, deviceConfig, config, store, context, DeviceType.WHALE_WATER_HEATER, tick);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Identical to createWhaleWaterHeater except for the DeviceType constant.
     */
    private static DeviceChannel createWhaleWaterHeaterElectric(
        DeviceStoreFactory storeFac,
        UartCommunicator uart,
        LoggerFactory context,
        Long tick,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            var store = storeFac.open("whale_water_heater");
            var bus = BusType.fromConfig(deviceConfig, BusType.LIN_1);
            return new WhaleWaterHeater(uart, bus, deviceConfig, config, store, context, DeviceType.WHALE_WATER_HEATER_ELECTRICITY, tick);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The fridge drivers built from here on are given only the catalog config; the instance config
     * is read just to pick the bus. They get the store factory rather than an opened store.
     */
    private static DeviceChannel createAlberioAbsorptionR3000(
        UartCommunicator uart,
        DeviceStoreFactory storeFac,
        LoggerFactory context,
        Long tick,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            var bus = BusType.fromConfig(deviceConfig, BusType.LIN_1);
            return new AlberioFridge(uart, bus, config, storeFac, context, tick);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same arguments as the R3000 helper, with the R10 driver class.
     */
    private static DeviceChannel createAlberioAbsorptionR10(
        UartCommunicator uart,
        DeviceStoreFactory storeFac,
        LoggerFactory context,
        Long tick,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            var bus = BusType.fromConfig(deviceConfig, BusType.LIN_1);
            return new AlberioAbsorptionFridgeR10(uart, bus, config, storeFac, context, tick);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Compressor fridge built with the same argument list as the absorption fridges.
     */
    private static DeviceChannel createAlberioCompressorTcl10(
        UartCommunicator uart,
        DeviceStoreFactory storeFac,
        LoggerFactory context,
        Long tick,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            var bus = BusType.fromConfig(deviceConfig, BusType.LIN_1);
            return new AlberioCompressorFridge(uart, bus, config, storeFac, context, tick);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    private static DeviceChannel createSyvalorN3000(
        UartCommunicator uart,
        DeviceStoreFactory storeFac,
        LoggerFactory context,
        Long tick,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            var bus = BusType.fromConfig(deviceConfig, BusType.LIN_1);
            return new N3000Fridge(uart, bus, config, storeFac, context, tick);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    private static DeviceChannel createSyvalorN4000(
        UartCommunicator uart,
        DeviceStoreFactory storeFac,
        LoggerFactory context,
        Long tick,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            var bus = BusType.fromConfig(deviceConfig, BusType.LIN_1);
            return new N4000Fridge(uart, bus, config, storeFac, context, tick);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike the other fridges, this driver also receives the instance config, placed after the
     * catalog config in its argument list.
     */
    private static DeviceChannel createSyvalorT2000(
        UartCommunicator uart,
        DeviceStoreFactory storeFac,
        LoggerFactory context,
        Long tick,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            var bus = BusType.fromConfig(deviceConfig, BusType.LIN_1);
            return new SyvalorFridge(uart, bus, config, deviceConfig, storeFac, context, tick);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Opens its own "Alberio_FreshJetFJX" store and uses AlberioAirConditioner, a different driver
     * class from the plain FreshJet, which gets the store factory instead.
     */
    private static DeviceChannel createAlberioFreshJetFjx(
        DeviceStoreFactory storeFac,
        UartCommunicator uart,
        LoggerFactory context,
        Long tick,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            var store = storeFac.open("Alberio_FreshJetFJX");
            var bus = BusType.fromConfig(deviceConfig, BusType.LIN_1);
            return new AlberioAirConditioner(uart, bus, deviceConfig, config, store, context, tick);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Resolves the bus before opening the store, the reverse of the other store-opening helpers,
     * and passes its DeviceType as the driver's first argument.
     */
    private static DeviceChannel createXglooInflatableRoof(
        UartCommunicator uart,
        DeviceStoreFactory storeFac,
        LoggerFactory context,
        Long tick,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            var bus = BusType.fromConfig(deviceConfig, BusType.LIN_2);
            var store = storeFac.open("xgloo_inflatable_roof");
            return new XglooRoofDevice(DeviceType.XGLOO_INFLATABLE_ROOF, uart, bus, deviceConfig, config, store, context, tick);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Has no tick parameter; the device id is forwarded to the driver, placed right after the
     * UART.
     */
    private static DeviceChannel createHella12vIbs(
        UartCommunicator uart,
        DeviceStoreFactory storeFac,
        LoggerFactory context,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            var bus = BusType.fromConfig(deviceConfig, BusType.LIN_2);
            return new HellaIbsSensor(uart, id, bus, deviceConfig, config, storeFac, context);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Both Nordelettronica helpers give their drivers the store factory; they differ only in
     * driver class.
     */
    private static DeviceChannel createNordElektronicaNe266(
        UartCommunicator uart,
        DeviceStoreFactory storeFac,
        LoggerFactory context,
        Long tick,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            var bus = BusType.fromConfig(deviceConfig, BusType.LIN_2);
            return new NordElectroblock(uart, bus, deviceConfig, config, storeFac, context, tick);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same arguments as the NE266 helper, with a different driver class.
     */
    private static DeviceChannel createNordElektronicaNe350(
        UartCommunicator uart,
        DeviceStoreFactory storeFac,
        LoggerFactory context,
        Long tick,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            var bus = BusType.fromConfig(deviceConfig, BusType.LIN_2);
            return new NordeEblDriver(uart, bus, deviceConfig, config, storeFac, context, tick);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds LorvirenDevice with the store factory, resolving its bus with the LIN_1 fallback.
     */
    private static DeviceChannel createLorvirenAd50(
        UartCommunicator uart,
        DeviceStoreFactory storeFac,
        LoggerFactory context,
        Long tick,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            var bus = BusType.fromConfig(deviceConfig, BusType.LIN_1);
            return new LorvirenDevice(uart, bus, deviceConfig, config, storeFac, context, tick);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same arguments as the EBL227 helper, with a different driver class.
     */
    private static DeviceChannel createLorvirenCsv416(
        UartCommunicator uart,
        DeviceStoreFactory storeFac,
        LoggerFactory context,
        Long tick,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            var bus = BusType.fromConfig(deviceConfig, BusType.LIN_2);
            return new LorvirenElectroblock(uart, bus, deviceConfig, config, storeFac, context, tick);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    private static DeviceChannel createLorvirenEbl227(
        UartCommunicator uart,
        DeviceStoreFactory storeFac,
        LoggerFactory context,
        Long tick,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            var bus = BusType.fromConfig(deviceConfig, BusType.LIN_2);
            return new LorvirenElectroblock2(uart, bus, deviceConfig, config, storeFac, context, tick);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * No store and no boolean flag, unlike the LIS_112 helpers.
     */
    private static DeviceChannel createLorvirenLis111(
        UartCommunicator uart,
        LoggerFactory context,
        Long tick,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            var bus = BusType.fromConfig(deviceConfig, BusType.LIN_1);
            return new LorvirenLightSystem2(uart, bus, deviceConfig, config, context, tick);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The boolean argument is false here and true in the "0.0.2" helper, which also uses a
     * different driver class.
     */
    private static DeviceChannel createLorvirenLis112(
        UartCommunicator uart,
        LoggerFactory context,
        Long tick,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            var bus = BusType.fromConfig(deviceConfig, BusType.LIN_1);
            return new LightSystemVariantG(uart, bus, deviceConfig, config, context, false, tick);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Registered for LIS_112 version "0.0.2"; passes true where the "0.0.1" helper passes false.
     */
    private static DeviceChannel createLorvirenLis112V2(
        UartCommunicator uart,
        LoggerFactory context,
        Long tick,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            var bus = BusType.fromConfig(deviceConfig, BusType.LIN_1);
            return new LightSystemVariantH(uart, bus, deviceConfig, config, context, true, tick);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Opens "ixlerix_ac", a store separate from the heater and combi stores.
     */
    private static DeviceChannel createIxlerixAc(
        DeviceStoreFactory storeFac,
        UartCommunicator uart,
        LoggerFactory context,
        Long tick,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            var store = storeFac.open("ixlerix_ac");
            var bus = BusType.fromConfig(deviceConfig, BusType.LIN_1);
            return new IxlerixAcDevice(uart, bus, deviceConfig, config, store, context, tick);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The two LIS_104 helpers take the same arguments and differ only in driver class.
     */
    private static DeviceChannel createLorvirenLis104(
        UartCommunicator uart,
        LoggerFactory context,
        Long tick,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            var bus = BusType.fromConfig(deviceConfig, BusType.LIN_1);
            return new LightSystemVariantB(uart, bus, deviceConfig, config, context, tick);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Registered for LIS_104 version "0.0.2".
     */
    private static DeviceChannel createLorvirenLis104V2(
        UartCommunicator uart,
        LoggerFactory context,
        Long tick,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            var bus = BusType.fromConfig(deviceConfig, BusType.LIN_1);
            return new LightSystemVariantC(uart, bus, deviceConfig, config, context, tick);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The bus is fixed rather than resolved from the instance config.
     */
    private static DeviceChannel createTemperatureHumiditySensor(
        UartCommunicator uart,
        LoggerFactory context,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            // ONE_WIRE_2 here, while the plain one-wire temperature sensor uses ONE_WIRE_1.
            var bus = BusType.ONE_WIRE_2;
            return new OneWireTemperatureHumiditySensor(uart, bus, deviceConfig, config, context);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    private static DeviceChannel createTemperatureOneWireSensor(
        UartCommunicator uart,
        LoggerFactory context,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            // Fixed at ONE_WIRE_1, not read from the instance config.
            var bus = BusType.ONE_WIRE_1;
            return new OneWireTemperatureSensor(uart, bus, deviceConfig, config, context);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * UART only, with no bus or store; this is a different driver from the BLE e-pressure device.
     */
    private static DeviceChannel createPressureSensor(
        UartCommunicator uart,
        LoggerFactory context,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            return new PressureSensor(uart, deviceConfig, config, context);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * One of the few sensors with its own store, opened as "co2" before the bus is resolved.
     */
    private static DeviceChannel createCo2Sensor(
        DeviceStoreFactory storeFac,
        UartCommunicator uart,
        LoggerFactory context,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            var store = storeFac.open("co2");
            var bus = BusType.fromConfig(deviceConfig, BusType.LIN_2);
            return new Co2Sensor(uart, bus, deviceConfig, config, store, context);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Opens the "simarine" store and builds a BLE gas sensor, passing the instance config before
     * the catalog config.
     */
    private static DeviceChannel createSimarineGasSensor(
        DeviceStoreFactory storeFac,
        BleConnection ble,
        LoggerFactory context,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            var store = storeFac.open("simarine");
            return new MopekaGasSensor(deviceConfig, config, ble, store, context);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks up the catalog entry and the driver for (deviceType, version), then calls the driver
     * with the instance's "config" sub-map as its deviceConfig and the catalog's "config" sub-map
     * as its config. The name parameter is the device's own name, used only for simulation; inside
     * this method it hides the field of the same name.
     */
    @Override
    public DeviceChannel create(
        String name,
        DeviceType deviceType,
        String version,
        ConfigMap deviceConfig
    ) {
        try {
            // Both values are read by cast; a non-String value throws ClassCastException, which
            // the catch below turns into the descriptive RuntimeException. type only selects
            // simulation and appears in the log.
            var type = (String) deviceConfig.get("type");
            var id = (String) deviceConfig.get("id");
            log.debug("creating device `<{}, {}, {}>`", type, deviceType, version);

            // The catalog is consulted before the driver check, so both lookups use the same
            // (type, version) key.
            var catConfig = this.catalog.getConfigByRef(new Pair<>(deviceType,version));
            var factory = factories.get(new Pair<>(deviceType, version));
            // For example, LIS_104 with version "0.0.3" has no entry, so this Error is thrown;
            // being a Throwable it is caught by this method's own catch and rewrapped.
            if (factory == null) {
                throw new Error("Driver <" + deviceType.toString() +", "+ version + "> does not exist!");
            }
            // Neither sub-map is checked; a missing "config" key passes null on to the driver.
            ConfigMap config = (ConfigMap) deviceConfig.get("config");
            ConfigMap cfg = (ConfigMap) catConfig.get("config");
            // The real driver is always built, even for simulated instances, because the wrapper
            // takes its channel list from it.
            DeviceChannel devChan = factory.create(id, config, cfg);
            // Only the exact string "simulated" selects simulation; equals is called on the
            // literal, so a null type takes the plain path.
            if ("simulated".equals(type)) {
                log.debug("creating and returning simulated device");
                // The wrapper receives the catalog config, not the instance config, along with
                // this call's device name.
                return new SimulatedDeviceWrapper(devChan).simulate(name, deviceType, version, cfg);
            }
            return devChan;
        } catch (Throwable e) {
            throw new RuntimeException("Cannot create device with configuration <" + deviceType +", "+ version +", "+ deviceConfig.toJsonString() + ">", e);
        }

    }

    /**
     * This public static entry builds the diesel heater without a factory instance. It adds
     * nothing over buildCalrilixDieselHeater.
     */
    public static DeviceChannel createCalrilixDieselHeater(
        DeviceStoreFactory storeFac,
        UartCommunicator uart,
        String firmwareModel,
        String firmwareVersion,
        LoggerFactory context,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        return buildCalrilixDieselHeater(storeFac, uart, firmwareModel, firmwareVersion, context, id, deviceConfig, config);
    }

    /**
     * Opens "calrilix_diesel_heater" and passes the firmware model and version through to the
     * driver; it resolves no bus and takes no tick. Failures are wrapped as RuntimeException like
     * the other helpers.
     */
    private static DeviceChannel buildCalrilixDieselHeater(
        DeviceStoreFactory storeFac,
        UartCommunicator uart,
        String firmwareModel,
        String firmwareVersion,
        LoggerFactory context,
        String id,
        ConfigMap deviceConfig,
        ConfigMap config
    ) {
        try {
            var store = storeFac.open("calrilix_diesel_heater");
            return new CalrilixHeater(uart, deviceConfig, config, store, firmwareModel, firmwareVersion, context);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Non-static inner class, so it can read the enclosing factory's catalog, name, message
     * sender, log and context. Holds one real driver whose channels become the simulated device's
     * channels.
     */
    private class SimulatedDeviceWrapper {
        private DeviceChannel device;
        public SimulatedDeviceWrapper(DeviceChannel device) {
            this.device = device;
        }
        public DeviceChannel simulate(
            String name,
            DeviceType type,
            String version,
            ConfigMap config) {
            // A new ArrayList gives the simulated device its own list, while the channel objects
            // in it are the same ones the real driver holds.
            var chans = new ArrayList<>(device.getChannels());
            log.debug("creating simulated device: {}", name);
            // Maps each ValueId of this device to the catalog entry id that addresses it.
            Map<ValueId, String> valueMap = new HashMap<>();
            // catalog values are addressed as "<device name>/<value id>"
            for(var id : catalog.listNames()) {
                var cfg = (ConfigMap) catalog.getConfigById(id).get("config");
                // With name "heater1", an entry whose value is "heater1/" followed by a ValueId
                // constant name is recorded under that constant, and an entry for "fridge1/..." is
                // skipped. Text after a second slash is ignored; a value with no slash throws
                // ArrayIndexOutOfBoundsException.
                String[] parts = ((String)cfg.get("value")).split("/");
                String devName = parts[0];
                // Parsing happens before the name check, so an entry for any other device whose
                // second part is not a ValueId constant name still makes valueOf throw and fails
                // the whole creation.
                ValueId vid = ValueId.valueOf(parts[1]);
                if (name.equals(devName)) {
                    // If two entries for this device name the same ValueId, the later one in
                    // listNames order overwrites the earlier.
                    valueMap.put(vid, id);
                }
            }
            // Passes the factory's own name rather than the device name, and the message sender
            // rather than the hardware bus.
            return new SimulatedDevice(DeviceFactory.this.name, type, chans, valueMap, config, bus, context);
        }
    }

}

/*
 * Loads the basic drivers and devices assets under Robolectric, validates them into a
 * DeviceConfigSet, and indexes them. A DeviceFactory built on that index, with a bus that never
 * answers, is handed to DeviceLoader at BASIC access. The tests pass JSON lists of id and version
 * to getDescriptors. A known type and version yield one descriptor with the expected device class,
 * config id, scan mode and category. An unknown version of the same id yields an empty list.
 */
package app.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import analytics.AssetReader;
import app.config.ConfigIndex;
import app.config.DeviceConfigSet;
import app.protocol.Request;
import app.sollalor.AlberioCompressorFridge;
import app.virtual.validation.DeviceIdValidator;
import app.virtual.validation.UniqueValueIdValidator;
import app.virtual.validation.VirtualIdValidator;
import app.virtual.validation.VirtualValueIdValidator;
import codec.RetryPolicy.AccessLevel;
import config.ConfigList;
import config.ConfigMap;
import device.DeviceFactory;
import json.JsonParser;
import logging2.LogcatLoggerFactory;
import transport.UartCommunicator;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceLoaderTest {

    /** The IO board without devices: nothing on the bus answers. */
    private static class SilentBus implements UartCommunicator {
        @Override
        public byte[] sendInfoFrame(Request request) {
            return new byte[0];
        }

        @Override
        public boolean sendControlFrame(Request request) {
            return false;
        }

        @Override
        public boolean sendCommandFrame(Request request) {
            return false;
        }
    }

    private ConfigList drivers;
    private DeviceLoader loader;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LogcatLoggerFactory loggers = new LogcatLoggerFactory();
        JsonParser parser = new JsonParser();
        // drivers.hjson is written in Hjson, so it is converted to plain JSON text before
        // JsonParser reads it; the result is cast to a list.
        drivers = (ConfigList) parser.parse(org.hjson.JsonValue.readHjson(
                AssetReader.readAsset(context, "basic/drivers.hjson")).toString());
        ConfigMap devices = (ConfigMap) parser.parse(AssetReader.readAsset(context, "basic/devices.json"));
        DeviceConfigSet configSet = DeviceConfigSet.create(drivers, devices,
                Arrays.asList(new VirtualValueIdValidator(), new VirtualIdValidator(),
                        new UniqueValueIdValidator(), new DeviceIdValidator()),
                true, false, loggers);
        ConfigIndex index = new ConfigIndex(configSet.getDriverConfigs(), configSet.getDevicesById(),
                configSet.getDeviceList());
        // The factory gets the silent bus and the index built from the config set; the lookup
        // lambda always returns null.
        DeviceFactory factory = new DeviceFactory("MACH1", new SilentBus(), index, null, name -> null, null,
                5000L, "1.58.1", "", loggers);
        // The loader receives the factory and the BASIC access level, so its descriptors come from
        // this setup alone.
        loader = new DeviceLoader(factory, AccessLevel.BASIC, null, loggers);
    }

    @Test
    public void picksTheDriverOfTheConfiguredType() {
        // The argument is a JSON array of objects with id and version, the same shape in both
        // tests.
        List<DeviceDescriptor> found = loader.getDescriptors(
                "[{\"id\":\"ALBERIO_COMPRESSOR_REFRIGERATOR_TCL10\",\"version\":\"0.0.1\"}]");

        assertEquals(1, found.size());
        DeviceDescriptor descriptor = found.get(0);
        assertTrue(descriptor.getDevice() instanceof AlberioCompressorFridge);
        // The config id differs from the requested id: the request picks a driver, and the
        // descriptor carries the config that driver holds.
        assertEquals("ALBERIO_REFRIGERATOR", descriptor.getConfig().get("id"));
        assertEquals(DeviceDescriptor.ScanMode.SOMETIMES, descriptor.getScanMode());
        assertEquals(DeviceLoader.DeviceCategory.FRIDGE, descriptor.getDeviceType());
    }

    @Test
    public void aVersionWithoutDriverLoadsNothing() {
        // Only the version differs from the first test, so a match needs the version as well as
        // the id, and a pair with no match gives an empty list rather than an error.
        assertTrue(loader.getDescriptors(
                "[{\"id\":\"ALBERIO_COMPRESSOR_REFRIGERATOR_TCL10\",\"version\":\"0.0.9\"}]").isEmpty());
    }
}

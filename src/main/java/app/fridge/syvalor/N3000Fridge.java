package app.fridge.syvalor;

import app.config.ValueConfigs.DeviceType;
import app.device4.BusType;
import app.devicestore.DeviceStoreFactory;
import config.ConfigMap;
import logging3.LoggerFactory;
import transport.UartCommunicator;

/**
 * Implementation of the Syvalor N3000 fridge.
 *
 */
public class N3000Fridge extends FridgeBase {

	private final UartCommunicator transport2;
	private final BusType device2;

	/**
	 * Constructor.
	 * 
	 * @param transport The UartCommunicator instance
	 * @param device The LIN bus
	 * @param deviceConfig The device config
	 * @param storeFactory The device store factory
	 * @param loggerFactory The used logger factory
	 * @param interval The poll interval
	 */
	public N3000Fridge(UartCommunicator transport, BusType device, ConfigMap deviceConfig, DeviceStoreFactory storeFactory, LoggerFactory loggerFactory, Long interval) {
		super(transport, device, DeviceType.SYVALOR_ABSORPTION_REFRIGERATOR_N3000, deviceConfig, storeFactory, loggerFactory.getLogger(N3000Fridge.class));
		// Set after the base constructor returns, so the interval passed in replaces whatever the
		// base set up.
		super.setPollInterval(interval);
		this.transport2 = transport;
		this.device2 = device;
	}

	@Override
	public boolean isConnected2() {
		// Always reports not connected, without sending anything on the bus.
		return false;
	}

	@Override
	public ConfigMap getDeviceConfig() {
		// A new map is built on each call, holding only the "lin" bus number. Changes a caller
		// makes to it do not touch the device.
		ConfigMap deviceConfig = new ConfigMap();
		deviceConfig.put("lin", BusType.toNumber(device2));
		return deviceConfig;
	}

}

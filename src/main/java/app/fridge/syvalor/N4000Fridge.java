package app.fridge.syvalor;

import codec.BitUtils;
import app.config.ValueConfigs.DeviceType;
import app.device4.BusType;
import app.devicestore.DeviceStoreFactory;
import app.protocol.LinFrame;
import config.ConfigMap;
import logging3.LoggerFactory;
import transport.UartCommunicator;

/**
 * Implementation of the Syvalor N4000 fridge.
 *
 */
public class N4000Fridge extends FridgeBase {

	private final BusType device3;

	/**
	 * Constructor.
	 * 
	 * @param transport The UartCommunicator instance
	 * @param device The LIN bus
	 * @param deviceConfig The device config
	 * @param storeFactory The device store factory
	 * @param loggerFactory The used logger factory
	 * @param pollInterval The poll interval
	 */
	public N4000Fridge(UartCommunicator transport, BusType device, ConfigMap deviceConfig, DeviceStoreFactory storeFactory, LoggerFactory loggerFactory, Long pollInterval) {
		super(transport, device, DeviceType.SYVALOR_ABSORPTION_REFRIGERATOR_N4000, deviceConfig, storeFactory, loggerFactory.getLogger(N4000Fridge.class));
		super.setPollInterval(pollInterval);
		this.transport3 = transport;
		this.device3 = device;
	}

	@Override
	public boolean isConnected2() {
		// Makes up to 2 attempts. Exceptions and invalid frames lead to the next attempt. A valid
		// frame ends the check at once: connected only if diagnostic value 0x7f reads 0, with no
		// further attempt when it is non-zero.
		final int retryCount = 2;
		for (int i = 0; i < retryCount; i++) {
			try {
				LinFrame read = new LinFrame(device3, (byte) 0x0C);
				byte[] response = this.transport3.sendInfoFrame(read);
				if (BitUtils.verifyChecksum(response, true)) {
					final int result = this.readDiagnosticValue((byte) 0x7f, (byte) 0, (byte) 0);
					return (result == 0 ? true : false);
				}
			} catch (Throwable e) {
			}
		}
		return false;
	}

	@Override
	public ConfigMap getDeviceConfig() {
		// A new map is built on each call, holding only the "lin" bus number. Changes a caller
		// makes to it do not touch the device.
		ConfigMap deviceConfig = new ConfigMap();
		deviceConfig.put("lin", BusType.toNumber(device3));
		return deviceConfig;
	}

	private final UartCommunicator transport3;

}

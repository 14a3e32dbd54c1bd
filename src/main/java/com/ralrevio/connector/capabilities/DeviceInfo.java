package com.ralrevio.connector.capabilities;

/**
 * Capability for devices to expose information such as the manufacturer,
 * serial number or name.
 */
public interface DeviceInfo extends Capability {

	/** The type of information can be exposed by a DeviceInfo Capability. */
	public enum Type {
		FIRMWARE_REVISION,
		HARDWARE_REVISION,
		MANUFACTURER_NAME,
		MODEL_NUMBER,
		SOFTWARE_REVISION,
		SYSTEM_ID,
		DEVICE_NAME,
		SERIAL_NUMBER;
	}

	
	public interface DeviceInfoListener {
		public void onDeviceInfo(Type type, String info);
	}

	public abstract void addListener(DeviceInfoListener l);

	public abstract void removeListener(DeviceInfoListener l);

	/**
	 * Keyed by Type; listeners get the same Type with each value through onDeviceInfo.
	 */
	public abstract String getInfo(Type key);

}

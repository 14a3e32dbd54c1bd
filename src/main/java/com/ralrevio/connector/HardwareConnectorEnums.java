package com.ralrevio.connector;

public final class HardwareConnectorEnums {

    /**
     * The overall 'state' of the hardware connector. Hardware is either READY,
     * NOT_SUPPORTED or NOT_ENABLED.
     */
    public enum HardwareConnectorState {

    	/**
    	 * Device has Bluetooth Hardware support and Bluetooth is enabled.
    	 */
    	HARDWARE_READY,

    	/** Bluetooth hardware NOT supported by device. */
    	HARDWARE_NOT_SUPPORTED,

    	/** Bluetooth Not Enabled. */
    	HARDWARE_NOT_ENABLED;

    	/**
    	 * @return true iff hardware is ready.
    	 */
    	public boolean ready() {
    		// Only HARDWARE_READY counts as ready; HARDWARE_NOT_SUPPORTED and HARDWARE_NOT_ENABLED
    		// both give false.
    		return (this == HARDWARE_READY);
    	}
    }

    /**
     * Reasons a sensor connection failed or ended, each naming a distinct BTLE step, timeout or
     * disconnect.
     */
    public enum SensorConnectionError {

    	BTLE_CONFIGURE_CHARACTERISTICS_ERROR,
    	BTLE_READ_CHARACTERISTICS_ERROR,
    	BTLE_WRITE_DESCRIPTOR_ERROR,

    	BTLE_DISCOVER_SERVICES_FAILURE,
    	BTLE_CONNECT_GATT_TIMEOUT,

    	BTLE_DISCOVER_SERVICES_TIMEOUT,

    	BTLE_CONNECTION_LOST,

    	BTLE_CONNECT_GATT_FAILURE,
    	BTLE_CONNECT_GATT_EXCEPTION,

    	BTLE_UNEXPECTED_DISCONNECT,
    	BTLE_CONNECT_GATT_ENCRYPTED_NO_MITM,
    	BTLE_CONNECT_GATT_UNKNOWN_ERROR,

    	BTLE_DISABLED,

    	BTLE_DESCRIPTOR_SET_VALUE_ERROR,

    	BTLE_SET_CHARACTERISTIC_NOTIFICATION_ERROR,

    	BTLE_CHARACTERISTIC_SET_VALUE_ERROR,

    	BTLE_INTERUPTED,

    	BTLE_UNEXPECTED_DFU_DEVICE,

    }

    /**
     * Lifecycle of a sensor connection; CONNECTING and DISCONNECTING are the in-between states.
     */
    public enum SensorConnectionState {
    	DISCONNECTED,
    	CONNECTING,
    	CONNECTED,
    	DISCONNECTING
    }
}

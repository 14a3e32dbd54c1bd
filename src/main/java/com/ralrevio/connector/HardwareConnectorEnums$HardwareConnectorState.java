package com.ralrevio.connector;

/**
 * The overall 'state' of the hardware connector. Hardware is either READY,
 * NOT_SUPPORTED or NOT_ENABLED.
 */
public enum HardwareConnectorEnums$HardwareConnectorState {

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

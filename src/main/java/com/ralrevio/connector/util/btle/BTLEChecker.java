package com.ralrevio.connector.util.btle;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

public class BTLEChecker {
	
	public enum BTLEStatus { 
		BTLE_ENABLED, 		// bluetooth support, 4.0 support and bluetooth is enabled
		BTLE_NOT_ENABLED, 	// no bluetooth 4.0 sensor support because bluetooth is not enabled
		BTLE_NOT_SUPPORTED,	// no bluetooth 4.0 sensor support
		BT_NOT_SUPPORTED }	// no bluetooth support whatsoever
	
	/**
	 * Checks run in order: adapter present, then LE feature, then enabled.
	 */
	public static BTLEStatus getBtleStatus(Context ctx) {
		try {
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter != null) {
				// Bluetooth exists, check if it is enabled and that 4.0 support is present 
				// (PackageManager.FEATURE_BLUETOOTH_LE) 
				if (!ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
					return BTLEStatus.BTLE_NOT_SUPPORTED;
				} else {
					if (bluetoothAdapter.isEnabled()) {
						return BTLEStatus.BTLE_ENABLED;
					} else {
						return BTLEStatus.BTLE_NOT_ENABLED;
					}
				}
			} else {
				return BTLEStatus.BT_NOT_SUPPORTED;
			}

		} catch (Exception e) {
			return BTLEStatus.BTLE_NOT_SUPPORTED;
		}
	}
}

/*
 * Decodes the 16-bit feature bitmask of a GATT characteristic, read from offset 0, into one
 * boolean per CSCFeatures constant, and isSupported looks a constant up by its ordinal. Bit i
 * belongs to the constant with ordinal i, so the enum's declaration order must match the bit
 * order.
 */
package com.evdetor.mobile.lib.service.sensors.btle.features;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

import ble.BleFeature;

import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleCSCFeature extends BleFeature {

    public static final UUID FEATURE_UUID = UUID.fromString("00002a5c-0000-1000-8000-00805f9b34fb");

    public enum CSCFeatures {
        WheelRevolutions,
        CrankRevolutions,
        MultipleSensorLocations,
    }

    private boolean[] supportedFeatures;

    public BleCSCFeature(BluetoothGattCharacteristic characteristic) {
        int feats = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);

        // One flag per feature bit, in enum order
        supportedFeatures = new boolean[CSCFeatures.values().length];
        for(int i=0; i<CSCFeatures.values().length; i++) {
            // For example, a value of 5 (binary 101) marks WheelRevolutions and
            // MultipleSensorLocations as supported and CrankRevolutions as not; bits above the
            // enum's size are ignored.
            supportedFeatures[i] = (feats & (1 << i)) != 0;
        }
    }

    public boolean isSupported(CSCFeatures feature) {
        return supportedFeatures[feature.ordinal()];
    }

}

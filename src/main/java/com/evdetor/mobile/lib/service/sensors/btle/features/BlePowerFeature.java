/*
 * Decodes the 32-bit feature bitmask of a GATT characteristic, read from offset 0, into one
 * boolean per PowerFeatures constant, and isSupported looks a constant up by its ordinal. Bit i
 * belongs to the constant with ordinal i, so reordering or inserting constants changes which bit
 * each one reads.
 */
package com.evdetor.mobile.lib.service.sensors.btle.features;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

import ble.BleFeature;

import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BlePowerFeature extends BleFeature {

    public static final UUID FEATURE_UUID = UUID.fromString("00002a65-0000-1000-8000-00805f9b34fb");

    /**
     * Declaration order is the bit order: PedalPowerBalance is bit 0 and
     * EnhancedOffsetCompensation is bit 19, so only the 20 low bits of the value are kept.
     */
    public enum PowerFeatures {
        PedalPowerBalance,
        AccumulatedTorque,
        WheelRevolutions,
        CrankRevolutions,
        ExtremeMagnitude,
        ExtremeAngles,
        TopAndBottomDeadSpot,
        AccumulatedEnergy,
        OffsetCompensationIndicator,
        OffsetCompensation,
        CyclingPowerMeasurementCharacteristicContentMasking,
        MultipleSensorLocations,
        CrankLengthAdjustment,
        ChainLengthAdjustment,
        ChainWeightAdjustment,
        SpanLengthAdjustment,
        SensorMeasurementContext,
        InstantaneousMeasurementDirection,
        FactoryCalibrationDate,
        EnhancedOffsetCompensation,
    }

    private boolean[] supportedFeatures;

    public BlePowerFeature(BluetoothGattCharacteristic characteristic) {
        int feats = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);

        // One flag per feature bit, in enum order
        supportedFeatures = new boolean[PowerFeatures.values().length];
        for(int i=0; i<PowerFeatures.values().length; i++) {
            // For example, a value of 12 (binary 1100) sets WheelRevolutions and CrankRevolutions,
            // bits 2 and 3, and leaves every other flag false.
            supportedFeatures[i] = (feats & (1 << i)) != 0;
        }
    }

    public boolean isSupported(PowerFeatures feature) {
        return supportedFeatures[feature.ordinal()];
    }

}

/*
 * Turns a discovered Android GATT service into wrappers. fromGatt maps the service UUID to a known
 * Type, and the constructor wraps each characteristic through BTLECharacteristic.fromGatt, which
 * in turn wraps that characteristic's descriptors. Anything unrecognized at any level is left out.
 * An unknown service yields null, while unknown characteristics and descriptors are logged and
 * skipped. The resulting tree therefore holds only known types.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import logging.Logger2;

/**
 * Wraps a GATT service of a supported type together with its supported characteristics.
 */
public class BTLEService {

    private final Logger2 log;

    private final BluetoothGattService gattService;

    private final Type type;

    private final Collection<BTLECharacteristic> characteristics;

    private BTLEService(BluetoothGattService gattService, Type type) {
        this.gattService = gattService;
        this.type = type;
        // The logger belongs to this instance and is tagged with the type, so its messages show
        // which service they came from.
        this.log = new Logger2("BTLEService " + type);
        log.trace("alloc-construct");

        Collection<BTLECharacteristic> chars = new ArrayList<BTLECharacteristic>();
        // Unsupported characteristics are logged and left out, so getCharacteristics can be
        // shorter than the GATT list, or empty.
        for (BluetoothGattCharacteristic gattChar : gattService.getCharacteristics()) {
            BTLECharacteristic charKind = BTLECharacteristic.fromGatt(gattChar);
            if (charKind != null) {
                chars.add(charKind);
            } else {
                log.warn("Unsupported characteristic " + gattChar.getUuid());
            }
        }
        this.characteristics = Collections.unmodifiableCollection(chars);
    }

    public static BTLEService fromGatt(BluetoothGattService gattService) {
        try {
            // Takes the short code from characters 4 to 8 of the UUID: "0000180d-..." gives
            // 0x180D, which is HEARTRATE. An unknown code or any exception returns null, so
            // callers must skip null services.
            final String str = gattService.getUuid().toString();
            final String shorty = str.substring(4, 8);
            final int shortCode = Integer.parseInt(shorty, 16);
            final Type type = Type.fromCode(shortCode);

            if (type != null) {
                return new BTLEService(gattService, type);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Collection<BTLECharacteristic> getCharacteristics() {
        return characteristics;
    }

    @Override
    public String toString() {
        return type.toString();
    }

    /**
     * Some codes here also appear in other enums, such as 0x180D, which is also
     * BTLEDescriptor.Type.HRS. Each enum has its own lookup table, so these never collide.
     */
    public static enum Type {

        GENERAL(0x1800),

        GENERIC(0x1801),

        DEVICE(0x180A),

        BATTERY(0x180F),

        HEARTRATE(0x180D),

        LINK_LOSS(0x1803),

        TX_POWER(0x1804),

        THERMOMETER(0x1809),

        BLOOD_PRESSURE(0x1810),

        BLOOD_GLUCOSE(0x1808),

        CYC_SPEED_CADENCE(0x1816),

        CYC_POWER_METER(0x1818),

        RUN_SPEED_CADENCE(0x1814),

        FIRMWARE(0xEE01),

        /*************************************************************************************
         * 
         * DISPLAY SERVICE
         * 
         *************************************************************************************/

        DISPLAY(0xEE02),

        DATA_TRANSFER(0XEE03),

        SCALE(0x1901),

        IMMEDIATE_ALERT(0x1802),

        NORDIC_DFU(0x1530),

        ;

        /**
         * Built in the static block once all constants exist. fromCode returns null for unlisted
         * codes.
         */
        private static final SparseArray<Type> byCode = new SparseArray<Type>();

        static {
            for (Type t : Type.values()) {
                byCode.put(t.getCode(), t);
            }
        }

        private final int code;

        public static Type fromCode(int code) {
            return byCode.get(code);
        }

        Type(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public enum Type2 {

    }

}

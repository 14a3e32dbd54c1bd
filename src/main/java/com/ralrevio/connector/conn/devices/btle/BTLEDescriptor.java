/*
 * Wraps an Android GATT descriptor whose UUID maps to a known Type and keeps a reference to its
 * owning characteristic. BTLECharacteristic creates these through fromGatt and drops the nulls. It
 * then finds the client configuration descriptor with hasType to build notify and indicate
 * commands. Equality compares the owner's UUID, the descriptor's UUID and the type.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.SparseArray;

/**
 * Wraps a GATT descriptor of a supported type.
 */
public class BTLEDescriptor {

    private final BluetoothGattDescriptor gattDescriptor;

    private final BluetoothGattCharacteristic gattCharacteristic;

    private final Type type;

    private BTLEDescriptor(BluetoothGattDescriptor gattDescriptor, Type type) {
        this.gattDescriptor = gattDescriptor;
        // Taken once at construction. equals and hashCode use its UUID.
        this.gattCharacteristic = gattDescriptor.getCharacteristic();
        this.type = type;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        BTLEDescriptor other = (BTLEDescriptor) obj;

        // Compares UUIDs rather than the GATT objects themselves, so wrappers created separately
        // for the same descriptor are equal.
        if (gattCharacteristic == null) {
            if (other.gattCharacteristic != null)
                return false;
        } else if (!gattCharacteristic.getUuid().equals(other.gattCharacteristic.getUuid()))
            return false;

        if (gattDescriptor == null) {
            if (other.gattDescriptor != null)
                return false;
        } else if (!gattDescriptor.getUuid().equals(other.gattDescriptor.getUuid()))
            return false;

        if (type != other.type)
            return false;

        return true;
    }

    public BluetoothGattDescriptor getGattDescriptor() {
        return this.gattDescriptor;
    }

    /**
     * Uses the same short-code extraction as BTLECharacteristic, characters 4 to 8 of the UUID
     * string: "00002902-..." gives 0x2902, which is CLIENT_CHARACTERISTIC_CONFIGURATION. An
     * unknown code and any exception both give null.
     */
    public static BTLEDescriptor fromGatt(BluetoothGattDescriptor gattDescriptor) {
        try {
            final String str = gattDescriptor.getUuid().toString();
            final String shorty = str.substring(4, 8);
            final int shortCode = Integer.parseInt(shorty, 16);
            final Type type = Type.fromCode(shortCode);

            if (type != null) {
                return new BTLEDescriptor(gattDescriptor, type);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((gattCharacteristic == null) ? 0 : gattCharacteristic.getUuid().hashCode());
        result = prime * result + ((gattDescriptor == null) ? 0 : gattDescriptor.getUuid().hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    /**
     * type is never null, because fromGatt constructs only with a type it found.
     */
    public boolean hasType(Type type) {
        return this.type.equals(type);
    }

    @Override
    public String toString() {
        return type.name();
    }

    /**
     * Because NONE is in the lookup table, a descriptor UUID with "0000" at characters 4 to 8 maps
     * to NONE instead of being rejected.
     */
    public static enum Type {

        HRS(0x180D),

        /*************************************************************************************
         * 
         * Standard descriptor types
         * 
         *************************************************************************************/

        NONE(0x0000),

        CHARACTERISTIC_EXTENDED_PROPERTIES(0x2900),

        CHARACTERISTIC_USER_DESCRIPTION(0x2901),

        CLIENT_CHARACTERISTIC_CONFIGURATION(0x2902),

        SERVER_CHARACTERISTIC_CONFIGURATION(0x2903),

        CHARACTERISTIC_PRESENTATION_FORMAT(0x2904),

        CHARACTERISTIC_AGGREGATE_FORMAT(0x2905),

        VALID_RANGE(0x2906),

        EXTERNAL_REPORT_REFERENCE(0x2907),

        REPORT_REFERENCE(0x2908),

        NUMBER_OF_DIGITS(0x2909),

        TRIGGER_SETTING(0x290A),

        ;

        /**
         * Filled in the static block once all constants exist. fromCode returns null for any code
         * not listed.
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

}

/*
 * Wraps an Android GATT characteristic whose UUID maps to a known Type, together with those of its
 * descriptors that BTLEDescriptor recognizes. It also builds the read, write, notify and indicate
 * commands aimed at that characteristic. Instances come only from fromGatt, which returns null for
 * an unrecognized UUID. The constructor copies the characteristic's current value into a
 * ByteDecoder, so later writes into the GATT object's value array do not reach this wrapper, while
 * getUuid and isReadable still read the live object. Identity is the UUID alone, and BTLECommand
 * equality builds on that.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.SparseArray;

import app.wahoo.codec.ByteDecoder;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.ByteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import logging.Logger2;

/**
 * Wraps a GATT characteristic of a supported type together with its supported descriptors.
 */
public class BTLECharacteristic {

    private static final Logger2 log = new Logger2("BTLECharacteristic");

    /**
     * The live Android object. getUuid, isReadable and getGattCharacteristic read from it on each
     * call, unlike the copied value.
     */
    private final BluetoothGattCharacteristic gattCharacteristic;

    private final Type type;

    /**
     * Decoder over a private copy of the value taken at construction. getValue hands out this same
     * instance every time.
     */
    private final ByteDecoder value;

    /**
     * Only descriptors with a recognized type, in the order the GATT object listed them, wrapped
     * as unmodifiable.
     */
    private final Collection<BTLEDescriptor> descriptors;

    private BTLECharacteristic(BluetoothGattCharacteristic gattCharacteristic, Type type) {
        this.gattCharacteristic = gattCharacteristic;
        this.type = type;

        byte[] data = gattCharacteristic.getValue();
        // Copying detaches this wrapper from the GATT object's array. A null or empty value
        // becomes an empty decoder, so this field is never null.
        if (data != null && data.length > 0) {
            this.value = new ByteDecoder(Arrays.copyOf(data, data.length));
        } else {
            this.value = new ByteDecoder(new byte[0]);
        }

        Collection<BTLEDescriptor> descriptors = new ArrayList<BTLEDescriptor>();
        // Unrecognized descriptors are logged and dropped, so getDescriptor can return null for a
        // descriptor the device does have.
        for (BluetoothGattDescriptor gattDescriptor : gattCharacteristic.getDescriptors()) {
            BTLEDescriptor descriptor = BTLEDescriptor.fromGatt(gattDescriptor);
            if (descriptor != null) {
                descriptors.add(descriptor);
            } else {
                log.warn("construct Unsupported descriptor " + gattDescriptor.getUuid());
            }
        }
        this.descriptors = Collections.unmodifiableCollection(descriptors);
    }

    /**
     * Equal when both wrap characteristics with the same UUID, whatever their values or
     * descriptors. hashCode uses the same UUID, so the two agree.
     */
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

        BTLECharacteristic other = (BTLECharacteristic) obj;

        if (getUuid() == null) {
            if (other.getUuid() != null)
                return false;
        } else if (!getUuid().equals(other.getUuid()))
            return false;

        return true;
    }

    /**
     * Any exception, such as a null argument, is printed and returned as null. That is the same
     * result as an unrecognized UUID, so callers cannot tell the two apart.
     */
    public static BTLECharacteristic fromGatt(BluetoothGattCharacteristic gattCharacteristic) {

        try {
            final UUID uuid = gattCharacteristic.getUuid();

            // This is the only call to the private constructor and it passes only a non-null type,
            // which lets isType, toString and hasType-based code use the type without a null
            // check.
            Type type = Type.fromUuid(uuid);
            if (type != null) {
                return new BTLECharacteristic(gattCharacteristic, type);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Indication and notification are both switched through the client characteristic
     * configuration descriptor. Without that descriptor this returns null, and the caller must
     * check before queuing.
     */
    public BTLECommand createSetIndicateCommand(boolean enable) {
        BTLEDescriptor descriptor = getDescriptor(BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION);
        if (descriptor != null) {
            return new BTLESetIndicCommand(this, descriptor, enable);
        } else {
            log.debug("queueSetIndicate client config descriptor nor found");
            return null;
        }
    }

    public BTLECommand createSetNotificationCommand(boolean enable) {
        BTLEDescriptor descriptor = getDescriptor(BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION);
        if (descriptor != null) {
            return new BTLESetNotifCommand(this, descriptor, enable);
        } else {
            log.debug("createSetNotification client config descriptor nor found");
            return null;
        }
    }

    /**
     * Calls reset on the shared decoder and returns that same object, so two callers using it at
     * once work on one decoder.
     */
    public ByteDecoder getValue() {
        value.reset();
        return value;
    }

    /**
     * Linear scan that returns the first kept descriptor with the type, or null when none has it.
     */
    public BTLEDescriptor getDescriptor(BTLEDescriptor.Type type) {
        for (BTLEDescriptor descriptor : this.descriptors) {
            if (descriptor.hasType(type))
                return descriptor;
        }
        return null;
    }

    public boolean hasDescriptor(BTLEDescriptor.Type type) {
        return getDescriptor(type) != null;
    }

    public BTLEReadCommand createReadCommand() {
        return new BTLEReadCommand(this);
    }

    public BTLECommand createWriteCommand(byte[] writeData, Packet.Type type) {
        return new BTLEWriteCommand(this, writeData, type);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getUuid() == null) ? 0 : getUuid().hashCode());
        return result;
    }

    public byte[] getBytes() {
        return value.copyFromSecond();
    }

    public byte getFlags() {
        return value.firstByte();
    }

    public BluetoothGattCharacteristic getGattCharacteristic() {
        return gattCharacteristic;
    }

    public Type getType() {
        return type;
    }

    /**
     * Read from the live GATT object. equals and hashCode both depend on it.
     */
    public java.util.UUID getUuid() {
        return gattCharacteristic.getUuid();
    }

    public byte[] getRawBytes() {
        return value.getData();
    }

    public String getHexString() {
        return ByteUtils.toCommaSeparatedHex(value.getData());
    }

    public String getText() {
        return value.asString();
    }

    /**
     * getType is never null (see fromGatt), so this cannot throw. A null argument gives false.
     */
    public boolean isType(Type t) {
        return getType().equals(t);
    }

    public boolean hasNotificationConfig() {
        return getDescriptor(BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION) != null;
    }

    @Override
    public String toString() {
        return type.toString();
    }

    public boolean isReadable() {
        final int flags = gattCharacteristic.getProperties();

        // PROPERTY_READ is one bit of the properties mask. For example, properties 0x12 masked
        // with 0x02 leaves 0x02, so the result is true.
        return ((flags & BluetoothGattCharacteristic.PROPERTY_READ) > 0);
    }

    /**
     * Known characteristic kinds, each keyed by a 16-bit code. Most constants give the code
     * directly, and the two string constants derive it from a full UUID string.
     */
    public static enum Type {

        // GENERAL

        GENERAL_DEVICE_NAME(0x2A00),

        GENERAL_APPEARANCE(0x2A01),

        GENERAL_PERIPHERAL_PRIVACY_FLAG(0x2A02),

        GENERAL_RECONNECTION_ADDRESS(0x2A03),

        GENERAL_PERIPHERAL_PREF_CONN_PARAMS(0x2A04),

        GENERIC_SERVICE_CHANGED(0x2A05),

        /*************************************************************************************
         * 
         * DEVICE SERVICE
         * 
         *************************************************************************************/

        DEVICE_SYSTEM_ID(0x2A23),

        DEVICE_MODEL_NUMBER(0x2A24),

        DEVICE_SERIAL_NUMBER(0x2A25),

        DEVICE_FIRMWARE_REV(0x2A26),

        DEVICE_HARDWARE_REV(0x2A27),

        DEVICE_SOFTWARE_REV(0x2A28),

        DEVICE_MANUFACTURER_NAME(0x2A29),

        DEVICE_REGULATORY_CERT_DATA_LIST(0x2A2A),

        DEVICE_PNP_ID(0x2A50),

        /*************************************************************************************
         * 
         * BATTERY SERVICE
         * 
         *************************************************************************************/

        BATTERY_LEVEL(0x2A19),

        BATTERY_POWER_STATE(0x2A1A),

        BATTERY_LEVEL_STATE(0x2A1B),

        /*************************************************************************************
         * 
         * HRM Cardio Service
         * 
         *************************************************************************************/

        HEARTRATE_MEASUREMENT(0x2A37),

        HEARTRATE_BODY_SENSOR_LOCATION(0x2A38),

        /*************************************************************************************
         * 
         * Link Loss Service
         * 
         *************************************************************************************/

        LINKLOSS_ALERT_LEVEL(0x2A06),

        /*************************************************************************************
         * 
         * Tx Power Service
         * 
         *************************************************************************************/

        TX_POWER_LEVEL(0x2A07),

        /*************************************************************************************
         * 
         * Thermometer Service
         * 
         *************************************************************************************/

        THERMOMETER_MEASUREMENT(0x2A1C),

        THERMOMETER_TYPE(0x2A1D),

        THERMOMETER_INTERMEDIATE_TEMP(0x2A1E),

        THERMOMETER_MEASUREMENT_INTERVAL(0x2A21),

        /*************************************************************************************
         * 
         * Blood Pressure Service
         * 
         *************************************************************************************/

        BLOOD_PRESSURE_MEASUREMENT(0x2A35),

        BLOOD_PRESSURE_FEATURE(0x2A49),

        BLOOD_PRESSURE_INTERMEDIATE_CUFF_PRESSURE(0x2A36),

        /*************************************************************************************
         * 
         * Blood Glucose Service
         * 
         *************************************************************************************/

        BLOOD_GLUCOSE_MEASUREMENT(0x2A18),

        BLOOD_GLUCOSE_MEASUREMENT_CONTEXT(0x2A34),

        BLOOD_GLUCOSE_FEATURE(0x2A51),

        BLOOD_GLUCOSE_RECORD_ACCESS_CONTROL_POINT(0x2A52),

        /*************************************************************************************
         * 
         * Cycling Speed and Cadence Service
         * 
         *************************************************************************************/

        CYC_SPEED_CADENCE_MEASUREMENT(0x2A5B),

        CYC_SPEED_CADENCE_FEATURE(0x2A5C),

        CYC_SPEED_CADENCE_SENSOR_LOCATION(0x2A5D),

        CYC_SPEED_CADENCE_CONTROL_POINT(0x2A55),

        CYC_SPEED_CADENCE_WAHOO_CONTROL_POINT(0xEB8B),

        /*************************************************************************************
         * 
         * CYCLING POWER METER SERVICE
         * 
         *************************************************************************************/

        CYC_POWER_METER_MEASUREMENT_DEPRECATED(0x2B00),

        CYC_POWER_METER_MEASUREMENT(0x2A63),

        CYC_POWER_METER_CONTROL_POINT(0x2A66),

        CYC_POWER_METER_WAHOO_CONTROL_POINT(0xE005),

        /*************************************************************************************
         * 
         * ENVIRONMENTAL
         * 
         *************************************************************************************/

        ENVIRONMENTAL_PRESSURE(0x1902),

        ENVIRONMENTAL_TEMPERATURE(0x1903),

        /*************************************************************************************
         * 
         * RUN_SPEED_CADENCE_SERVICE
         * 
         *************************************************************************************/

        RUN_SPEED_CADENCE_MEASUREMENT(0x2A53),

        RUN_SPEED_CADENCE_FEATURE(0x2A54),

        /*************************************************************************************
         * 
         * TREADMILL
         * 
         *************************************************************************************/

        RUN_SPEED_CADENCE_WAHOO_TREADMILL_CONTROL_POINT(0xE008),

        /*************************************************************************************
         * 
         * FIRMWARE
         * 
         *************************************************************************************/

        FIRMWARE_CONTROL_POINT(0xE002),

        FIRMWARE_DEBUG(0xE004),

        /*************************************************************************************
         * 
         * WAHOO CONNECTION CONTROL POINT
         * 
         *************************************************************************************/

        WAHOO_CONNECTION_CONTROL_POINT(0xE009),

        /*************************************************************************************
         * 
         * CLIENT(PHONE) DISPLAY SERVICE
         * 
         *************************************************************************************/

        DISPLAY_CONTROL_POINT(0xE006),

        DISPLAY_WAHOO_SERIAL_TRANSFER_CONTROL_POINT(0xE00A),

        DISPLAY_WAHOO_ENVIRONMENTAL(0xE00B),

        DATA_TRANSFER_CONTROL_POINT(0xE007),

        SCALE_MEASUREMENT(0x2B01),

        SCALE_CONTROL_POINT(0xE003),

        /*************************************************************************************
         * 
         * CLIENT(TICKR SENSOR) SERVICE
         * 
         *************************************************************************************/

        TICKRX_CONTROL_POINT_LEGACY(0xE00C),

        TICKRX_CONTROL_POINT(0xE011),

        TICKRX_MOTION_ANALYSIS(0xE00D),

        TICKRX_MOTION_ANALYSIS_CUMULATIVE(0xE00E),

        MOTION_ANALYSIS_MEASUREMENT(0xE010),

        /*************************************************************************************
         * 
         * Nordic DFU Service
         * 
         *************************************************************************************/

        NORDIC_DFU_CONTROL_POINT("00001531-1212-efde-1523-785feabcd123"),

        NORDIC_DFU_PACKET("00001532-1212-efde-1523-785feabcd123"),

        SUPPORTED_NEW_ALERT_CATEGORY(0x2A47),

        SUPPORTED_UNREAD_ALERT_CATEGORY(0x2A48),

        NEW_ALERT(0x2A46),

        ALERT_NOTIFICATION_CONTROL_POINT(0x2A44),

        CURRENT_TIME(0x2A2B),

        LOCAL_TIME_INFORMATION(0x2A0F),

        ;

        /**
         * Filled in the static block rather than in the constructor, because an enum's other
         * static fields are not yet initialized while its constants are being constructed. If two
         * constants shared a code, the one declared later would overwrite the earlier one.
         */
        private static final SparseArray<Type> byCode = new SparseArray<Type>();
        static {
            for (Type t : Type.values()) {
                byCode.put(t.getCode(), t);
            }
        }

        private final int code;

        /**
         * Returns null for a code with no constant, which fromGatt treats as unsupported.
         */
        public static Type fromCode(int code) {
            return byCode.get(code);
        }

        /**
         * Any UUID whose characters 4 to 8 match a known code maps to that type, whatever its
         * other digits are.
         */
        public static Type fromUuid(UUID uuid) {
            return fromCode(parseShortCode(uuid));
        }

        Type(int code) {
            this.code = code;
        }

        Type(String uuidstr) {
            this.code = parseShortCode(UUID.fromString(uuidstr));
        }

        public int getCode() {
            return code;
        }
    }

    // Reads the 16-bit short code from characters 4..8 of the UUID string
    private static final int parseShortCode(UUID uuid) {
        // UUID.toString always yields the 36-character lowercase hex form, so the substring always
        // exists and parses to a value from 0 to 0xFFFF. For example, "00002a37-..." gives "2a37",
        // which is 0x2A37, the code of HEARTRATE_MEASUREMENT.
        String str = uuid.toString();
        String shorty = str.substring(4, 8);
        return Integer.parseInt(shorty, 16);
    }

    public enum Type2 {

    }

}

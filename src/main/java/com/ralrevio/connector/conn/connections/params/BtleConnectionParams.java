/*
 * Describes a Bluetooth LE connection by wrapping an Android BluetoothDevice. It is built either
 * from a discovered device, taking the device's own name unless a name is given, or restored from
 * JSON. Only the address is stored in JSON, and the device is looked up again through the default
 * adapter. The id and equality rest on that device. The product type comes from the advertised
 * name, with the sensor type as fallback, and capabilities are looked up for that product type.
 */
package com.ralrevio.connector.conn.connections.params;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;

import java.util.Collection;

import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

import products.ProductCapabilities;

public class BtleConnectionParams extends ConnectionParams {

    private static final Logger2 LOG = new Logger2("BTLEConnectionParams");

    private final BluetoothDevice device;

    public BtleConnectionParams(@NonNull BluetoothDevice device,
            @NonNull HardwareConnectorTypes.SensorType sensorType) {
        // Stores the name the device reports at construction time as the device name.
        this(device.getName(), device, sensorType);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        BtleConnectionParams other = (BtleConnectionParams) obj;
        // The comparison is null-safe, even though both constructors reject a null device.
        if (device == null) {
            if (other.device != null)
                return false;
        } else if (!device.equals(other.device))
            return false;
        return true;
    }

    /**
     * Tries the advertised name first and falls back to the sensor type.
     */
    @Override
    public ProductType getProductType() {
        ProductType productType = ProductType.fromName(getDeviceName());

        // fromSensorType throws AssertionError for any sensor type it does not map, and
        // getCapabilities inherits that through this method.
        if (null == productType) {
            productType = ProductType.fromSensorType(sensorType);
        }

        return productType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((device == null) ? 0 : device.hashCode());
        return result;
    }

    @NonNull
    @Override
    protected JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObj = super.toJsonObject();

        // Only the address is stored, and the JSON constructor rebuilds the device from it under
        // the same key.
        jsonObj.put("bluetoothDevice", device.getAddress());

        return jsonObj;
    }

    @NonNull
    @Override
    public String toString() {
        // An exception while reading the name or address is caught so that it does not escape
        // toString. The stack trace is printed and a fixed placeholder is returned.
        try {
            return "BTLEConnectionParams [name=" + device.getName() + ", addr="
                    + device.getAddress() + "]";
        } catch (Exception e) {
            e.printStackTrace();
            return "BTLEConnectionParams [error]";
        }
    }

    public BtleConnectionParams(@NonNull String deviceName, @NonNull BluetoothDevice device,
            @NonNull HardwareConnectorTypes.SensorType sensorType) {
        super(HardwareConnectorTypes.NetworkType.BTLE, sensorType, deviceName);

        if (null == device) {
            throw new AssertionError("BluetoothDevice cannot be null");
        }

        this.device = device;
    }

    protected BtleConnectionParams(@NonNull JSONObject jsonObj) throws JSONException {
        super(jsonObj);

        String address = jsonObj.getString("bluetoothDevice");

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // getRemoteDevice throws IllegalArgumentException for a malformed address, so a corrupt
        // stored value fails here.
        device = bluetoothAdapter.getRemoteDevice(address);

        if (null == device) {
            throw new AssertionError("BluetoothDevice cannot be null");
        }
    }

    @Nullable
    @Override
    public Collection<CapabilityType> getCapabilities() {
        return ProductCapabilities.getCapabilityTypes(getProductType());
    }

    @NonNull
    @Override
    public String getId() {
        // The id depends only on the address, so a device that changes its advertised name keeps
        // the same id.
        return "BTLE-" + device.getAddress();
    }

    @NonNull
    public BluetoothDevice getDevice() {
        return device;
    }

}

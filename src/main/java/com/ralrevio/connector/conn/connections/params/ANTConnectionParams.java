/*
 * Holds the ANT part of a device's connection parameters. This is the ANT connection type, read
 * from and written to JSON under "antConnectionTypeId", plus a manufacturer and model number
 * learned from the device later on. fromJson reads that key and picks the concrete subclass, which
 * then reads its own keys. Manufacturer and model are each set once, guarded by a lock on the
 * shared DeviceDetails instance. They take no part in equality, hashing or JSON, so they live only
 * in memory for the life of the object.
 */
package com.ralrevio.connector.conn.connections.params;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for all ANT+ device connections
 */
public abstract class ANTConnectionParams extends ConnectionParams {

    private static final Logger2 LOG = new Logger2("ANTConnectionParams");

    public enum AntConnectionType {
        SENSOR("SENSOR"),;

        private final String id;

        private AntConnectionType(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        /**
         * Searches the constants in order. An id that matches none, including null, throws
         * IllegalArgumentException instead of returning null.
         */
        public static AntConnectionType fromId(String id) {
            for (AntConnectionType e : values()) {
                if (e.getId().equals(id)) {
                    return e;
                }
            }

            throw new IllegalArgumentException("Not a known ID");
        }
    }

    public enum AntNetworkType {
        ANT_PLUS("ANT_PLUS"),;

        private final String id;

        private AntNetworkType(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        /**
         * Uses the same lookup rule as AntConnectionType.fromId, so an unknown or null id throws
         * IllegalArgumentException.
         */
        public static AntNetworkType fromId(String id) {
            for (AntNetworkType e : values()) {
                if (e.getId().equals(id)) {
                    return e;
                }
            }

            throw new IllegalArgumentException("Not a known ID");
        }
    }

    private final AntConnectionType connectionType;

    private final DeviceDetails details = new DeviceDetails();

    protected ANTConnectionParams(@NonNull AntConnectionType connectionType,
                                  @NonNull JSONObject jsonObj) throws JSONException {
        super(jsonObj);

        this.connectionType = connectionType;
    }

    @NonNull
    protected static ANTConnectionParams fromJson(@NonNull JSONObject jsonObj)
            throws JSONException {
        AntConnectionType connectionType = AntConnectionType.fromId(jsonObj
                .getString("antConnectionTypeId"));

        // SENSOR is the only constant, so this one case covers every id that fromId accepts. A
        // constant added without a case here falls through to the AssertionError.
        switch (connectionType) {
            case SENSOR:
                return new ANTSensorConnectionParams(connectionType, jsonObj);
        }

        throw new AssertionError(connectionType.name());
    }

    @CallSuper
    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (!super.equals(object))
            return false;
        // The runtime classes must match exactly, so instances of two different subclasses are
        // never equal, even when their base fields are identical.
        if (getClass() != object.getClass())
            return false;
        ANTConnectionParams other = (ANTConnectionParams) object;
        if (connectionType != other.connectionType)
            return false;
        return true;
    }

    @CallSuper
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((connectionType == null) ? 0 : connectionType.hashCode());
        return result;
    }

    @NonNull
    @Override
    protected JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObj = super.toJsonObject();

        jsonObj.put("antConnectionTypeId", connectionType.getId());

        return jsonObj;
    }

    @Nullable
    public final String getManufacturer() {
        synchronized (details) {
            return details.manufacturer;
        }
    }

    public final int getModelNumber() { // -1 if unknown
        synchronized (details) {
            return details.modelNumber;
        }
    }

    @CallSuper
    public void setManufacturer(String manufacturer) {
        synchronized (details) {
            // The first non-null value wins and later calls are ignored: setting "A" and then "B"
            // leaves "A". Passing null leaves the field open for a later value.
            if (details.manufacturer == null) {
                details.manufacturer = manufacturer;
                LOG.log("Manufacturer: " + manufacturer);
            }
        }
    }

    @CallSuper
    public void setModelNumber(int modelNumber) {
        synchronized (details) {
            // -1 means unknown, so only the first value other than -1 sticks. setModelNumber(5)
            // followed by setModelNumber(7) keeps 5, and setting -1 changes nothing.
            if (-1 == details.modelNumber) {
                details.modelNumber = modelNumber;
                LOG.log("Model Number: " + modelNumber);
            }
        }
    }

    @NonNull
    @CallSuper
    @Override
    public String toString() {
        // Holding the lock reads manufacturer and model as one consistent pair. Unknown values are
        // left out: with only the model known, the result is " [name=X, type=SENSOR, model=12]".
        synchronized (details) {
            StringBuilder sb = new StringBuilder();
            sb.append(" [name=" + getDeviceName());
            sb.append(", type=" + getConnectionType());

            if (null != details.manufacturer) {
                sb.append(", manufacturer=" + details.manufacturer);
            }
            if (-1 != details.modelNumber) {
                sb.append(", model=" + details.modelNumber);
            }

            sb.append("]");
            return sb.toString();
        }
    }

    public AntConnectionType getConnectionType() {
        return connectionType;
    }

    /**
     * A mutable holder whose instance is also the lock for every read and write of its two fields.
     */
    private static class DeviceDetails {

        String manufacturer = null;

        int modelNumber = -1;

    }

}

/*
 * Describes a device to connect to by network type, sensor type and name, along with a changing
 * RSSI reading, and converts these descriptions to and from JSON. Subclasses add their own
 * identity and capabilities, and extend toJsonObject with extra keys. deserialize reads
 * networkType first, then passes the whole JSON object to the matching subclass. Each subclass's
 * JSON constructor calls the base one, so the shared keys are read back. Device name and RSSI live
 * in one state object that is locked on every read and write, while equality and hashing use only
 * the two final type fields.
 */
package com.ralrevio.connector.conn.connections.params;

import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;

import java.util.Collection;

import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Information needed to connect and talk to a device
 */
public abstract class ConnectionParams {

    private final static Logger2 log = new Logger2("ConnectionParams");

    /**
     * Immutable pair of an RSSI value and the wall-clock time it was taken. setRssi replaces the
     * whole sample rather than changing it, so a reader never sees one reading's value paired with
     * another reading's time.
     */
    public static class RssiSample {

        private final int rssi;

        private final long timestampMillis;

        /**
         * Placeholder sample with RSSI 0, stamped at construction time, so getRssiSample has an
         * object to return before the first setRssi.
         */
        public RssiSample() {
            this(0);
        }

        public RssiSample(int rssi) {
            this(rssi, System.currentTimeMillis());
        }

        public RssiSample(int rssi, long timestampMillis) {
            this.rssi = rssi;
            this.timestampMillis = timestampMillis;
        }

        /**
         * @return age of the RSSI sample in millis.
         */
        public long getAgeMillis() {
            // Plain wall-clock difference: a sample stamped at 10000 and read at 10750 gives 750.
            // A timestamp later than now, passed through the three-argument constructor, gives a
            // negative result.
            return System.currentTimeMillis() - timestampMillis;
        }

        /**
         * @return the RSSI
         */
        public int getRssi() {
            return rssi;
        }

    }

    /**
     * Mutable fields, guarded by synchronizing on the single instance held in the state field.
     */
    private static class ConnectionState {
        String deviceName;

        RssiSample rssiSample = new RssiSample();
    }

    private final HardwareConnectorTypes.NetworkType networkType;

    protected final HardwareConnectorTypes.SensorType sensorType;

    private final ConnectionState state = new ConnectionState();

    /**
     * Both types are required and rejected with AssertionError when null. A null name is stored as
     * the empty string, so on this path getDeviceName never returns null.
     */
    protected ConnectionParams(NetworkType networkType, SensorType sensorType, String deviceName) {
        if (networkType == null)
            throw new AssertionError("NetworkType cannot be null");

        if (sensorType == null)
            throw new AssertionError("SensorType cannot be null");

        this.networkType = networkType;
        this.sensorType = sensorType;

        if (deviceName != null) {
            this.state.deviceName = deviceName;
        } else {
            this.state.deviceName = ""; // Unknown
        }
    }

    /**
     * Reads the three keys that toJsonObject writes. A missing key throws JSONException, and an
     * unknown enum name makes Enum.valueOf throw IllegalArgumentException.
     */
    protected ConnectionParams(JSONObject json) throws JSONException {
        this.networkType = Enum.valueOf(NetworkType.class, json.getString("networkType"));
        this.sensorType = Enum.valueOf(SensorType.class, json.getString("sensorType"));
        this.state.deviceName = json.getString("deviceName");
    }

    /**
     * @return the capabilities supported by this device.
     */
    public abstract Collection<CapabilityType> getCapabilities();

    /**
     * @return the device ID.
     */
    public abstract String getId();

    /**
     * @return the device name, possibly the empty string.
     */
    public final String getDeviceName() {
        synchronized (state) {
            return state.deviceName;
        }
    }

    /**
     * @return the network type required to connect to this device.
     */
    public final NetworkType getNetworkType() {
        return networkType;
    }

    /**
     * @return the type of the device.
     */
    public abstract ProductType getProductType();

    /**
     * @return the sensor type.
     */
    public final SensorType getSensorType() {
        return sensorType;
    }

    /**
     * @return true if this device class supports the specified capability.
     */
    public final boolean supportsCapability(CapabilityType capabilityType) {
        // Delegates to the subclass's capability collection, so the answer always matches
        // getCapabilities.
        return getCapabilities().contains(capabilityType);
    }

    /**
     * networkType is read here only to pick the subclass, and the base constructor reads it again
     * from the same object. Malformed JSON, a missing key or an unknown enum name is logged and
     * returned as null, so callers must check for null.
     */
    public static final ConnectionParams deserialize(String serialized) {
        try {
            JSONObject json = new JSONObject(serialized);

            NetworkType networkType = Enum.valueOf(NetworkType.class, json.getString("networkType"));

            final ConnectionParams connectionParams;

            switch (networkType) {
            case ANT:
                connectionParams = ANTConnectionParams.fromJson(json);
                break;
            case BTLE:
                connectionParams = new BtleConnectionParams(json);
                break;
            case SIM:
                connectionParams = new SimConnectionParams(json);
                break;
            default:
                // AssertionError is an Error rather than an Exception, so it escapes the catch
                // below instead of becoming a null return.
                throw new AssertionError(networkType.name());
            }

            return connectionParams;
        } catch (Exception e) {
            log.error("deserialize", e.getMessage());
            return null;
        }
    }

    public final RssiSample getRssiSample() {
        synchronized (state) {
            // Returns the current immutable sample. A later setRssi installs a new object and
            // leaves any sample already returned unchanged.
            return state.rssiSample;
        }
    }

    /**
     * Serializes through the overridable toJsonObject, so subclass keys are included. Returns null
     * if building the object throws JSONException.
     */
    public final String toJson() {
        try {
            String json = toJsonObject().toString();
            log.verbose("serialize", json);
            return json;
        } catch (JSONException e) {
            log.error("serialize", e.getMessage());
            return null;
        }
    }

    public final void setRssi(int rssi) {
        log.info("setRssi", rssi);
        synchronized (state) {
            state.rssiSample = new RssiSample(rssi);
        }
    }

    /**
     * Built only from the two final type fields, so setRssi never changes the hash of an instance
     * already stored in a hash set or map. With type hashes h1 and h2 the result is (31 + h1) * 31
     * + h2.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((networkType == null) ? 0 : networkType.hashCode());
        result = prime * result + ((sensorType == null) ? 0 : sensorType.hashCode());
        return result;
    }

    /**
     * Requires the exact same class and equal network and sensor types. Device name and RSSI are
     * ignored, so two params that differ only in those are equal.
     */
    @Override
    public boolean equals(Object obj) {

        if (this == obj)
            return true;

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass())
            return false;

        ConnectionParams other = (ConnectionParams) obj;

        if (networkType != other.networkType)
            return false;

        if (sensorType != other.sensorType)
            return false;

        return true;
    }

    /**
     * Writes the keys that the JSON constructor reads. Subclass overrides call this first and then
     * add their own keys to the returned object.
     */
    protected JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("networkType", getNetworkType().name());
        json.put("sensorType", getSensorType().name());
        json.put("deviceName", getDeviceName());

        return json;
    }
}

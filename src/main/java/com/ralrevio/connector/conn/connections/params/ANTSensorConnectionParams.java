/*
 * Describes an ANT+ sensor connection by its sensor type and device number, on top of the base ANT
 * parameters. AntSensorType is the catalog of supported sensors. Each constant carries its id
 * string, its network, and its required and optional capability sets, and maps itself to a generic
 * ProductType, a HardwareConnectorTypes.SensorType and a display label. The JSON constructor reads
 * "antSensorTypeSerialized" and "deviceNumber" after the superclass has read its own keys, and
 * toJsonObject writes the same keys back, so the two must stay in step. Equality, hashing and
 * getId all combine the sensor type with the device number.
 */
package com.ralrevio.connector.conn.connections.params;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection parameters for ANT+ sensors
 */

public class ANTSensorConnectionParams extends ANTConnectionParams {

    private static final Logger2 LOG = new Logger2("ANTSensorConnectionParams");

    /**
     * The id string is what JSON stores and what fromId matches. Changing it makes previously
     * saved params fail to load, because fromId would no longer find the stored id.
     */
    public enum AntSensorType {
        ZALRETO_BIKE_CADENCE_SENSOR("ZALRETO_BIKE_CADENCE_SENSOR", AntNetworkType.ANT_PLUS,
                new CapabilityType[]{CapabilityType.CrankRevs, CapabilityType.DeviceInfo},
                new CapabilityType[]{}),

        /**
         * The power sensor has the largest optional set. Those types count for
         * isOptionalCapability and getPossibleCapabilityTypes but are not returned by the params'
         * getCapabilities.
         */
        ZALRETO_BIKE_POWER_SENSOR("ZALRETO_BIKE_POWER_SENSOR", AntNetworkType.ANT_PLUS,
                new CapabilityType[]{CapabilityType.BikePower, CapabilityType.CyclePowerMeterControl, CapabilityType.DeviceInfo},
                new CapabilityType[]{CapabilityType.CrankRevs, CapabilityType.WheelRevs, CapabilityType.BikeTorque,
                        CapabilityType.BikePedalPowerBalance, CapabilityType.BikePedalPowerContribution,
                        CapabilityType.Battery}),

        ZALRETO_BIKE_SPEED_SENSOR("ZALRETO_BIKE_SPEED_SENSOR", AntNetworkType.ANT_PLUS,
                new CapabilityType[]{CapabilityType.WheelRevs, CapabilityType.DeviceInfo},
                new CapabilityType[]{}),

        ZALRETO_COMBINED_BIKE_SPEED_CADENCE_SENSOR("ZALRETO_COMBINED_BIKE_SPEED_CADENCE_SENSOR",
                AntNetworkType.ANT_PLUS,
                new CapabilityType[]{CapabilityType.WheelRevs, CapabilityType.CrankRevs},
                new CapabilityType[]{}),

        ZALRETO_HEART_RATE_SENSOR("ZALRETO_HEART_RATE_SENSOR", AntNetworkType.ANT_PLUS,
                new CapabilityType[]{CapabilityType.Heartrate, CapabilityType.DeviceInfo},
                new CapabilityType[]{}),

        ZALRETO_STRIDE_SPEED_DISTANCE_MONITOR("ZALRETO_STRIDE_SPEED_DISTANCE_MONITOR",
                AntNetworkType.ANT_PLUS,
                new CapabilityType[]{CapabilityType.DeviceInfo, CapabilityType.RunSteps},
                new CapabilityType[]{CapabilityType.Battery}),;

        private final String id;

        private final Set<CapabilityType> requiredCapabilities;

        private final Set<CapabilityType> optionalCapabilities;

        private final AntNetworkType antNetworkType;

        private AntSensorType(@NonNull String id, @NonNull AntNetworkType antNetworkType,
                              @NonNull CapabilityType[] requiredCapabilities,
                              @NonNull CapabilityType[] optionalCapabilities) {
            this.id = id;
            this.antNetworkType = antNetworkType;
            // The arrays are copied into sets, so duplicates collapse and later changes to the
            // arrays have no effect.
            this.requiredCapabilities = new HashSet<CapabilityType>(
                    Arrays.asList(requiredCapabilities));
            this.optionalCapabilities = new HashSet<CapabilityType>(
                    Arrays.asList(optionalCapabilities));
        }

        public AntNetworkType getAntNetworkType() {
            return antNetworkType;
        }

        public String getId() {
            return id;
        }

        @NonNull
        public Set<CapabilityType> getOptionalCapabilityTypes() {
            // Returns a fresh copy on each call, so callers can modify the result without altering
            // the constant's shared set. getRequiredCapabilityTypes follows the same rule.
            return new HashSet<CapabilityType>(optionalCapabilities);
        }

        @NonNull
        public Set<CapabilityType> getRequiredCapabilityTypes() {
            return new HashSet<CapabilityType>(requiredCapabilities);
        }

        public boolean isOptionalCapability(@NonNull CapabilityType t) {
            return optionalCapabilities.contains(t);
        }

        /**
         * True if the type is in either set. For ZALRETO_BIKE_POWER_SENSOR, Battery (optional)
         * gives true, and Heartrate (in neither set) gives false.
         */
        public boolean isPossibleCapability(@NonNull CapabilityType t) {
            return requiredCapabilities.contains(t) || optionalCapabilities.contains(t);
        }

        public boolean isRequiredCapability(@NonNull CapabilityType t) {
            return requiredCapabilities.contains(t);
        }

        @NonNull
        public static AntSensorType fromId(String id) {

            // An unknown or null id throws IllegalArgumentException. The params constructor lets
            // that exception escape, so a stored sensor id with no matching constant makes
            // deserialization fail.
            for (AntSensorType e : values()) {
                if (e.getId().equals(id)) {
                    return e;
                }
            }

            throw new IllegalArgumentException("Not a known ID");
        }

        /**
         * The initial size is the sum of both sets. For ZALRETO_BIKE_POWER_SENSOR that is 3 + 6 =
         * 9, which is enough even if the sets share entries.
         */
        public Set<CapabilityType> getPossibleCapabilityTypes() {
            Set<CapabilityType> rtn = new HashSet<CapabilityType>(requiredCapabilities.size()
                    + optionalCapabilities.size());
            // Adding both sets to a new set removes any overlap, and the caller owns the result.
            rtn.addAll(requiredCapabilities);
            rtn.addAll(optionalCapabilities);
            return rtn;
        }

        public ProductType getGenericProductType() {

            ProductType productType;

            // Every current constant has a case, so the default branch only triggers for a
            // constant added without one.
            switch (this) {

                case ZALRETO_BIKE_CADENCE_SENSOR:
                    productType = ProductType.GENERIC_BIKE_CADENCE;
                    break;

                case ZALRETO_BIKE_POWER_SENSOR:
                    productType = ProductType.GENERIC_BIKE_POWER;
                    break;

                case ZALRETO_BIKE_SPEED_SENSOR:
                    productType = ProductType.GENERIC_BIKE_SPEED;
                    break;

                case ZALRETO_COMBINED_BIKE_SPEED_CADENCE_SENSOR:
                    productType = ProductType.GENERIC_BIKE_SPEED_CADENCE;
                    break;

                case ZALRETO_HEART_RATE_SENSOR:
                    productType = ProductType.GENERIC_HEARTRATE;
                    break;

                case ZALRETO_STRIDE_SPEED_DISTANCE_MONITOR:
                    productType = ProductType.GENERIC_FOOTPOD;
                    break;

                default:
                    throw new AssertionError("Unsupported ANT Sensor Type");
            }

            return productType;
        }

        public boolean isBikeSpeedOrCadenceSensor() {
            return isBikeSpeedOrCadenceSensor(this);
        }

        public HardwareConnectorTypes.SensorType getSensorType() {
            // Unlike getGenericProductType, this switch has no throwing default: a constant
            // without a case returns null instead.
            switch (this) {

                case ZALRETO_BIKE_CADENCE_SENSOR:
                    return HardwareConnectorTypes.SensorType.BIKE_CADENCE;

                case ZALRETO_BIKE_POWER_SENSOR:
                    return HardwareConnectorTypes.SensorType.BIKE_POWER;

                case ZALRETO_BIKE_SPEED_SENSOR:
                    return HardwareConnectorTypes.SensorType.BIKE_SPEED;

                case ZALRETO_COMBINED_BIKE_SPEED_CADENCE_SENSOR:
                    return HardwareConnectorTypes.SensorType.BIKE_SPEED_CADENCE;

                case ZALRETO_HEART_RATE_SENSOR:
                    return HardwareConnectorTypes.SensorType.HEARTRATE;

                case ZALRETO_STRIDE_SPEED_DISTANCE_MONITOR:
                    return HardwareConnectorTypes.SensorType.FOOTPOD;
            }

            return null;
        }

        @NonNull
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            // Builds a human-readable label for the constant. A constant without a case gives an
            // empty string.
            switch (this) {

                case ZALRETO_BIKE_CADENCE_SENSOR: // BIKE_CADENCE
                    sb.append("ANT+ Bike Cadence Sensor");
                    break;

                case ZALRETO_BIKE_POWER_SENSOR: // BIKE_POWER
                    sb.append("ANT+ Bike Power Sensor");
                    break;

                case ZALRETO_BIKE_SPEED_SENSOR: // BIKE_SPEED
                    sb.append("ANT+ Bike Speed Sensor");
                    break;

                case ZALRETO_COMBINED_BIKE_SPEED_CADENCE_SENSOR: // BIKE_SPEED_CADENCE
                    sb.append("ANT+ Combined Bike Speed and Cadence Sensor");
                    break;

                case ZALRETO_HEART_RATE_SENSOR: // HEARTRATE
                    sb.append("ANT+ Heart Rate Sensor");
                    break;

                case ZALRETO_STRIDE_SPEED_DISTANCE_MONITOR: // FOOTPOD
                    sb.append("ANT+ Stride Based Speed and Distance Monitor");
                    break;
            }

            return sb.toString();
        }

        /**
         * True only for the separate speed sensor, the separate cadence sensor and the combined
         * sensor. Power, heart rate and stride sensors give false, even though the power sensor
         * lists revolutions as optional.
         */
        public static boolean isBikeSpeedOrCadenceSensor(@NonNull AntSensorType antSensorType) {
            return ZALRETO_BIKE_CADENCE_SENSOR == antSensorType
                    || ZALRETO_BIKE_SPEED_SENSOR == antSensorType
                    || ZALRETO_COMBINED_BIKE_SPEED_CADENCE_SENSOR == antSensorType;
        }

    }

    /**
     * Together with antSensorType, this identifies one physical sensor. It is read from and
     * written to JSON as "deviceNumber".
     */
    private final int deviceNumber;

    private final AntSensorType antSensorType;

    /**
     * Called through ANTConnectionParams.fromJson. A missing key throws JSONException from
     * getString or getInt, and an unknown sensor id throws IllegalArgumentException from fromId.
     */
    protected ANTSensorConnectionParams(@NonNull AntConnectionType connectionType,
                                        @NonNull JSONObject jsonObj) throws JSONException {
        super(connectionType, jsonObj);

        this.antSensorType = AntSensorType.fromId(jsonObj.getString("antSensorTypeSerialized"));
        this.deviceNumber = jsonObj.getInt("deviceNumber");
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (!super.equals(object))
            return false;
        if (getClass() != object.getClass())
            return false;
        ANTSensorConnectionParams other = (ANTSensorConnectionParams) object;
        // Adds the sensor type and device number to the base comparison. Manufacturer and model
        // take no part.
        if (antSensorType != other.antSensorType)
            return false;
        if (deviceNumber != other.deviceNumber)
            return false;
        return true;
    }

    @Override
    public ProductType getProductType() {
        // Try to use manufacturer and model number (if possible)
        ProductType productType = ProductType.fromAntDeviceDetails(antSensorType, getManufacturer(),
                getModelNumber());

        // fromAntDeviceDetails always returns null, so every call currently ends in the generic
        // type, for example GENERIC_HEARTRATE for a heart rate sensor.
        if (null == productType) {
            // Use a generic product type based on the ANT sensor type
            productType = antSensorType.getGenericProductType();
        }

        return productType;
    }

    @CallSuper
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Mixes in the same two fields that equals compares, so equal objects hash equally: result
        // = 31 * (31 * base + typeHash) + deviceNumber.
        result = prime * result + ((antSensorType == null) ? 0 : antSensorType.hashCode()); // AntSensorType
        result = prime * result + deviceNumber;
        return result;
    }

    @NonNull
    @Override
    protected JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObj = super.toJsonObject();

        // These keys must match the ones the constructor reads. The stored value is the id string,
        // not the enum name.
        jsonObj.put("antSensorTypeSerialized", antSensorType.getId());
        jsonObj.put("deviceNumber", deviceNumber);

        return jsonObj;
    }

    @NonNull
    @Override
    public String toString() {
        // super.toString already starts with a space, so the output has two spaces at that point,
        // as in "ANT Sensor Connection Params  [name=N, type=SENSOR] [type=ANT+ Heart Rate Sensor,
        // number=123]". Here type prints the sensor type's label.
        String send = " " + super.toString();
        String sent = " [type=" + antSensorType;
        String sedn = ", number=" + deviceNumber;
        return "ANT Sensor Connection Params" + send + sent + sedn + "]";
    }

    @Nullable
    @Override
    public Collection<CapabilityType> getCapabilities() {
        // Reports only the required set, so optional capabilities such as the power sensor's
        // Battery are left out. The result is a fresh set owned by the caller.
        return antSensorType.getRequiredCapabilityTypes();
    }

    /**
     * Joins the network id, the sensor id and the device number with dashes. For example, a heart
     * rate sensor numbered 123 ends in "-ZALRETO_HEART_RATE_SENSOR-123".
     */
    @Override
    public String getId() {
        // Neither the device name nor the connection type is part of the id, so two params with
        // the same network, sensor type and device number share an id.
        return getNetworkType().getId() + "-" + antSensorType.getId() + "-" + getDeviceNumber();
    }

    public AntSensorType getAntSensorType() {
        return antSensorType;
    }

    public int getDeviceNumber() {
        return deviceNumber;
    }

}

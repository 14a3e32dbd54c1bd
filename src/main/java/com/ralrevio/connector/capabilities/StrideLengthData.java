/*
 * Immutable stride length reading paired with its transmit timestamp, which the
 * Capability.CapabilityData superclass stores.
 */
package com.ralrevio.connector.capabilities;

import app.units.Distance;
import app.units.Timestamp;

public class StrideLengthData extends Capability.CapabilityData {

    private final Distance strideLength;

    public StrideLengthData(Timestamp txTimestamp, Distance strideLength) {
        super(txTimestamp);
        this.strideLength = strideLength;
    }

    @Override
    public String toString() {
        return "Data [strideLength=" + strideLength + ", getTime()=" + getTime() + "]";
    }
}

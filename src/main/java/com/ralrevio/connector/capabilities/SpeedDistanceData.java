/*
 * Immutable speed and distance snapshot that holds instantaneous and average speed, the distance
 * covered and the time it took. The transmit timestamp is stored by the Capability.CapabilityData
 * superclass and printed through getTime().
 */
package com.ralrevio.connector.capabilities;

import app.units.Distance;
import app.units.Duration;
import app.units.Speed;
import app.units.Timestamp;

public class SpeedDistanceData extends Capability.CapabilityData {

    private final Speed speed;

    private final Speed avgSpeed;

    private final Distance accumulatedDistance;

    private final Duration accumulationTime;

    public SpeedDistanceData(Timestamp txTimestamp, Speed speed, Speed avgSpeed,
                             Distance accumulatedDistance, Duration accumulationTime) {
        super(txTimestamp);
        this.speed = speed;
        this.avgSpeed = avgSpeed;
        this.accumulatedDistance = accumulatedDistance;
        this.accumulationTime = accumulationTime;
    }

    @Override
    public String toString() {
        // The label is a plain "Data" without the class name, so log lines from this class and
        // StrideLengthData start the same way.
        return "Data [" + "speed=" + speed + ", avgSpeed=" + avgSpeed + ", accumulatedDistance=" +
                accumulatedDistance + ", accumulationTime=" + accumulationTime + ", getTime()=" +
                getTime() + "]";
    }
}

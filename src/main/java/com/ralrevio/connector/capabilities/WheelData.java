package com.ralrevio.connector.capabilities;

import app.units.Cadence;
import app.units.Duration;
import app.units.Timestamp;

/**
 * Immutable wheel revolution snapshot that holds two clocks: the transmit timestamp given to the
 * superclass and read back through getTime(), and a separate device-side timestamp. It also holds
 * a revolution count, the wheel speed as a Cadence, and a running revolution total with the period
 * it covers.
 */
public class WheelData extends Capability.CapabilityData {

    /**
     * The sensor's own time for this reading, kept apart from the transmit time that getTime()
     * returns.
     */
    private final Timestamp deviceTime;

    private final long wheelRevs;

    private final Cadence wheelSpeed;

    private final long accumulatedWheelRevs;

    private final Duration accumulatedWheelRevsPeriod;

    public WheelData(Timestamp txTimestamp, Timestamp deviceTime, long wheelRevs,
                     Cadence wheelSpeed, long accumulatedWheelRevs, Duration accumulatedWheelRevsPeriod) {
        super(txTimestamp);
        this.deviceTime = deviceTime;
        this.wheelRevs = wheelRevs;
        this.wheelSpeed = wheelSpeed;
        this.accumulatedWheelRevs = accumulatedWheelRevs;
        this.accumulatedWheelRevsPeriod = accumulatedWheelRevsPeriod;
    }

    @Override
    public String toString() {
        // Labels use m-prefixed names that differ from the field names, so log searches have to
        // use these labels.
        return "Data ["+"mAccumWheelRevs=" + accumulatedWheelRevs + ", " + "mAccumWheelRevsPeriod=" +
                accumulatedWheelRevsPeriod + ", " + "mDeviceTime=" + deviceTime + ", " +
                "mWheelRevs=" + wheelRevs + ", " + "mWheelSpeed=" + wheelSpeed + ", " +
                "getTime()=" + getTime() + "]";
    }
}

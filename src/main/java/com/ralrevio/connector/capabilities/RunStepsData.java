/*
 * Immutable step-count snapshot that holds a whole-step running total and the period it covers,
 * timestamped through the Capability.CapabilityData superclass.
 */
package com.ralrevio.connector.capabilities;

import app.units.Duration;
import app.units.Timestamp;

public class RunStepsData extends Capability.CapabilityData {

    /**
     * A long count, unlike the fractional double total kept by RunStepRateData.
     */
    private final long accumulatedSteps;

    private final Duration accumulationPeriod;

    public RunStepsData(Timestamp txTimestamp, long accumulatedSteps, Duration accumulationPeriod) {
        super(txTimestamp);
        this.accumulatedSteps = accumulatedSteps;
        this.accumulationPeriod = accumulationPeriod;
    }

    @Override
    public String toString() {
        return "RunSteps.Data [accumulatedSteps=" + accumulatedSteps + ", accumulationPeriod=" +
                accumulationPeriod + ", getTime()=" + getTime() + "]";
    }
}

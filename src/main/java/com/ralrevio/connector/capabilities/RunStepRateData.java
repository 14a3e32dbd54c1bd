/*
 * Immutable step-rate snapshot that holds the current and average step rates plus a running step
 * total over an accumulation period. The transmit timestamp goes to the Capability.CapabilityData
 * superclass, and toString reads it back through getTime().
 */
package com.ralrevio.connector.capabilities;

import app.units.Duration;
import app.units.RatePerSecond;
import app.units.Timestamp;

public class RunStepRateData extends Capability.CapabilityData {

    private final RatePerSecond stepRate;

    private final RatePerSecond averageStepRate;

    /**
     * Held as a double rather than a whole count, so a total derived from a rate can carry a
     * fractional step.
     */
    private final double accumulatedSteps;

    private final Duration accumulationPeriod;

    public RunStepRateData(Timestamp txTimestamp, RatePerSecond stepRate,
                           RatePerSecond averageStepRate, double accumulatedSteps,
                           Duration accumulationPeriod) {
        super(txTimestamp);
        this.stepRate = stepRate;
        this.averageStepRate = averageStepRate;
        this.accumulatedSteps = accumulatedSteps;
        this.accumulationPeriod = accumulationPeriod;
    }

    @Override
    public String toString() {
        // The double total goes through the inherited DECIMAL_FORMAT to keep the log short;
        // averageStepRate is not printed.
        return "RunStepRate.Data [stepRate=" + stepRate + ", accumulatedSteps=" +
                DECIMAL_FORMAT.format(accumulatedSteps) + ", accumulationPeriod=" +
                accumulationPeriod + ", getTime()=" + getTime() + "]";
    }
}

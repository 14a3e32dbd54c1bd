/*
 * Estimates the total events under a rate curve from timestamped rate samples using the
 * trapezoidal rule. The constructor takes the first sample, and each addSample call adds the area
 * since the previous sample. getAvgRate divides that total by the time covered and converts it
 * back to the caller's rate unit.
 */
package com.ralrevio.connector.conn.characteristics;

/** Utility for integrating the area under a rate curve */
public class Integrator {

    public enum RateType {
        PER_MINUTE, PER_SECOND,
    }

    /**
     * Converts a rate to events per millisecond; for example, 60 per minute becomes 60 / 60000 =
     * 0.001.
     */
    private static double toEventsPerMs(RateType rateType, double rate) {

        switch (rateType) {
            case PER_MINUTE:
                return rate / (1000 * 60d);
            case PER_SECOND:
                return rate / (1000d);
            default:
                throw new AssertionError("Unexpected enum constant " + rateType);
        }
    }

    private final RateType rateType;

    private double lastEventsPerMs;

    private double accumulatedEvents;

    private long samples;

    private long lastTimeMs;

    private long firstTimeMs;

    private long avgMsPerSample;

    private double lastRate;

    public Integrator(RateType rateType, double lastRate, long lastTimeMs) {
        this.rateType = rateType;

        this.lastRate = lastRate;
        this.lastEventsPerMs = toEventsPerMs(rateType, lastRate);
        this.lastTimeMs = lastTimeMs;

        this.firstTimeMs = this.lastTimeMs;

        // The first sample is counted here, so samples is already 1 before any addSample call.
        samples++;
    }

    public double getAvgRate() {
        // Returns the last rate when nothing has accumulated yet, for example before a second
        // sample, which avoids dividing by zero elapsed time.
        if (accumulatedEvents == 0) return lastRate;
        double events = accumulatedEvents;
        long ms = lastTimeMs - firstTimeMs;
        // For example, 1.5 events over 1000 ms is 0.0015 per ms, which becomes 90 per minute for
        // PER_MINUTE.
        double avgRate = events / ms;
        switch (rateType) {
            case PER_MINUTE:
                return avgRate * 1000 * 60;
            case PER_SECOND:
                return avgRate * 1000;
            default:
                throw new AssertionError("Unexpected enum constant " + rateType);
        }
    }

    public double getAccumulatedEvents() {
        return accumulatedEvents;
    }

    public long getElapsedTime() {
        return lastTimeMs - firstTimeMs;
    }

    /**
     * Times are expected to increase; an earlier newTimeMs gives a negative interval and takes
     * area away. For example, with PER_MINUTE going from 60 at 0 ms to 120 at 1000 ms, the area
     * added is 0.001*1000 + 0.001*1000*0.5 = 1.5 events.
     */
    public void addSample(double newRate, long newTimeMs) {

        long elapsedTimeMs = newTimeMs - this.lastTimeMs;

        double newEventsPerMs = toEventsPerMs(rateType, newRate);

        // Trapezoidal rule
        accumulatedEvents += lastEventsPerMs * elapsedTimeMs + (newEventsPerMs - lastEventsPerMs) * elapsedTimeMs * 0.5;

        lastEventsPerMs = newEventsPerMs;

        samples++;

        lastRate = newRate;
        lastTimeMs = newTimeMs;

        // Integer division of the total span by the sample count including the first; for example,
        // 1000 ms over 2 samples gives 500.
        this.avgMsPerSample = (lastTimeMs - firstTimeMs) / samples;
    }

    public double getLastRate() {
        return lastRate;
    }

    @Override
    public String toString() {
        return "Integrator [" + "rateType=" + rateType + ", " + "lastEventsPerMs=" +
                lastEventsPerMs + ", " + "accumulatedEvents=" + accumulatedEvents + ", " +
                "samples=" + samples + ", " + "lastTimeMs=" + lastTimeMs + ", " + "firstTimeMs=" +
                firstTimeMs + ", " + "avgMsPerSample=" + avgMsPerSample + ", " + "lastRate=" +
                lastRate + ", " + "getAvgRate()=" + getAvgRate() + "]";
    }
}

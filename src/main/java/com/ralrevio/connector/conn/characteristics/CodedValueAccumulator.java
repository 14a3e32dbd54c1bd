/*
 * Turns a wrapping unsigned device counter into a running total: each update adds the masked
 * difference from the previous raw reading and records the timestamp, so elapsed time can be read
 * alongside the total.
 */
package com.ralrevio.connector.conn.characteristics;

import java.util.Arrays;
import java.util.Collection;

public class CodedValueAccumulator {
    /**
     * Each allowed rollover is an all-ones mask of 8, 16, 24 or 32 bits, which lets update use AND
     * as modulo.
     */
    private static final Collection<Long> VALID_ROLLOVERS = Arrays.asList(new Long[]{255L, 65535L, 16777215L, 4294967295L});

    private long total;

    private long delta;

    private final long rollover;

    private long startValue;

    private long lastValue;

    private long lastTimestamp;

    public CodedValueAccumulator(long initValue, long timestamp, long rollover) {
        // -1 is taken as zero; any other negative value throws.
        if (initValue == -1) {
            initValue = 0;
        } else if (initValue < 0) {
            throw new IllegalArgumentException("CodedValueAccumulator initValue cannot be negative " + initValue);
        }

        if (!VALID_ROLLOVERS.contains(rollover)) {
            throw new IllegalArgumentException("CodedValueAccumulator illegal rollover  " + rollover);
        }

        if (rollover != -1 && initValue > rollover) {
            throw new IllegalArgumentException("CodedValueAccumulator initValue already greater than rollover " + initValue + " " + rollover);
        }

        this.total = 0;
        this.lastValue = initValue;
        // startValue holds the first timestamp, not a counter value; getElapsed measures from it.
        this.lastTimestamp = startValue = timestamp;
        this.rollover = rollover;
    }

    public boolean update(long value, long timestamp) {
        // Subtraction binds before AND: with rollover 65535, last 65530 and value 4, (4 - 65530) &
        // 65535 = 10.
        this.delta = value - this.lastValue & this.rollover;
        this.total += this.delta;
        this.lastValue = value;
        this.lastTimestamp = timestamp;
        return this.delta != 0;
    }

    public long getTotal() {
        return this.total;
    }

    public long getElapsed() {
        return this.lastTimestamp - this.startValue;
    }

    public long getDelta() {
        return this.delta;
    }

    public long getLastValue() {
        return this.lastValue;
    }
}

/*
 * Immutable run smoothness reading that holds a smoothness score, an int color and the related
 * RunMotionData, with the transmit timestamp passed to the Capability.CapabilityData superclass.
 */
package com.ralrevio.connector.capabilities;

import app.units.Timestamp;

public class RunSmoothnessData extends Capability.CapabilityData {

    private final double smoothness;

    private final int color;

    private final RunMotionData details;

    public RunSmoothnessData(Timestamp txTimestamp, double smoothness, int color, RunMotionData details) {
        super(txTimestamp);
        this.smoothness = smoothness;
        this.color = color;
        this.details = details;
    }

    @Override
    public String toString() {
        // Only smoothness and color go into the text; details and the timestamp are left out.
        return "RunSmoothness.Data [smoothness=" + smoothness + ", color=" + color + "]";
    }
}

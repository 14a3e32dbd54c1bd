/*
 * Immutable holder of a packet's optional motion values, each stored as a nullable Integer. Every
 * has* method tells whether a value is present, and the int getter that follows unboxes it, so
 * callers check first.
 */
package mam;

/**
 * The optional motion fields of a MamPacket: jerk power on X, Y and Z, ground-contact and
 * vertical-oscillation ticks. Each is null when the packet did not carry it.
 */
public class MamData {

    /**
     * MamPacket passes its step count here. This value is 0, not null, when the packet carries no
     * counts.
     */
    private final int primaryCount;
    private final Integer powerX;
    private final Integer powerY;
    private final Integer powerZ;
    private final Integer groundContactTicks;
    private final Integer verticalOscillationTicks;

    public MamData(int primaryCount, Integer powerX, Integer powerY, Integer powerZ,
                   Integer groundContactTicks, Integer verticalOscillationTicks) {
        this.primaryCount = primaryCount;
        this.powerX = powerX;
        this.powerY = powerY;
        this.powerZ = powerZ;
        this.groundContactTicks = groundContactTicks;
        this.verticalOscillationTicks = verticalOscillationTicks;
    }

    public int getPrimaryCount() { return primaryCount; }

    /**
     * All three axes must be present; any single null gives false.
     */
    public boolean hasJerkInfo() { return powerX != null && powerY != null && powerZ != null; }

    /**
     * Unboxing a null throws NullPointerException, so call hasJerkInfo first.
     */
    public int getPowerX() { return powerX; }

    public int getPowerY() { return powerY; }

    public int getPowerZ() { return powerZ; }

    public boolean hasGroundContactTicks() { return groundContactTicks != null; }

    /**
     * Guard with hasGroundContactTicks, for the same unboxing reason.
     */
    public int getGroundContactTicks() { return groundContactTicks; }

    public boolean hasVerticalOscillation() { return verticalOscillationTicks != null; }

    public int getVerticalOscillationTicks() { return verticalOscillationTicks; }

    @Override
    public String toString() {
        // Absent fields appear as "null" in the text.
        return "MamData [count=" + primaryCount + ", x=" + powerX + ", y=" + powerY + ", z=" + powerZ
                + ", gct=" + groundContactTicks + ", vo=" + verticalOscillationTicks + "]";
    }
}

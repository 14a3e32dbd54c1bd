/*
 * Parses a cumulative motion packet from a byte decoder, or builds one from given values, and
 * exposes each counter. The optional fields are boxed and stay null when their flag bit is clear,
 * so each has a has-method to check before its getter.
 */
package packets;

import app.wahoo.codec.ByteDecoder;

import com.ralrevio.connector.packets.Packet;

/**
 * TICKR X motion-analysis cumulative packet (TXMAC). Every field is a free-running counter:
 * flags (1 byte), motion power on X, Y and Z (24 bits each), step count (8 bits) and the device
 * time in 1/1024 s (16 bits). Flag bit 0 adds the ground-contact ticks (16 bits), bit 1 the
 * double-tap count (8 bits) and bit 2 the vertical-oscillation ticks (16 bits).
 */
public class MacPacket extends Packet {

    private final int powerX;
    private final int powerY;
    private final int powerZ;
    private final int stepCount;
    /**
     * Device time counter in 1/1024 s; as 16 bits it wraps at 65536, which is every 64 seconds.
     */
    private final int rolloverTicks;
    private final Integer groundContactTicks;
    private final Integer doubleTapCount;
    private final Integer verticalOscillationTicks;

    public MacPacket(long timestamp, int powerX, int powerY, int powerZ, int stepCount, int rolloverTicks,
                     Integer groundContactTicks, Integer doubleTapCount, Integer verticalOscillationTicks) {
        super(Type.TXMAC_Packet, timestamp);
        this.powerX = powerX;
        this.powerY = powerY;
        this.powerZ = powerZ;
        this.stepCount = stepCount;
        this.rolloverTicks = rolloverTicks;
        this.groundContactTicks = groundContactTicks;
        this.doubleTapCount = doubleTapCount;
        this.verticalOscillationTicks = verticalOscillationTicks;
    }

    /**
     * Reads in fixed order: flags, three 24-bit powers, the step byte, the 16-bit time, then the
     * optional fields. The fixed part is 13 bytes; flags 0x05, for example, add ground contact and
     * vertical oscillation for 17 bytes and skip the tap byte.
     */
    public MacPacket(ByteDecoder decoder) {
        super(Type.TXMAC_Packet);
        int flags = decoder.readUnsignedByte();
        this.powerX = decoder.readInt24();
        this.powerY = decoder.readInt24();
        this.powerZ = decoder.readInt24();
        this.stepCount = decoder.readUnsignedByte();
        this.rolloverTicks = decoder.readUnsignedShort();
        this.groundContactTicks = (flags & 0x01) != 0 ? decoder.readUnsignedShort() : null;
        // Optional fields are read in flag-bit order (0, 1, 2); swapping these lines would misread
        // a packet that carries more than one of them.
        this.doubleTapCount = (flags & 0x02) != 0 ? decoder.readUnsignedByte() : null;
        this.verticalOscillationTicks = (flags & 0x04) != 0 ? decoder.readUnsignedShort() : null;
    }

    public int getPowerX() { return powerX; }

    public int getPowerY() { return powerY; }

    public int getPowerZ() { return powerZ; }

    public int getStepCount() { return stepCount; }

    public int getRolloverTicks() { return rolloverTicks; }

    /**
     * These two return stepCount and rolloverTicks under generic count names.
     */
    public int getPrimaryCount() { return stepCount; }

    public int getSecondaryCount() { return rolloverTicks; }

    public boolean hasGroundContactTicks() { return groundContactTicks != null; }

    /**
     * Unboxes the field, so it throws NullPointerException unless hasGroundContactTicks() is true;
     * the same holds for the other two optional getters.
     */
    public int getGroundContactTicks() { return groundContactTicks; }

    public boolean hasDoubleTap() { return doubleTapCount != null; }

    public int getDoubleTapCount() { return doubleTapCount; }

    public boolean hasVerticalOscillation() { return verticalOscillationTicks != null; }

    public int getVerticalOscillationTicks() { return verticalOscillationTicks; }

    @Override
    public String toString() {
        return "MacPacket [x=" + powerX + ", y=" + powerY + ", z=" + powerZ + ", steps=" + stepCount
                + ", ticks=" + rolloverTicks + ", gct=" + groundContactTicks + ", taps=" + doubleTapCount
                + ", vo=" + verticalOscillationTicks + "]";
    }
}

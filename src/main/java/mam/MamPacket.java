package mam;

import app.wahoo.codec.ByteDecoder;

import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

/**
 * Motion Analysis Measurement (MAM): flags (1 byte) and the activity type (1 byte). Flag bit 0
 * adds the step count (8 bits) and the motion count (16 bits); bit 1 the jerk power on X, Y and Z
 * (24 bits each); bit 2 the ground-contact ticks (16 bits); bit 3 the vertical-oscillation ticks
 * (16 bits); bit 4 the double-tap count (8 bits).
 */
public class MamPacket extends Packet {

    private final ActivityType activityType;
    private final boolean motionCountInfo;
    private final int stepCount;
    private final int motionCount;
    private final Integer doubleTapCount;
    private final MamData mamData;

    public MamPacket(ByteDecoder decoder) {
        super(Type.MAM_Packet);
        int flags = decoder.readUnsignedByte();
        this.activityType = ActivityType.fromCode(decoder.readUnsignedByte());
        this.motionCountInfo = (flags & 0x01) != 0;
        this.stepCount = motionCountInfo ? decoder.readUnsignedByte() : 0;
        this.motionCount = motionCountInfo ? decoder.readUnsignedShort() : 0;
        Integer x = null, y = null, z = null;
        if ((flags & 0x02) != 0) {
            x = decoder.readInt24();
            y = decoder.readInt24();
            z = decoder.readInt24();
        }
        Integer gct = (flags & 0x04) != 0 ? decoder.readUnsignedShort() : null;
        Integer vo = (flags & 0x08) != 0 ? decoder.readUnsignedShort() : null;
        this.doubleTapCount = (flags & 0x10) != 0 ? decoder.readUnsignedByte() : null;
        this.mamData = new MamData(stepCount, x, y, z, gct, vo);
    }

    public ActivityType getActivityType() { return activityType; }

    public boolean hasMotionCountInfo() { return motionCountInfo; }

    public int getStepCount() { return stepCount; }

    public int getMotionCount() { return motionCount; }

    public int getSecondaryCount() { return motionCount; }

    public MamData getMamData() { return mamData; }

    public boolean hasDoubleTap() { return doubleTapCount != null; }

    public int getDoubleTapCount() { return doubleTapCount; }

    @Override
    public String toString() {
        return "MamPacket [type=" + activityType + ", steps=" + stepCount + ", motion=" + motionCount
                + ", taps=" + doubleTapCount + ", " + mamData + "]";
    }
}

/*
 * Packet holding a battery charge percentage, read as one unsigned byte from a ByteDecoder or
 * given directly.
 */
package battery;

import app.wahoo.codec.ByteDecoder;

import com.ralrevio.connector.packets.Packet;

/**
 * Battery Level (0x2A19): one unsigned byte, the charge in percent.
 */
public class BatteryLevelPacket extends Packet {

    private final int percent;

    public BatteryLevelPacket(ByteDecoder decoder) {
        // One unsigned byte, so the stored value lies between 0 and 255.
        this(decoder.readUnsignedByte());
    }

    public BatteryLevelPacket(int percent) {
        super(Type.BatteryLevelPacket);
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }

    @Override
    public String toString() {
        return "BatteryLevelPacket [percent=" + percent + "]";
    }
}

/*
 * Packet that decodes a battery level followed by an optional power-state byte from a ByteDecoder,
 * keeping the percent and a BTLEBatteryPowerState.
 */
package battery;

import app.wahoo.codec.ByteDecoder;

import com.ralrevio.connector.data.BTLEBatteryPowerState;
import com.ralrevio.connector.packets.Packet;

/**
 * Battery Level State (0x2A1B): the level in percent, then the power-state byte when present.
 */
public class LevelStatePacket extends Packet {

    private final int percent;

    private final BTLEBatteryPowerState powerState;

    public LevelStatePacket(ByteDecoder decoder) {
        super(Type.LevelStatePacket);
        this.percent = decoder.readUnsignedByte();
        // When the level byte is the last one, the power state falls back to the no-argument
        // BTLEBatteryPowerState rather than reading past the end.
        this.powerState = decoder.remaining() > 0
                ? new BTLEBatteryPowerState((byte) decoder.readUnsignedByte())
                : new BTLEBatteryPowerState();
    }

    public int getPercent() {
        return percent;
    }

    public BTLEBatteryPowerState getPowerState() {
        return powerState;
    }

    @Override
    public String toString() {
        return "LevelStatePacket [percent=" + percent + ", powerState=" + powerState + "]";
    }
}

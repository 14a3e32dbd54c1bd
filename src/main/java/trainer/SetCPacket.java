package trainer;

import app.wahoo.codec.ByteUtils;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;

/**
 * TRAINER_SET_C (0x45) echoed by the trainer: the resistance coefficient C as an unsigned 16-bit
 * value in 1/1000.
 */
public class SetCPacket extends CPMCPW_Packet {

    private final float c;

    public SetCPacket(byte[] bytes) {
        super(Packet.Type.CPMCPW_SetRollingResistancePacket);
        this.c = ByteUtils.toUnsignedShortLittleEndian(bytes[0], bytes[1]) / 1000f;
    }

    public float getC() {
        return c;
    }

    @Override
    public String toString() {
        return "SetCPacket [c=" + c + "]";
    }
}

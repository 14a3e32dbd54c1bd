package trainer;

import app.wahoo.codec.ByteUtils;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;

/**
 * TRAINER_SET_GRADE (0x46) echoed by the trainer: the grade as a signed 16-bit value in 0.01 %.
 */
public class SetGradePacket extends CPMCPW_Packet {

    private final float gradePercent;

    public SetGradePacket(byte[] bytes) {
        super(Packet.Type.CPMCPW_SetGradePacket);
        this.gradePercent = ByteUtils.toSignedShortLittleEndian(bytes[0], bytes[1]) / 100f;
    }

    public float getGradePercent() {
        return gradePercent;
    }

    @Override
    public String toString() {
        return "SetGradePacket [grade=" + gradePercent + "]";
    }
}

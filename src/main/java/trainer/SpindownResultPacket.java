package trainer;

import app.wahoo.codec.ByteUtils;
import app.wahoo.listeners.TrainerData;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;

/**
 * TRAINER_SPINDOWN_RESULT (0x5a), sent by the trainer when a spindown ends: the speed the
 * spindown started from (unsigned 16 bits, 0.01 km/h), the power (signed 16 bits, W) and the
 * cadence (unsigned 8 bits, rpm) measured before it.
 */
public class SpindownResultPacket extends CPMCPW_Packet implements TrainerData {

    private final float speed;
    private final float power;
    private final int cadence;

    public SpindownResultPacket(byte[] bytes) {
        super(Packet.Type.CPMCPW_SpindownResultPacket);
        this.speed = ByteUtils.toUnsignedShortLittleEndian(bytes[0], bytes[1]) / 100f;
        this.power = ByteUtils.toSignedShortLittleEndian(bytes[2], bytes[3]);
        this.cadence = bytes.length > 4 ? ByteUtils.toUnsigned(bytes[4]) : 0;
    }

    @Override
    public float getSpeed() {
        return speed;
    }

    @Override
    public int getCadence() {
        return cadence;
    }

    @Override
    public float getPower() {
        return power;
    }

    @Override
    public String toString() {
        return "SpindownResultPacket [speed=" + speed + ", power=" + power + ", cadence=" + cadence + "]";
    }
}

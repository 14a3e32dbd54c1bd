package deviceinfo;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

/**
 * Hardware Revision String (0x2A27): the characteristic's value as text.
 */
public class HardwareRevisionPacket extends Packet {

    private final String value;

    public HardwareRevisionPacket(BTLECharacteristic characteristic) {
        this(characteristic.getText());
    }

    public HardwareRevisionPacket(String value) {
        super(Type.HardwareRevisionPacket);
        this.value = value;
    }

    public String getHardwareRevision() {
        return value;
    }

    @Override
    public String toString() {
        return "HardwareRevisionPacket [" + value + "]";
    }
}

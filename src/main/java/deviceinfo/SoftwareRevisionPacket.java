package deviceinfo;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

/**
 * Software Revision String (0x2A28): the characteristic's value as text.
 */
public class SoftwareRevisionPacket extends Packet {

    private final String value;

    public SoftwareRevisionPacket(BTLECharacteristic characteristic) {
        this(characteristic.getText());
    }

    public SoftwareRevisionPacket(String value) {
        super(Type.SoftwareRevisionPacket);
        this.value = value;
    }

    public String getSoftwareRevision() {
        return value;
    }

    @Override
    public String toString() {
        return "SoftwareRevisionPacket [" + value + "]";
    }
}

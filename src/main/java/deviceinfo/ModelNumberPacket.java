package deviceinfo;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

/**
 * Model Number String (0x2A24): the characteristic's value as text.
 */
public class ModelNumberPacket extends Packet {

    private final String value;

    public ModelNumberPacket(BTLECharacteristic characteristic) {
        this(characteristic.getText());
    }

    public ModelNumberPacket(String value) {
        super(Type.ModelNumberPacket);
        this.value = value;
    }

    public String getModelNumber() {
        return value;
    }

    @Override
    public String toString() {
        return "ModelNumberPacket [" + value + "]";
    }
}

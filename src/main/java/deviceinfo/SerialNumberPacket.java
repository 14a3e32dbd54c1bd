package deviceinfo;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

/**
 * Serial Number String (0x2A25): the characteristic's value as text.
 */
public class SerialNumberPacket extends Packet {

    private final String value;

    public SerialNumberPacket(BTLECharacteristic characteristic) {
        this(characteristic.getText());
    }

    public SerialNumberPacket(String value) {
        super(Type.SerialNumberPacket);
        this.value = value;
    }

    public String getSerialNumber() {
        return value;
    }

    @Override
    public String toString() {
        return "SerialNumberPacket [" + value + "]";
    }
}

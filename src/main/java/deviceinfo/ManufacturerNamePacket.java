package deviceinfo;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

/**
 * Manufacturer Name String (0x2A29): the characteristic's value as text.
 */
public class ManufacturerNamePacket extends Packet {

    private final String value;

    public ManufacturerNamePacket(BTLECharacteristic characteristic) {
        this(characteristic.getText());
    }

    public ManufacturerNamePacket(String value) {
        super(Type.ManufacturerNamePacket);
        this.value = value;
    }

    public String getManufacturerName() {
        return value;
    }

    @Override
    public String toString() {
        return "ManufacturerNamePacket [" + value + "]";
    }
}

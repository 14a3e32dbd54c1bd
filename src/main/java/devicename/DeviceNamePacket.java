package devicename;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

/**
 * Device Name (0x2A00): the characteristic's value as text.
 */
public class DeviceNamePacket extends Packet {

    private final String value;

    public DeviceNamePacket(BTLECharacteristic characteristic) {
        this(characteristic.getText());
    }

    public DeviceNamePacket(String value) {
        super(Type.DeviceNamePacket);
        this.value = value;
    }

    public String getDeviceName() {
        return value;
    }

    @Override
    public String toString() {
        return "DeviceNamePacket [" + value + "]";
    }
}

package deviceinfo;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

/**
 * System ID (0x2A23): eight bytes, the manufacturer identifier and the organisation unique
 * identifier.
 */
public class SystemIdPacket extends Packet {

    private final byte[] systemId;

    public SystemIdPacket(BTLECharacteristic characteristic) {
        super(Type.SystemIdPacket);
        this.systemId = characteristic.getRawBytes();
    }

    public byte[] getSystemId() {
        return systemId;
    }

    @Override
    public String toString() {
        return "SystemIdPacket [" + systemId.length + " bytes]";
    }
}

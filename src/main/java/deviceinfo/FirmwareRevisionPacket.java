package deviceinfo;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.firmware.FirmwareLocation;
import com.ralrevio.connector.packets.Packet;

/**
 * Firmware Revision String (0x2A26). Dual-bank sensors end the revision with the bank letter,
 * "A" or "B", that the running firmware was loaded from.
 */
public class FirmwareRevisionPacket extends Packet {

    private final String value;

    public FirmwareRevisionPacket(BTLECharacteristic characteristic) {
        this(characteristic.getText());
    }

    public FirmwareRevisionPacket(String value) {
        super(Type.FirmwareRevisionPacket);
        this.value = value == null ? "" : value.trim();
    }

    public String getFirmwareRevision() {
        return value;
    }

    public String getVersion() {
        return value;
    }

    public FirmwareLocation getFirmwareLocation() {
        if (value.endsWith("A")) {
            return FirmwareLocation.A_SIDE;
        } else if (value.endsWith("B")) {
            return FirmwareLocation.B_SIDE;
        }
        return FirmwareLocation.UNKNOWN;
    }

    @Override
    public String toString() {
        return "FirmwareRevisionPacket [" + value + "]";
    }
}

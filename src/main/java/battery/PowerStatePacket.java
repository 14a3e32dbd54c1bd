/*
 * Packet that wraps the first byte of a BTLE characteristic's value in a BTLEBatteryPowerState.
 */
package battery;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.data.BTLEBatteryPowerState;
import com.ralrevio.connector.packets.Packet;

/**
 * Battery Power State (0x2A1A): one byte of two-bit fields (present, discharging, charging,
 * critical).
 */
public class PowerStatePacket extends Packet {

    private final BTLEBatteryPowerState powerState;

    public PowerStatePacket(BTLECharacteristic characteristic) {
        super(Type.PowerStatePacket);
        // Only the first byte of the value is read; later bytes play no part.
        this.powerState = new BTLEBatteryPowerState(characteristic.getValue().firstByte());
    }

    public BTLEBatteryPowerState getPowerState() {
        return powerState;
    }

    @Override
    public String toString() {
        return "PowerStatePacket [powerState=" + powerState + "]";
    }
}

package environment;

import app.wahoo.codec.ByteDecoder;

import com.ralrevio.connector.packets.Packet;

/**
 * Display Wahoo Environmental (DWE) packet of the RFLKT+: flags (1 byte); bit 0 adds the
 * temperature (signed 16 bits, 0.01 °C), bit 1 the barometric pressure (unsigned 32 bits, 0.1 Pa),
 * the units of the Bluetooth environmental-sensing characteristics.
 */
public class EnvironmentalPacket extends Packet {

    private final Double temperature;

    private final Double pressure;

    public EnvironmentalPacket(ByteDecoder decoder) {
        super(Type.DWE_Packet);
        int flags = decoder.readUnsignedByte();
        if ((flags & 0x01) != 0) {
            this.temperature = ((short) decoder.readUnsignedShort()) / 100.0;
        } else {
            this.temperature = null;
        }
        if ((flags & 0x02) != 0) {
            this.pressure = decoder.readUnsignedInt32() / 10.0;
        } else {
            this.pressure = null;
        }
    }

    /**
     * A reading made elsewhere, such as by the simulator: pressure in pascals, temperature in °C.
     */
    public EnvironmentalPacket(long timestamp, double pressure, double temperature) {
        super(Type.DWE_Packet, timestamp);
        this.pressure = pressure;
        this.temperature = temperature;
    }

    /** Temperature in °C, or null. */
    public Double getTemperature() {
        return temperature;
    }

    /** Pressure in pascals, or null. */
    public Double getPressure() {
        return pressure;
    }

    @Override
    public String toString() {
        return "EnvironmentalPacket [temperature=" + temperature + ", pressure=" + pressure + "]";
    }
}

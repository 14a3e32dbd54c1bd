/*
 * Keeps the raw bytes of a characteristic as an opaque packet, copying them on the way in so later
 * changes to the source array do not affect it.
 */
package com.ralrevio.connector.packets;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;

import java.util.Arrays;

public class RawDataPacket extends Packet {
    
    private final byte[] data;
    
    public RawDataPacket(BTLECharacteristic btleCharacteristic) {
        super(Packet.Type.FD_Packet);
        
        byte[] bytes = btleCharacteristic.getRawBytes();
        data = Arrays.copyOf(bytes, bytes.length);
    }
    
    public byte[] getData() {
        // Returns a fresh copy, so callers cannot change the stored bytes.
        return Arrays.copyOf(data, data.length);
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("FD_Packet [data=").append(Arrays.toString(data));
        sb.append("]");
        return sb.toString();
    }
}

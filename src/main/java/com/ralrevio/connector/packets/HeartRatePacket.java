/*
 * Holds a heart rate in beats per minute, either decoded from a measurement byte array or given
 * directly together with a timestamp.
 */
package com.ralrevio.connector.packets;

import app.wahoo.codec.ByteUtils;

public class HeartRatePacket extends Packet {
    
    private final int heartrateBpm;
    
    public HeartRatePacket(int heartrateBpm, long timestamp) {
        super(Packet.Type.HRM_Packet, timestamp);
        this.heartrateBpm = heartrateBpm;
    }
    
    public HeartRatePacket(byte[] bytes) {
        super(Packet.Type.HRM_Packet);
        
        // Bit 0 of the flags byte chooses the format: set means a 16-bit little-endian value in
        // bytes 1 and 2, clear means one unsigned byte. For example, flags 0x00 followed by byte
        // 0x48 gives 72 bpm.
        final boolean isUint16 = (bytes[0] & 0x1) > 0;
        
        if (isUint16) {
            heartrateBpm = ByteUtils.toUnsignedShortLittleEndian(bytes[1], bytes[2]);
        } else {
            heartrateBpm = ByteUtils.toUnsigned(bytes[1]);
        }
    }
    
    public int getHeartrateBpm() {
        return heartrateBpm;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("HRM_Packet [heartrateBpm=").append(heartrateBpm);
        sb.append("]");
        return sb.toString();
    }
}

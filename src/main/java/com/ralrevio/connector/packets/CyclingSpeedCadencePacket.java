/*
 * Decodes a cycling speed-and-cadence measurement from raw bytes, or builds one from given values,
 * and exposes wheel and crank counts and event times through the cycling interfaces. A leading
 * flags byte chooses which blocks follow: bit 0 adds a 4-byte wheel count and a 2-byte event time,
 * and bit 1 adds a 2-byte crank count and a 2-byte event time, all little-endian. A block that is
 * absent stays null, and its getters then return -1, so callers should check hasWheelData or
 * hasCrankData first.
 */
package com.ralrevio.connector.packets;

import app.wahoo.codec.ByteUtils;

public class CyclingSpeedCadencePacket extends Packet implements cycling.CrankWheelRevolutions, cycling.ValueLimits {
    
    /**
     * Null when the flags byte had no wheel block, or when null was passed to the value
     * constructor.
     */
    private final Long wheelRevs; // UINT32
    private final Integer wheelRevsTicks; // UINT16
    private final Integer crankRevs; // UINT16
    private final Integer crankRevsTicks; // UINT16
    
    public CyclingSpeedCadencePacket(long timestamp, Integer crankRevs, Integer crankRevsTicks,
            Long wheelRevs, Integer wheelRevsTicks) {
        super(Packet.Type.CSCM_Packet, timestamp);
        this.crankRevs = crankRevs;
        this.crankRevsTicks = crankRevsTicks;
        this.wheelRevs = wheelRevs;
        this.wheelRevsTicks = wheelRevsTicks;
    }

    public CyclingSpeedCadencePacket(byte[] bts) {
        super(Packet.Type.CSCM_Packet);
        
        int offset = 0;
        
        // Offsets are never fixed: each block starts right after the one before it, so the flags
        // decide where the crank bytes are.
        final int flags = ByteUtils.toUnsigned(bts[offset++]);
        
        final boolean hasWheelRevs = ((flags & 0x1) > 0);
        final boolean hasCrankRevs = ((flags & 0x2) > 0);
        
        if (hasWheelRevs) {
            // Java evaluates arguments left to right, so the offset++ reads take bytes in order.
            // With flags 0x03, wheel data is bytes 1..6 and crank data is bytes 7..10; with flags
            // 0x02 alone, crank data starts at byte 1. An array shorter than the flags require
            // throws ArrayIndexOutOfBoundsException.
            wheelRevs = ByteUtils.toUnsignedInt32LittleEndian(bts[offset++], bts[offset++], bts[offset++], bts[offset++]);
            wheelRevsTicks = ByteUtils.toUnsignedShortLittleEndian(bts[offset++], bts[offset++]);
        } else {
            wheelRevs = null;
            wheelRevsTicks = null;
        }
        
        if (hasCrankRevs) {
            crankRevs = ByteUtils.toUnsignedShortLittleEndian(bts[offset++], bts[offset++]);
            crankRevsTicks = ByteUtils.toUnsignedShortLittleEndian(bts[offset++], bts[offset++]);
        } else {
            crankRevs = null;
            crankRevsTicks = null;
        }
    }

    @Override
    public int getTicksPerSecond() {
        // Both event times count ticks of 1/1024 s, as the toString labels show.
        return 1024;
    }

        public int getMaxWheelRevs() {
        return 1024;
    }
    
    @Override
    public long getWheelRevolutions() {
        // The mask keeps the count as the unsigned 32-bit value that was decoded; -1 means no
        // wheel block.
        return wheelRevs != null ? wheelRevs & 0xffffffffL : -1;
    }
    
    @Override
    public boolean hasWheelData() {
        return wheelRevs != null;
    }
    
    @Override
    public int getWheelEventTime() {
        return wheelRevsTicks != null ? wheelRevsTicks : -1;
    }

    @Override
    public boolean hasCrankData() {
        return crankRevs != null;
    }
    
    @Override
    public int getCrankEventTime() {
        return crankRevsTicks != null ? crankRevsTicks : -1;
    }
    
    @Override
    public int getCrankRevolutions() {
        // The mask keeps only the low 16 bits; -1 means no crank block.
        return crankRevs != null ? crankRevs & 0xffff : -1;
    }
    
        public int getMaxWheelRevsTicks() {
        return 64_000;
    }

    @Override
    public int getMaxGapMs() {
        return 64_000;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CSCM_Packet [crankRevs=").append(crankRevs);
        sb.append(", crankRevsTicks_1_1024Sec=").append(crankRevsTicks);
        sb.append(", wheelRevs=").append(wheelRevs);
        sb.append(", wheelRevsTicks_1_1024Sec=").append(wheelRevsTicks);
        sb.append("]");
        return sb.toString();
    }
}

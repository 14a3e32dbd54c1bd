/*
 * Decodes a cycling power measurement and serves it through the torque and crank/wheel interfaces.
 * The byte constructor reads a 16-bit flags word, a signed power value and then optional balance,
 * torque, wheel and crank fields. The timestamp constructor leaves every optional field absent
 * until the chained setters fill it in. All optional state lives in one inner holder that also
 * serves as the lock. Every setter and getter for that state synchronizes on the holder, so one
 * reader never sees a present flag without its value. Event times are in 1/2048 s ticks.
 */
package com.ralrevio.connector.packets;

import com.ralrevio.connector.capabilities.BikeTorque;
import app.wahoo.codec.ByteUtils;

public class PedalPowerPacket extends TorquePacket {
    
    /**
     * Groups each optional field with its present flag so one lock covers both; a field whose flag
     * is false holds 0.
     */
    private static class MustLock {
        
        boolean hasPedalPowerBalance;
        float pedalPowerBalancePercent;
        
        boolean hasAccumulatedTorque;
        int accumulatedTorque;
        
        boolean hasWheelRevs;
        long wheelRevs;
        int wheelRevsTicks;
        
        boolean hasCrankRevs;
        int crankRevs;
        int crankRevsTicks;
        
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("MustLock [");
            sb.append("hasPedalPowerBalance=").append(hasPedalPowerBalance);
            sb.append(", pedalPowerBalancePercent=").append(pedalPowerBalancePercent);
            sb.append(", hasAccumulatedTorque=").append(hasAccumulatedTorque);
            sb.append(", accumulatedTorque_1_32Nm=").append(accumulatedTorque);
            sb.append(", hasWheelRevs=").append(hasWheelRevs);
            sb.append(", wheelRevs=").append(wheelRevs);
            sb.append(", wheelRevsTicks_1_1024Sec=").append(wheelRevsTicks);
            sb.append(", hasCrankRevs=").append(hasCrankRevs);
            sb.append(", crankRevs=").append(crankRevs);
            sb.append(", crankRevsTicks_1_1024Sec=").append(crankRevsTicks);
            sb.append("]");
            return sb.toString();
        }
    }
    
    private final static int FLAGS_PEDAL_POWER_BALANCE = 0x1;
    private final static int FLAGS_ACCUMULATED_TORQUE = 0x2;
    private final static int FLAGS_WHEEL_REVOLUTIONS = 0x4;
    private final static int FLAGS_CRANK_REVOLUTIONS = 0x8;

    /**
     * Final and private, so it is a lock that code outside this class cannot hold.
     */
    private final MustLock mustLock = new MustLock();

    /**
     * Final and set only in a constructor, so its getter needs no lock.
     */
    private final int instantaneousPowerWatts;

    public PedalPowerPacket(byte[] bytes) {
        super(Packet.Type.CPMM_WahooPacket);
        
        // Flag bits 0..3 mark balance, accumulated torque, wheel data and crank data; no other
        // bits are read.
        int flags = ByteUtils.toUnsignedShortLittleEndian(bytes[0], bytes[1]);
        
        mustLock.hasPedalPowerBalance = (flags & FLAGS_PEDAL_POWER_BALANCE) > 0;
        mustLock.hasAccumulatedTorque = (flags & FLAGS_ACCUMULATED_TORQUE) > 0;
        mustLock.hasWheelRevs         = (flags & FLAGS_WHEEL_REVOLUTIONS) > 0;
        mustLock.hasCrankRevs         = (flags & FLAGS_CRANK_REVOLUTIONS) > 0;
        
        // Read as signed, so a raw 0xFFFF decodes to -1 W.
        instantaneousPowerWatts = ByteUtils.toSignedShortLittleEndian(bytes[2], bytes[3]);
        
        // Optional fields start at byte 4, in flag-bit order, and each takes space only when its
        // flag is set.
        int offset = 4;
        if (mustLock.hasPedalPowerBalance) {
            // The raw byte counts half-percents: raw 100 gives 50.0%.
            mustLock.pedalPowerBalancePercent = ByteUtils.toUnsigned(bytes[offset++]) / 2f;
        } else {
            mustLock.pedalPowerBalancePercent = 0;
        }
        
        if (mustLock.hasAccumulatedTorque) {
            // The raw unsigned 16-bit value is kept; TorquePacket documents the unit as 1/32 Nm.
            mustLock.accumulatedTorque = ByteUtils.toUnsignedShortLittleEndian(bytes[offset++], bytes[offset++]);
        } else {
            mustLock.accumulatedTorque = 0;
        }
        
        if (mustLock.hasWheelRevs) {
            mustLock.wheelRevs = ByteUtils.toUnsignedInt32LittleEndian(
                    bytes[offset++], bytes[offset++], bytes[offset++], bytes[offset++]);
            mustLock.wheelRevsTicks = ByteUtils.toUnsignedShortLittleEndian(
                    bytes[offset++], bytes[offset++]);
        } else {
            mustLock.wheelRevs = 0;
            mustLock.wheelRevsTicks = 0;
        }
        
        if (mustLock.hasCrankRevs) {
            mustLock.crankRevs = ByteUtils.toUnsignedShortLittleEndian(
                    bytes[offset++], bytes[offset++]);
            mustLock.crankRevsTicks = ByteUtils.toUnsignedShortLittleEndian(
                    bytes[offset++], bytes[offset++]);
        } else {
            mustLock.crankRevs = 0;
            mustLock.crankRevsTicks = 0;
        }
    }
    
    /**
     * Marks crank data present; the tick value is expected in the 1/2048 s units that
     * getTicksPerSecond reports. Returns this so calls can be chained.
     */
    public PedalPowerPacket setCrankRevs(int crankRevs, int revsTicks_1_2048Sec) {
        synchronized (mustLock) {
            mustLock.hasCrankRevs = true;
            mustLock.crankRevs = crankRevs;
            mustLock.crankRevsTicks = revsTicks_1_2048Sec;
            return this;
        }
    }

    public PedalPowerPacket setPedalPowerBalance(float pedalPowerBalancePercent) {
        synchronized (mustLock) {
            mustLock.hasPedalPowerBalance = true;
            mustLock.pedalPowerBalancePercent = pedalPowerBalancePercent;
            return this;
        }
    }
    
    public PedalPowerPacket setWheelRevs(long wheelRevs, int revsTicks_1_2048Sec) {
        synchronized (mustLock) {
            mustLock.hasWheelRevs = true;
            mustLock.wheelRevs = wheelRevs;
            mustLock.wheelRevsTicks = revsTicks_1_2048Sec;
            return this;
        }
    }
    
    // ======================================================================================
    // CrankWheelRevolutions / ValueLimits
    // ======================================================================================
    
    @Override
    public int getTicksPerSecond() {
        // Ticks per second for both wheel and crank event times in this packet.
        return 2048;
    }
    
        public int getMaxWheelRevs() {
        return 2048;
    }

    @Override
    public long getWheelRevolutions() {
        synchronized (mustLock) {
            return mustLock.wheelRevs;
        }
    }

    @Override
    public boolean hasWheelData() {
        synchronized (mustLock) {
            return mustLock.hasWheelRevs;
        }
    }
    
        public int getMaxWheelRevsTicks() {
        return 32_000;
    }

    @Override
    public int getWheelEventTime() {
        synchronized (mustLock) {
            return mustLock.wheelRevsTicks;
        }
    }

    @Override
    public boolean hasCrankData() {
        synchronized (mustLock) {
            return mustLock.hasCrankRevs;
        }
    }

    @Override
    public int getMaxGapMs() {
        return 32_000;
    }

    @Override
    public int getCrankEventTime() {
        synchronized (mustLock) {
            return mustLock.crankRevsTicks;
        }
    }
    
    @Override
    public int getCrankRevolutions() {
        synchronized (mustLock) {
            return mustLock.crankRevs;
        }
    }
    
    // ======================================================================================
    // TorquePacket
    // ======================================================================================
    
    @Override
    public BikeTorque.TorqueSource getTorqueSource() {
        // This packet carries no field that names a torque source.
        return BikeTorque.TorqueSource.UNKNOWN;
    }

    @Override
    public int getAccumulatedTorque() {
        synchronized (mustLock) {
            return mustLock.accumulatedTorque;
        }
    }

    @Override
    public float getPedalPowerBalance() {
        synchronized (mustLock) {
            return mustLock.pedalPowerBalancePercent;
        }
    }

    @Override
    public int getInstantaneousPowerWatts() {
        return instantaneousPowerWatts;
    }

    @Override
    public boolean hasAccumulatedTorque() {
        synchronized (mustLock) {
            return mustLock.hasAccumulatedTorque;
        }
    }

    @Override
    public boolean hasPedalPowerBalance() {
        synchronized (mustLock) {
            return mustLock.hasPedalPowerBalance;
        }
    }

    /**
     * Reads the same flag as hasPedalPowerBalance.
     */
    @Override
    public boolean hasPedalPowerBalanceFlag() {
        synchronized (mustLock) {
            return mustLock.hasPedalPowerBalance;
        }
    }

    public PedalPowerPacket setAccumulatedTorque(int accumulatedTorque2048) {
        synchronized (mustLock) {
            mustLock.hasAccumulatedTorque = true;
            // Only the low 16 bits are stored: 70000 becomes 4464.
            mustLock.accumulatedTorque = accumulatedTorque2048 & 0xffff;
            return this;
        }
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CPMMW_Packet [instantaneousPowerWatts=").append(instantaneousPowerWatts);
        // Takes the lock so the holder's fields are printed as one consistent snapshot.
        synchronized (mustLock) {
            sb.append(", mMustLock=").append(mustLock);
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * All optional fields start absent and zero, because a new holder has false flags and zero
     * values.
     */
    public PedalPowerPacket(long timestamp, int instantaneousPowerWatts) {
        super(Packet.Type.CPMM_WahooPacket, timestamp);
        this.instantaneousPowerWatts = instantaneousPowerWatts;
    }
}

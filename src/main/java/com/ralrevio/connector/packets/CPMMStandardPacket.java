/*
 * Decodes a power-measurement byte array into a torque packet, or builds one from a timestamp and
 * a power value and fills its optional fields later through chainable with-methods. The bytes
 * start with a 16-bit flag word and a signed 16-bit power value. Each optional field the flags
 * announce then follows in a fixed order, so each flag decides where every later field begins.
 * Decoded and set values live in one nested holder whose monitor guards every getter and
 * with-method that touches it. Absent fields read as zero, false or null, and the has-methods tell
 * a caller whether a zero is real.
 */
package com.ralrevio.connector.packets;

import app.wahoo.codec.ByteUtils;
import com.ralrevio.connector.capabilities.BikeTorque.TorqueSource;

public class CPMMStandardPacket extends TorquePacket {

    /**
     * Mutable holder for all optional fields; each has-flag marks whether its values were decoded
     * or set, and the instance is also the lock object.
     */
    private static class CPMMStandardFields {
        boolean hasPedalPowerBalance;

        boolean pedalPowerBalanceReference;

        float pedalPowerBalance;

        boolean hasAccumulatedTorque;

        int accumulatedTorque;

        TorqueSource accumulatedTorqueSource;

        boolean hasWheelData;

        long wheelRevolutions;

        int wheelEventTime;

        boolean hasCrankData;

        int crankRevolutions;

        int crankEventTime;

        boolean hasExtremeForce;

        int maximumForce;

        int minimumForce;

        boolean hasExtremeTorque;

        double maximumTorque;

        double minimumTorque;

        boolean hasExtremeAngles;

        int minimumAngle;

        int maximumAngle;

        boolean hasTopDeadSpot;

        int topDeadSpotAngle;


        boolean hasBottomDeadSpot;

        int bottomDeadSpotAngle;

        boolean hasAccumulatedEnergy;

        int accumulatedEnergy;


    }

    /**
     * Final so the monitor used by every synchronized block never changes; the fields start at
     * Java defaults, which leaves every optional field absent in a packet from the timestamp
     * constructor.
     */
    private final CPMMStandardFields data = new CPMMStandardFields();

    /**
     * Signed watts, fixed at construction; the getter reads it without a lock because it never
     * changes.
     */
    private final int instantaneousPowerWatts;

    //===============================================================================


    public CPMMStandardPacket(byte[] bytes) {
        // The one-argument base constructor stamps the packet with the current wall-clock time, so
        // the time is taken at parse time.
        super(Type.CPMM_StandardPacket);

        // 0-1
        int pos = 0;
        // Java evaluates each pair of bytes[pos++] arguments left to right, so the first argument
        // gets the low byte and pos moves two further on; every later read depends on this running
        // offset. An array shorter than the flags announce makes a read throw
        // ArrayIndexOutOfBoundsException.
        int ptr = ByteUtils.toUnsignedShortLittleEndian(bytes[pos++], bytes[pos++]);

        // Each bit enables one field below; for example flags 0x0030 set only wheel and crank
        // data, so the packet is 2 + 2 + 6 + 4 = 14 bytes long.
        data.hasPedalPowerBalance = (ptr & 0x01) > 0;
        data.pedalPowerBalanceReference = (ptr & 0x02) > 0;
        data.hasAccumulatedTorque = (ptr & 0x04) > 0;
        // Bit 0x08 is not stored; it only chooses CRANK or WHEEL as the torque source, and only
        // when accumulated torque is present.
        boolean torqueSourceIsCrank = (ptr & 0x08) > 0;
        data.hasWheelData = (ptr & 0x10) > 0;
        data.hasCrankData = (ptr & 0x20) > 0;
        data.hasExtremeForce = (ptr & 0x40) > 0;
        data.hasExtremeTorque = (ptr & 0x80) > 0;
        data.hasExtremeAngles = (ptr & 0x100) > 0;
        data.hasTopDeadSpot = (ptr & 0x200) > 0;
        data.hasBottomDeadSpot = (ptr & 0x400) > 0;
        data.hasAccumulatedEnergy = (ptr & 0x800) > 0;

        // 2-3
        instantaneousPowerWatts = ByteUtils.toSignedShortLittleEndian(bytes[pos++], bytes[pos++]);

        // 4
        if (data.hasPedalPowerBalance) {
            // The unsigned byte counts half-percent steps: a raw 101 becomes 50.5.
            data.pedalPowerBalance = (ByteUtils.toUnsigned(bytes[pos++])) / 2.0f;
        } else {
            data.pedalPowerBalance = 0;
        }

        // Fields are read in flag-bit order; reading one out of turn would shift every field after
        // it.
        if (data.hasAccumulatedTorque) {
            data.accumulatedTorque = ByteUtils.toUnsignedShortLittleEndian(bytes[pos++], bytes[pos++]);
            data.accumulatedTorqueSource = (torqueSourceIsCrank) ? TorqueSource.CRANK : TorqueSource.WHEEL;
        } else {
            data.accumulatedTorque = 0;
            // Without torque data the source is null rather than a default, so check
            // hasAccumulatedTorque before using getTorqueSource.
            data.accumulatedTorqueSource = null;
        }

        if (data.hasWheelData) {
            // The revolution count is an unsigned 32-bit value, held in a long because values
            // above Integer.MAX_VALUE would turn negative in an int.
            data.wheelRevolutions = ByteUtils.toUnsignedInt32LittleEndian(bytes[pos++], bytes[pos++], bytes[pos++], bytes[pos++]);
            data.wheelEventTime = ByteUtils.toUnsignedShortLittleEndian(bytes[pos++], bytes[pos++]);
        } else {
            data.wheelRevolutions = 0;
            data.wheelEventTime = 0;
        }

        if (data.hasCrankData) {
            data.crankRevolutions = ByteUtils.toUnsignedShortLittleEndian(bytes[pos++], bytes[pos++]);
            data.crankEventTime = ByteUtils.toUnsignedShortLittleEndian(bytes[pos++], bytes[pos++]);
        } else {
            data.crankRevolutions = 0;
            data.crankEventTime = 0;
        }

        if (data.hasExtremeForce) {
            // Forces are signed 16-bit values, so the minimum can be negative; the maximum comes
            // first in the bytes.
            data.maximumForce = ByteUtils.toSignedShortLittleEndian(bytes[pos++], bytes[pos++]);
            data.minimumForce = ByteUtils.toSignedShortLittleEndian(bytes[pos++], bytes[pos++]);
        } else {
            data.maximumForce = 0;
            data.minimumForce = 0;
        }

        if (data.hasExtremeTorque) {
            double doubleMaximumTorque = ByteUtils.toSignedShortLittleEndian(bytes[pos++], bytes[pos++]);
            double doubleMinimumTorque = ByteUtils.toSignedShortLittleEndian(bytes[pos++], bytes[pos++]);

            // Torque is signed in 1/32 units: a raw 64 gives 2.0 and a raw -16 gives -0.5.
            data.maximumTorque = doubleMaximumTorque / 32;
            data.minimumTorque = doubleMinimumTorque / 32;
        } else {
            data.maximumTorque = 0;
            data.minimumTorque = 0;
        }

        if (data.hasExtremeAngles) {
            // Both angles share three bytes: minimum in the low 12 bits, maximum in the high 12 bits
            long twoAngles = ByteUtils.toUnsignedInt24LittleEndian(bytes[pos++], bytes[pos++], bytes[pos++]);
            // For the 24-bit value 0x5A0078 the mask gives a minimum of 120 and the shift gives a
            // maximum of 1440.
            data.minimumAngle = (int) (twoAngles & 0xFFF);
            data.maximumAngle = (int) (twoAngles >> 12);
        } else {
            data.minimumAngle = 0;
            data.maximumAngle = 0;
        }

        if (data.hasTopDeadSpot) {
            // Dead spot angles are unsigned 16-bit values, stored without scaling.
            data.topDeadSpotAngle = ByteUtils.toUnsignedShortLittleEndian(bytes[pos++], bytes[pos++]);
        } else {
            data.topDeadSpotAngle = 0;
        }

        if (data.hasBottomDeadSpot) {
            data.bottomDeadSpotAngle = ByteUtils.toUnsignedShortLittleEndian(bytes[pos++], bytes[pos++]);
        } else {
            data.bottomDeadSpotAngle = 0;
        }

        if (data.hasAccumulatedEnergy) {
            // Accumulated energy is the last field read; any bytes after it are ignored.
            data.accumulatedEnergy = ByteUtils.toUnsignedShortLittleEndian(bytes[pos++], bytes[pos++]);
        } else {
            data.accumulatedEnergy = 0;
        }
    }

    @Override
    public int getInstantaneousPowerWatts() {
        return instantaneousPowerWatts;
    }

    public int getBottomDeadSpotAngle() {
        // Each getter locks the holder on its own, so reading several fields in a row is not one
        // atomic snapshot if another thread calls a with-method in between.
        synchronized (data) {
            return data.bottomDeadSpotAngle;
        }
    }

    public int getTopDeadSpotAngle() {
        synchronized (data) {
            return data.topDeadSpotAngle;
        }
    }

    public int getMinimumAngle() {
        synchronized (data) {
            return data.minimumAngle;
        }
    }

    public int getMaximumAngle() {
        synchronized (data) {
            return data.maximumAngle;
        }
    }

    public int getMaximumForce() {
        synchronized (data) {
            return data.maximumForce;
        }
    }

    public int getMinimumForce() {
        synchronized (data) {
            return data.minimumForce;
        }
    }

    public double getMaximumTorque() {
        synchronized (data) {
            return data.maximumTorque;
        }
    }

    public double getMinimumTorque() {
        synchronized (data) {
            return data.minimumTorque;
        }
    }

    public boolean hasAccumulatedEnergy() {
        synchronized (data) {
            return data.hasAccumulatedEnergy;
        }
    }

    public boolean hasBottomDeadSpot() {
        synchronized (data) {
            return data.hasBottomDeadSpot;
        }
    }

    public boolean hasTopDeadSpot() {
        synchronized (data) {
            return data.hasTopDeadSpot;
        }
    }

    public boolean hasExtremeAngles() {
        synchronized (data) {
            return data.hasExtremeAngles;
        }
    }

    public boolean hasExtremeForce() {
        synchronized (data) {
            return data.hasExtremeForce;
        }
    }

    public boolean hasExtremeTorque() {
        synchronized (data) {
            return data.hasExtremeTorque;
        }
    }

    //===============================================================================


    public CPMMStandardPacket withAccumulatedTorque(int accumulatedTorque, TorqueSource accumulatedTorqueSource) {
        // Sets the presence flag together with the values under one lock and returns this so calls
        // chain. The value is masked to 16 bits to match the decoded range: 70000 becomes 4464.
        synchronized (data) {
            data.hasAccumulatedTorque = true;
            data.accumulatedTorque = accumulatedTorque & 0xFFFF;
            data.accumulatedTorqueSource = accumulatedTorqueSource;
            return this;
        }
    }

    /**
     * Stored as given, with no masking, so values wider than the decoded 16 bits are kept in full.
     */
    public CPMMStandardPacket withCrankData(int crankRevolutions, int crankEventTime) {
        synchronized (data) {
            data.hasCrankData = true;
            data.crankRevolutions = crankRevolutions;
            data.crankEventTime = crankEventTime;
            return this;
        }
    }

    /**
     * The balance is stored as given, not halved as the decoder does, so pass the final value such
     * as 50.5.
     */
    public CPMMStandardPacket withPedalPowerBalance(boolean pedalPowerBalanceReference, float pedalPowerBalance) {
        synchronized (data) {
            data.hasPedalPowerBalance = true;
            data.pedalPowerBalanceReference = pedalPowerBalanceReference;
            data.pedalPowerBalance = pedalPowerBalance;
            return this;
        }
    }

    public CPMMStandardPacket withWheelData(long wheelRevolutions, int wheelEventTime) {
        synchronized (data) {
            data.hasWheelData = true;
            data.wheelRevolutions = wheelRevolutions;
            data.wheelEventTime = wheelEventTime;
            return this;
        }
    }

    @Override
    public long getWheelRevolutions() {
        synchronized (data) {
            return data.wheelRevolutions;
        }
    }

    @Override
    public boolean hasWheelData() {
        synchronized (data) {
            return data.hasWheelData;
        }
    }

    @Override
    public int getWheelEventTime() {
        synchronized (data) {
            return data.wheelEventTime;
        }
    }

    @Override
    public boolean hasCrankData() {
        synchronized (data) {
            return data.hasCrankData;
        }
    }

    @Override
    public int getCrankEventTime() {
        synchronized (data) {
            return data.crankEventTime;
        }
    }

    @Override
    public int getCrankRevolutions() {
        synchronized (data) {
            return data.crankRevolutions;
        }
    }

    /**
     * Null whenever no torque data was decoded or set.
     */
    @Override
    public TorqueSource getTorqueSource() {
        synchronized (data) {
            return data.accumulatedTorqueSource;
        }
    }

    @Override
    public int getAccumulatedTorque() {
        synchronized (data) {
            return data.accumulatedTorque;
        }
    }

    @Override
    public float getPedalPowerBalance() {
        synchronized (data) {
            return data.pedalPowerBalance;
        }
    }

    @Override
    public boolean hasAccumulatedTorque() {
        synchronized (data) {
            return data.hasAccumulatedTorque;
        }
    }

    @Override
    public boolean hasPedalPowerBalance() {
        synchronized (data) {
            return data.hasPedalPowerBalance;
        }
    }

    @Override
    public boolean hasPedalPowerBalanceFlag() {
        synchronized (data) {
            return data.pedalPowerBalanceReference;
        }
    }

    public int getAccumulatedEnergy() {
        synchronized (data) {
            return data.accumulatedEnergy;
        }
    }

    //===============================================================================


    public CPMMStandardPacket(long timestampMillis, int instantaneousPowerWatts) {
        // Builds a packet at the given time in which every optional field stays absent until a
        // with-method sets it.
        super(Type.CPMM_StandardPacket, timestampMillis);
        this.instantaneousPowerWatts = instantaneousPowerWatts;
    }

        /**
         * Fixed values, the same for every instance and independent of any parsed bytes.
         */
        public int getMaxWheelRevolutions() {
        return 1024;
    }

    @Override
    public int getTicksPerSecond() {
        return 2048;
    }

    @Override
    public int getMaxGapMs() {
        return 32000;
    }

        public int getMaxEnergy() {
        return 64000;
    }

    //===============================================================================

    @Override
    public String toString() {
        // Shows only the power; the optional fields are left out.
        return "CPMMS_Packet [instantaniousPowerWatts=" + instantaneousPowerWatts + "]";
    }


}

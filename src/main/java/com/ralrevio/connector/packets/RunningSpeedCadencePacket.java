/*
 * Holds a running speed-and-cadence measurement, decoded from bytes, built from optional values,
 * or filled in by setters after construction with a timestamp. Each value has a present flag, and
 * a value whose flag is false stays zero. Speed, cadence and running state are always present
 * after a byte decode, while stride length and total distance depend on the flags. Elapsed time is
 * set only through its setter. Setters and getters synchronize on the packet, and setters return
 * it so calls can be chained.
 */
package com.ralrevio.connector.packets;

import app.wahoo.codec.ByteUtils;

public class RunningSpeedCadencePacket extends Packet {
	private boolean hasElapsedTime = false;
	private boolean hasInstantaneousCadence = false;
	private boolean hasInstantaneousSpeed = false;
    private boolean hasInstantaneousStrideLength = false;
    private boolean hasTotalDistance = false;
    private boolean hasRunningState = false;
    
    private long totalDistance;
    private long elapsedTime;
    private int instantaneousCadenceRpm;
    private double instantaneousSpeedMps;
    private double instantaneousStrideLengthMeters;
    private boolean isRunning;
    
	/**
	 * Layout: flags byte, 16-bit speed, 8-bit cadence, then stride length if bit 0 is set and a
	 * 32-bit distance if bit 1 is set, all little-endian.
	 */
	public RunningSpeedCadencePacket(byte[] bytes) {
        super(Packet.Type.RSCM_Packet);
        
        int offset = 0;
        
        int flags = ByteUtils.toUnsigned(bytes[offset++]);
        
        hasInstantaneousStrideLength = (flags & 0x1) > 0;
        hasTotalDistance = (flags & 0x2) > 0;

        isRunning = (flags & 0x4) > 0;
        // Bit 2 is read on every decode, so the running state always counts as present.
        hasRunningState = true;

        // Speed is sent in 1/256 m/s: raw 768 gives 3.0 m/s.
        instantaneousSpeedMps = ByteUtils.toUnsignedShortLittleEndian(bytes[offset++],bytes[offset++]) / 256.0;
        hasInstantaneousSpeed = true;

        instantaneousCadenceRpm = ByteUtils.toUnsigned(bytes[offset++]);
        hasInstantaneousCadence = true;
        
        if(hasInstantaneousStrideLength){
        	// Stride length is sent in centimetres: raw 120 gives 1.2 m.
        	instantaneousStrideLengthMeters  = ByteUtils.toUnsignedShortLittleEndian(bytes[offset++],bytes[offset++]) / 100.0;
        }

        if (hasTotalDistance) {
			// The raw count is stored unscaled; toString labels it in 1/10 m units.
			totalDistance = ByteUtils.toUnsignedInt32LittleEndian(bytes[offset++],
					bytes[offset++], bytes[offset++], bytes[offset++]);

		}
    }
	
	/**
	 * A null argument marks that value absent and leaves it at zero.
	 */
	public RunningSpeedCadencePacket(Integer cadence, Integer distance, Float speed, Float strideLength, Boolean running) {
		super(Packet.Type.RSCM_Packet);

        if (cadence != null) {
			hasInstantaneousCadence = true;
			this.instantaneousCadenceRpm = cadence;
		} else {
			hasInstantaneousCadence = false;
		}

        if (distance != null) {
			hasTotalDistance = true;
			// Scaled by 10 so the value is in the 1/10 m units toString reports: 25 becomes 250.
			this.totalDistance = distance * 10;
		} else {
			hasTotalDistance = false;
			this.totalDistance = 0;
		}

        if (speed != null) {
			hasInstantaneousSpeed = true;
			this.instantaneousSpeedMps = speed;
		} else {
			hasInstantaneousSpeed = false;
			this.instantaneousSpeedMps = 0;
		}

        if (strideLength != null) {
			hasInstantaneousStrideLength = true;
			this.instantaneousStrideLengthMeters = strideLength;
		} else {
			hasInstantaneousStrideLength = false;
			this.instantaneousStrideLengthMeters = 0;
		}

        if (running != null) {
			hasRunningState = true;
			this.isRunning = running;
		} else {
			hasRunningState = false;
			this.isRunning = false;
		}
	}

	/**
	 * Every flag starts false, so the setters have to supply each value that should count as
	 * present.
	 */
	public RunningSpeedCadencePacket(long timestamp) {
        super(Packet.Type.RSCM_Packet, timestamp);
    }
    
    public synchronized RunningSpeedCadencePacket setTotalDistance(long distance){
    	// Keeps the low 32 bits as an unsigned value: -1 becomes 4294967295.
    	totalDistance = (distance & 0xFFFFFFFFL);
    	hasTotalDistance = true;
    	return this;
    }
    
    public synchronized RunningSpeedCadencePacket setElapsedTime(long time) {
    	// Masked to an unsigned 32-bit range, in the same way as total distance.
    	elapsedTime = time & 0xFFFFFFFFL;
    	hasElapsedTime = true;
        return this;
    }
    
    public synchronized RunningSpeedCadencePacket setInstantaneousCadence(int cadence_RPM) {
        this.instantaneousCadenceRpm = cadence_RPM;
        this.hasInstantaneousCadence = true;
        return this;
    }
    
    public synchronized RunningSpeedCadencePacket setInstantaneousSpeed(double speed_MPS) {
        this.instantaneousSpeedMps = speed_MPS;
        this.hasInstantaneousSpeed = true;
        return this;
    }
    
    public synchronized boolean hasTotalDistance() {
        return hasTotalDistance;
    }
    
    /**
     * Returns 0 unless setElapsedTime has run, because no decode path sets this value.
     */
    public synchronized long getElapsedTime() {
        return elapsedTime;
    }
    
    public synchronized int getInstantaneousCadence() {
        return instantaneousCadenceRpm;
    }
    
    public synchronized double getInstantaneousSpeed() {
        return instantaneousSpeedMps;
    }
    
    public synchronized double getInstantaneousStrideLength() {
        return instantaneousStrideLengthMeters;
    }
    
    public synchronized long getTotalDistance() {
        return totalDistance;
    }
    
    public synchronized boolean hasElapsedTime() {
        return hasElapsedTime;
    }
    
    public synchronized boolean hasInstantaneousCadence() {
        return hasInstantaneousCadence;
    }
    
    public synchronized boolean hasInstantaneousSpeed() {
        return hasInstantaneousSpeed;
    }

    public synchronized boolean hasInstantaneousStrideLength() {
        return hasInstantaneousStrideLength;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("RSCM_Packet [hasInstantaneousStrideLength=").append(hasInstantaneousStrideLength);
        sb.append(", hasTotalDistance=").append(hasTotalDistance);
        sb.append(", instantaneousCadenceRpm=").append(instantaneousCadenceRpm);
        sb.append(", instantaneousSpeedMps=").append(instantaneousSpeedMps);
        sb.append(", instantaneousStrideLengthMeters=").append(instantaneousStrideLengthMeters);
        sb.append(", isRunning=").append(isRunning);
        sb.append(", totalDistance_1_10m=").append(totalDistance);
        sb.append("]");
        return sb.toString();
    }
}

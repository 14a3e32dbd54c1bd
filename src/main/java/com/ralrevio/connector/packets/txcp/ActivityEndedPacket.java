/*
 * Decodes the event sent when recording ends: a start time, the reason the activity closed and its
 * save state, read in that order from the decoder after the event code.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.connector.capabilities.ActivityDownload.ActivityCloseReason;
import com.ralrevio.connector.capabilities.ActivityDownload.ActivitySaveState;
import com.ralrevio.connector.packets.Packet;

import app.units.Timestamp;
import app.wahoo.codec.ByteDecoder;

/**
 * This event notifies the app when device activity recording has ended.
 */
public class ActivityEndedPacket extends TXCPE_Packet {
	
	private final Timestamp startTime;
	private final ActivityCloseReason activityCloseReason;
	private final ActivitySaveState activitySaveState;

	/**
	 * Reads 6 bytes in a fixed order: a 4-byte unsigned start time in seconds, one close-reason
	 * byte, then one save-state byte.
	 */
	public ActivityEndedPacket(ByteDecoder bd) {
		super(Packet.Type.TXCPE_ActivityEndedPacket);
		
		startTime = Timestamp.fromSeconds(bd.readUnsignedInt32());
		activityCloseReason = ActivityCloseReason.fromCode(bd.readUnsignedByte());
		activitySaveState = ActivitySaveState.fromCode(bd.readUnsignedByte());
	}

	public ActivityCloseReason getActivityCloseReason() {
		return activityCloseReason;
	}

	@Override
	public String toString() {
		return "TXCPE_ActivityEndedPacket [startTime=" + startTime
				+ ", activityCloseReason=" + activityCloseReason
				+ ", activitySaveState=" + activitySaveState + "]";
	}

	public ActivitySaveState getActivitySaveState() {
		return activitySaveState;
	}

	public Timestamp getStartTime() {
		return startTime;
	}
	
	
}

/*
 * Decodes a recorded-activity summary in one of three layouts from a ByteDecoder. The two
 * factories map a format byte to a SummaryKind: session summaries accept only format 0,
 * current-session summaries accept 0 or 1, and any other format throws AssertionError. The private
 * constructor always reads a 10-byte common prefix; two of the kinds then read 4 more bytes for
 * heart rate and motion count. The start time also serves as the ValueSource timestamp.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.connector.capabilities.ActivityType;

import app.units.Duration;
import app.units.RatePerSecond;
import app.units.Timestamp;
import app.wahoo.codec.ByteDecoder;
import app.wahoo.listeners.ValueSource;

/**
 * Report some information about recorded activities (start time, duration, activity type,...).
 */
public class TXCP_Summary implements ValueSource {
    
    /**
     * Selects which fields the constructor reads; CURRENT_SESSION_0 is the only kind without the
     * heart-rate and motion-count tail.
     */
    private static enum SummaryKind {
        SESSION_SUMMARY_0,
        CURRENT_SESSION_0,
        CURRENT_SESSION_1,
    }
    
    public static TXCP_Summary createSessionSummary(int format, ByteDecoder bd) {
    	switch (format) {
    		case 0:
    			return new TXCP_Summary(SummaryKind.SESSION_SUMMARY_0, bd);
    		default:
    			throw new AssertionError("Unexpected session summary format " + format);
    	}
    }

  	public static TXCP_Summary createCurrentSummary(int format, ByteDecoder bd) {
    	switch (format) {
    		case 0:
    			return new TXCP_Summary(SummaryKind.CURRENT_SESSION_0, bd);
    		case 1:
    			return new TXCP_Summary(SummaryKind.CURRENT_SESSION_1, bd);
    		default:
    			throw new AssertionError("Unexpected session summary format " + format);
    	}
    }

    private final Timestamp startTime;
    
    private final Duration duration;
    
    private final ActivityType activityType;
    
    private final RatePerSecond avgHeartrate;
    
    private final int motionCount;
    
    /**
     * Common prefix: a 4-byte start time in seconds, a 3-byte duration in seconds, 2 reserved
     * bytes and 1 activity-type byte, 10 bytes in all.
     */
    private TXCP_Summary(SummaryKind kind, ByteDecoder bd) {
		startTime = Timestamp.fromSeconds(bd.readUnsignedInt32());
		duration = Duration.fromSeconds(bd.readInt24());
		// The value is discarded, but the two bytes must still be consumed so that the activity
		// type is read from the correct position.
		bd.readUnsignedShort(); // reserved
		activityType = ActivityType.fromCode(bd.readUnsignedByte());
    	switch (kind) {
    		case CURRENT_SESSION_0:
        		// This layout carries neither field, so null and -1 mark them as absent.
        		avgHeartrate = null;
    			motionCount = -1;
    			break;
    		case CURRENT_SESSION_1:
    		case SESSION_SUMMARY_0:
        		// The heart rate is sent in beats per minute as one unsigned byte (0 to 255) and
        		// converted with fromPerMinute; a 3-byte motion count follows, which makes these
        		// layouts 14 bytes long.
        		avgHeartrate = RatePerSecond.fromPerMinute(bd.readUnsignedByte());
        		motionCount = bd.readInt24();
    			break;
    		default:
    			throw new AssertionError("Unexpected enum constant " + kind);
    	}
    }
    
    /**
     * ValueSource timestamp is the activity's start time, not the time the summary was received.
     */
    @Override
    public Timestamp getTimestamp() {
        return startTime;
    }

	@Override
	public String toString() {
        return "TXCP_Summary [activityType=" + activityType + ", startTime=" + startTime + ", duration=" + duration + ", avgHeartrate=" + avgHeartrate + ", motionCount=" + motionCount + "]";
	}
}

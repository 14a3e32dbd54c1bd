/*
 * Decodes a recorded activity byte array into a summary and a list of time-stamped heart rate and
 * cadence samples. decode reads the buffer in order: a summary header checked by CRC-16, then a
 * data header with the scheme and interval, then a run of checksummed blocks of 3-byte samples,
 * then a footer giving how many samples to drop from the end. A failed summary parse, CRC, scheme
 * or layout check returns null, while a block with a bad checksum is only skipped. The resulting
 * sample list is read-only.
 */
package com.ralrevio.connector.packets.txcp;

import app.wahoo.codec.ByteDecoder;
import app.wahoo.codec.ByteUtils;
import app.wahoo.listeners.ActivityRecord;
import app.wahoo.listeners.ValueSource;
import logging.Logger2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** 
 * Parser for TXCP Activity Data
 */
public class ActivityData implements ActivityRecord {
	
	private static final Logger2 log = new Logger2("TXCP_Activity");
	
	public static ActivityData decode(ValueSource session, byte[] activityData) {
			
		ByteDecoder br = new ByteDecoder(activityData);
		
		int beginBodyOffset = br.getPosition();						
		
		// 
		// SUMMARY HEADER
		//
		int summaryFormat = br.readUnsignedByte();
		log.debug("decode summaryFormat", summaryFormat);

		TXCP_Summary summary;
		try {
			summary = TXCP_Summary.createSessionSummary(summaryFormat, br);
			log.debug("decode summary", summary);
		} catch (Exception e) {
			log.warn("decode failed to parse TXCP_Summary");
			e.printStackTrace();
			return null;
		}
		// The header length is measured from the decoder's start position, so it counts exactly
		// the bytes the summary parser consumed.
		int summaryHeaderLen = br.getPosition() - beginBodyOffset;
		log.verbose("decode summaryHeaderLen", summaryHeaderLen);
		
		int summaryCrc = br.readUnsignedShort();
		// The CRC input runs from index 0 up to the two CRC bytes just read, and does not include
		// them.
		byte[] summaryHeaderData = br.copyRange(0, summaryHeaderLen);
		
		log.verbose("decode summaryHeaderData", Arrays.toString(summaryHeaderData));
		int summaryCalc = ByteUtils.crc16(summaryHeaderData) & 0xFFFF;
		
		if (summaryCrc != summaryCalc) {
			log.warn("decode summaryHeaderData CRC failed rcvd=", summaryCrc, "calc=", summaryCalc); 
			return null;
		}
			
		// 
		// DATA HEADER
		//
		int recordingScheme = br.readUnsignedByte();
		log.verbose("decode recordingScheme", recordingScheme);

		// only scheme 0 (flags, heart rate, cadence per datum) is supported
		if (recordingScheme != 0) {
			log.warn("decode unexpected recordingScheme", recordingScheme); 
			return null; 
		}

		int recordingIntervalSec = br.readUnsignedByte();
		log.verbose("decode recordingIntervalSec", recordingIntervalSec);
		
		// Sample times start at the summary's timestamp, and this counter advances by the interval
		// for each sample across all blocks.
		long startTimeSec = (long) summary.getTimestamp().getSeconds();
		log.verbose("decode startTimeSec", startTimeSec);
		
		List<Datum> datums = new ArrayList<Datum>();
		
		// 
		// DATA BLOCKS
		//
		while (br.remaining() > 3) {
			// Samples are gathered here first, so a block whose checksum fails can be dropped
			// whole without touching the kept list.
			List<Datum> datumsBlock = new ArrayList<Datum>();
		
			long datumsUnpacked = 0;	
			
			int blockDataOffsetBegin = br.getPosition();	
			
			for (;;) {
				// A block is up to 50 three-byte samples followed by one checksum byte, and the
				// last three bytes of the buffer are the footer. Example: a final block of two
				// samples leaves 10 bytes, so this gives 7, then 4, then 1, and at 1 the checksum
				// byte is next.
				int remaining = br.remaining() - 3; // 2 bytes discard count + 1 checksum byte

				// Reaching this means the sample reads have run into the footer bytes, so the
				// whole decode is abandoned.
				if (remaining < 1) {
					log.warn("decode zero or negative bytesLeftBeforeDataFooter"); 
					return null;
				}
							
				if (remaining == 1) {
					log.verbose("decode 1 bytesLeftBeforeDataFooter get outta here");
					break; // there's just one lone checksum byte left - get outta here
				}
							
				if (recordingScheme == 0) { 

					int flags = br.readUnsignedByte();					
					int heartRate = br.readUnsignedByte();					
					int cadenceRpm = br.readUnsignedByte();

					// Bit 0 of the flags byte sets the double-tap marker, and seconds become
					// milliseconds. Example: a start of 1000 s with a 2 s interval gives 1000000,
					// 1002000 and 1004000 ms.
					Datum datum = new Datum(startTimeSec * 1000L, heartRate, cadenceRpm, (flags & 1) > 0);
					// Time advances before the block checksum is checked, so a rejected block
					// still uses up its time slots and later samples keep their place in time.
					startTimeSec += recordingIntervalSec;					
					datumsBlock.add(datum);
					
					datumsUnpacked += 1;

					// a block holds at most 50 datums
					if (datumsUnpacked >= 50) {
						log.debug("decode datumsUnpacked", datumsUnpacked, "block done");
						break;
					}

				} else {
					log.warn("decode recordingScheme is not supported"); 
					return null;
				}
										
			}
			
			int blockDataOffsetEnd = br.getPosition();
			
			// recalculate checksum, seeded with 101
			int blockChecksumCalc = 101;			
			for (int i=blockDataOffsetBegin; i < blockDataOffsetEnd; i++) {				
				int unsigned = br.getData()[i] & 0xFF;
				blockChecksumCalc += unsigned;
			}
			blockChecksumCalc &= 0xFF;
			
			// Reading the checksum byte moves the decoder on to the next block or to the footer.
			int blockChecksumRcvd = br.readUnsignedByte();

			// A mismatch drops only this block, and decoding continues with the next one.
			if (blockChecksumCalc != blockChecksumRcvd) {
				log.warn("decode block checksum failed rcvd=", blockChecksumRcvd, "calc", blockChecksumCalc); 
				// Ignore data block
				
			} else {
				datums.addAll(datumsBlock);

			}
			
		}

			
		// 
		// DATA FOOTER
		//

		int discardDatums = br.readUnsignedShort();
		int discardChecksumRcvd = br.readUnsignedByte();
		
		// The checksum adds the count's low and high bytes to 101. Example: a count of 258 (bytes
		// 2 and 1) gives 101+258+1 = 360, which masks to 104.
		int discardChecksumCalc = (101 + (discardDatums + (discardDatums >> 8))) & 0xFF; 
		
		if (discardChecksumCalc != discardChecksumRcvd) {
			log.warn("decode discardCount checksum failed rcvd=", discardChecksumRcvd, "calc=", discardChecksumCalc); 
			// A count with a bad checksum is treated as zero, so no samples are removed.
			discardDatums = 0;
		}
		
		log.debug("decode discardCount", discardDatums);
		
		// Samples are trimmed only when more of them remain than the count, so a count equal to or
		// above the list size leaves the list unchanged. Example: 120 samples with a count of 20
		// keep the first 100.
		if (discardDatums > 0 && datums.size() > discardDatums) {
			datums = new ArrayList<>(datums.subList(0, datums.size() - discardDatums));			
			log.info("decode discarding", discardDatums, "datums from end of session"); 
		}
		
		return new ActivityData(summary, datums);
	}
	
	private final ValueSource summary;
	
	private final List<Object> datums; 
	
	/**
	 * The list is wrapped read-only, so it cannot be changed through this object.
	 */
	private ActivityData(ValueSource summary, List<Datum> datums) {
		this.summary = summary;
		this.datums = Collections.unmodifiableList(datums);
	}

	/**
	 * A single sample: time in milliseconds, heart rate, cadence, and whether bit 0 of the flags
	 * byte was set.
	 */
	public static class Datum {

		private final long timeMs;
		
		private final int heartrateBpm;
		
		private final int cadenceRpm;
		
		private final boolean hasDoubleTap;

		public Datum(long timeMs, int heartrateBpm, int cadenceRpm, boolean hasDoubleTap) {
			this.timeMs = timeMs;
			this.heartrateBpm = heartrateBpm;
			this.cadenceRpm = cadenceRpm;
			this.hasDoubleTap = hasDoubleTap;
		}

		@Override
		public String toString() {
			return "Datum [timeMs=" + timeMs + ", heartrateBpm=" + heartrateBpm + ", cadenceRpm=" + cadenceRpm
					+ ", hasDoubleTap=" + hasDoubleTap + "]";
		}
		
	}
	
	@Override
	public String toString() {
		// Prints only the summary timestamp and the sample count, not the samples themselves.
		return "TXCP_Activity [summary=" + summary.getTimestamp() + ", datums=" + datums.size() + "]";
	}
	
}

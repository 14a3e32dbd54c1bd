package com.ralrevio.connector.util;

import logging.Logger2;

/**
 * Extrapolates an accurate time from periodic sparse updates of a rolling 16 bit field.
 */
public class RolloverTimestamp {

	private final Logger2 log;

	private final int maxGapMs;
	
	private final int ticksPerSecond;

	private long accumulatedTicks = 0; // ticks accumulated since the last base time
	
	private long baseTimeMs = 0;		// set to the system time at the last (re)initialisation
	
	private long currentDeviceTimeMs = 0; // the most recent extrapolated device time
	
	private int lastValue = 0;
			
	private long lastUpdateMs = 0; 		// the system time of the last update
	
	private long firstDeviceTimeMs; // the system time of the first update (to allow calculation of elapsed ms)
	private long overflowCount = 0;
	private boolean firstTime = true;

	private long deltaMs; // the time between the current and last device timestamp
	
	/**
	 * maxGapMs is the largest system-time gap between updates before the count restarts;
	 * ticksPerSecond converts counter ticks to milliseconds.
	 */
	public RolloverTimestamp(int maxGapMs, int ticksPerSecond, String debugName) {
		this.maxGapMs = maxGapMs;
		this.ticksPerSecond = ticksPerSecond;
		log = new Logger2("WFTimestamp3 " + debugName);
	}

	/**
	 * Updates the timestamp
	 * @param value the new 16 bit counter value
	 * @param systemTimeMs when the value was read
	 * @return true if value differs from the last value
	 */
	public boolean updateTimestamp(int value, long systemTimeMs) {
		log.i("updateTimestamp", value, systemTimeMs);

		// On the first call lastUpdateMs is still 0, so this gap is the whole system time.
		long system_time_since_last_update = systemTimeMs - lastUpdateMs;

		// firstDeviceTimeMs stays 0 until the first update, so this marks a fresh instance.
		boolean firstTimeThrough = (firstDeviceTimeMs == 0);
		boolean tooLongSinceLastValue = system_time_since_last_update > maxGapMs;
		
		if (firstTimeThrough || tooLongSinceLastValue) {
			log.i("updateTimestamp rollover detected firstTimeThrough=", firstTimeThrough,
					"tooLongSinceLastValue=", tooLongSinceLastValue);

			// INITIALISE OR REINITIALISE ALL FOR FIRST TIME THROUGH (or after too long a gap)
			baseTimeMs = systemTimeMs;
			currentDeviceTimeMs = systemTimeMs;
			// Note lastUpdateMs is set at the END of this routine
			accumulatedTicks = 0;
			// The value passed in becomes lastValue below, so the next update counts ticks from
			// it.
			lastValue = 0;
			firstTime = true;
			
			// Counts every (re)initialisation, including the first.
			overflowCount++;
			if (firstTimeThrough) {
				// This is the first recorded timestamp
				firstDeviceTimeMs = systemTimeMs;
			}
		} else { 
			// CONTINUATION OF PREVIOUS UPDATE, i.e. NO RESET DETECTED
			int rolloverCount;
			
			// Masking gives the forward distance across a wrap: lastValue 65530 and value 4 give
			// 10 ticks.
			rolloverCount = (value - lastValue) & 0xffff; // only works for forward rollover
			
			accumulatedTicks+= rolloverCount;
			
			// Ticks always count from baseTimeMs, so rounding does not build up: 1536 ticks at
			// 1024 per second give 1500 ms.
			long delta = Math.round(accumulatedTicks * 1000D / ticksPerSecond);
			long newDeviceTimeMs = baseTimeMs + delta;
			// Only set here, so after a reinitialisation it keeps its previous value.
			deltaMs = newDeviceTimeMs - currentDeviceTimeMs;
		 	currentDeviceTimeMs = newDeviceTimeMs;
			
			firstTime = false;
		}

		// After a reinitialisation lastValue is 0 here, so this is true for any nonzero value.
		boolean changed = value != lastValue;
		lastUpdateMs = systemTimeMs;
		lastValue = value;
		
		log.i("updateTimestamp changed=", changed, "sys-dev-delta-ms=", systemTimeMs - currentDeviceTimeMs);
		return changed;
	}

	public long getCurrentDeviceTimeMs() {
		return currentDeviceTimeMs;
	}
	
	public long getElapsedMs() {
		return currentDeviceTimeMs - firstDeviceTimeMs;
	}

	public long getDeltaMs() {
		return deltaMs;
	}
	
	public int getLastValue() {
		return lastValue;
	}
	
	
	public boolean update(int value, long systemTimeMs) { return updateTimestamp(value, systemTimeMs); }

	@Override
	public String toString() {
		return "WFTimestamp3 [currentDeviceTimeMs=" + currentDeviceTimeMs + ", overflowCount=" + overflowCount + "]";
	}
	
}

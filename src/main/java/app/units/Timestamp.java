/*
 * Immutable point in time held as Unix milliseconds. Instances are ordered with Long.compare and
 * are equal when their millis match. Helpers format the time with SimpleDateFormat and measure its
 * age against the system clock.
 */
package app.units;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 
 * Unix time, in millis. 
 */
public class Timestamp implements Comparable<Timestamp> {

	public static Timestamp fromMillis(long millis) {
		return new Timestamp(millis);
	}
	
	public static Timestamp fromSeconds(long seconds) {
		// 1000 * seconds is long arithmetic, so 90 s gives 90000 ms.
		return new Timestamp(1000 * seconds);
	}

	public static Timestamp now() { return new Timestamp(System.currentTimeMillis()); }
	
	/**
	 * Builds a new SimpleDateFormat on each call, using US month and day names and the JVM default
	 * time zone.
	 */
	public String format(String format) { return new SimpleDateFormat(format, Locale.US).format(new Date(millis)); }
	
	private final long millis;
		
	public long getMillis() {
		return millis;
	}

	public double getSeconds() {
		return ((double) millis) / 1000.0;
	}
	
	private Timestamp(long millis) {
		this.millis = millis;
	}

	@Override
	public String toString() {
		// Adds the raw millis after the formatted time, so the exact value shows even though the
		// pattern drops milliseconds.
		return format("yyyy/MM/dd HH:mm:ss") + " (" + millis + ")";
	}

	@Override
	public int compareTo(Timestamp rhs) {
		// Long.compare avoids the overflow that subtracting two longs could cause.
		return Long.compare(millis, rhs.millis);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Timestamp other = (Timestamp) obj;
		return (millis == other.millis);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (millis ^ (millis >>> 32));
		return result;
	}

	public long elapsedMillis() {
		// Positive for past timestamps and negative for future ones.
		return System.currentTimeMillis() - millis;
	}

	
}

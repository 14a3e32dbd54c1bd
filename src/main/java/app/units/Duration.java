/*
 * Immutable, non-negative span of milliseconds. Each factory converts its input to millis and the
 * long cast truncates it. The constructor drops the sign and computes the readable text once with
 * formatDuration, and toString returns that text.
 */
package app.units;

public class Duration {

	public static final Duration ONE_DAY = fromDays(1);
	public static final Duration ONE_HOUR = fromHours(1);
	public static final Duration ONE_MINUTE = fromMinutes(1);
	public static final Duration ONE_SECOND = fromSeconds(1);
	
	public static final Duration ZERO = fromMillis(0);
	
	public static Duration fromDays(double days) {
		// 24*60*60*1000 is 86400000, within int range, before it is multiplied as a double.
		return new Duration((long) (days * (24 * 60 * 60 * 1000)));
	}
	public static Duration fromHours(double hours) {
		return new Duration((long) (hours * (60 * 60 * 1000)));
	}
	public static Duration fromMinutes(double minutes) {
		return new Duration((long) (minutes * (60 * 1000)));
	}
	/**
	 * The long cast cuts fractions below a millisecond, so 1.0009 s gives 1000 ms.
	 */
	public static Duration fromSeconds(double seconds) { return new Duration((long) (seconds * 1000)); }
	public static Duration fromMillis(long millis) {
		return new Duration(millis);
	}
	public static Duration between(Timestamp begin, Timestamp end) {
		// Argument order does not matter: between(b, a) equals between(a, b).
		return Duration.fromMillis(Math.abs(begin.getMillis() - end.getMillis()));
	}
	
	public static String formatDuration(long ms) {
		ms = Math.abs(ms); //whatever happened, this is always a non-negative duration
		StringBuilder result = new StringBuilder();

		// Removes hours, minutes and seconds in turn. For example, 3723004 gives "1h 2m 3s 4ms",
		// and 3600000 gives just "1h" because zero units are skipped.
		if (ms >= 60*60*1000) {
			result.append(ms/(60*60*1000));
			ms = ms % (60*60*1000);
			result.append("h ");
		}
		if (ms >= 60*1000) {
			result.append(ms/(60*1000));
			ms = ms % (60*1000);
			result.append("m ");
		}
		if (ms >= 1000) {
			result.append(ms/(1000));
			ms = ms % (1000);
			result.append("s ");
		}
		// Millis are printed only when nonzero or when nothing else was printed, so 0 gives "0ms".
		if (ms > 0 || (result.length() == 0)) {
			result.append(ms);
			result.append("ms ");
		}
		// trim removes the trailing space after the last unit.
		return result.toString().trim();
	}
	
	
	private final long millis;
	private final String text;
	
	private Duration(long millis) {
		this.millis = Math.abs(millis);
		// The text is fixed here, so toString does no formatting work later.
		this.text = formatDuration(this.millis);
	}

	
	public long getMillis() {
		return millis;
	}

	
	@Override
	public String toString() {
		return text;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Duration other = (Duration) obj;
		return (millis == other.millis);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (millis ^ (millis >>> 32));
		return result;
	}
	
	
}

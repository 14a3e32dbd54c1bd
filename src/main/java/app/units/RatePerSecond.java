/*
 * Immutable rate stored per second. fromPerMinute divides by 60 on the way in, and getValue
 * multiplies by 60 on the way out, so getValue returns the per-minute figure, not the stored one.
 */
package app.units;

import java.text.DecimalFormat;

public class RatePerSecond {

	
	public static final RatePerSecond ZERO = new RatePerSecond(0);
	
	public static RatePerSecond fromPerMinute(double value) {
		// 120 per minute is stored as 2.0 per second.
		return new RatePerSecond(value / 60.0);
	}
	
	private static final DecimalFormat format = new DecimalFormat("#.00");

	private final double perSecond;
	
	private RatePerSecond(double value) {
		this.perSecond = value;
	}

	
	public double getValue() {
		return 60.0 * perSecond;
	}
	
	@Override
	public String toString() {
		// fromPerMinute(90) prints as 1.50/sec, 90.00/min.
		return format.format(perSecond) + "/sec, " + format.format(getValue()) + "/min";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(perSecond);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RatePerSecond other = (RatePerSecond) obj;
		if (Double.doubleToLongBits(perSecond) != Double.doubleToLongBits(other.perSecond))
			return false;
		return true;
	}
	
	
}

/*
 * Immutable speed stored in meters per second. getValue returns m/s and getKph converts it with
 * static helpers that can also be used on their own. Equality uses the exact bits of the double.
 */
package app.units;

import java.text.DecimalFormat;

public class Speed {

	public static final Speed ZERO = fromMps(0);
	
	private static final DecimalFormat format = new DecimalFormat("#.00");

	public static Speed fromMps(double metersPerSecond) {
		return new Speed(metersPerSecond);
	}
	
	public static double kphFromMps(double metersPerSecond) {
		// 1 m/s is 3.6 km/h, since there are 3600 s per hour and 1000 m per km; 10 m/s gives 36
		// kph.
		return metersPerSecond * 3.6;
	}
	
	public static double mpsFromKph(double kph) {
		return kph / 3.6;
	}
	
	private final double mps;
	
	private Speed(double metersPerSecond) {
		this.mps = metersPerSecond;
	}

	public double getKph() {
		return kphFromMps(mps);
	}
	
	public double getValue() {
		return mps;
	}
	
	@Override
	public String toString() {
		// The text is always in mps, so 10 prints as 10.00 mps, not in kph.
		return format.format(mps) + " mps";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(mps);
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
		Speed other = (Speed) obj;
		// Uses the same bits that hashCode hashes; -0.0 and 0.0 are unequal.
		if (Double.doubleToLongBits(mps) != Double.doubleToLongBits(other.mps))
			return false;
		return true;
	}
}

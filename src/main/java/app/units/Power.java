/*
 * Immutable power in watts, created through fromWatts and read back through getValue. It prints to
 * two decimals and is compared by the exact bits of its double.
 */
package app.units;

import java.text.DecimalFormat;

public class Power {

	private static final DecimalFormat format = new DecimalFormat("#.00");
	
	public static Power fromWatts(double watts) {
		return new Power(watts);
	}
	private final double watts;
	private Power(double watts) {
		this.watts = watts;
	}
	
	public double getValue() {
		return watts;
	}
	
	@Override
	public String toString() {
		// 250 prints as 250.00 watts.
		return format.format(watts) + " watts";
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(watts);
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
		Power other = (Power) obj;
		// Uses the same bits that hashCode hashes; NaN equals NaN, but -0.0 does not equal 0.0.
		if (Double.doubleToLongBits(watts) != Double.doubleToLongBits(other.watts))
			return false;
		return true;
	}
	
	
}

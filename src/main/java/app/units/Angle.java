/*
 * Immutable angle in degrees, created through fromDegrees, printed to two decimals, and compared
 * by the exact bits of its double.
 */
package app.units;

import java.text.DecimalFormat;

/**
 * Angle, in degrees.
 */
public class Angle {

	public static final Angle ZERO = Angle.fromDegrees(0);
	
	private static final DecimalFormat format = new DecimalFormat("#.00");

	public static Angle fromDegrees(double degrees) {
		return new Angle(degrees);
	}
	
	private final double degrees;
	private Angle(double degrees) {
		this.degrees = degrees;
	}

	@Override
	public String toString() {
		// 12.5 prints as 12.50 deg. "#.00" drops the leading zero, so 0.5 prints as .50 deg.
		return format.format(degrees) + " deg";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(degrees);
		// Folds the 64-bit pattern into 32 bits, so angles that are equal hash equally.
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
		Angle other = (Angle) obj;
		// Comparing bits makes NaN equal to itself but 0.0 unequal to -0.0.
		if (Double.doubleToLongBits(degrees) != Double.doubleToLongBits(other.degrees))
			return false;
		return true;
	}
	
	
}

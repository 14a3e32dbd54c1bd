/*
 * Immutable force in newtons, created through fromNewtons, printed to two decimals, and compared
 * by the exact bits of its double.
 */
package app.units;

import java.text.DecimalFormat;

public class Force {

	private static final DecimalFormat format = new DecimalFormat("#.00");
	
	public static Force fromNewtons(double newtons) {
		return new Force(newtons);
	}
	
	private final double newtons;
	
	private Force(double newtons) {
		this.newtons = newtons;
	}
	
	@Override
	public String toString() {
		// 9.81 prints as 9.81 N, and 0.25 as .25 N.
		return format.format(newtons) + " N";
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(newtons);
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
		Force other = (Force) obj;
		// Uses the same bits that hashCode hashes; NaN equals NaN, but -0.0 does not equal 0.0.
		if (Double.doubleToLongBits(newtons) != Double.doubleToLongBits(other.newtons))
			return false;
		return true;
	}
}

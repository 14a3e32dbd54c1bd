/*
 * Immutable energy in joules. It is made from kilojoules or through the package-private
 * constructor, read through the public final joules field, and compared by exact double bits.
 */
package app.units;

import java.text.DecimalFormat;

public class Energy {

	private static final DecimalFormat format = new DecimalFormat("#.00");
	
	Energy(double joules) {
		this.joules = joules;
	}

	
	public static Energy fromKilojoules(double kJ) {
		// 1.5 kJ becomes 1500 joules.
		return new Energy(1000.0 * kJ);
	}
	
	public final double joules;
	
	@Override
	public String toString() {
		// 1500 prints as 1500.00 joules.
		return format.format(joules) + " joules";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(joules);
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
		Energy other = (Energy) obj;
		// Uses the same bits that hashCode hashes; -0.0 and 0.0 are unequal.
		if (Double.doubleToLongBits(joules) != Double.doubleToLongBits(other.joules))
			return false;
		return true;
	}
}

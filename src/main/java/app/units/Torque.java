/*
 * Immutable torque in newton-meters, created through fromNewtonMeters, printed to two decimals,
 * and compared by the exact bits of its double.
 */
package app.units;

import java.text.DecimalFormat;

public class Torque {

	private static final DecimalFormat format = new DecimalFormat("#.00");
	
	public static Torque fromNewtonMeters(double newtonMeters) {
		return new Torque(newtonMeters);
	}
	
	private final double newtonMeters;
	
	private Torque(double newtonMeters) {
		this.newtonMeters = newtonMeters;
	}
	
	@Override
	public String toString() {
		// 40 prints as 40.00 Nm, and 0.5 as .50 Nm.
		return format.format(newtonMeters) + " Nm";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(newtonMeters);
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
		Torque other = (Torque) obj;
		// Uses the same bits that hashCode hashes; NaN equals NaN, but -0.0 does not equal 0.0.
		if (Double.doubleToLongBits(newtonMeters) != Double.doubleToLongBits(other.newtonMeters))
			return false;
		return true;
	}
}

/*
 * Immutable cadence in revolutions per minute, created through fromRpm, printed to two decimals,
 * and compared by the exact bits of its double.
 */
package app.units;

import java.text.DecimalFormat;

public class Cadence {

	public static final Cadence ZERO = fromRpm(0);
	
	private static final DecimalFormat format = new DecimalFormat("#.00");

	public static Cadence fromRpm(double rpm) {
		return new Cadence(rpm);
	}
	private final double rpm;
	private Cadence(double rpm) {
		this.rpm = rpm;
	}
	@Override
	public String toString() {
		// 90 prints as 90.00 rpm, and 0.5 as .50 rpm.
		return format.format(rpm) + " rpm";
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(rpm);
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
		Cadence other = (Cadence) obj;
		// Uses the same bits that hashCode hashes, which keeps equals and hashCode consistent;
		// -0.0 and 0.0 are unequal.
		if (Double.doubleToLongBits(rpm) != Double.doubleToLongBits(other.rpm))
			return false;
		return true;
	}
	
	
}

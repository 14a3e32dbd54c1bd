/*
 * Immutable length stored in meters. Millimeter input is converted when the object is made,
 * getValue returns meters, and equality and hashing use the double's exact bits.
 */
package app.units;

import java.text.DecimalFormat;

public class Distance {

	public static final Distance ZERO = Distance.fromMeters(0);
	
	private static final DecimalFormat format = new DecimalFormat("#.00");
	private static final DecimalFormat oneDecimalFormat = new DecimalFormat("##.#");
	private static final DecimalFormat twoDecimalFormat = new DecimalFormat("##.##");

	/**
	 * The argument is millimeters, divided by 1000, so 2500 gives 2.5.
	 */
	public static double toMeters(double mm) {
		return mm / 1000;
	}

	public static Distance fromMeters(double meters) {
		return new Distance(meters);
	}
	
	public static Distance fromMillimeters(double mm) {
		return new Distance(toMeters(mm));
	}
	
	private final double meters;
	
	private Distance(double meters) {
		this.meters = meters;
	}

	public double getValue() {
		return meters;
	}
	
	@Override
	public String toString() {
		// Rounds to two places, so 1234.567 prints as 1234.57 meters.
		return format.format(meters) + " meters";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(meters);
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
		Distance other = (Distance) obj;
		// -0.0 and 0.0 differ here, so ZERO does not equal fromMeters(-0.0).
		if (Double.doubleToLongBits(meters) != Double.doubleToLongBits(other.meters))
			return false;
		return true;
	}
}

/*
 * Immutable pressure in pascals, created through fromPascals and read back through getValue.
 */
package app.units;

public class Pressure {

	public static Pressure fromPascals(double value) {
		return new Pressure(value);
	}

	/** Newtons / Meter^2 */
	private final double pascals;

	private Pressure(double pascals) {
		this.pascals = pascals;
	}

	public double getValue() {
		return pascals;
	}

	@Override
	public String toString() {
		// Prints the unformatted double, and with no equals override two instances compare by
		// identity.
		return "Pressure [newtonPerMeterSquared=" + pascals + "]";
	}

}

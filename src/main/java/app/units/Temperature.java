/*
 * Immutable temperature in degrees Celsius, created through fromCelsius and read back through
 * getValue.
 */
package app.units;

public class Temperature {

	public static Temperature fromCelsius(double value) {
		return new Temperature(value);
	}

	private final double celsius;

	private Temperature(double degreesCelcius) {
		this.celsius = degreesCelcius;
	}

	public double getValue() {
		return celsius;
	}

	@Override
	public String toString() {
		// Prints the unformatted double, and with no equals override two instances compare by
		// identity.
		return "Temperature [degreesCelcius=" + celsius + "]";
	}

}

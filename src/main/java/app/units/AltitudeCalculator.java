/*
 * Converts a measured pressure into a height relative to a reference sea-level pressure.
 */
package app.units;

public class AltitudeCalculator {
	public static final Pressure STANDARD_PRESSURE = Pressure.fromPascals(101325);

	public static Distance altitudeFromPressure(Pressure seaLevelPressure, Pressure pressure) {
		// Both pressures are read in pascals, and equal pressures give 0 m.
		double pressurePa = seaLevelPressure.getValue();
		double alt = (Math.pow(pressure.getValue() / pressurePa, 0.19022) - 1) * 45100.0;
		return Distance.fromMeters(alt);
	}
}

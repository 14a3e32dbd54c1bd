/*
 * Maps accelerometer readings and running speed to a smoothness score, and maps a value to a
 * display color blended across red, blue and green. The class is abstract and has only static
 * members, so callers use calculateSmoothness and colorForSpeed directly.
 */
package com.ralrevio.connector.conn.characteristics;

import android.graphics.Color;

import logging.Logger2;

public abstract class SmoothnessCalculator {

    private static final Logger2 LOG = new Logger2("RunningSmoothnessCalculator");

    private static class RgbColor {
        private final int red;
        private final int green;
        private final int blue;

        public RgbColor(int red, int green, int blue) {
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        public int getBlue() {
            return blue;
        }

        public int toArgb() {
            return Color.rgb(red, green, blue);
        }

        public int getGreen() {
            return green;
        }

        public int getRed() {
            return red;
        }
    }

    /**
     * Calculate the instantaneous smoothness
     * @param speed the current instantaneous speed
     * @return a number between 50-150, or -1 if the speed is invalid
     */
    static double calculateSmoothness(double xVal, double yVal, double zVal, double speed) {
        LOG.debug("calculateSmoothness x=", xVal, "y=", yVal, "z=", zVal, "spd=", speed);

        // Speeds outside 1.5 to 9 inclusive return the -1 sentinel before any math.
        if (speed < 1.5 || speed > 9) {
            LOG.warning("calculateSmoothness invalid speed", speed, "expect", 1.5, "to", 9.0);
            return -1;
        }

        // Calculate expected g value from speed
        double expectedG = 24.4 + (7.5 * speed);

        // Calculate the g value from the x, y and z values
        final double mag = magnitude(xVal, yVal, zVal);

        double MIN_SMOOTHNESS_MULTIPLIER = -20;
        double MAX_SMOOTHNESS_MULTIPLIER = 20;

        // Scale value about expectedG from range [-20, 20] to [0, 1]
        double value = (mag - expectedG - MIN_SMOOTHNESS_MULTIPLIER) / (MAX_SMOOTHNESS_MULTIPLIER - MIN_SMOOTHNESS_MULTIPLIER);

        // Invert so higher value is better
        value = 1 - value;

        // Clamping makes a magnitude 20 or more above expectedG score 50, and one 20 or more below
        // it score 150.
        value = Math.max(0, value);
        value = Math.min(1, value);

        // Example: speed 4 gives expectedG 54.4. If the three inputs sum to 2916, mag is 54 and
        // value is (54 - 54.4 + 20) / 40 = 0.49, inverted to 0.51, so the result is 101.
        double smoothness = 50 + (100.0 * value);

        LOG.debug("calculateSmoothness smoothnessFraction=", value, "smoothness=", smoothness);

        return smoothness;
    }

    private static double magnitude(double a, double b, double c) {
        // Returns the square root of the plain sum of the three arguments; a negative sum gives
        // NaN, which Math.max and Math.min pass through, so calculateSmoothness then returns NaN.
        return Math.sqrt(a + b + c);
    }

    // Colors
    private static final RgbColor RED = new RgbColor(255, 0, 0);
    private static final RgbColor BLUE = new RgbColor(0, 191, 243);
    private static final RgbColor GREEN = new RgbColor(0, 140, 42);

    /**
     * Stops and palette are matched by index and must have equal length; the stops split the
     * normalized range into two equal halves.
     */
    private static final double[] smoothnessStops = {
            0.0,
            0.5,
            1.0
    };

    private static final RgbColor palette[] = {
            RED,
            BLUE,
            GREEN
    };

    private static RgbColor interpolateColor(final double value, final double minValue, final double maxValue, final RgbColor[] palette, final double[] steps) {
        // The value is clamped to 0..1 across minValue to maxValue; a NaN value stays NaN, matches
        // no stop and falls through to the last palette color.
        double normalizedValue = Math.min(Math.max((value - minValue) / (maxValue - minValue), 0.0), 1.0);
        RgbColor lower = null;
        RgbColor higher = null;
        double stepDist = 0;
        double totalRange = 0;

        // Find our two colours that we are between
        for (int i = 0; i < steps.length; i++) {
            final double step = steps[i];
            if (normalizedValue <= step) {
                // A normalized value of exactly 0 returns the first color without blending.
                if (i == 0) {
                    return palette[0];
                }
                higher = palette[i];
                lower = palette[i - 1];
                stepDist = (normalizedValue - steps[i - 1]);
                totalRange = (step - steps[i - 1]);
                break;
            }
        }

        if (higher == null) {
            return palette[palette.length - 1];
        }

        int r0 = higher.getRed();
        int g0 = higher.getGreen();
        int b0 = higher.getBlue();

        int r1 = lower.getRed();
        int g1 = lower.getGreen();
        int b1 = lower.getBlue();

        // Example: colorForSpeed(75) normalizes to 0.25, which lies between stops 0 and 0.5, so
        // red blends toward blue at fraction 0.5, giving (127, 95, 121) after the int casts
        // truncate.
        int r = (int)(r1 + (r0-r1) * (stepDist / totalRange));
        int g = (int)(g1 + (g0-g1) * (stepDist / totalRange));
        int b = (int)(b1 + (b0-b1) * (stepDist / totalRange));

        return new RgbColor(r, g, b);
    }

    /**
     * Values from 60 to 120 run from red through blue to green; Color.rgb packs the result as an
     * opaque ARGB int.
     */
    public static int colorForSpeed(double speed) {
        final double MIN_SPEED = 60;
        final double MAX_SPEED = 120;

        return interpolateColor(speed,
                MIN_SPEED, MAX_SPEED,
                palette,
                smoothnessStops).toArgb();
    }
}

/*
 * Holds the coefficients of a quadratic plus an r-squared value, which only toString reports, and
 * evaluates the curve at a point.
 */
package com.ralrevio.connector.util;

public class CurveParams {
    private final double quadraticCoefficient;
    private final double linearCoefficient;
    private final double constant;
    private final double rSquared;

    public CurveParams(double quadraticCoefficient, double linearCoefficient, double constant, double rSquared) {
        this.quadraticCoefficient = quadraticCoefficient;
        this.linearCoefficient = linearCoefficient;
        this.constant = constant;
        this.rSquared = rSquared;
    }

    public double getQuadraticCoefficient() {
        return quadraticCoefficient;
    }

    public double getLinearCoefficient() {
        return linearCoefficient;
    }

    public double getConstant() {
        return constant;
    }

    /**
     * Computes a*x*x + b*x + c. With a = 2, b = 3, c = 1 and x = 2, the result is 8 + 6 + 1 = 15.
     */
    public double evaluate(double x) {
        return (quadraticCoefficient * x * x) + (linearCoefficient * x) + constant;
    }

    @Override
    public String toString() {
        // mA, mB, mC and mRsq label the quadratic, linear, constant and r-squared values, in that
        // order.
        return "CurveParams [mA=" + quadraticCoefficient + ", mB=" + linearCoefficient + ", mC=" + constant +
                ", mRsq=" + rSquared + "]";
    }


}

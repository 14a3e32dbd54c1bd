/*
 * Holds three running calibration coefficients and converts them to and from a byte record: one
 * type byte followed by three encoded floats. fromSensorData builds them from a CurveParams in
 * quadratic, linear, constant order.
 */
package app.wahoo.listeners;

import app.wahoo.codec.ByteDecoder;
import app.wahoo.codec.ByteEncoder;

import logging.Logger2;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class RunCalibrationData implements CalibrationData {

	private static final Logger2 log = new Logger2("RunCalibrationData");
	private final float contactTimeA;
	private final float contactTimeB;
	private final float contactTimeC;

	public RunCalibrationData(float contactTimeA, float contactTimeB, float contactTimeC) {
		this.contactTimeA = contactTimeA;
		this.contactTimeB = contactTimeB;
		this.contactTimeC = contactTimeC;
	}

	/**
	 * Returns null, after logging, when the first byte is not 1 or when decoding throws; callers
	 * must handle null.
	 */
	public static RunCalibrationData fromBytes(byte[] bytes) {
		try {
			ByteDecoder byteDecoder = new ByteDecoder(bytes);
			int calibrationType = byteDecoder.readUnsignedByte();

			// Type code 1 is the only layout read; its three floats fill contactTimeA, B and C in
			// the order toBytes writes them.
			if (calibrationType == 1) {
				float mA = byteDecoder.readFloat();
				float mB = byteDecoder.readFloat();
				float mC = byteDecoder.readFloat();

				return new RunCalibrationData(mA, mB, mC);
			} else {
				log.d("fromData unexpected type code", calibrationType, "only GROUND_CONTACT_TIME_CODE supported", 1);
			}
		} catch (Exception e) {
			log.d("fromData", e.getMessage(), Arrays.toString(bytes));
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null for any calibrationType other than 0; otherwise the result is the type byte 1
	 * followed by the three encoded floats, which fromBytes can read back.
	 */
	public byte[] toBytes(int calibrationType) {
		// Only type 0 is serialized; it is written with type code 1
		if (calibrationType == 0) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(1);
				baos.write(ByteEncoder.encodeFloat(contactTimeA));
				baos.write(ByteEncoder.encodeFloat(contactTimeB));
				baos.write(ByteEncoder.encodeFloat(contactTimeC));
				return baos.toByteArray();

			} catch (Exception e) {
				log.d("getData", e.getMessage());
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Each double coefficient is narrowed to float, so any precision beyond float is lost.
	 */
	public static RunCalibrationData fromSensorData(com.ralrevio.connector.util.CurveParams params) {
		return new RunCalibrationData(
				(float) params.getQuadraticCoefficient(),
				(float) params.getLinearCoefficient(),
				(float) params.getConstant());
	}

	@Override
	public String toString() {
		return "RunningCalibration [mA=" + contactTimeA + ", mB=" + contactTimeB + ", mC=" + contactTimeC + "]";
	}

}

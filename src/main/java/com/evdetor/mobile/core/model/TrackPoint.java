/*
 * Holds one recorded track sample: position, elevation, cumulative distance, time and sensor
 * readings, with sentinel values marking readings that are absent. A point is built in one of
 * three ways: from a Location plus the previous point, from a database cursor row, or by
 * interpolating between two neighbours. calcDistance must run before calcSpeedWithDistance because
 * speed is derived from the distance gained. Points pass between components as Parcels, and
 * writeToParcel and the private Parcel constructor share one field order.
 */
package com.evdetor.mobile.core.model;

import android.database.Cursor;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.evdetor.mobile.lib.model.tracks.RoadClass;
import com.evdetor.mobile.lib.model.tracks.SurfaceType;

public class TrackPoint implements Parcelable, TrackPosition, WriteableTrackGrade {

	/**
	 * Sentinels for missing data. INVALID_GEO lies outside any valid latitude or longitude, and
	 * INVALID_TEMP lies below absolute zero in Celsius.
	 */
	public static final long INVALID_TIME = -1l;
	public static final double INVALID_METRIC = -1;
	public static final double INVALID_GEO = 200.0d;
	public static final double INVALID_TEMP = -274.0d;

	/**
	 * The values are distinct bits (1, 2, 4), so several flags can be combined in one stored int;
	 * value() returns that bit.
	 */
	public enum Flag {
		NONE(0),
		AUTO_PAUSED(1),
		POOR_SIGNAL(2),
		BARO_IN_ELE(4);

		Flag(int flagVal) {
			this.statusFlagValue = flagVal;
		}

		public int value() {
			return statusFlagValue;
		}

		private final int statusFlagValue;
	}

	public LatLng latLng;
	public float accuracy;

	public double elevation;

	public double distance;

	public long time;

	/** speed in meters/second */
	public double speed;

	/** bike wheel revolutions */
	public long wheelRevs;

	/** heart rate in bpm */
	public double hr;

	/** cadence in rpm */
	public double cad;

	/** power in W */

	public double watts;

	/** temperature in C */
	public double temp;

	public double grade;

	public SurfaceType ghSurface;
	public Integer options;
	public Integer color;
	public RoadClass roadClass;

	public TrackPoint() {
		time = INVALID_TIME;
		// -6000 is the missing-elevation sentinel, matched by the -6000.0 that the interpolating
		// constructor passes to interpolate.
		elevation = -6000;
		distance = INVALID_METRIC;
		speed = INVALID_METRIC;
		hr = INVALID_METRIC;
		cad = INVALID_METRIC;
		watts = INVALID_METRIC;
		temp = INVALID_TEMP;
	}

	/**
	 * Blends two points by pct, where 0 gives left and 1 gives right; a NaN or infinite pct falls
	 * back to the midpoint. For example, times 1000 and 3000 with pct 0.25 give 1500.
	 */
	public TrackPoint(TrackPoint left, TrackPoint right, double pct) {
		if (Double.isNaN(pct) || Double.isInfinite(pct)) {
			pct = 0.5;
		}

		// Coordinates use 0.0 as their missing marker, so a latitude or longitude of exactly 0.0
		// on one side takes the other side's value. With no position on either side, the point is
		// placed at 0,0.
		if (left.latLng != null && right.latLng != null) {
			double lat = interpolate(left.latLng.getLatitude(), right.latLng.getLatitude(), pct, 0.0);
			double lng = interpolate(left.latLng.getLongitude(), right.latLng.getLongitude(), pct, 0.0);
			latLng = new LatLng(lat, lng);
		} else if (left.latLng != null) {
			latLng = left.latLng;
		} else if (right.latLng != null) {
			latLng = right.latLng;
		} else {
			latLng = new LatLng(0, 0);
		}

		time = (long) interpolate(left.time, right.time, pct, INVALID_TIME);
		elevation = interpolate(left.elevation, right.elevation, pct, -6000.0);
		distance = interpolate(left.distance, right.distance, pct, INVALID_METRIC);
		speed = interpolate(left.speed, right.speed, pct, INVALID_METRIC);
		hr = interpolate(left.hr, right.hr, pct, INVALID_METRIC);
		cad = interpolate(left.cad, right.cad, pct, INVALID_METRIC);
		watts = interpolate(left.watts, right.watts, pct, INVALID_METRIC);
		temp = interpolate(left.temp, right.temp, pct, INVALID_TEMP);

		// Grade is not blended but comes from right, and surface comes from left unless it is
		// null.
		grade = right.grade;
		ghSurface = left.ghSurface == null ? right.ghSurface : left.ghSurface;
	}

	/**
	 * Construct a TrackPoint from an Android {@link android.location.Location}.
	 *
	 * @param nloc  the new {@link android.location.Location} item.
	 * @param oloc  the previous TrackPoint (needed for calculating distance and speed)
	 */
	public TrackPoint(Location nloc, TrackPoint oloc) {
		// Fields not set here keep Java's zero defaults rather than the sentinels the no-argument
		// constructor uses.
		latLng = new LatLng(nloc.getLatitude(), nloc.getLongitude());
		elevation = nloc.getAltitude();
		time = nloc.getTime();

		if (oloc != null) {
			// Distance is computed first because speed needs it, and millis is true because
			// Location time is in milliseconds.
			calcDistance(oloc);
			calcSpeedWithDistance(oloc, true);
		}
	}
	
	public TrackPoint(LatLng latLng, float accuracy) {
		this.latLng = latLng;
		this.accuracy = accuracy;
	}

	public TrackPoint(Cursor cur, int latCol, int lngCol, int eleCol, int accuracyCol,
	                  int timeCol, int hrCol, int cadCol, int speedCol, int tempCol, int powerCol,
					  int flagCol) {
		hr = INVALID_METRIC;
		cad = INVALID_METRIC;
		speed = INVALID_METRIC;
		temp = INVALID_TEMP;
		watts = INVALID_METRIC;
		elevation = -6000;
		// Position is read only when there is no flag column or bit 2 (POOR_SIGNAL) is clear, and
		// latitude is not null. Otherwise latLng stays null, and calcDistance then carries the
		// previous total forward.
		if ((flagCol == -1 || (cur.getInt(flagCol) & TrackPoint.Flag.POOR_SIGNAL.ordinal()) == 0)
				& !cur.isNull(latCol)) {
			double lat = cur.getDouble(latCol);
			double lng = cur.getDouble(lngCol);
			latLng = new LatLng(lat, lng);
		}
		
		if (!cur.isNull(eleCol)) {
			elevation = cur.getDouble(eleCol);
		}

		time = cur.getLong(timeCol);
		
		if ( !cur.isNull(hrCol ) ) { 
			hr = cur.getInt( hrCol );
		}
		
		// Accuracy, cadence, speed, temperature and power are read only when a cadence column is
		// supplied.
		if ( cadCol != -1 ) {
			
			accuracy = cur.getFloat( accuracyCol );
 
			if ( !cur.isNull(cadCol) ) {
				cad = cur.getInt( cadCol );
			}
			
			if ( !cur.isNull(speedCol) ) {
				speed = cur.getDouble( speedCol );
			}

			if ( !cur.isNull(tempCol) ) {
				temp = cur.getDouble( tempCol );
			}

			if ( !cur.isNull(powerCol) ) {
				watts = cur.getDouble( powerCol );
			}
		}
	}

	/**
	 * Distance is cumulative: the previous total plus the segment to this point, e.g. 500 + 20 =
	 * 520. If either position is missing, the previous total carries over; with no previous point,
	 * the total starts at 0.
	 */
	public void calcDistance(TrackPoint oloc) {
		if (oloc != null && oloc.latLng != null && latLng != null) {
			distance = oloc.latLng.distanceTo(latLng) + oloc.distance;
		} else if (oloc != null) {
			distance = oloc.distance;
		} else {
			distance = 0;
		}
	};

	/**
	 * Speed is distance gained per second when millis is true: 500 to 520 over 10000 to 12000 ms
	 * gives 20 / 2 = 10. If the previous time is invalid or time did not advance, the previous
	 * speed is kept.
	 */
	public void calcSpeedWithDistance(TrackPoint oloc, boolean millis) {
		double msPerUnit = (millis) ? 1000d : 1d;
		if ( oloc != null ) {
			speed = oloc.speed;
			if ( oloc.time != INVALID_TIME ) {
				double delta_t = time - oloc.time;
				if ( delta_t > 0 ) {
					speed = (distance - oloc.distance) / (delta_t / msPerUnit );
				}
			 }
		}
	}

	@Override
	public String toString() {
		return "TrackPoint{" +
				", latLng=" + latLng +
				", time=" + time +
				", distance=" + distance +
				'}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor exactly. ghSurface and roadClass are
		// not written, so they are null after unparcelling.
		dest.writeParcelable(latLng, 0);
		dest.writeFloat(accuracy);
		dest.writeDouble(elevation);
		dest.writeDouble(distance);
		dest.writeLong(time);
		dest.writeDouble(speed);
		dest.writeLong(wheelRevs);
		dest.writeDouble(hr);
		dest.writeDouble(cad);
		dest.writeDouble(watts);
		dest.writeDouble(temp);
		dest.writeDouble(grade);
		// Each nullable Integer is written as a presence marker (1 or 0), followed by the value
		// only when it is present.
		if ( options != null ) {
			dest.writeInt(1);
			dest.writeInt(options);
		} else {
			dest.writeInt(0);
		}
		if ( color != null ) {
			dest.writeInt(1);
			dest.writeInt(color);
		} else {
			dest.writeInt(0);
		}
	}

	public static final Creator<TrackPoint> CREATOR = new Creator<TrackPoint>() {
			public TrackPoint createFromParcel(Parcel source) {
				return new TrackPoint( source );
			}

			public TrackPoint[] newArray(int size) {
				return new TrackPoint[size];
			}
		};

	private TrackPoint(Parcel in) {
		latLng = in.readParcelable( TrackPoint.class.getClassLoader() );
		accuracy = in.readFloat();
		elevation = in.readDouble();
		distance = in.readDouble();
		time = in.readLong();
		speed = in.readDouble();
		wheelRevs = in.readLong();
		hr = in.readDouble();
		cad = in.readDouble();
		watts = in.readDouble();
		temp = in.readDouble();
		grade = in.readDouble();
		if (in.readInt() == 1) {
			options = in.readInt();
		}
		if (in.readInt() == 1) {
			color = in.readInt();
		}
	}

	@Override
	public LatLng getPos() {
		return latLng;
	}

	@Override
	public double getEle() {
		return elevation;
	}

	@Override
	public double getDist() {
		return distance;
	}

	@Override
	public double getGrade() {
		return grade;
	}

	@Override
	public void setGrade( double grade ) {
		this.grade = grade;
	}

	/**
	 * Returns a linear blend when neither end equals the invalid marker. Otherwise it returns
	 * right if right is valid, else left, which is the marker itself when both ends are missing.
	 */
	private double interpolate(double left, double right, double pct, double invalid) {
		if(right != invalid && left != invalid) {
			return left + (pct * (right - left));
		} else {
			return (right != invalid) ? right : left;
		}
	}
}

/*
 * Carries a user's cumulative ride totals between Android components as a Parcelable, and names
 * the gzipped JSON cache file that these stats are kept under.
 */
package com.evdetor.mobile.lib.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.evdetor.mobile.lib.util.CacheDirs;

import java.io.File;

public class CareerStats implements Parcelable {

    public int trips;
    public double distance;
    public long moving_time;
    public double elevation_gain;
    public long calories_burned;
    public int photos_uploaded;

    public static File getCacheFile(Context context, String type, String user, String hash) {
        // Builds <cache>/stats/<type>_<user>_<hash>.json.gz, so type "a", user "7" and hash "x"
        // give a_7_x.json.gz.
        return new File(String.format("%s"+ File.separator+"stats"+ File.separator+"%s_%s_%s.json.gz", CacheDirs.getCachePath(context), type, user, hash));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A Parcel is read by position, so this order must match the private constructor; a new
        // field has to be added in both places.
        dest.writeInt(trips);
        dest.writeDouble(distance);
        dest.writeLong(moving_time);
        dest.writeDouble(elevation_gain);
        dest.writeLong(calories_burned);
        dest.writeInt(photos_uploaded);
    }

    public static final Creator<CareerStats> CREATOR = new Creator<CareerStats>() {

        @Override
        public CareerStats createFromParcel(Parcel source) {
            return new CareerStats(source);
        }

        @Override
        public CareerStats[] newArray(int size) {
            return new CareerStats[size];
        }
    };

    /**
     * Reads the fields in the same order writeToParcel wrote them, and is reached only through
     * CREATOR.
     */
    private CareerStats(Parcel in){
        trips = in.readInt();
        distance = in.readDouble();
        moving_time = in.readLong();
        elevation_gain = in.readDouble();
        calories_burned = in.readLong();
        photos_uploaded = in.readInt();
    }

    public CareerStats() {}
}

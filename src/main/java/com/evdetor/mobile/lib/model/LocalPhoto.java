/*
 * Represents a photo the app tracks locally, built either from a database row or from just a URI
 * as a new candidate. It can check whether the photo's content can still be opened and whether its
 * EXIF data points to a camera. Equality and hashing use only the URI, so two instances with
 * different ids but the same URI count as the same photo in sets and maps.
 */
package com.evdetor.mobile.lib.model;

import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import app.main.RWAppHelper;
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class LocalPhoto {

    /**
     * The database stores these by ordinal, so the constants must keep their order; inserting or
     * reordering one would map existing rows to different statuses.
     */
    public enum PhotoStatus {
        POTENTIAL,
        IGNORED,
        UNSYNCED,
        LIVELOGGED,
        SYNCED,
        UPLOAD_ERROR,
        REMOTE,
        TO_REMOVE,
    }

    public String id;
    public Uri uri;
    /**
     * 200 lies outside every valid latitude and longitude, and both keep it when the row's
     * latitude is null.
     */
    public double latitude = 200;
    public double longitude = 200;
    public String annotation;
    public PhotoStatus status;
    public String parent_id;
    public String parent_type;
    public String remote_photo_id;
    public Long taken_at;
    public TrouteLocalId local_troute_id;

    public LocalPhoto(Cursor eq) {
        id = eq.getString(eq.getColumnIndex("_id"));
        uri = Uri.parse(eq.getString(eq.getColumnIndex("uri")));
        annotation = eq.getString(eq.getColumnIndex("annotation"));
        // Only the latitude column is tested for null; longitude is read together with it.
        if (!eq.isNull(eq.getColumnIndex("latitude"))) {
            latitude = eq.getDouble(eq.getColumnIndex("latitude"));
            longitude = eq.getDouble(eq.getColumnIndex("longitude"));
        }
        parent_id = eq.getString(eq.getColumnIndex("remote_id"));
        status = PhotoStatus.values()[eq.getInt(eq.getColumnIndex("status"))];
        remote_photo_id = eq.getString(eq.getColumnIndex("remote_p_id"));
        taken_at = eq.getLong(eq.getColumnIndex("taken_at"));
        parent_type = eq.getString(eq.getColumnIndex("parent_type"));
        String lidStr = eq.getString(eq.getColumnIndex("routes_id"));
        this.local_troute_id = TrouteLocalId.Companion.make(lidStr);
    }

    /**
     * First accepts a non-empty file at the URI's path, and otherwise tries to open the URI
     * through the content resolver. A missing file or denied access gives false, while any other
     * IOException still counts as existing.
     */
    public static boolean exists(Uri uri) {
        File p = new File(uri.getPath());
        if (p.exists() && p.length() > 0) {
            return true;
        }

        try {
            InputStream is = RWAppHelper.getInstance().getContentResolver().openInputStream(uri);
            is.close();
        } catch (FileNotFoundException | SecurityException e) {
            return false;
        } catch (IOException e) {
            // got some kind of weaker error
        }

        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if(o == null) return false;
        if (getClass() != o.getClass()) return false;

        LocalPhoto lj = (LocalPhoto)o;
        // Compares only URIs, consistent with hashCode, so id and status play no part.
        return (this.uri != null) ? this.uri.equals(lj.uri) : lj.uri==null;
    }

    public boolean isLikelyFromCamera() {
        if (uri == null) {
            return false;
        }

        try{
            ExifInterface exif;
            // ExifInterface's InputStream constructor is available only from API 24; older
            // versions read from the URI's file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Alternative, for api 24+
                try (InputStream is = RWAppHelper.getInstance().getContentResolver().openInputStream(uri)) {
                    exif = new ExifInterface(is);
                }
            } else {
                exif = new ExifInterface(uri.getPath());
            }

            // A capture date or a GPS date stamp counts as a sign of a camera; a read error gives
            // false.
            return exif.getAttribute(ExifInterface.TAG_DATETIME) != null
                    || exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP) != null;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean exists() {
        return LocalPhoto.exists(uri);
    }

    /**
     * A photo created from a URI starts as POTENTIAL, with no id and with the 200 position marker.
     */
    public LocalPhoto(Uri uri) {
        this.uri = uri;
        status = PhotoStatus.POTENTIAL;
    }

    @Override
    public int hashCode() {
        int result = 0;
        // The result is simply the URI's hash, or 0 when the URI is null.
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "[" + id + "-" + uri + "]";
    }
}

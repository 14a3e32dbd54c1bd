/*
 * Builds a sorted list of firmware release records from a JSON array and resolves each record to a
 * download URL and a local file path. fromJson removes trailing commas, turns each object into a
 * FirmwareVersion (skipping objects that lack a required key) and sorts the list with
 * compareVersions. findCurrent and findByVersion then search such a collection. Four-part versions
 * are stored in their three-part short form, so findByVersion matches only that form.
 */
package com.ralrevio.connector.firmware;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import logging.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareVersion
{
    public enum FirmwareFileType
    {
        BIN, WFFIRMWARE
    }

    private static Logger2 logger = new Logger2("FirmwareVersion");

    private final String name;
    private final String directory;
    private final String vendor;

    private final String version;
    private final String comment;
    private final String url;

    private final boolean current;
    private final boolean beta;

    private static String shortVersion(String version)
    {
        String[] tokens = version.split("\\.");

        if (tokens.length == 4)
        {
            return tokens[1] + "." + tokens[2] + "." + tokens[3];
        }
        else
        {
            return version;
        }
    }

    /**
     * Compares the dot-separated parts in order, as numbers when both parse as long and as strings
     * otherwise. If all shared parts are equal, the version with more parts sorts later. For
     * example, "2.10" against "2.9" is positive, and "2.3" against "2.3.1" is -1.
     */
    private static int compareVersions(String a, String b)
    {
        String[] ta = a.split("\\.");
        String[] tb = b.split("\\.");
        for (int i = 0; i < Math.min(ta.length, tb.length); i++)
        {
            int c;
            try
            {
                c = Long.valueOf(ta[i]).compareTo(Long.valueOf(tb[i]));
            }
            catch (NumberFormatException e)
            {
                c = ta[i].compareTo(tb[i]);
            }
            if (c != 0)
            {
                return c;
            }
        }
        return ta.length - tb.length;
    }

    /**
     * The URL has the shape directory/name_vendor.version, built from the trimmed fields and the
     * short version. getUrl then adds the file extension.
     */
    private FirmwareVersion(String name, String directory, String vendor, String version, String comment, boolean current, boolean beta)
    {
        this.name = name.trim();
        this.directory = directory.trim();
        this.vendor = vendor.trim();

        this.version = shortVersion(version);
        this.comment = comment.trim();

        this.current = current;
        this.beta = beta;

        url = String.format("https://update.example/" + "%s/%s_%s.%s", this.directory, this.name, this.vendor, this.version);
    }

    /**
     * Returns the first current entry in iteration order, or null when there is none.
     */
    public static FirmwareVersion findCurrent(Collection<FirmwareVersion> firmware)
    {
        for (FirmwareVersion f : firmware)
        {
            if (f.isCurrent())
            {
                return f;
            }
        }

        return null;
    }

    public static FirmwareVersion findByVersion(String version, Collection<FirmwareVersion> firmware)
    {
        for (FirmwareVersion f : firmware)
        {
            if (f.getVersion().equals(version))
            {
                return f;
            }
        }
        return null;
    }

    /**
     * Uses the same name shape as the URL, placed under the app's data directory:
     * dataDir/directory/name_vendor.version plus the extension.
     */
    public File getFile(Context context, FirmwareFileType type)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getApplicationInfo().dataDir).append("/").append(directory).append("/").append(name).append("_").append(vendor).append(".")
                .append(version);
        switch (type)
        {
        case BIN:
            sb.append(".bin");
            break;
        case WFFIRMWARE:
            sb.append(".WFFirmware");
            break;
        default:
            throw new AssertionError("Unexpected enum constant " + type);
        }
        String filename = sb.toString();

        return new File(filename);
    }

    public String getUrl(FirmwareFileType type)
    {
        switch (type)
        {
        case BIN:
            return url + ".bin";
        case WFFIRMWARE:
            return url + ".WFFirmware";
        default:
            throw new AssertionError("Unexpected enum constant " + type);
        }
    }

    public String getVersion()
    {
        return version;
    }

    public boolean isBeta()
    {
        return beta;
    }

    public boolean isCurrent()
    {
        return current;
    }

    public static List<FirmwareVersion> fromJson(String json)
    {
        // Removes a comma followed by optional whitespace before a closing brace or bracket, so
        // trailing commas never reach the parser.
        json = json.replaceAll(",\\s*?\\}", "\\}");
        json = json.replaceAll(",\\s*?\\]", "\\]");

        try
        {
            JSONArray mJsonArray = new JSONArray(json);
            List<FirmwareVersion> mFirmwareVersionList = new ArrayList<FirmwareVersion>();

            // Go through the JSON and add all the firmware objects.
            for (int i = 0; i < mJsonArray.length(); i++)
            {
                try
                {
                    JSONObject ffFirmware = mJsonArray.getJSONObject(i);
                    String name = ffFirmware.getString("firmware_name");
                    String dirName = ffFirmware.getString("firmware_directory");
                    String vendor = ffFirmware.getString("firmware_vendor");
                    String version = ffFirmware.getString("firmware_version");
                    String comment = ffFirmware.getString("firmware_comment");
                    // The current and beta flags are optional and default to false when absent.
                    boolean isCurrentVersion = ffFirmware.has("firmware_current_version") ? ffFirmware.getBoolean("firmware_current_version") : false;
                    boolean isBetaVersion = ffFirmware.has("firmware_beta_version") ? ffFirmware.getBoolean("firmware_beta_version") : false;

                    FirmwareVersion firmwareVersion = new FirmwareVersion(name, dirName, vendor, version, comment, isCurrentVersion, isBetaVersion);
                    mFirmwareVersionList.add(firmwareVersion);
                }
                catch (JSONException e)
                {
                    // Only the failing object is dropped; the remaining array elements are still
                    // parsed.
                    logger.warn("fromJson failed to parse JSON element", e.getMessage());
                    e.printStackTrace();

                    // Skip this object if we cannot parse it
                }
            }

            Collections.sort(mFirmwareVersionList, new Comparator<FirmwareVersion>()
            {
                @Override
                public int compare(FirmwareVersion firmware0, FirmwareVersion firmware1)
                {
                    return compareVersions(firmware0.getVersion(), firmware1.getVersion());
                }
            });

            return mFirmwareVersionList;
        }
        catch (JSONException e)
        {
            logger.warn("fromJson failed to parse JSON array", e.getMessage());
            e.printStackTrace();

            // Returns null rather than an empty list when the top-level array cannot be parsed, so
            // callers must check for null.
            return null;
        }
    }

    @Override
    public String toString()
    {
        return "FirmwareVersion [mName=" + name + ", mDirectory=" + directory + ", mVendor=" + vendor + ", mVersion=" + version + ", mComment=" + comment
                + ", mIsCurrentVersion=" + current + ", mIsBetaVersion=" + beta + "]";
    }

}

/*
 * Works out the app's storage root plus a cache directory and an offline directory under it, and
 * moves files between them. The root comes from a saved path preference, then from an older cache
 * setting, and then from the default cache location. The two directory getters build their paths
 * on first use and run a one-time migration when the directory does not exist yet. resolveFile
 * picks between a file's cache and offline copies and first moves the larger one across. All three
 * paths are static and set lazily, so reset must run after the storage location changes.
 */
package com.evdetor.mobile.lib.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evdetor.mobile.lib.jobs.MoveAllFilesJob;
import com.evdetor.mobile.lib.provider.TilesProvider;

import app.main.RWAppHelper;
import logging.Logger2;
import app.resources2.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CacheDirs {
    /**
     * Held only inside resolveFile, so its two lookups and any copy between them run for one
     * caller at a time.
     */
    private static final Object LOCK = new Object();
    /**
     * Root that both directories are built under; it is null until getStorageLocation first runs,
     * and again after reset.
     */
    private static File storageLocation;
    private static File offlineDir;
    private static File cacheDir;

    /**
     * Pairs each current directory with its counterpart under newBase, cache first and offline
     * second, using the same layout the build methods give for the current root. It only builds
     * the list; the moving itself is done by whoever runs it.
     */
    public static ArrayList<MoveAllFilesJob.MoveData> buildMoveList(Context context, String newBase) {
        File base = new File(newBase);

        ArrayList<MoveAllFilesJob.MoveData> moveList = new ArrayList<>(2);
        moveList.add(new MoveAllFilesJob.MoveData(getCacheDir(context), CacheDirs.buildCacheDir(base, context), true));
        moveList.add(new MoveAllFilesJob.MoveData(getOfflineDir(context), CacheDirs.buildOfflineDir(base, context), true));
        return moveList;
    }

    private static long availableBytes(File file) {
        StatFs stat = new StatFs(file.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
    }

    /**
     * Returns the parent of each non-null entry from getExternalCacheDirs, in the order given, or
     * an empty list when the array is null.
     */
    public static ArrayList<File> externalCacheRoots(Context context) {
        ArrayList<File> roots = new ArrayList<>(5);

        File[] externalCacheDirs = context.getExternalCacheDirs();
        if(externalCacheDirs != null) {
            for (File cacheDir : externalCacheDirs) {
                if (cacheDir != null) {
                    roots.add(cacheDir.getParentFile());
                }
            }
        }

        return roots;
    }

    /**
     * Builds the path once from the storage location. If it does not exist yet, migrateCache runs
     * before returning, and migrateCache relies on the static cacheDir already being set here.
     */
    public static File getCacheDir(Context context) {
        if (cacheDir == null) {
            File storageLocation = getStorageLocation(context);
            cacheDir = buildCacheDir(storageLocation, context);
            if (!cacheDir.exists()) {
                CacheDirs.migrateCache();
            }
        }

        return cacheDir;
    }

    /**
     * Follows the same pattern as getCacheDir: if the offline directory is missing when it is
     * first built, routes and rides are moved in from the internal files dir.
     */
    public static File getOfflineDir(Context context) {
        if (offlineDir == null) {
            File storageLocation = getStorageLocation(context);
            offlineDir = buildOfflineDir(storageLocation, context);
            if (!offlineDir.exists()) {
                CacheDirs.migrateOfflineData(context);
            }
        }

        return offlineDir;
    }

    /**
     * Chooses the root in three steps and saves the result to the STORAGE_LOCATION preference: the
     * saved value, else the parent of the older CACHE_DIR value, else the parent of
     * getDefaultCacheDir. For example, an old CACHE_DIR of /x/cache gives /x.
     */
    private static File getStorageLocation(Context context) {
        if(storageLocation == null) {
            String loc = AppUtils.readStringPref(context, "com.evdetor.mobile.settings.STORAGE_LOCATION", null);

            // Derive the storage location from an older cache dir setting
            if(loc == null) {
                String oldCacheDir = AppUtils.readStringPref(context, "com.evdetor.mobile.settings.CACHE_DIR", null);
                if (oldCacheDir != null) {
                    loc = new File(oldCacheDir).getParentFile().getPath();
                    AppUtils.writeStringPref(context, "com.evdetor.mobile.settings.STORAGE_LOCATION", loc);
                }
            }

            if(loc != null) {
                storageLocation = new File(loc);
            }

            // A saved path that no longer exists is replaced as well, and the preference is
            // overwritten with the fallback.
            if(loc == null || !storageLocation.exists()) {
                loc = getDefaultCacheDir(context).getParentFile().getAbsolutePath();
                AppUtils.writeStringPref(context, "com.evdetor.mobile.settings.STORAGE_LOCATION", loc);
                storageLocation = new File(loc);
            }
        }

        return storageLocation;
    }

    /**
     * With copyPreferred, a cache copy larger than the offline copy is moved into the offline dir
     * and the offline path is returned; if that move fails, the cache path is returned. Without
     * copyPreferred the direction is reversed, and the offline path is returned on failure. When
     * no copy is needed, copyIfLarger reports success, so the target path is returned even if no
     * file exists there yet.
     */
    public static File resolveFile(Context context, String folder, String file, boolean copyPreferred) {
        synchronized(LOCK) {
            File cacheDir = getCacheDir(context);
            File offlineDir = getOfflineDir(context);

            File cacheFile = new File(new File(cacheDir, folder), file);
            File offlineFile = new File(new File(offlineDir, folder), file);

            if (copyPreferred) {
                if (copyIfLarger(cacheFile, offlineFile)) {
                    return offlineFile;
                }
            } else {
                if(copyIfLarger(offlineFile, cacheFile)) {
                    return cacheFile;
                } else {
                    return offlineFile;
                }
            }

            return cacheFile;
        }
    }

    /**
     * Uses the app's external cache dir when external storage is mounted or is not removable, and
     * the internal one otherwise; the internal dir is also used if the external call returns null.
     */
    private static File getDefaultCacheDir(Context context) {
        String storageState = Environment.getExternalStorageState();
        final boolean externalStorageAvailable =
                Environment.MEDIA_MOUNTED.equals(storageState);
        boolean externalStorageRemovable = Environment.isExternalStorageRemovable();

        File defaultCacheDir;
        if (externalStorageAvailable || !externalStorageRemovable) {
            defaultCacheDir = context.getExternalCacheDir();
        } else {
            defaultCacheDir = context.getCacheDir();
        }

        if (defaultCacheDir == null){
            defaultCacheDir = context.getCacheDir();
        }

        return defaultCacheDir;
    }

    /**
     * Copies in 4 KB chunks and then deletes the source, so a success acts as a move. Success
     * needs the bytes copied to equal the length of from, measured before copying; otherwise,
     * including after an IOException, the destination is deleted and false is returned. Example: a
     * 10000-byte file reads as 4096, 4096 and 1808 bytes.
     */
    public static boolean copyFile(File from, File to) {
        boolean ret = false;

        try {
            long expectedLen = from.length();
            long totalRead = 0;

            try (FileOutputStream output = new FileOutputStream(to);
                 FileInputStream input = new FileInputStream(from)) {

                byte data[] = new byte[4096];
                int count;

                while ((count = input.read(data)) > 0) {
                    totalRead += count;
                    output.write(data, 0, count);
                }

                input.close();
                output.close();
            }

            if(totalRead == expectedLen) {
                ret = true;
            }
        } catch (IOException e) {
            // Do nothing; the partial copy is deleted below
        }

        if(ret) {
            from.delete();
        } else {
            to.delete();
        }

        return ret;
    }

    /**
     * Reads the static cacheDir, so it runs only after getCacheDir has set it. The old root is the
     * new dir's parent, for example loc/cache for loc/cache/rwgps. Failures only log, so the
     * remaining entries are still tried.
     */
    private static void migrateCache() {
        // Move the old cache's tiles and any directories holding .gz files into the new cache dir.
        if(!cacheDir.mkdirs() && !cacheDir.exists()) {
            Logger2.i("migrateCache: Could not create new cache directory");
            return;
        }

        File oldCacheRoot = cacheDir.getParentFile();
        if(oldCacheRoot == null) {
            Logger2.i("migrateCache: Old cache missing");
            return;
        }

        File oldTiles = new File(oldCacheRoot, "tiles");

        // A missing old tiles dir just logs here; the scan below still runs.
        if(!oldTiles.renameTo(new File(cacheDir, "tiles"))) {
            Logger2.i("migrateCache: Failed to rename old tiles dir");
        }

        File[] rootList = oldCacheRoot.listFiles();
        if(rootList == null) {
            Logger2.i("migrateCache: Could not get directly listing for old cache");
            return;
        }
        for(File file: rootList) {
            // Only directories with a .gz file somewhere inside are moved; loose files in the old
            // root stay where they are.
            if(file.isDirectory() && hasGzFiles(file)) {
                if(!file.renameTo(new File(cacheDir, file.getName()))) {
                    // Failed to move cache directory.
                    Logger2.i("migrateCache: Failed to rename old cache dir %s", file);
                }
            }
        }
    }

    private static void migrateOfflineData(Context context) {
        // Move the offline data (routes and rides) from the files dir
        offlineDir.mkdirs();
        File filesDir = context.getFilesDir();

        ArrayList<MoveAllFilesJob.MoveData> moveList = new ArrayList<>(2);
        moveList.add(new MoveAllFilesJob.MoveData(new File(filesDir, "routes"), new File(offlineDir, "routes"), true));
        // The source folder trips ends up as rides under the offline dir.
        moveList.add(new MoveAllFilesJob.MoveData(new File(filesDir, "trips"), new File(offlineDir, "rides"), true));
        (new MoveAllFilesJob(moveList)).doWork();
    }

    /**
     * Depth-first search that returns true at the first file whose name ends in .gz; a missing or
     * unlistable directory counts as having none.
     */
    private static boolean hasGzFiles(File file) {
        if(!file.exists()) return false;

        File[] children = file.listFiles();
        if(children == null) return false;

        for(File child: children) {
            if(child.isDirectory()) {
                if(hasGzFiles(child)) {
                    return true;
                }
            } else {
                if(child.getName().endsWith(".gz")) return true;
            }
        }

        return false;
    }

    // Call this when new dirs are being set...
    public static void reset(Context context) {
        // All three are cleared together because both directory paths derive from storageLocation.
        // The getters then rebuild them from the current preference and run the migrations if the
        // new dirs do not exist.
        storageLocation = null;
        offlineDir = null;
        cacheDir = null;
        getCacheDir(context);
        getOfflineDir(context);
        TilesProvider.reloadDatabase();
    }

    /**
     * Copies the first file onto the second only when the first is non-empty and longer;
     * resolveFile calls it in both directions. It returns true when nothing needed copying.
     * Example: sizes 500 and 200 trigger a move, while 0 and 200, or 200 and 500, return true with
     * nothing changed.
     */
    private static boolean copyIfLarger(File cacheFile, File offlineFile) {
        boolean success = true;

        if(cacheFile.length() > 0) {
            if (cacheFile.length() > offlineFile.length()) {
                try {
                    offlineFile.getParentFile().mkdirs();
                    success = copyFile(cacheFile, offlineFile);
                } catch (Exception e) {
                    // Copy failed, oh well...
                    FirebaseCrashlytics.getInstance().recordException(e);
                    success = false;
                }
            }
        }

        return success;
    }

    public static String getCachePath(Context context) {
        return getCacheDir(context).getPath();
    }

    /**
     * Nests the cache under loc, in a folder named after the app's internal cache dir and then
     * rwgps; with that dir named cache, this gives loc/cache/rwgps.
     */
    private static File buildCacheDir(File loc, Context context) {
        File newDirLoc = new File(loc, context.getCacheDir().getName());
        return new File(newDirLoc, "rwgps");
    }

    /**
     * Same scheme using the internal files dir's name and offline, for example loc/files/offline.
     */
    private static File buildOfflineDir(File loc, Context context) {
        File newDirLoc = new File(loc, context.getFilesDir().getName());
        return new File(newDirLoc, "offline");
    }

    /**
     * Resolving the dir here may trigger the offline migration on its first call.
     */
    public static long getOfflineAvailableBytes(Context context) {
        return availableBytes(getOfflineDir(context));
    }

    /**
     * Same as resolveFile, but uses the application-wide context from RWAppHelper.
     */
    public static File resolveAppFile(String folder, String file, boolean copyPreferred) {
        return resolveFile(RWAppHelper.getInstance(), folder, file, copyPreferred);
    }
}

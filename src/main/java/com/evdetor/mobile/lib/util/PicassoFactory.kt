/*
 * Builds an OkHttp-backed Picasso downloader with a disk cache under the app cache directory. The
 * cache is sized to 2% of that volume's total space and clamped to between 5 MiB and 50 MiB.
 * Requests pass through CachedPhotoInterceptor and then ApiKeyInterceptor, in that order.
 */
package com.evdetor.mobile.lib.util

import android.content.Context
import android.os.StatFs
import com.squareup.picasso.OkHttp3Downloader
import data.experience.CachedPhotoInterceptor
import kotlin.io.resolve
import logging.Logger2
import okhttp3.Cache
import okhttp3.OkHttpClient
import java.io.File

object PicassoFactory {
    private fun calculateDiskCacheSize(dir: File): Long {
        // The size uses total blocks, not free ones. For example, a 32 GiB volume gives about 655
        // MiB, which is clamped to 50 MiB, and a 100 MiB volume gives 2 MiB, which is raised to 5
        // MiB.
        val size = try {
            val statFs = StatFs(dir.absolutePath)
            val blockCount = statFs.blockCountLong
            val blockSize = statFs.blockSizeLong

            (2.0 / 100.0 * (blockCount * blockSize)).toLong()
        } catch (e: IllegalArgumentException) {
            // StatFs throws IllegalArgumentException for an unusable path, and then the 5 MiB
            // minimum is used.
            Logger2.error(e, "Failed to calculate avalaible disk space, using minimum")
            5L * (1024 * 1024)
        }

        return size.coerceIn(5L * (1024 * 1024)..50L * (1024 * 1024))
    }

    fun createPicasso(context: Context): OkHttp3Downloader {
        val cacheDir = context.applicationContext.let { appCtx ->
            appCtx.cacheDir.resolve("picasso-cache").also { it.mkdirs() }
        }

        // Each call opens a new Cache on the same directory, so two downloaders built in one
        // process would share those files.
        val diskCache = Cache(cacheDir, calculateDiskCacheSize(cacheDir))

        return OkHttp3Downloader(
                OkHttpClient.Builder()
                        .cache(diskCache)
                        .addInterceptor(CachedPhotoInterceptor())
                        .addInterceptor(ApiKeyInterceptor())
                        .build()
        )
    }
}

/*
 * Models a server photo that can be parceled and turns its id, checksum and an optional resize
 * suffix into image URLs under the server's /photos path. The sized URLs, share URL, display date
 * and parent are lazy, left out of the parcel and computed on first read. Each instance keeps a
 * creation context that appears in warnings about a missing id or checksum.
 */
package com.evdetor.mobile.lib.model

import android.os.Parcelable
import app.main.RWAppHelper
import app.resources2.AppUtils
import app.resources2.DateFormats
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import logging.Logger2
import java.text.ParseException

@Parcelize
data class Photo @JvmOverloads constructor(
    val id: String,
    private val checksum: String?,
    val caption: String? = null,
    private val parent_id: String? = null,
    private val parent_type: String? = null,
    private val captured_at: String? = null,
    private val created_at: String? = null,
    private var debugCreationContext: String? = Companion.debugContext
) : Parcelable {
    init {
        @Suppress("SENSELESS_COMPARISON")
        if (debugCreationContext == null) {
            // Record the caller that constructed this photo, falling back to "unknown"
            debugCreationContext = try {
                // Walks the stack past the Photo constructor frames and takes the next frame, the
                // caller, as "Class#method"; if no frame qualifies, first throws and the catch
                // turns this into "unknown".
                Thread.currentThread().stackTrace.run {
                    var fromPhotoModel = false
                    first {
                        if (it.className.contains(".Photo") && it.methodName == "<init>") fromPhotoModel = true
                        else if (fromPhotoModel) return@first true
                        false
                    }.run { className + "#" + methodName }
                }
            } catch (e: Exception) { null } ?: "unknown"
        }
    }

    /**
     * Empty id and null checksum, so URLs built from this photo use id "0".
     */
    constructor() : this("", null)

    // Linkable image
    private fun makeUrl(suffix: String? = null): String {
        val context = RWAppHelper.instance

        val baseUrl = AppUtils.getServerUrl(context)

        var photoId = id
        if (photoId.isBlank()) {
            photoId = "0"
            Logger2.warn("makeUrl: Photo has no id (creation context: $debugCreationContext)")
        }

        if (checksum.isNullOrBlank()) Logger2.debug("makeUrl: Photo has no checksum (creation context: $debugCreationContext)")

        // Blank or null parts are dropped: id "12", checksum "ab" and suffix "fit/640/800/ce/0"
        // give "12/ab/fit/640/800/ce/0.jpg", and with no checksum "12/fit/640/800/ce/0.jpg".
        val path = "${listOf(photoId, checksum, suffix).filter { !it.isNullOrBlank() }.joinToString("/")}.jpg"
        val url = "$baseUrl/photos/$path"

        Logger2.debug("makeUrl: $url")

        return url
    }

    fun resizedUrl(width: Int, height: Int, shouldFit: Boolean): String {
        val prefix = if (shouldFit) "fit" else "fill"
        return makeUrl("$prefix/$width/$height/ce/0")
    }

    /**
     * Not written to the parcel, so an unparceled copy computes these on first access.
     */
    @IgnoredOnParcel
    @delegate:Transient
    val mediumUrl: String by lazy { resizedUrl(640, 800, true) }
    @IgnoredOnParcel
    @delegate:Transient
    val largeUrl: String by lazy { resizedUrl(1600, 1200, true) }
    @IgnoredOnParcel
    @delegate:Transient
    val thumbUrl: String  by lazy { resizedUrl(235, 190, false) }
    @IgnoredOnParcel
    @delegate:Transient
    val centiUrl: String  by lazy { resizedUrl(100, 100, false) }
    @IgnoredOnParcel
    @delegate:Transient
    val shareUrl: String  by lazy { makeUrl() }

    @IgnoredOnParcel
    @delegate:Transient
    val date: String by lazy {
        (captured_at ?: created_at)?.let { date ->
            try {
                // captured_at wins over created_at; an unparseable date gives null here, which
                // also reaches the branch below, so missing and bad dates both yield "".
                DateFormats.localeFormatOne.parse(date)?.let { DateFormats.mediumDateTimeFormat.format(it) }
            } catch (e: ParseException) {
                Logger2.warn("date: Couldn't parse date for photo (id = $id): $date")
                null
            }
        } ?: run {
            Logger2.debug("date: Photo (id = $id) has no captured_at or created_at")
            ""
        }
    }

    @IgnoredOnParcel
    @delegate:Transient
    val parent: Troute? by lazy {
        // Only Route and Trip parents become a Troute named after the type; a missing parent_id or
        // any other type gives null.
        parent_id?.let { pid ->
            val type = Troute.Type.fromString(parent_type)
            when (type) {
                Troute.Type.Route, Troute.Type.Trip -> Troute(TrouteRemoteId.make(pid), type, type.name)
                else -> null
            }
        }
    }

    class PhotoUrlInfo(val id: String, val fit: Boolean, val width: Int, val height: Int)

    companion object {
        private val urlMatcher: Regex by lazy { Regex("""/photos/(\d+)/(fit|fill)/(\d+)/(\d+)/ce/0""") }

        /**
         * Read as the constructor default at each construction, so while it is set new photos skip
         * the stack walk.
         */
        var debugContext: String? = null

        // Looks up the CREATOR field generated for this Parcelable
        @Suppress("UNCHECKED_CAST")
        val creator: Parcelable.Creator<Photo>
            get() = Photo::class.java.getField("CREATOR").get(null) as Parcelable.Creator<Photo>

        /**
         * Returns null when nothing matches; "/photos/42/fill/235/190/ce/0" yields id "42", fit
         * false, width 235, height 190, and a URL with a checksum between id and fit/fill does not
         * match.
         */
        fun attrsFromUrl(url: String): PhotoUrlInfo? {
            return urlMatcher.find(url)?.groupValues?.let {
                PhotoUrlInfo(
                        id = it[1],
                        fit = it[2] == "fit",
                        width = it[3].toInt(),
                        height = it[4].toInt()
                )
            }

        }
    }
}

/*
 * Describes a remote segment built from a loosely typed Raw record, filling each missing field
 * with a default. It derives its JSON endpoint Uri and thumbnail URL from the slug and the current
 * server origin, each computed lazily on first access.
 */
package com.evdetor.mobile.lib.model

import android.net.Uri
import app.resources2.AppUtils
import com.evdetor.mobile.lib.model.ids.SlugMaker
import com.evdetor.mobile.lib.model.tracks.Track
import com.evdetor.mobile.lib.model.troutes.TrouteFull
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId

class Segment(
    val title: String,
    val slug: String,
    val id: TrouteRemoteId?,
    val isPrivate: Boolean,
    val data: TrouteFull,
) {
    /**
     * A null title becomes empty, null privacy becomes false, and a null track becomes an empty
     * Track inside a fresh TrouteFull.
     */
    constructor(raw: Raw) : this(
        raw.title ?: "",
        // Without a slug, derive one from the remote id
        raw.slug ?: raw.id?.value?.let { SlugMaker.safeSlug(it) } ?: "-1-",
        raw.id,
        raw.isPrivate ?: false,
        TrouteFull().apply { track = raw.points ?: Track() },
    )

    /**
     * Yields an empty title, the slug "-1-", no id, public, and an empty track.
     */
    constructor() : this(Raw())

    /**
     * Lazy, so the server origin is read at first access; a later origin change leaves the cached
     * value as it was.
     */
    val uri: Uri by lazy { makeUri(slug) }
    val thumbnailUrl: String by lazy { thumbnailUrl(slug) }

    class Raw(
        var title: String? = null,
        var slug: String? = null,
        var id: TrouteRemoteId? = null,
        var isPrivate: Boolean? = false,
        var points: Track? = null
    )

    companion object {
        fun makeUri(idOrSlug: String): Uri =
            Uri.parse("${AppUtils.getServerOrigin()}/segments/${SlugMaker.safeSlug(idOrSlug)}.json")

        /**
         * Gives origin/segments/<safe slug>/cornea.png, the same path prefix as makeUri but ending
         * in an image.
         */
        fun thumbnailUrl(idOrSlug: String): String =
            String.format(
                "%1\$s/%2\$s/%3\$s/cornea.png",
                AppUtils.getServerOrigin(),
                "segments",
                SlugMaker.safeSlug(idOrSlug)
            )
    }
}

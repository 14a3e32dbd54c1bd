/*
 * Holds a user's profile with every field mutable and nullable, so instances can be filled in
 * after construction. It implements UserDataCommon by overriding each read-only property as a var,
 * and being open, it can be subclassed.
 */
package com.evdetor.mobile.lib.model

import java.util.Date

open class UserData(override var id: String?,
                    override var description: String? = null,
                    override var interests: String? = null,
                    override var locality: String? = null,
                    override var administrativeArea: String? = null,
                    override var accountLevel: Int? = null,
                    override var name: String? = null,
                    override var highlightedPhotoId: String? = null,
                    override var highlightedPhotoChecksum: String? = null,
                    override var photos: List<Photo>? = null,
                    override var createdAt: Date? = null,
                    override var follower: Follow? = null,
                    override var following: Follow? = null,
                    override var clubId: String? = null) : UserDataCommon {
    /**
     * Leaves id null and every other field at its null default.
     */
    constructor() : this(null)
}

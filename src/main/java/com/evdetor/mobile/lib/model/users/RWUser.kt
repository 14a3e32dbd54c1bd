/*
 * Holds a user's profile fields, turns them into display strings, photo URLs and a view Intent,
 * and carries them between Android components as a Parcelable. Values usually come in through the
 * UserDataCommon constructor, which gives the missing id, name, description, photos and creation
 * date fallback values so the non-null fields are always filled. The hand-written Creator and
 * writeToParcel must stay in step. Each field is written and read in the same order, and nullable
 * Follow and Int values are preceded by a 0/1 presence flag.
 */
package com.evdetor.mobile.lib.model.users

import app.resources2.AppUtils
import android.content.Intent
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import app.main.RWAppHelper
import app.resources2.DateFormats
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.Club
import com.evdetor.mobile.lib.model.Follow
import com.evdetor.mobile.lib.model.Photo
import com.evdetor.mobile.lib.model.UserData
import com.evdetor.mobile.lib.model.UserDataCommon
import java.util.Date
import kotlinx.parcelize.parcelableCreator

// RWUser contains some of the profile data for a user
data class RWUser(
    override val id: String,
    override val name: String,
    override val description: String,
    override val photos: List<Photo>,
    override val following: Follow?,
    override val follower: Follow?,
    override val createdAt: Date,
    override val locality: String?,
    override val administrativeArea: String?,
    override val highlightedPhotoId: String?,
    override val highlightedPhotoChecksum: String?,
    override val interests: String?,
    override val accountLevel: Int?,
    override val clubId: String?
): Follow.Followable, UserDataCommon, Parcelable {
    /**
     * Builds from a default UserData, so any null field in it takes the fallback chosen by the
     * UserDataCommon constructor below.
     */
    @Suppress("unused")
    constructor(): this(UserData())

    /**
     * A missing id becomes "-1", which matches INVALID_ID. A missing createdAt becomes the current
     * time, so converting the same data twice can give different createdAt values.
     */
    constructor(data: UserDataCommon): this(
        data.id ?: "-1",
        data.name ?: "",
        data.description ?: "",
        data.photos ?: listOf(),
        data.following,
        data.follower,
        data.createdAt ?: Date(),
        data.locality,
        data.administrativeArea,
        data.highlightedPhotoId,
        data.highlightedPhotoChecksum,
        data.interests,
        data.accountLevel,
        data.clubId
    )

    val photo: Photo? get() {
        // A highlighted id of "0" counts as no highlight, so photo is null and callers fall back
        // to defaultProfilePhoto.
        val photoId = highlightedPhotoId?.let{ if(it == "0") null else it }
        return photoId?.let { Photo(it, highlightedPhotoChecksum) }
    }

    val viewIntent: Intent get() = when(accountLevel) {
        // If we're a club account, send them to the club page.
        3 -> if(clubId != null) {
            AppUtils.newUriViewIntent(Uri.parse( "${Club.getViewUrl(clubId)}/app_home"))
        } else {
            AppUtils.newUriViewIntent(Uri.parse("rwgps://app/users/$id"))
        }
        // Otherwise user profile.
        else -> AppUtils.newUriViewIntent(Uri.parse("rwgps://app/users/$id"))
    }

    // this is a convenience that reflects the default URLs without requiring network
    fun photoUrl(width: Int, height: Int, crop: Boolean = true): String? =
        photo?.resizedUrl(width, height, crop) ?: defaultProfilePhoto

    val defaultProfilePhoto: String? get() = Companion.defaultProfilePhoto(id)

    /**
     * Only null parts are dropped. If both are null the result is an empty string, and if only one
     * is present there is no separator.
     */
    val displayLocation: String
        get() = listOfNotNull(locality, administrativeArea).joinToString(", ")

    val memberSince: String
        get() = DateFormats.monthYearDateFormatter.format(createdAt)

    /**
     * Uses the same fallback as photoUrl(width, height) but takes the medium size instead of
     * resizing.
     */
    val photoUrl: String?
        get() = photo?.mediumUrl ?: defaultProfilePhoto

    val isSelf: Boolean
        get() = Account.get().id == id

    companion object {
        const val INVALID_ID: String = "-1"

        fun defaultProfilePhoto(id: String): String? = if(id != "0") {
            AppUtils.getServerUrl(RWAppHelper.instance) + String.format("/users/%1\$s/profile-default-80@2x.png", id)
        } else {
            null
        }

        @JvmField val CREATOR: Parcelable.Creator<RWUser> = Creator()
    }

    class Creator : Parcelable.Creator<RWUser> {
        override fun createFromParcel(parcel: Parcel): RWUser {
            // The reads must mirror writeToParcel field for field. The !! on id, name and
            // description holds because writeToParcel writes them from non-null properties.
            val id = parcel.readString()!!
            val name = parcel.readString()!!
            val description = parcel.readString()!!
            val photosSize = parcel.readInt()
            val photoList = ArrayList<Photo>(photosSize)
            // The photo count is read first, then each photo's own parcel data, read with the
            // Photo creator.
            for (i in 0..< photosSize) {
                photoList.add(parcelableCreator<Photo>().createFromParcel(parcel))
            }
            // A 0 flag means the Follow was null and no Follow data follows it.
            val following = if (parcel.readInt() == 0) null else Follow.CREATOR.createFromParcel(parcel)
            val follower = if (parcel.readInt() == 0) null else Follow.CREATOR.createFromParcel(parcel)
            val createdAt = parcel.readSerializable() as Date
            val locality = parcel.readString()
            // This value was written from administrativeArea and is passed back into that
            // parameter.
            val municipality = parcel.readString()
            val highlightedPhotoId = parcel.readString()
            val highlightedPhotoChecksum = parcel.readString()
            val interests = parcel.readString()
            // A 0 flag means null; otherwise the next int is the level itself.
            val accountLevel = if (parcel.readInt() == 0) null else parcel.readInt()
            val clubId = parcel.readString()
            return RWUser(
                id,
                name,
                description,
                photoList,
                following,
                follower,
                createdAt,
                locality,
                municipality,
                highlightedPhotoId,
                highlightedPhotoChecksum,
                interests,
                accountLevel,
                clubId
            )
        }

        override fun newArray(size: Int): Array<RWUser?> = arrayOfNulls(size)
    }

    override fun describeContents(): Int = 0
    /**
     * Follows point at this user by its id, with type User.
     */
    override val followId: String get() = this.id
    override val followType: Follow.Type get() = Follow.Type.User

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(this.id)
        out.writeString(this.name)
        out.writeString(this.description)
        out.writeInt(this.photos.size)
        for (photo in this.photos) {
            photo.writeToParcel(out, flags)
        }
        // A 0 means no Follow data follows, which is what createFromParcel checks for.
        if(this.following == null) out.writeInt(0)
        else {
            out.writeInt(1)
            this.following.writeToParcel(out, flags)
        }
        if(this.follower == null) out.writeInt(0)
        else {
            out.writeInt(1)
            this.follower.writeToParcel(out, flags)
        }
        // Written as a Serializable, so the reader casts it back to Date.
        out.writeSerializable(this.createdAt)
        out.writeString(this.locality)
        out.writeString(this.administrativeArea)
        out.writeString(this.highlightedPhotoId)
        out.writeString(this.highlightedPhotoChecksum)
        out.writeString(this.interests)
        if(this.accountLevel == null) out.writeInt(0)
        else {
            out.writeInt(1)
            out.writeInt(this.accountLevel)
        }
        out.writeString(this.clubId)
    }
}

/*
 * Holds one follow record linking a user id to an item of some Type, with a Level that may also
 * mark the item as blocked or reported. It can be built directly, from a loosely filled FollowData
 * whose missing fields get defaults, or from a Parcel. writeToParcel and Creator must keep the
 * same field order, because the Parcel holds no field names. Level reads its own Gson
 * @SerializedName value by reflection, so its serializedValue matches the name Gson uses.
 */
package com.evdetor.mobile.lib.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.Date

class Follow : Parcelable {
    val id: String
    val userId: String
    val itemType: Type
    val itemId: String
    val level: Level
    val createdAt: Date
    val updatedAt: Date

    constructor(
        id: String,
        userId: String,
        itemType: Type,
        itemId: String,
        level: Level,
        createdAt: Date,
        updatedAt: Date
    ) {
        this.id = id
        this.userId = userId
        this.itemType = itemType
        this.itemId = itemId
        this.level = level
        this.createdAt = createdAt
        this.updatedAt = updatedAt
    }

    /**
     * Every null field gets a fallback, so a partial FollowData still yields a usable Follow: ids
     * become empty, type becomes User, level becomes Follow, and missing timestamps become the
     * current time.
     */
    constructor(data: FollowData) {
        id = data.id ?: ""
        userId = data.userId ?: ""
        itemType = data.itemType ?: Type.User
        itemId = data.itemId ?: ""
        level = data.level ?: Level.Follow
        createdAt = data.createdAt ?: Date()
        updatedAt = data.updatedAt ?: Date()
    }

    @Suppress("unused") // Required by Parcelable
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Follow> = Creator()
    }

    override fun describeContents(): Int { return 0 }


    override fun toString(): String {
        return "Follow($id uid:$userId type:$itemType itemId:$itemId level:$level)"
    }

    /**
     * Type's serializedValue is just the constant name, so User gives "User".
     */
    enum class Type {
        User;

        val serializedValue: String = name
    }

    /**
     * Both flags default to false, so Follow and Friend are neither blocked nor reported.
     */
    enum class Level(val blocked: Boolean = false, val reported: Boolean = false) {
        @SerializedName("follow") Follow,
        @SerializedName("friend") Friend,

        @SerializedName("block") Block(blocked = true),
        @SerializedName("spam") Spam(blocked = true, reported = true),
        @SerializedName("harassment") Harassment(blocked = true, reported = true);

        val serializedValue: String
        val blockSeverity: Int

        /**
         * The init block runs once per constant, after the constructor flags are set, so it can
         * use them.
         */
        init {
            // Reads the annotation on this constant's own static field, so Spam gets "spam"; if a
            // constant had no annotation, the enum name would be used instead.
            val fieldAnnotation = javaClass.getField(name).getAnnotation(SerializedName::class.java)
            serializedValue = fieldAnnotation?.value ?: name
            // Reported wins over blocked, so Spam and Harassment rank 2, Block ranks 1, and Follow
            // and Friend rank 0.
            blockSeverity = when {
                reported -> 2
                blocked -> 1
                else -> 0
            }
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; the enums are rebuilt from
     * their names with valueOf.
     */
    class Creator : Parcelable.Creator<Follow> {
        override fun createFromParcel(inp: Parcel): Follow {
            return Follow(
                inp.readString()!!,
                inp.readString()!!,
                Type.valueOf(inp.readString()!!),
                inp.readString()!!,
                Level.valueOf(inp.readString()!!),
                inp.readSerializable() as Date,
                inp.readSerializable() as Date
            )
        }
        override fun newArray(size: Int): Array<Follow?> { return arrayOfNulls(size) }
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id);
        out.writeString(userId);
        out.writeString(itemType.name);
        out.writeString(itemId);
        out.writeString(level.name);
        out.writeSerializable(createdAt);
        out.writeSerializable(updatedAt);
    }

    interface Followable {
        val followId: String
        val followType: Type
    }
}

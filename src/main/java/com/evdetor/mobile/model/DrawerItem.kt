/*
 * Models one navigation-drawer entry that either names a class to show (targetClass) or carries an
 * Intent to launch, along with display flags, an optional layout, extras and a click callback.
 * Items are built from a literal title, from a string resource resolved through the app's
 * resources, or from a BasicDrawerItem whose icon name and target text become a drawable id and an
 * intent. Equality and hashing look only at targetClass and intent. Items pass between components
 * as Parcelables, so writeToParcel and CREATOR must handle the fields in the same order.
 */
package com.evdetor.mobile.model

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.lib.model.BasicDrawerItem
import app.resources2.AppUtils

class DrawerItem : Parcelable {
    val title: String
    val icon: Int
    val intent: Intent?
    val targetClass: Class<*>?
    val isHeader: Boolean
    val isHighlighted: Boolean
    val closeDrawer: Boolean
    val layoutRes: Int
    /**
     * Defaults to a no-op and is not written to the parcel, so a copy rebuilt by CREATOR always
     * gets the empty callback again.
     */
    var onClick: (Activity) -> Unit = {}
    val extras: Bundle?
    val subtitleRes: Int?

    constructor(
        title: String,
        icon: Int,
        intent: Intent? = null,
        targetClass: Class<*>? = null,
        isHeader: Boolean = false,
        isHighlighted: Boolean = false,
        closeDrawer: Boolean = true,
        layoutRes: Int = -1,
        extras: Bundle? = null,
        subtitleRes: Int? = null
    ) {
        this.title = title
        this.icon = icon
        this.intent = intent
        this.targetClass = targetClass
        this.isHeader = isHeader
        this.isHighlighted = isHighlighted
        this.closeDrawer = closeDrawer
        this.layoutRes = layoutRes
        this.extras = extras
        this.subtitleRes = subtitleRes
    }

    constructor(
        title: Int,
        icon: Int,
        intent: Intent? = null,
        targetClass: Class<*>? = null,
        isHeader: Boolean = false,
        isHighlighted: Boolean = false,
        closeDrawer: Boolean = true,
        layoutRes: Int = -1,
        extras: Bundle? = null,
        subtitleRes: Int? = null
    ) {
        // The resource is resolved once through the app singleton, and the stored String does not
        // follow later configuration changes.
        this.title = RWApp.getApp().resources.getString(title)
        this.icon = icon
        this.intent = intent
        this.targetClass = targetClass
        this.isHeader = isHeader
        this.isHighlighted = isHighlighted
        this.closeDrawer = closeDrawer
        this.layoutRes = layoutRes
        this.extras = extras
        this.subtitleRes = subtitleRes
    }

    constructor(bdi: BasicDrawerItem) {
        title = bdi.name
        // getIdentifier returns 0 when no drawable of that name exists, so an unknown icon name
        // yields icon 0.
        icon = findDrawableId(bdi.icon)
        // The target text is parsed as a Uri and handed to AppUtils.newUriViewIntent, and
        // targetClass stays null, so equals and hashCode match such items only through their
        // intent.
        this.intent = AppUtils.newUriViewIntent(Uri.parse(bdi.target))
        targetClass = null
        isHeader = false
        isHighlighted = false
        closeDrawer = true
        layoutRes = -1
        extras = null
        subtitleRes = null
    }

    override fun equals(other: Any?): Boolean {
        val d = other as? DrawerItem ?: return false
        // An item matches when both sides have the same non-null targetClass, or when both have
        // equal non-null intents; title, icon, flags and extras are ignored.
        return d.targetClass?.equals(targetClass) == true || d.intent?.equals(intent) == true
    }

    override fun hashCode(): Int {
        // With a targetClass the hash is that class's hash alone; otherwise it is the intent's
        // hash times 31, and a null intent counts as 0 through Kotlin's nullable hashCode.
        // Example: an intent hashing to 5 gives 155.
        var hash = if (targetClass != null) 0 else intent.hashCode() * 31

        if (targetClass != null) {
            hash += targetClass.hashCode()
        }
        return hash
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order here is the wire format, and CREATOR reads the same sequence, so adding or
     * reordering a field means changing both. Booleans are written as 1/0 ints.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(title)
        out.writeInt(icon)
        out.writeParcelable(intent, flags)
        // Class objects are Serializable, so targetClass can travel as a serialized value,
        // including null.
        out.writeSerializable(targetClass)
        out.writeInt((if (isHeader) 1 else 0))
        out.writeInt((if (isHighlighted) 1 else 0))
        out.writeInt((if (closeDrawer) 1 else 0))
        out.writeInt(layoutRes)
        out.writeBundle(extras)
        // subtitleRes is written as a presence flag, followed by the value only when it is set.
        out.writeInt(if (subtitleRes != null) 1 else 0)
        if (subtitleRes != null) out.writeInt(subtitleRes)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DrawerItem> = object : Parcelable.Creator<DrawerItem> {
            override fun createFromParcel(`in`: Parcel): DrawerItem {
                return DrawerItem(
                    `in`.readString()!!,
                    `in`.readInt(),
                    `in`.readParcelable<Intent>(DrawerItem::class.java.classLoader),
                    `in`.readSerializable() as Class<*>?,
                    (`in`.readInt() != 0),
                    (`in`.readInt() != 0),
                    (`in`.readInt() != 0),
                    `in`.readInt(),
                    `in`.readBundle(DrawerItem::class.java.classLoader),
                    if (`in`.readInt() == 0) null else `in`.readInt()
                )
            }

            override fun newArray(size: Int): Array<DrawerItem?> {
                return arrayOfNulls(size)
            }
        }

        // Looks up a drawable resource id by its resource name
        private fun findDrawableId(name: String?): Int {
            // The lookup uses the app's own package name, so it finds only drawables in this app's
            // resources.
            val app = RWApp.getApp()
            return app.resources.getIdentifier(name, "drawable", app.packageName)
        }
    }
}

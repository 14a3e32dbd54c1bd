/*
 * Contract for building drawer item lists that can be parcelled.
 */
package com.evdetor.mobile.model

import android.app.Activity
import android.os.Parcelable

interface DrawerItemsGenerator : Parcelable {
    fun createItems(activity: Activity): ArrayList<DrawerItem>
}

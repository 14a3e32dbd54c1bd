/*
 * Builds the main navigation drawer list from the current Account. It adds profile, entries the
 * account supplies, segments, follows, code entry, photos, route planner and help, then a
 * subscription or upgrade entry, a log-in entry when signed out, settings, and logout when signed
 * in. Fragment entries are given by class, while activity entries carry intents. The class holds
 * no state and parcels as one placeholder int.
 */
package com.evdetor.mobile.model

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.core.os.bundleOf
import com.evdetor.mobile.activity.JoinOrQRActivity
import com.evdetor.mobile.activity.RoutePlanningActivity
import com.evdetor.mobile.activity.SettingsActivity
import com.evdetor.mobile.activity.WebviewActivity
import com.evdetor.mobile.activity.auth.LoggedOutActivity
import com.evdetor.mobile.activity.upgrades.PremiumUpsellActivity
import com.evdetor.mobile.fragments.UserDetailFragment
import com.evdetor.mobile.fragments.follows.FollowsFragment
import com.evdetor.mobile.fragments.lists.MySegmentsFragment
import com.evdetor.mobile.fragments.photos.PhotosGridFragment
import com.evdetor.mobile.lib.model.Account
import nl.snp.mobile.R
import app.resources2.AppUtils

class NewDrawerItems : DrawerItemsGenerator {
    override fun createItems(activity: Activity): ArrayList<DrawerItem> {
        // 20 is only the initial capacity; the list grows if account-supplied items push it past
        // that.
        val ret = ArrayList<DrawerItem>(20)

        val account = Account.get()

        //profile
        ret.add(DrawerItem(R.string.my_profile, -2, null, UserDetailFragment::class.java, false, false, true, -1, null, R.string.logged_out_dialog_profile))

        // Add items from account object
        for (item in account.addDrawerItems) {
            // Account-supplied items follow profile in the order addDrawerItems yields them, each
            // turned by the BasicDrawerItem constructor into an intent-based item.
            ret.add(DrawerItem(item))
        }

        //my segments
        ret.add(DrawerItem(R.string.my_segments, R.drawable.ic_menu_segments, null, MySegmentsFragment::class.java, false, false, true, -1, null, R.string.logged_out_dialog_segments))

        ret.add(DrawerItem(R.string.follows, R.drawable.ic_person_add_32dp, null, FollowsFragment::class.java, false, false, true, -1, null, R.string.logged_out_dialog_friends))

        ret.add(DrawerItem(R.string.enter_code, R.drawable.ic_qrcode_scan_32dp, AppUtils.newActivityIntent(JoinOrQRActivity::class.java), null, false, false, false))

        // With an account, the owned photo grid opens with the IsOwned flag. Without one,
        // the photo grid opens with no extras (the users' photos layout).
        val photos: Pair<Class<*>, Bundle?> = if (account.hasAccount) {
            PhotosGridFragment::class.java to bundleOf("PhotoGridFragment.IsOwned" to true)
        } else {
            PhotosGridFragment::class.java to null
        }

        // extras is passed by name because the positional arguments stop before layoutRes, which
        // keeps its default.
        ret.add(DrawerItem(R.string.photos, R.drawable.ic_photo_library_32dp, null, photos.first, false, false, false, extras = photos.second))

        ret.add(DrawerItem(R.string.route_planner, R.drawable.ic_menu_route_planner_gray, AppUtils.newActivityIntent(RoutePlanningActivity::class.java), null, false, false, false))

        val helpUri = Uri.parse("rwgpsx://cycling.example/app_help")
        // The help URI is set as the data of the WebviewActivity intent.
        ret.add(DrawerItem(R.string.help_center, R.drawable.ic_info_32dp, AppUtils.newActivityIntent(WebviewActivity::class.java).setData(helpUri), null, false, false, false))

        // Subscribers get the manage-subscription page; everyone else gets the upgrade entry,
        // drawn with its own view_upsell_drawer layout.
        if (account.hasSubscription) {
            val manageUri = Uri.parse("rwgpsx://cycling.example/app_help/subscription")
            // Only title, icon and intent are given, so closeDrawer keeps its default of true,
            // unlike the neighbouring entries that pass false.
            ret.add(DrawerItem(R.string.manage_subscription, -1, AppUtils.newActivityIntent(WebviewActivity::class.java).setData(manageUri)))
        } else {
            val upIntent = AppUtils.newActivityIntent(PremiumUpsellActivity::class.java)
            ret.add(DrawerItem(R.string.upgrade, R.drawable.upgrade_empty, upIntent, null, false, false, false, R.layout.view_upsell_drawer, null))
        }

        if (!account.hasAccount) {
            val loggedOutIntent = AppUtils.newActivityIntent(LoggedOutActivity::class.java)
            // This entry appears only when signed out and uses its own view_log_in_drawer layout.
            ret.add(DrawerItem(R.string.log_in_button, R.drawable.account_graphic, loggedOutIntent, null, false, false, false, R.layout.view_log_in_drawer, null))
        }

        //settings
        ret.add(DrawerItem(R.string.settings, -1, AppUtils.newActivityIntent(SettingsActivity::class.java), null, false, false, false))

        //logout
        if (account.hasAccount) {
            // Logout carries only a title and icon; no intent, targetClass or onClick is set here.
            ret.add(DrawerItem(R.string.logout, -1))
        }

        return ret
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NewDrawerItems> = object : Parcelable.Creator<NewDrawerItems> {
            override fun createFromParcel(source: Parcel): NewDrawerItems {
                // Reads back the placeholder int written by writeToParcel before returning a fresh
                // instance.
                source.readInt()
                return NewDrawerItems()
            }

            override fun newArray(size: Int): Array<NewDrawerItems?> {
                return arrayOfNulls<NewDrawerItems>(size)
            }
        }
    }
}

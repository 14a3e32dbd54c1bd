/*
 * Builds the drawer entries shown while an experience is active. These are a web home page for
 * that experience, optional code-entry and activities entries switched by boolean resources,
 * settings, and a final exit entry whose callback ends the experience and returns to the home
 * screen. The class holds no state, so parcelling writes one placeholder int, and CREATOR reads it
 * back before making a fresh instance.
 */
package com.evdetor.mobile.model

import android.app.Activity
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.activity.BaseHomeActivity
import com.evdetor.mobile.activity.JoinOrQRActivity
import com.evdetor.mobile.activity.SettingsActivity
import com.evdetor.mobile.expactivities.MyActivityActivity
import com.evdetor.mobile.fragments.webview.RWWebViewFragment
import com.evdetor.mobile.lib.model.Account
import com.evdetor.mobile.lib.model.experiences.Experience
import nl.snp.mobile.R
import app.resources2.AppUtils

class ExperienceDrawerItems : DrawerItemsGenerator {
    override fun createItems(activity: Activity): ArrayList<DrawerItem> {
        val ret = ArrayList<DrawerItem>(5)

        // createItems must only run while an experience is current; a null Experience.current
        // throws NullPointerException at the !!.
        val exp = Experience.current!!
        val extras = Bundle(1)
        // The home page address is built from the experience id and reaches the web view fragment
        // under the "url" extra key.
        extras.putString("url", "https://cycling.example/experiences/${exp.id}/pages/home.html")
        // The positional arguments give no intent, the fragment class as target, highlighted true,
        // closeDrawer false, the default layout and the url extras.
        ret.add(DrawerItem(R.string.home, R.drawable.ic_menu_home_grey_32dp, null, RWWebViewFragment::class.java, false, true, false, -1, extras))

        val resources = RWApp.getApp().resources
        // The test is inverted: the code-entry item is added only when exp_hide_exit is false.
        if (!resources.getBoolean(R.bool.exp_hide_exit)) {
            ret.add(DrawerItem(R.string.enter_code, R.drawable.ic_qrcode_scan_32dp, AppUtils.newActivityIntent(JoinOrQRActivity::class.java), null, false, false, false))
        }

        if (resources.getBoolean(R.bool.exp_show_activities)) {
            ret.add(DrawerItem(R.string.view_activities, R.drawable.ic_menu_stats_32dp, AppUtils.newActivityIntent(MyActivityActivity::class.java), null, false, true, false))
        }

        ret.add(DrawerItem(R.string.settings, R.drawable.ic_settings_grey_32dp, AppUtils.newActivityIntent(SettingsActivity::class.java), null, false, false, false))

        val isWl = resources.getBoolean(R.bool.is_wl)
        val account = Account.get()
        // The label reads return-to-account only for a user with an account in a build where is_wl
        // is false; every other case gets the plain exit label.
        val directionStr = if (account.hasAccount && !isWl) R.string.return_to_account else R.string.exit
        // This item has no intent or targetClass, so it acts only through the onClick set below.
        val item = DrawerItem(directionStr, R.drawable.ic_exit_to_app_grey_32dp, null, null, false, false, false)
        // deactivate() runs first, so getTargetClass() is evaluated with the experience already
        // cleared. finish() then drops this screen from the back stack.
        item.onClick = {
            Experience.deactivate()
            activity.startActivity(AppUtils.newActivityIntent(BaseHomeActivity.getTargetClass()))
            activity.finish()
        }

        ret.add(item)

        return ret
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writing placeholder data so that createFromParcel can consume something
        dest.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ExperienceDrawerItems> = object : Parcelable.Creator<ExperienceDrawerItems> {
            override fun createFromParcel(source: Parcel): ExperienceDrawerItems {
                // The placeholder int is consumed so that the parcel position stays aligned with
                // what writeToParcel wrote.
                source.readInt()
                return ExperienceDrawerItems()
            }

            override fun newArray(size: Int): Array<ExperienceDrawerItems?> {
                return arrayOfNulls(size)
            }
        }
    }
}

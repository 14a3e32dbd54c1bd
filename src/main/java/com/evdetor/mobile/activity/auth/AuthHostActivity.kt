/*
 * Hosts a single auth fragment that each subclass supplies through createFragment, and offers
 * activity results to that fragment first. On a fresh start the fragment is created and added
 * under its class name. After recreation the fragment manager restores it, so it is looked up
 * instead.
 */
package com.evdetor.mobile.activity.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.login.BaseAuthFragment
import app.resources2.AppUtils
import app.track.ExtraKeys
import com.evdetor.mobile.activity.RWAppCompatActivity
import nl.snp.mobile.R

abstract class AuthHostActivity : RWAppCompatActivity() {

    private var contentFragment: BaseAuthFragment? = null

    protected abstract fun createFragment(): BaseAuthFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_fragment_host)

        // Creating only when there is no saved state avoids stacking a second copy on top of the
        // restored fragment.
        contentFragment = if (savedInstanceState == null) {
            createFragment().also {
                supportFragmentManager.beginTransaction()
                    .add(R.id.v_fragment_content, it, it.javaClass.name)
                    .commit()
            }
        } else {
            // as? yields null if the container holds another fragment type; results then all go to
            // super.
            supportFragmentManager.findFragmentById(R.id.v_fragment_content) as? BaseAuthFragment
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // != true sends the result to super both when the fragment declines it and when there is
        // no fragment.
        if (contentFragment?.handleAuthActivityResult(requestCode, resultCode, data) != true) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
        fun launch(activity: Activity, klass: Class<*>, usingPassword: Boolean = false) {
            val intent = AppUtils.newActivityIntent(klass)
            // usingPassword travels under the FORCE_ACTION key; the host is started with request
            // code 16.
            intent.putExtra(ExtraKeys.FORCE_ACTION, usingPassword)
            activity.startActivityForResult(intent, 16)
        }
    }
}

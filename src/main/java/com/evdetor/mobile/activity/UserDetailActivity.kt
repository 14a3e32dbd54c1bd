/*
 * Shows a user detail screen from the activity_user_detail layout, titled from the EXTRA_TITLE
 * extra. When opened from a URI whose last path segment is not numeric, it re-dispatches that URI
 * under the "rwgpsx" scheme and closes. Otherwise its label comes from the EXTRA_USER_ID extra or
 * the numeric segment.
 */
package com.evdetor.mobile.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import app.resources2.AppUtils
import app.selection.Labeled
import app.track.ExtraKeys
import com.evdetor.mobile.fragments.UserProfileFragment
import nl.snp.mobile.R

/**
 * An activity representing a single User detail screen.
 */
class UserDetailActivity : RWAppCompatActivity(), Labeled {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs only when a URI is present and has no numeric user id. It returns before
        // setContentView, so no layout is shown.
        intent.data?.takeIf { extractUserId() == null }?.let {
            startActivity(AppUtils.newUriViewIntent(it.buildUpon().scheme("rwgpsx").build()))
            finish()
            return
        }

        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.elevation = 0f

        setContentView(R.layout.activity_user_detail)

        title = intent.getStringExtra(ExtraKeys.EXTRA_TITLE)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /** The QR item (RWAppCompatActivity) shares the profile page once it is shown. */
    override fun getShareIntent(forShare: Boolean): Intent? =
        supportFragmentManager.findFragmentById(R.id.user_detail_fragment)?.childFragmentManager?.fragments
            ?.firstNotNullOfOrNull { it as? UserProfileFragment }?.getShareIntent()

    private fun extractUserId(): String? {
        // A segment such as "123" yields "123". A non-numeric one like "abc" yields null.
        return intent.data?.lastPathSegment?.takeIf { it.toLongOrNull() != null }
    }

    /**
     * The explicit extra takes precedence over the id parsed from the URI.
     */
    override val label: String? get() = intent.getStringExtra(ExtraKeys.EXTRA_USER_ID) ?: extractUserId()
}

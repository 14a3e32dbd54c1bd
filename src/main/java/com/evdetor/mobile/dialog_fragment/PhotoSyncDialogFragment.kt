package com.evdetor.mobile.dialog_fragment

import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import com.evdetor.mobile.lib.util.htmlToSpanned
import nl.snp.mobile.R

/**
 * Asks whether photos should sync during live logging, adding a visible footer with a tappable
 * help link below the standard call-to-action text.
 */
class PhotoSyncDialogFragment : CTADialogFragment() {
    override fun getInfo() = Info(
        R.string.live_sync_photos_text,
        R.string.live_sync_photos_yes,
        negativeTextRes = R.string.live_sync_photos_no
    )

    override fun bindViews(view : View) {
        super.bindViews(view)
        val href = getString(R.string.live_sync_photos_help)
        val footer = "<a href=https://cycling.example/help/live-logging#photo-sync>$href</a>".htmlToSpanned()
        view.findViewById<TextView>(R.id.v_footer).let{
            it.visibility = View.VISIBLE
            it.setText(footer, TextView.BufferType.SPANNABLE)
            // Without LinkMovementMethod, the link in the footer would render but not respond to
            // taps.
            it.movementMethod = LinkMovementMethod.getInstance()
        }
    }
}

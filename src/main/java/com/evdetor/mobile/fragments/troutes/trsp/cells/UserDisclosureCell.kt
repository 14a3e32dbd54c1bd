/*
 * Builds a row for the troute's owner: load turns troute.user into Data, or returns null when
 * there is no user. createViews shows the photo as a square of imageSize, the name, and an
 * ambassador subtitle. A click sends the user's viewIntent to the view model. When data.ambassador
 * is present, it supplies both the shown name and the ambassador flag.
 */
package com.evdetor.mobile.fragments.troutes.trsp.cells

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import app.resources2.AppUtils
import app.storage.TrouteData
import app.ui.transform.PhotoTransformation
import app.ui.ImageLoader

import com.evdetor.mobile.activity.TrouteShowViewModel

import nl.snp.mobile.R

class UserDisclosureCell : TRSPCell<UserDisclosureCell.Data>() {
    data class Data(
        val photoUrl: String?,
        val name: String,
        val ambassador: Boolean,
        val viewIntent: Intent
    )

    /**
     * Lazy, so the dimension is read on first use; the same size is used for the requested URL and
     * for resize, so the fetched photo matches the drawn square.
     */
    private val imageSize: Int by lazy { AppUtils.getDimensionRes(R.dimen.trsp_user_image_size).toInt() }

    override fun load(data: TrouteData): Data? = data.troute.user?.let { user ->
        val photoUrl = user.photo?.resizedUrl(imageSize, imageSize, false) ?: user.defaultProfilePhoto
        // The ambassador's name replaces the user's name whenever an ambassador is present.
        val name = data.ambassador?.name ?: user.name
        val ambassador = data.ambassador != null
        val viewIntent = user.viewIntent
        Data(photoUrl, name, ambassador, viewIntent)
    }

    override fun createViews(
        data: Data,
        inflater: LayoutInflater,
        parent: ViewGroup,
        viewModel: TrouteShowViewModel
    ): List<View> {
        val view = inflater.inflate(R.layout.row_trsp_disclosure, parent, false)

        view.findViewById<ImageView>(R.id.v_icon).run {
            ImageLoader.loadUrl(data.photoUrl)
                    .resize(imageSize, imageSize)
                    .centerCrop()
                    .transform(PhotoTransformation(true))
                    .into(this)
        }

        view.findViewById<TextView>(R.id.v_title).run {
            text = data.name
        }

        view.findViewById<TextView>(R.id.v_subtitle).run {
            // Each row is freshly inflated, so only the non-ambassador case has to change
            // visibility.
            if (data.ambassador) {
                setText(R.string.ambassador)
                // The badge goes at the end position; zeros leave the other three positions empty.
                setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_ambassador_13dp, 0)
            } else {
                visibility = View.GONE
            }
        }

        view.setOnClickListener { onRowClick(viewModel, data, it) }
        return listOf(view)
    }

    private fun onRowClick(viewModel: TrouteShowViewModel, data: Data, view: View) {
        // The result of trySend is ignored; the click handler never suspends.
        viewModel.intentEvents.trySend(data.viewIntent)
    }
}

/*
 * Shows one card per troute in a grid or list: name, a photo sized to the image view, author,
 * stats, a cue icon and a type badge, with a click on a card sending that troute's intent to the
 * view model. The image is loaded only once the view's size is known, either at once when it is
 * already laid out or from a layout change listener. Each ImageView keeps its pending load Job in
 * its tag and its listener in layoutListeners. This lets a recycled view drop the previous item's
 * load and listener before it is bound again.
 */
package com.evdetor.mobile.fragments.troutes.trsp.cells

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.viewModelScope

import logging.Logger2
import app.resources2.AppUtils
import app.ui.ImageLoader

import com.evdetor.mobile.activity.TrouteShowViewModel
import com.evdetor.mobile.lib.model.troutes.Troute

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import java.util.WeakHashMap

import nl.snp.mobile.R

class TrouteCardAdapter(private val troutes: List<Troute>, private val inflater: LayoutInflater, private val viewModel: TrouteShowViewModel) : BaseAdapter() {
    companion object {
        /**
         * Stats shown on each card, in this order; a type whose make returns null is left out.
         */
        private val statTypes = listOf(TRSPStatsHelper.StatType.Distance, TRSPStatsHelper.StatType.EleGain)
    }

    /**
     * Weak keys let an ImageView that is no longer in use be collected; the map exists so
     * setupImageLoad can find and remove the listener attached for the previous item.
     */
    private val layoutListeners = WeakHashMap<ImageView, View.OnLayoutChangeListener>()

    private fun loadImage(
        troute: Troute,
        imageView: ImageView,
        vm: TrouteShowViewModel,
        view: View,
        le: Int,
        t: Int,
        r: Int,
        b: Int,
        old_le: Int,
        old_t: Int,
        old_r: Int,
        old_b: Int
    ) {
        // Size comes from the new bounds. For example, bounds 0,0,300,200 with old bounds all zero
        // give 300 x 200, which differs from 0 x 0, so a load starts.
        val w = r - le
        val h = b - t
        // Only reload when the image size actually changed
        if ((old_r - old_le != w) || (old_b - old_t != h)) {
            val photo = troute.highlightedPhoto

            // Prefers the highlighted photo resized to the view's size; with no photo, or a null
            // resized URL, it falls back to previewURL and resized is false.
            val (path, resized) =
                photo?.resizedUrl(w, h, false)?.let { Pair(it, true) }
                    ?: Pair(troute.previewURL, false)

            // The preview URL does not depend on size, so it is loaded only while nothing is
            // shown; a later size change does not reload it.
            if (resized || imageView.drawable == null) {

                (imageView.tag as? Job)?.cancel()
                val job =
                    vm.viewModelScope.launch(Dispatchers.Main) {
                        // Cancelling the earlier job and waiting 250 ms means that, across quick
                        // layout passes, only the last size is fetched.
                        delay(250)
                        Logger2.debug("setupImageLoad: loading ($w x $h) $path")

                        ImageLoader.loadUrl(path).into(imageView)
                    }
                // The tag holds the job so the next call or setupImageLoad can cancel it.
                imageView.tag = job
            }
        }
    }

    override fun getView(
        index: Int,
        convertView: View?,
        viewGroup: ViewGroup?
    ): View {
        val item = getItem(index)

        // Recycled views keep their earlier state, so each part below sets visibility in both
        // branches.
        val view = convertView ?: inflater.inflate(R.layout.view_trsp_cell_troute_card, viewGroup, false)

        val vTitle = view.findViewById<TextView>(R.id.v_title)
        vTitle.text = item.name

        val vImage = view.findViewById<ImageView>(R.id.v_image)
        // Loading starts at once if the view is already laid out; otherwise it waits for a layout
        // change, since the image size is not known until the view has been laid out.
        setupImageLoad(vImage, item, viewModel)

        // The listener is replaced on every bind, so a recycled card sends the current item's
        // intent.
        view.setOnClickListener { onCardClick(item, it) }

        view.findViewById<TextView>(R.id.v_author).run {
            val userValue = item.user
            if (userValue != null) {
                this.visibility = View.VISIBLE
                text = AppUtils.getFormattedString(R.string.user_by, userValue.name)
            } else {
                this.visibility = View.GONE
            }

        }

        val vStats = view.findViewById<ViewGroup>(R.id.v_stats)
        val stats = statTypes.mapNotNull { it.make(item, null) }
        TRSPStatsHelper.showStats(stats, inflater, vStats, viewModel)

        view.findViewById<ImageView>(R.id.v_has_cues).run {
            visibility = if (item.hasCoursePoints) View.VISIBLE else View.GONE
        }

        // Route is checked before trip, so an item flagged as both shows as a route; with neither
        // flag the badge is hidden.
        val typeInfo = when {
            item.isRoute -> Pair(R.string.route, R.color.troute_type_route)
            item.isTrip -> Pair(R.string.ride, R.color.troute_type_trip)
            else -> null
        }
        view.findViewById<TextView>(R.id.v_troute_type).run {
            if (typeInfo != null) {
                visibility = View.VISIBLE
                setText(typeInfo.first)
                backgroundTintList = ColorStateList.valueOf(AppUtils.getColor(typeInfo.second))
            } else {
                visibility = View.GONE
            }
        }

        return view;
    }

    override fun getItem(index: Int) = troutes[index]

    override fun getItemId(position: Int) = position.toLong()

    override fun getCount() = troutes.size

    private fun onCardClick(troute: Troute, view: View) {
        // The result of trySend is ignored; the call does not suspend the UI thread.
        viewModel.intentEvents.trySend(troute.viewIntent)
    }

    private fun setupImageLoad(
        imageView: ImageView,
        troute: Troute,
        viewModel: TrouteShowViewModel
    ) {
        // Steps run in this order: detach the old listener and job, then clear the drawable, so
        // loadImage sees a null drawable and may load the fallback preview for the new item.
        layoutListeners.remove(imageView)?.let { imageView.removeOnLayoutChangeListener(it) }
        (imageView.tag as? Job)?.cancel()
        imageView.setImageDrawable(null)
        val listener = View.OnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            loadImage(
                troute,
                imageView,
                viewModel,
                view,
                left,
                top,
                right,
                bottom,
                oldLeft,
                oldTop,
                oldRight,
                oldBottom
            )
        }
        imageView.addOnLayoutChangeListener(listener)
        layoutListeners[imageView] = listener
        // The old bounds are passed as zero so that any positive size counts as changed.
        if (imageView.width > 0 && imageView.height > 0) {
            loadImage(
                troute,
                imageView,
                viewModel,
                imageView,
                imageView.left,
                imageView.top,
                imageView.right,
                imageView.bottom,
                0,
                0,
                0,
                0
            )
        }
    }
}

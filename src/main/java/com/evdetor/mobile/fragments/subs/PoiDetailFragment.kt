/*
 * Shows the details of one POI. onCreate reads the POI from the arguments, onCreateView inflates
 * the layout and stores its views, and onResume fills them. The link row opens the POI's URL when
 * tapped. The horizontal photo strip opens a full-screen viewer at the tapped photo.
 */
package com.evdetor.mobile.fragments.subs

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.resources2.AppUtils
import app.track.ExtraKeys
import com.evdetor.mobile.activity.FullScreenPhotoActivity
import com.evdetor.mobile.activity.PhotoActivityInfo
import com.evdetor.mobile.activity.StaticPhotos
import com.evdetor.mobile.lib.model.tracks.POI
import nl.snp.mobile.R
import photos.PhotoGridAdapter

class PoiDetailFragment : Fragment() {
    /**
     * Views are kept from onCreateView so onResume can fill them without looking them up again.
     */
    private data class ViewItems(val urlView: View, val title: TextView, val content: TextView, val photosView: RecyclerView)

    private var poi: POI? = null
    private var views: ViewItems? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_poi, container, false)

        val urlView = v.findViewById<View>(R.id.v_url)
        urlView.setOnClickListener {
            // The POI is read when the row is clicked, so a click before onCreate finishes, or a
            // POI without a URL, does nothing.
            openUrl(poi?.url)
        }

        val title = v.findViewById<View>(R.id.title) as TextView
        val content = v.findViewById<View>(R.id.content) as TextView

        val photosView = v.findViewById<View>(R.id.photo_pager) as RecyclerView
        photosView.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)

        views = ViewItems(urlView, title, content, photosView)

        return v
    }

    override fun onResume() {
        super.onResume()

        // Returns early when there is no POI argument or the views have not been created yet.
        val pPoi = poi ?: return
        val pItems = views ?: return

        val url = pPoi.url
        // The row is shown only for a non-empty URL. An empty string or null hides it.
        pItems.urlView.visibility = if(url != null && url.isNotEmpty()) {
            pItems.urlView.findViewById<TextView>(R.id.v_url_text)?.text = url
            View.VISIBLE
        } else {
            View.GONE
        }

        // A null name or description leaves the text from the layout unchanged.
        if(pPoi.n != null) { pItems.title.text = pPoi.n }
        if(pPoi.d != null) { pItems.content.text = pPoi.d}

        val act = activity
        val photoIds = pPoi.pids
        // The strip is hidden when there is no activity, no photo-id list or an empty list.
        if(act == null || photoIds == null || photoIds.isEmpty()) {
            pItems.photosView.visibility = View.GONE
        } else {
            val photoAdapter = PhotoGridAdapter(act) { adapter, pos ->
                val photos = adapter.photos ?: return@PhotoGridAdapter

                val photoInfo = PhotoActivityInfo(StaticPhotos(photos), pos ?: 0)
                this.startActivity(FullScreenPhotoActivity.createIntent(photoInfo))
            }

            // A new adapter is created and attached on every resume.
            photoAdapter.setPhotoIds(photoIds)
            pItems.photosView.adapter = photoAdapter
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        poi = arguments?.getParcelable(ExtraKeys.KEY_POI)
    }

    private fun openUrl(url: String?) {
        // A null URL is ignored. Any other string is parsed and passed to the view intent as is.
        if(url != null) {
            startActivity(AppUtils.newUriViewIntent(Uri.parse(url)))
        }
    }
}

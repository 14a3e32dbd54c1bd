/*
 * Shows one segment's track on a route map and offers a share intent for it. The segment id comes
 * from the launching intent. Each onResume registers the request handler and issues a
 * SegmentRequest, and onPause unregisters it again. The loaded segment and the map fragment arrive
 * on separate paths (the request callback and attachFragment), so both call showSegmentTrack,
 * which draws only once both are present.
 */
package com.evdetor.mobile.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.fragments.ShareQrFragment
import com.evdetor.mobile.fragments.maps.RWMap
import com.evdetor.mobile.fragments.maps.RWRouteMapFragment
import com.evdetor.mobile.lib.model.Segment
import com.evdetor.mobile.lib.model.troutes.Troute
import com.evdetor.mobile.model.MapControls
import com.evdetor.mobile.view_models.maps.MapModelTroutes
import app.track.ExtraKeys
import app.resources2.AppUtils
import nl.snp.mobile.R
import segments.SegmentRequest

class SegmentDisplayActivity : RWAppCompatActivity(), RWRouteMapFragment.RouteMapAttachListener {

    private var segment: Segment? = null
    private var mapFragment: RWRouteMapFragment? = null

    /**
     * Falls back to "-1" when the intent carries no id extra.
     */
    private val segId: String get() = intent.extras?.getString(ExtraKeys.EXTRA_ID) ?: "-1"

    /**
     * Progress is shown in onResume and hidden in whichever of these callbacks runs.
     */
    private val requestHandler = object : AsyncRequestHandler() {
        fun onRequestOk(r: SegmentRequest) {
            hideProgress()
            // If the result is null, segment becomes null and showSegmentTrack returns without
            // drawing.
            segment = r.result?.segment
            showSegmentTrack()
        }

        fun onRequestError(r: SegmentRequest) {
            hideProgress()
        }
    }

    override fun getShareIntent(isShare: Boolean): Intent {
        // The share link and QR content are built from the same id extra that the request uses.
        val url = Segment.makeUri(segId).toString()
        val sub = getString(R.string.share_route_sub, Troute.Type.Segment.typeName)
        return ShareQrFragment.createShareIntent(url, sub)
    }

    // Draws the segment on the map once both the segment and the map fragment are available.
    private fun showSegmentTrack() {
        val segment = this.segment ?: return
        val mapFragment = this.mapFragment ?: return
        // The segment is drawn as the Base track, and the next line zooms the camera to fit that
        // same track type.
        mapFragment.viewModel.troutes.showTrack(MapModelTroutes.TrackType.Base, Troute(segment.id, Troute.Type.Segment, segment.title), segment.data)
        mapFragment.viewModel.zoomToTrack(MapModelTroutes.TrackType.Base)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setContentView(R.layout.activity_segment_display)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.share, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        this.requestHandler.unRegister(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        showProgress()
        this.requestHandler.register(SegmentDisplayActivity::class.java.name)
        // A new request is sent on every resume, so coming back to this screen fetches the segment
        // again.
        val request = SegmentRequest(segId).forceCache(true)
        this.requestHandler.doRequest(request)
    }

    override fun attachFragment(mapFragment: RWRouteMapFragment) {
        this.mapFragment = mapFragment
        // Location tracking is turned off and a simple location button is set before any track is
        // drawn.
        mapFragment.viewModel.trackingMode.value = RWMap.TrackingMode.Disabled
        mapFragment.viewModel.locationButtonMode.value = MapControls.LocationButtonMode.Simple
        showSegmentTrack()
    }

    companion object {
        fun start(activity: Activity, segment: Segment) {
            val segmentIntent = AppUtils.newActivityIntent(SegmentDisplayActivity::class.java)
                    .putExtra(ExtraKeys.EXTRA_ID, segment.slug)
            activity.startActivityForResult(segmentIntent, 7)
        }
    }
}

/*
 * Shows a row of POI marker icons and lets each one be dragged out. Touching an icon starts a drag
 * whose clip data carries that POI's id as text, read from the tag set at bind time.
 */
package app.riders

import android.content.ClipData
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.evdetor.mobile.lib.model.tracks.POIExtension
import nl.snp.mobile.R

class PoiAdapter(private val poiIds: IntArray) : RecyclerView.Adapter<PoiViewHolder>() {
    private val dragListener = View.OnTouchListener { view, event ->
        when (event.action) {
            // The drag starts on the first touch down and consumes it. Every other action is left
            // unhandled.
            MotionEvent.ACTION_DOWN -> {
                val data = ClipData.newPlainText("poi_id", view.tag.toString())
                val shadow = View.DragShadowBuilder(view)

                // The view's height is passed as local state, which drop listeners can read, and
                // no drag flags are set.
                ViewCompat.startDragAndDrop(view, data, shadow, view.height, 0)
                true
            }
            else -> {
                false
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PoiViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.row_poi, parent, false)
        return PoiViewHolder(view).also {
            it.icon.setOnTouchListener(dragListener)
        }
    }

    override fun onBindViewHolder(holder: PoiViewHolder, position: Int) {
        holder.icon.run {
            setImageResource(POIExtension.getMarkerRes(poiIds[position]))
            tag = poiIds[position]
        }
    }

    override fun getItemCount() = poiIds.size
}

/*
 * Holds the icon view, looked up once per row. PoiAdapter sets its image, tag and touch listener.
 */
package app.riders

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import nl.snp.mobile.R

class PoiViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val icon: ImageView = itemView.findViewById(R.id.v_icon)
}

/*
 * Shows local photos from a cursor as square tiles in an adapter-backed view, each with an
 * optional annotation caption. loadCursor replaces the whole list and notifies observers. getView
 * then reads from that list by position, so loadCursor must run before the view asks for items.
 * getView inflates or recycles a tile, keeps its child views in a PhotoCache stored as the view
 * tag, and loads the photo's uri cropped to the square tile size.
 */
package photos

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import app.ui.ImageLoader
import com.evdetor.mobile.lib.model.LocalPhoto
import com.evdetor.mobile.lib.model.misc.CursorIterator
import nl.snp.mobile.R

class LocalPhotoAdapter(private val context: Context) : BaseAdapter() {
    // Associated LocalPhoto data
    private val photos = mutableListOf<LocalPhoto>()

    @SuppressLint("InflateParams")
    private val inflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    private val tileSize =
        context.resources.getDimensionPixelSize(R.dimen.grid_view_tile_size)

    /**
     * Shared mapper handed to CursorIterator, turning the cursor's current row into a LocalPhoto.
     */
    private object LocalPhotoFromCursor : (Cursor) -> LocalPhoto {
        override fun invoke(cursor: Cursor): LocalPhoto = LocalPhoto(cursor)
    }

    fun loadCursor(cursor: Cursor) {
        // Clearing first means the list holds only rows from the new cursor, never leftovers from
        // an earlier one.
        photos.clear()
        photos.addAll(CursorIterator(cursor, LocalPhotoFromCursor))
        notifyDataSetChanged()
    }

    override fun getItemId(position: Int) : Long
        = (photos[position].id ?: photos[position].hashCode().toString()).toLong()

    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: PhotoCache
        val view: View

        /**
         * We either inflate a new view or reuse the recycled one.
         */
        if (convertView == null) {
            view = inflater.inflate(R.layout.tile_photo_crop, parent, false)

            holder = PhotoCache(view)
            view.tag = holder
        } else {
            view = convertView
            // The tag was set when this adapter inflated the view, so recycled views must come
            // from this same adapter.
            holder = convertView.tag as PhotoCache
        }

        /**
         * Load the photo at the tile size.
         */
        val photo = photos[position]
        ImageLoader.loadUri(photo.uri).resize(tileSize, tileSize).centerCrop()
            .into(holder.image)

        val annotation = photo.annotation
        if (annotation.isNullOrEmpty()) {
            // Hidden when the annotation is null or empty; stale text from a recycled tile may
            // remain but is not shown.
            holder.caption.visibility = View.GONE
        } else {
            holder.caption.visibility = View.VISIBLE
            holder.caption.text = annotation
        }

        return view
    }

    override fun getCount() = photos.size
    override fun getItem(position: Int): Any = photos[position]
    override fun hasStableIds() = true

    /**
     * ViewHolder Class
     */
    private inner class PhotoCache internal constructor(view: View) {
        val image: ImageView = view.findViewById(R.id.photo)
        val caption: TextView = view.findViewById(R.id.caption)
    }
}

/*
 * RecyclerView adapter that shows photos as tiles, loading each image through ImageLoader at the
 * tile size and adding an optional caption. When tile width equals tile height, it uses the crop
 * layout and forces every item view to exactly that size. Otherwise the no-crop layout keeps its
 * own params. A tap reports the adapter and the tapped index to listener.
 */
package photos

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.ImageLoader
import app.ui.list.ClickHolder
import com.evdetor.mobile.lib.model.Photo
import nl.snp.mobile.R

class PhotoGridAdapter(
    private val context: Context,
    private val tileHeight: Int = context.resources.getDimensionPixelSize(R.dimen.grid_view_tile_size),
    private val tileWidth: Int = context.resources.getDimensionPixelSize(R.dimen.grid_view_tile_size),
    private val showCaptions: Boolean = true,
    private val listener: (PhotoGridAdapter, Int) -> Unit,
) : RecyclerView.Adapter<PhotoGridAdapter.PhotoViewHolder>() {

    /**
     * Setting this list does not notify observers by itself.
     */
    var photos: List<Photo>? = null

    private val inflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Square tiles select cropping, as do the defaults, where both sizes come from the same
     * dimension.
     */
    private val cropTiles: Boolean = tileHeight == tileWidth
    private val layoutRes: Int =
        if (cropTiles) R.layout.tile_photo_crop else R.layout.tile_photo_nocrop

    @Suppress("unused")
    fun setPhotoIds(photoIDs: List<String>) {
        // Each Photo is built from its id alone, with null as the second argument.
        this.photos = photoIDs.map { Photo(it, null) }
    }

    override fun onBindViewHolder(holder: PhotoViewHolder, i: Int) {
        // The index is set on the holder before the photos null check.
        holder.setItem(i)

        val photos = photos ?: return
        photos[i].also { photo ->
            ImageLoader.loadUrl(photo.resizedUrl(tileWidth, tileHeight, false))
                .into(holder.photoView)

            // A caption shows only when captions are enabled and the caption is non-empty, and it
            // then takes the tile width. Otherwise GONE hides it, which also clears a caption left
            // on a recycled holder.
            if (showCaptions && !photo.caption.isNullOrEmpty()) {
                holder.captionView.text = photo.caption
                holder.captionView.visibility = View.VISIBLE
                holder.captionView.width = tileWidth
            } else {
                holder.captionView.visibility = View.GONE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): PhotoViewHolder {
        val view = inflater.inflate(layoutRes, parent, false)

        // If photos will not be cropped, we leave the layout params as set by
        // the inflated view itself:
        if (cropTiles) {
            // otherwise, we need to set the layout params based on the provided size for crop:
            val params = RecyclerView.LayoutParams(tileWidth, tileHeight)
            view.layoutParams = params
        }

        // The holder's callback passes this adapter along with the index to listener.
        return PhotoViewHolder(view) { photoIdx -> listener(this, photoIdx) }
    }

    /**
     * Zero when no photos are set.
     */
    override fun getItemCount() = photos?.size ?: 0

    inner class PhotoViewHolder(itemView: View, listener: (Int) -> Unit) :
        ClickHolder<Int>(itemView, listener) {
        val photoView: ImageView
        val captionView: TextView

        /**
         * Both tile layouts must contain views with the ids photo and caption.
         */
        init {
            photoView = itemView.findViewById(R.id.photo)
            captionView = itemView.findViewById(R.id.caption)
        }
    }
}

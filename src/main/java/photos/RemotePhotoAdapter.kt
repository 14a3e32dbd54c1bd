/*
 * Shows remote photos as square thumbnail tiles with captions, marking the one whose id equals
 * selectedId. The list and selectedId are fixed when the adapter is built. getView recycles tiles
 * by keeping their child views in a PhotoCache stored on the view tag.
 */
package photos

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import app.ui.ImageLoader
import com.evdetor.mobile.lib.model.Photo
import nl.snp.mobile.R

class RemotePhotoAdapter(
  private val context: Context,
  private val photos: ArrayList<Photo>,
  private val selectedId: String?
): BaseAdapter() {
    @SuppressLint("InflateParams")
    private val inflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    private val tileSize =
        context.resources.getDimensionPixelSize(R.dimen.grid_view_tile_size)

  /**
   * PhotoCache
   */
  private inner class PhotoCache internal constructor(view: View) {
    val image: ImageView = view.findViewById(R.id.photo)
    val caption: TextView = view.findViewById(R.id.caption)
    val selectedMark: View = view.findViewById(R.id.selected)
  }

  /**
   * The id string is parsed as a number to give the stable id.
   */
  override fun getItemId(position: Int): Long = photos[position].id.toLong()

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
      // Recycled views must have been inflated by this adapter, since their tag is cast to
      // PhotoCache.
      holder = convertView.tag as PhotoCache
    }

    /**
     * Load the photo at the tile size.
     */
    val photo = photos[position]
    ImageLoader.loadUrl(photo.thumbUrl).resize(tileSize, tileSize).centerCrop()
            .into(holder.image)

    // Both branches set visibility, so a recycled tile never keeps the mark of the photo it showed
    // before.
    if (photo.id == selectedId) {
      holder.selectedMark.visibility = View.VISIBLE
    } else {
      holder.selectedMark.visibility = View.GONE
    }

    val caption = photo.caption
    // Caption
    if (caption.isNullOrEmpty()) {
      // A null or empty caption hides the text view instead of showing a blank line.
      holder.caption.visibility = View.GONE
    } else {
      holder.caption.visibility = View.VISIBLE
      holder.caption.text = caption
    }

    return view
  }

  override fun getCount() = photos.size
  override fun getItem(position: Int): Any = photos[position]
  override fun hasStableIds() = true
}

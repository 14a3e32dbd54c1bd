/*
 * Shows a grid of image uris with marks for selected and done items, and reports tile taps through
 * clickFlow. Assigning uris redraws the whole grid. Assigning selectedUris or doneUris only
 * refreshes tiles whose membership changed, found through a map from uri to a weak reference of
 * the holder last bound to it. Each holder reads both sets from the adapter whenever it draws its
 * marks.
 */
package photos

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import app.main.RWAppHelper
import app.ui.ImageLoader
import logging.Logger2
import nl.snp.mobile.R
import java.lang.ref.WeakReference

class PhotoSelectAdapter() : RecyclerView.Adapter<PhotoSelectAdapter.SelectViewHolder>() {
    class SelectViewHolder(view: View, private val adapter: PhotoSelectAdapter, clicks: Channel<Uri>) : RecyclerView.ViewHolder(view) {
        private val image: ImageView = view.findViewById(R.id.photo)
        private val selectedMark: View = view.findViewById(R.id.selected)
        private val doneMark: View = view.findViewById(R.id.done)

        private var boundUri: Uri? = null

        companion object {
            private val tileSize = RWAppHelper.instance.resources.getDimensionPixelSize(R.dimen.grid_view_tile_size)

            private fun onItemClicked(holder: SelectViewHolder, clicks: Channel<Uri>, view: View) {
                // Logs a warning when the tile has no bound uri yet or the channel refuses the
                // send; with the unlimited buffer the send fails only once the channel is closed.
                if (holder.boundUri?.let { clicks.trySend(it).isSuccess } != true) {
                    Logger2.warn("onClick: could not send click for ${holder.boundUri}")
                }
            }
        }

        init {
            view.setOnClickListener { onItemClicked(this, clicks, it) }
        }

        fun bind(newData: Uri) {
            boundUri = newData

            // Before layout the image width is 0, so the first bind uses the dimension resource
            // and later binds use the measured width.
            val size = if (image.width > 0) image.width else tileSize
            ImageLoader.loadUri(newData)
                .resize(size, size).centerCrop()
                .into(image)

            updateMarks()
        }

        fun updateMarks() {
            val selected = boundUri?.let { adapter.selectedUris.contains(it) } == true
            selectedMark.visibility = if (selected) View.VISIBLE else View.GONE

            val done = boundUri?.let { adapter.doneUris.contains(it) } == true
            doneMark.visibility = if (done) View.VISIBLE else View.GONE
        }
    }

    private val inflater: LayoutInflater =
            RWAppHelper.instance.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    var uris: List<Uri> = emptyList()
        @SuppressLint("NotifyDataSetChanged")
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var selectedUris: Set<Uri> = emptySet()
        set(value) {
            if (field != value) {
                val old = field
                field = value

                notifyDifference(old, value)
            }
        }

    var doneUris: Set<Uri> = emptySet()
        set(value) {
            if (field != value) {
                val old = field
                field = value

                notifyDifference(old, value)
            }
        }

    /**
     * Only the symmetric difference is refreshed: old {a, b} and new {b, c} update a and c and
     * leave b alone.
     */
    private fun notifyDifference(old: Set<Uri>, new: Set<Uri>) {
        (old - new).forEach { notifyItem(it) }
        (new - old).forEach { notifyItem(it) }
    }

    /**
     * Weak references keep the map from holding recycled holders alive. An entry left under an old
     * uri points to a holder now showing another uri, and updateMarks then only redraws that
     * holder's own current marks.
     */
    private val holders = mutableMapOf<Uri, WeakReference<SelectViewHolder>>()

    private fun notifyItem(uri: Uri) {
        holders[uri]?.get()?.updateMarks()
    }

    private val clicks = Channel<Uri>(Channel.UNLIMITED)
    val clickFlow: ReceiveChannel<Uri> = clicks

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectViewHolder = SelectViewHolder(
            view = inflater.inflate(R.layout.tile_photo_select, parent, false),
            adapter = this,
            clicks = clicks
    )

    override fun onBindViewHolder(holder: SelectViewHolder, position: Int) {
        val uri = uris[position]
        holders[uri] = WeakReference(holder)

        holder.bind(uri)
    }

    override fun getItemCount() = uris.size

    /**
     * The uri hashCode serves as the stable id enabled in init.
     */
    override fun getItemId(position: Int): Long = uris[position].hashCode().toLong()

    init {
        setHasStableIds(true)
    }
}

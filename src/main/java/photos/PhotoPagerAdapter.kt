/*
 * Shows photos as full-screen pages in a ViewPager and reports taps on them through a channel.
 * instantiateItem reuses a pooled PhotoPageHolder whose photo is null, or creates one, then binds
 * it and adds its root. destroyItem removes the root and recycles the holder, which frees it
 * again. Because getItemPosition always reports POSITION_NONE, each setPhotos call rebuilds every
 * page, while a change of selectedId only rebinds existing holders to refresh their captions.
 */
package photos

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import app.resources2.AppUtils
import app.ui.ImageLoader
import app.ui.binding.FullscreenPhotoTileBinding
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.lib.model.Photo
import com.evdetor.mobile.lib.util.toVisibility
import logging.Logger2
import nl.snp.mobile.R
import kotlin.math.abs

class PhotoPagerAdapter : PagerAdapter() {
    inner class PhotoPageHolder(
            val binding: FullscreenPhotoTileBinding,
            photo: Photo?
    ) : RecyclerView.ViewHolder(binding.root) {
        var photo: Photo? = photo
            private set

        fun bind(newData: Photo) {
            // The image is requested only when the photo differs, so rebinding the same photo to
            // refresh the caption does not reload it.
            if (photo != newData) {
                photo = newData

                ImageLoader.createRequest(true, R.color.transparent) { it.load(newData.photoPagerUrl) }
                        .into(binding.photo)
            }

            // Caption
            val selectInfo = selectedId?.takeIf { it == newData.id }?.let { AppUtils.getString(R.string.cover_image_parens) }
            // Null parts are dropped, so a photo with only a date gets that one line, while a
            // cover photo with caption and date gets three lines.
            val txt = listOfNotNull(
                    selectInfo,
                    newData.caption,
                    newData.date,
            ).joinToString("\n")
            binding.caption.run {
                text = txt
                visibility = txt.isNotBlank().toVisibility()
            }
        }

        fun recycle() {
            // After recycle the holder's photo is null, which is how instantiateItem recognises it
            // as free.
            if (photo != null) {
                photo = null
                binding.photo.run {
                    setImageDrawable(null)
                    resetZoom()
                }
            }
        }
    }

    companion object {
        private val memoryClass: Int =
                (RWApp.getApp().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).memoryClass

        private val Photo.photoPagerUrl: String
            get() = when {
                // memoryClass is the per-app heap limit in megabytes: 128 picks largeUrl, while 64
                // or less picks mediumUrl.
                memoryClass > 64 -> largeUrl
                else -> mediumUrl
            }
    }

    //
    // Properties
    //

    private val inflater = RWApp.getApp().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    private var photos = listOf<Photo>()
    var selectedId: String? = null
        @SuppressLint("NotifyDataSetChanged")
        set(value) {
            if (field != value) {
                field = value

                // Only holders currently showing a photo are rebound; bind sees the same photo and
                // just rebuilds the caption with the new cover marker.
                for (holder in holders) {
                    holder.photo?.let { holder.bind(it) }
                }
            }
        }

    //
    // Actions
    //

    private val photoChannel = Channel<Photo>()
    /**
     * Backed by a rendezvous channel, so trySend only delivers a tap while a receiver is waiting;
     * otherwise that tap is dropped.
     */
    val photoClicks: ReceiveChannel<Photo> = photoChannel

    @SuppressLint("NotifyDataSetChanged")
    fun setPhotos(value: List<Photo>) = "items(set): count ${value.size}".let { Logger2.debug(it); photos = value; notifyDataSetChanged() }

    //
    // Real Stuff
    //

    override fun getCount() = photos.size

    override fun isViewFromObject(view: View, other: Any) = findHolder(view) == other
    override fun getItemPosition(item: Any): Int {
        // Always report the item as gone so its view is re-created.
        return POSITION_NONE
    }

    private fun findHolder(view: View): PhotoPageHolder? = view.tag as? PhotoPageHolder

    private val holders = mutableListOf<PhotoPageHolder>()

    @SuppressLint("ClickableViewAccessibility")
    private fun createHolder(group: ViewGroup, index: Int): PhotoPageHolder {
        val binding = FullscreenPhotoTileBinding.inflate(inflater, group, false)

        binding.root.setOnClickListener(touchListener)
        // The root reports plain clicks, while the photo view reports taps through onTouch, which
        // returns false so the photo view still handles its own touches.
        binding.photo.setOnTouchListener(touchListener)

        return PhotoPageHolder(binding, null).also { binding.root.tag = it }
    }

    private inner class PhotoTouchListener : View.OnTouchListener, View.OnClickListener {
        private var downX = 0f
        private var downY = 0f

        override fun onTouch(view: View, event: MotionEvent): Boolean {
            when {
                event.action == MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    downY = event.y
                }
                event.action != MotionEvent.ACTION_UP -> Unit
                // A release counts as a tap only when it lands under 5 px from the press on both
                // axes: a press at (100, 100) and release at (103, 98) sends a click, but a
                // release at (110, 100) does not.
                abs(downX - event.x) < 5f && abs(downY - event.y) < 5f -> sendPhotoClick(view)
            }
            return false
        }

        override fun onClick(view: View) = sendPhotoClick(view)
    }

    private val touchListener = PhotoTouchListener()
    /**
     * The holder is tagged on the page root, so it is found on the root itself or through the
     * parent of the touched photo view.
     */
    private fun sendPhotoClick(view: View) {
        (view.tag as? PhotoPageHolder ?: (view.parent as? View)?.tag as? PhotoPageHolder)?.let { it.photo?.let(photoChannel::trySend) }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val photo = photos[position]

        // The pool only grows, and a new holder is added only when every existing one is bound to
        // a photo.
        val holder = holders.firstOrNull { h -> h.photo == null } ?: createHolder(container, 0).also { h ->
            holders.add(h)
        }

        holder.bind(photo)
        container.addView(holder.binding.root)
        // The returned holder becomes the page key, which isViewFromObject matches against the
        // root view's tag and destroyItem receives back.
        return holder
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        val holder = item as? PhotoPageHolder ?: return
        container.removeView(holder.binding.root)
        holder.recycle()
    }
}

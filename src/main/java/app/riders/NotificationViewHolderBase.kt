/*
 * Shared base for card rows that have a title, a time, an image and two action buttons. The
 * constructor binds the views and wires each click to an abstract hook once. bind records the item
 * as boundItem before the subclass fills the row, and loadImage draws the square picture.
 */
package app.riders

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.transform.PhotoTransformation
import app.ui.ImageLoader
import app.ui.binding.CtaCardBinding
import nl.snp.mobile.R

abstract class NotificationViewHolderBase<T: Any>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val imageTransform = PhotoTransformation()
    private val imageSize = itemView.context.resources.getDimensionPixelSize(R.dimen.notification_image_size)
    private val binding = CtaCardBinding.bind(itemView)

    protected val titleView: TextView = binding.title
    protected val whenView: TextView = binding.`when`
    protected val imageView: ImageView = binding.image
    protected val primaryButton: Button = binding.ctaPrimary
    protected val secondaryButton: Button = binding.ctaSecondary
    protected val menuButton: ImageButton = binding.menu

    /**
     * Set only by bind, so reading it before the first bind throws.
     */
    protected lateinit var boundItem: T

    /**
     * Set once per holder. The hooks read whatever item is bound at tap time, so recycling needs
     * no new listeners.
     */
    init {
        titleView.setOnClickListener { onTitleClick(it) }
        imageView.setOnClickListener { onImageClick(it) }
        primaryButton.setOnClickListener { onPrimaryClick(it) }
        secondaryButton.setOnClickListener { onSecondaryClick(it) }
        menuButton.setOnClickListener { onMenuClick(it) }
    }

    abstract fun bindItem(item: T)
    abstract fun onTitleClick(view: View)
    abstract fun onImageClick(view: View)
    abstract fun onPrimaryClick(view: View)
    abstract fun onSecondaryClick(view: View)

    open fun onMenuClick(v: View) {}

    fun bind(item: T) {
        boundItem = item
        bindItem(item)
    }

    /**
     * Resizes to the square notification_image_size in pixels, center-crops the result and then
     * applies the photo transformation.
     */
    protected fun loadImage(url: String?) {
        ImageLoader.loadUrl(url)
            .resize(imageSize, imageSize)
            .centerCrop()
            .transform(imageTransform)
            .into(binding.image)
    }
}

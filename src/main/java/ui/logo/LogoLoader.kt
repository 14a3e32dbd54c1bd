/*
 * Loads a background and a logo into image views with Picasso, waiting until each view has been
 * laid out with a nonzero size. Loadable sources wrap either a drawable resource or a URL.
 * bindLogo falls back to bundled drawables, or to the current experience's logo URL.
 * loadWithListener sizes each request to its view, lets the caller add scaling, then removes its
 * own listener.
 */
package ui.logo

import android.view.View
import android.widget.ImageView
import app.main.RWAppHelper
import app.ui.BlurTransformation
import app.ui.ImageLoader
import com.evdetor.mobile.lib.model.experiences.Experience
import com.squareup.picasso.RequestCreator
import logging.Logger2
import nl.snp.mobile.R

object LogoLoader {
    interface Loadable {
        fun createRequest(): RequestCreator
    }

    class ResourceSource(private val resId: Int) : LogoLoader.Loadable {
        override fun createRequest(): RequestCreator {
            return ImageLoader.loadResource(resId)
        }
    }

    class UriSource(private val uri: String) : LogoLoader.Loadable {
        override fun createRequest(): RequestCreator {
            return ImageLoader.loadUrl(uri)
        }
    }

    fun bindLogo(backgroundView: ImageView,
                 topBarLogoView: ImageView?,
                 bottomBarLogoView:ImageView?,
                 backgroundSource: Loadable? = null,
                 logoSource: Loadable? = null,
                 blur: Boolean = RWAppHelper.instance.resources.getBoolean(R.bool.exp_dl_blur)) {
        // The background is center-cropped, and blurred when blur is set; blur defaults to a
        // boolean resource read at each call.
        loadWithListener(backgroundView, backgroundSource ?: ResourceSource(R.drawable.install_back)) {
            it.centerCrop()
            if (blur) {
                it.transform(BlurTransformation())
            }
        }

        // Order of choice: the explicit source, then the current experience logo URL, then the
        // bundled drawable; both bars share the result.
        val logoLoadable: Loadable = logoSource ?:
            (Experience.current?.logo?.let { UriSource(it) }
                ?: ResourceSource(R.drawable.install_logo))

        listOfNotNull(topBarLogoView, bottomBarLogoView).forEach {
            drawLogo(it, logoLoadable)

        }
    }

    private fun drawLogo(
        logoView: ImageView,
        logoSource: Loadable,
    ) {
        Logger2.info("drawLogo");
        loadWithListener(logoView, logoSource) {
            it.centerInside()
        }
    }

    private fun loadWithListener(view: ImageView, loadable: Loadable, func: (RequestCreator) -> Unit) {
        // waits for the first layout with a known size, then loads the image once at that size
        lateinit var listener: View.OnLayoutChangeListener
        listener = View.OnLayoutChangeListener { v: View, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int ->
            try {
                // inside layout callback, call 'func' and attempt to draw an image
                val width = v.width
                val height = v.height
                // A zero size means the view is not measured yet; the listener stays and retries
                // on the next layout.
                if (width <= 0 || height <= 0) {
                    return@OnLayoutChangeListener
                }
                val request = loadable.createRequest().resize(width, height).onlyScaleDown()
                func(request)
                request.into(view)
                // Removal happens only after a successful load; on an exception the listener stays
                // and retries on later layouts.
                v.removeOnLayoutChangeListener(listener)
            } catch (e: Exception) {
                Logger2.error("onLayoutOneshot: exception in func: $e")
            }
        }
        view.addOnLayoutChangeListener(listener)
    }
}

/*
 * Shows a QR code for a URI passed in the fragment arguments, under a title, with a close button
 * that finishes the host activity. The companion builds a plain-text send intent whose extras also
 * carry the URI and title under the keys the fragment reads. It can also open the fragment inside
 * FragmentHostActivity with those extras and a dark theme. The binding lives from onCreateView to
 * onDestroyView. onViewCreated adds a layout listener that draws the code once, on the first
 * layout with a positive width, sized to the image view's smaller side and overlaid with a centred
 * logo.
 */
package com.evdetor.mobile.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.evdetor.mobile.activity.FragmentHostActivity
import androidx.core.graphics.drawable.toBitmap
import app.ui.binding.ShareQrBinding
import kotlin.jvm.internal.Ref
import nl.snp.mobile.R
import app.resources2.AppUtils

class ShareQrFragment : Fragment() {
    /**
     * Null before onCreateView and after onDestroyView, so callers read it through a null check.
     */
    private var binding: ShareQrBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = ShareQrBinding.inflate(inflater, container, false).let {
        this.binding = it
        it.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = binding ?: return
        // A missing title falls back to "View Item".
        val title = arguments?.getString("ShareQRFragment.TITLE", null) ?: "View Item"
        binding.title.text = title
        binding.close.setOnClickListener { onCloseClicked(it) }

        // The view's size is only known once it is laid out, so the QR code is drawn on the first layout with a width.
        val didQr = Ref.BooleanRef()
        binding.qr.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            drawQrCode(didQr, binding, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        this.binding = null
    }

    /**
     * didQr is shared by every call from the same listener and is set before the argument checks,
     * so a missing or empty URI is not retried on later layouts.
     */
    private fun drawQrCode(didQr: Ref.BooleanRef, bind: ShareQrBinding, view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        val width = right - left
        if(width > 0 && !didQr.element) {
            didQr.element = true
            val args = arguments ?: return
            val uri = args.getString("ShareQRFragment.URI")
                ?.takeIf { it.isNotEmpty() }
                ?: return

            val height = bottom - top
            // The square follows the smaller side: a 300 by 200 view gives a 200 by 200 matrix.
            val size = kotlin.math.min(width, height)
            // Level Q error correction lets a reader recover part of the symbol, which the centred
            // logo drawn below hides; MARGIN 1 keeps a one-module quiet zone.
            val matrix = QRCodeWriter().encode(uri, BarcodeFormat.QR_CODE, size, size,
                mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.Q, EncodeHintType.MARGIN to 1)
            )
            val qr = matrix.toBitmap(resources.getColor(R.color.gray_2C), Color.WHITE)

            // The canvas draws straight into qr, which is mutable because it came from
            // Bitmap.createBitmap.
            val canvas = Canvas(qr)

            val logo = resources.getDrawable(R.drawable.ic_logo_circle).toBitmap()
            canvas.drawBitmap(logo, qr.width / 2f - logo.width / 2f, qr.height / 2f - logo.height / 2f, Paint(Paint.FILTER_BITMAP_FLAG))
            // The logo's pixels are already copied into qr, so its bitmap can be released here.
            logo.recycle()

            bind.qr.setImageBitmap(qr)
        }
    }

    private fun onCloseClicked(view: View) {
        activity?.finish()
    }

    companion object {
        /**
         * The two custom extras let startShareActivity pass this same intent's extras on as the
         * fragment arguments.
         */
        fun createShareIntent(uri: String, title: String): Intent {
            return AppUtils.newActionIntent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, uri)
                .putExtra("ShareQRFragment.URI", uri)
                .putExtra("ShareQRFragment.TITLE", title)
        }

        fun startShareActivity(activity: Activity, intent: Intent) {
            activity.startActivity(
                FragmentHostActivity.createIntent(ShareQrFragment::class.java, intent.extras)
                    .putExtra("com.evdetor.mobile.activity.EXTRA_THEME", R.style.Theme_MatWithGps_Dark_NoActionBar)
            )
        }
    }
}

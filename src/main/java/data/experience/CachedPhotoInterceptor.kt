/*
 * Answers photo requests from local experience files when Experience.get finds one, and otherwise
 * passes the request on down the OkHttp chain. If the path carries resize attributes, the photo's
 * stored large.jpg is decoded with Picasso, scaled to the requested size and re-encoded as JPEG.
 * Otherwise the file is streamed as is, with a MIME type taken from its extension. Local answers
 * are built as 200 responses marked no-store.
 */
package data.experience

import android.graphics.Bitmap
import android.webkit.MimeTypeMap
import com.evdetor.mobile.lib.model.Photo
import com.evdetor.mobile.lib.model.experiences.Experience
import com.squareup.picasso.Picasso
import logging.Logger2
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.Source
import okio.buffer
import okio.source
import nl.snp.mobile.R.drawable as DrawableIds
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

class CachedPhotoInterceptor : Interceptor {
    private fun fileBody(file: File): ResponseBody {
        // An extension with no known MIME type gives a null media type.
        val mediaType =
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)?.let { mime ->
                mime.toMediaType()
            }
        return newBody(file.length(), mediaType, file.source())
    }

    private fun resizedBody(file: File, info: Photo.PhotoUrlInfo): ResponseBody {
        val strategy = if (info.fit) "fit" else "fill"
        Logger2.log("Resizing /photos/${info.id} from cache to $strategy ${info.width}x${info.height}")

        // onlyScaleDown leaves images already smaller than the target at their own size.
        val creator = Picasso.get().load(file)
            .error(DrawableIds.no_image)
            .resize(info.width, info.height)
            .onlyScaleDown()

        // fit keeps the whole image inside the box, while fill crops it so the box is covered.
        val picasso = if (info.fit) creator.centerInside() else creator.centerCrop()
        // Picasso's get() loads synchronously, so this interceptor's thread blocks while the
        // bitmap is decoded and compressed at quality 90.
        val buff = ByteArrayOutputStream().also {
            picasso.get().compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()

        return newBody(
            buff.size.toLong(),
            "image/jpg".toMediaType(),
            ByteArrayInputStream(buff).source()
        )
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        // A resized URL is redirected to the large image of the same photo; id abc maps to
        // /photos/abc/large.jpg.
        var originalPath = chain.request().url.encodedPath
        val resizeInfo = Photo.attrsFromUrl(originalPath)
        resizeInfo?.also {
            originalPath = String.format("/photos/%s/large.jpg", it.id) ?: originalPath
        }

        // A null file means nothing local matched, so the request goes to the chain unchanged.
        val file = Experience.get(originalPath)
        return file?.let {
            Response.Builder()
                .protocol(Protocol.HTTP_2)
                .request(chain.request())
                .code(200)
                .message("OK")
                .header("Cache-Control", "no-store")
                .body((resizeInfo?.let { info -> resizedBody(file, info) }) ?: fileBody(file))
                .build()
        } ?: chain.proceed(chain.request())
    }

    /**
     * The given length becomes the body's content length.
     */
    private fun newBody(length: Long, mediaType: MediaType?, source: Source): ResponseBody =
        source.buffer().asResponseBody(mediaType, length)
}

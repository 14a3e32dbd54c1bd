/*
 * Collects every Uri a content picker returned, from both the data field and each clip item.
 */
package contract

import android.content.Intent
import android.net.Uri

import java.util.ArrayList
import java.util.LinkedHashSet

abstract class GetMultipleContents : ActivityContract<String, List<Uri>>() {

    companion object {
        fun parseUris(intent: Intent): List<Uri> {
            // The LinkedHashSet drops a Uri given both as data and as a clip item, and keeps
            // first-seen order with the data Uri first.
            val result = LinkedHashSet<Uri>()

            intent.data?.also { result.add(it) }

            val clipData = intent.clipData
            // Nothing to read at all, so this returns an empty list directly.
            if (clipData == null && result.isEmpty()) {
                return emptyList()
            }

            (0 until (clipData?.itemCount ?: 0)).forEach { i ->
                clipData?.getItemAt(i)?.uri.also {
                    if (it != null) result.add(it)
                }
            }

            return ArrayList(result)
        }
    }
}

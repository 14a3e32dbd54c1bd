/*
 * Fetches the comment list for one item, allowing a cached copy.
 */
package app.jobs.net

import com.evdetor.mobile.lib.model.Comment

class CommentsRequest(private val itemType: String, private val itemId: String) : JsonRequest<List<Comment>>() {
    override fun getPath(): String {
        // The item type is pluralised by appending an s, so type "route" and id "7" give
        // /routes/7/comments.json.
        return String.format("/%1\$ss/%2\$s/comments.json", itemType, itemId)
    }

    override fun isCacheEnabled(): Boolean {
        return true
    }
}

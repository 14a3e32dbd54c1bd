/*
 * Binds clubs into the shared list row, showing the name, the subheading and a thumbnail loaded
 * from its URL. Headers are off, so bindHeader does nothing.
 */
package app.ui.list

import android.content.Context
import app.ui.ImageLoader
import com.evdetor.mobile.lib.model.Club

class ClubAdapter(
    c: Context,
    items: List<Club>
) : ItemListAdapter<Club>(c, items)  {
    override fun bindItem(c: Club, tag: ViewHolder) {
        tag.title.text = c.name
        tag.subtitle1.text = c.subhead
        ImageLoader.loadUrl(c.thumbUrl).into(tag.photo)
    }

    override fun bindHeader(item: Club, tag: ViewHolder) {}
    override fun useHeaders() = false
}

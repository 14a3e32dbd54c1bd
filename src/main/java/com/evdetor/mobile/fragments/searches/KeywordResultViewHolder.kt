/*
 * Binds a keyword suggestion row: an icon by result type, the title, a subtitle shown only when it
 * is non-empty, and a remove button visible only for history entries, exposed through
 * removeButton.
 */
package com.evdetor.mobile.fragments.searches

import android.widget.ImageView
import androidx.core.view.isVisible
import app.ui.binding.SearchAutocompleteItemBinding
import com.evdetor.mobile.lib.model.searches.KeywordSearchResult

class KeywordResultViewHolder(private val binding: SearchAutocompleteItemBinding) : SearchResultViewHolder(binding.root) {
    override fun bind(item: KeywordSearchResult) {
        binding.typeIcon.setImageResource(item.type.getIconRes())
        binding.title.setText(item.title)
        binding.subtitle.isVisible = !item.subtitle.isNullOrEmpty()
        binding.subtitle.text = item.subtitle

        binding.remove.isVisible = item.fromHistory
    }

    override val removeButton: ImageView
        get() = binding.remove
}

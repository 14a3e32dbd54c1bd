package com.evdetor.mobile.lib.model.ids

import logging.Logger2

/**
 * Accepts a bare id or a "<long>-<text>" slug and keeps only the id, as "<id>-".
 */
abstract class SlugMaker<T>(fromSlug: (String) -> T): IdMaker<T>(fromString = fromSlug) {
    override fun make(value: String): T? = safeSlug(value)?.let { fromString(it) }.also {
        when (it) {
            null -> Logger2.log("make: Failed to convert '$value' to valid id")
            else -> Unit
        }
    }

    override fun make(value: Long): T? = safeSlug(value)?.let { fromString(it) }.also {
        when (it) {
            null -> Logger2.log("make: Failed to convert $value to valid id")
            else -> Unit
        }
    }

    companion object {
        // id's can convert from a string to a long reliably
        // slugs look like <long>-<slug_text>, and their id part needs to be parsed out by splitting on '-'
        private fun getId(idOrSlug: String): Long? {
            // "123-my-ride" gives 123; "my-ride" gives null.
            return idOrSlug.toLongOrNull() ?: idOrSlug.split("-").firstOrNull()?.toLongOrNull()
        }

        fun safeSlug(idOrSlug: String): String? {
            val id = getId(idOrSlug)
            // A parsed id that is not positive, as in "0-x", gives null and never falls back to
            // the raw slug.
            return if (id != null) {
                safeSlug(id)
            } else when {
                // if we can't pick out the id, use the non-blank string itself as a raw slug
                idOrSlug.isNotBlank() -> {
                    Logger2.log("safeSlug: Using unsafe raw slug: '$idOrSlug'")
                    idOrSlug
                }
                else -> null
            }
        }

        fun safeSlug(id: Long): String? {
            // 42 gives "42-"; 0 or less gives null.
            return if (id > 0) "$id-" else null
        }
    }
}

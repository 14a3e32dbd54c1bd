/*
 * Callback receiving the chosen strings and an optional dialog fragment.
 */
package app.selection

import androidx.fragment.app.DialogFragment

interface ItemSelectionListener {
    fun onItemsChosen(items: List<String>, dialog: DialogFragment?)
}

package app.selection

/**
 * Told when a list wants its host to act, e.g. to load the next page once the end comes into view.
 */
fun interface ActionListener {
    fun onAction()
}

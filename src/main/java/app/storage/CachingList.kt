/*
 * Presents a mutable list whose items live in a pluggable backend and can optionally be kept in an
 * index-keyed map after loading. Inserts and removals shift items one slot at a time through the
 * backend's move operation and repeat the same shift in the cache. Every size change is written
 * back through saveSize. The count is read from the backend once, at construction, so the backend
 * must be ready before the list is built.
 */
package app.storage

class CachingList<T>(private val cacheEnabled: Boolean, private val backing: ListBackend<T>) : AbstractMutableList<T>() {
    interface ListBackend<T> {
        fun saveSize(size: Int)
        fun saveItem(index: Int, item: T)
        fun loadItem(index: Int): T
        fun moveItem(fromIndex: Int, toIndex: Int)
        fun readSize(): Int
    }

    private val cache = mutableMapOf<Int, T?>()
    private var count = backing.readSize()

    /**
     * Walks from the last index down to the insert point so each move targets a slot that is
     * already free; for example, with size 3 and an insert at 1, it moves 2 to 3, then 1 to 2,
     * then writes index 1.
     */
    override fun add(index: Int, element: T) {
        var pushIndex = size-1
        while(pushIndex >= index) {
            // make room, moving existing items forward
            backing.moveItem(pushIndex, pushIndex+1)
            if(cacheEnabled) {
                cache[pushIndex+1] = cache[pushIndex]
            }
            pushIndex -= 1
        }
        // now that there's an empty space, add our item to it and increase the size.
        backing.saveItem(index, element)
        if(cacheEnabled) {
            cache[index] = element
        }
        ++count
        persistSize()
    }

    override fun clear() {
        cache.clear()
        count = 0
        persistSize()
    }

    /**
     * A cached null counts as a miss, so slots cleared by truncate or never loaded fall through to
     * the backend.
     */
    override fun get(index: Int): T =
        cache[index] ?: backing.loadItem(index).also {
            if(cacheEnabled)
                cache[index] = it
        }

    override fun removeAt(index: Int): T {
        val removed = get(index)

        // Shifts each later item down by one, overwriting the removed slot; the cache copy is
        // shifted in the same direction.
        for(moveIndex in index until count) {
            val fromIndex = moveIndex+1
            backing.moveItem(fromIndex, moveIndex)
            if(cacheEnabled) {
                cache[moveIndex] = cache[fromIndex]
            }
        }

        --count
        persistSize()

        return removed
    }

    /**
     * Nulls cached slots from the new size up to the old count so later reads go back to the
     * backend; item files are left untouched and only the size is saved.
     */
    fun truncate(size: Int) {
        if(cacheEnabled && size <= count) {
            for (i in size..count) {
                cache[i] = null
            }
        }
        count = size
        persistSize()
    }

    override fun set(index: Int, element: T): T {
        val old = get(index)
        backing.saveItem(index, element)
        if(cacheEnabled)
            cache[index] = element
        return old
    }

    private fun persistSize() = backing.saveSize(size)
    override val size: Int
        get() = count
}

/*
 * A doubly linked list with adding and removing at either end, peeking at the first and last
 * items, and forward iteration. Every mutator keeps head, tail and size in step: an empty list has
 * both ends null and size zero, and a one-item list has head and tail on the same link.
 */
package com.evdetor.mobile.core.model

class LinkedList<T>: Iterable<T> {
    private class Link<T>(var prev: Link<T>?, var next: Link<T>?, var value: T)

    /**
     * Walks forward from the given link; next throws once the walk has passed the tail, so callers
     * check hasNext first.
     */
    private class LinkedListIterator<T>(var nextLink: Link<T>?): Iterator<T> {
        override fun next(): T {
            val value = nextLink!!.value
            nextLink = nextLink?.next
            return value
        }
        override fun hasNext(): Boolean = nextLink != null
    }

    private var head: Link<T>? = null
    private var tail: Link<T>? = null

    var size: Int = 0
        private set

    fun add(t: T) {
        Link(tail, null, t).also {
            if (head == null) {
                head = it
            }
            tail?.next = it
            tail = it
        }
        size += 1
    }

    fun addToStart(t: T) {
        // Inside also, head is still the old first link, so its prev is pointed at the new link
        // before head moves.
        head = Link(null, head, t).also {
            if (tail == null) {
                tail = it
            }
            head?.prev = it
            head = it
        }
        size += 1
    }

    fun clear() {
        head = null
        tail = null
        size = 0
    }

    fun removeFirst(): T? {
        val node = head ?: return null
        head = node.next
        head?.prev = null
        node.next = null
        if (head == null) {
            tail = null
        }
        size -= 1
        return node.value
    }

    /**
     * Removing the only link leaves tail null, so head is cleared too.
     */
    fun removeLast(): T? {
        val node = tail ?: return null
        tail = node.prev
        tail?.next = null
        node.prev = null
        if (tail == null) {
            head = null
        }
        size -= 1
        return node.value
    }

    fun getFirst(): T {
        return head!!.value
    }

    fun getFirstOrNull(): T? {
        return head?.value
    }

    fun getLast(): T {
        return tail!!.value
    }

    fun getLastOrNull(): T? {
        return tail?.value
    }

    override fun iterator(): Iterator<T> = LinkedListIterator(head)
}

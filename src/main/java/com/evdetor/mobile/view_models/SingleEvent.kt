package com.evdetor.mobile.view_models

import java.util.concurrent.atomic.AtomicBoolean

class SingleEvent<T>(val content: T) {
    /**
     * compareAndSet makes consumption one-shot even across threads. consumeWith and takeIfNew
     * share this flag, so using either one consumes the event.
     */
    private val consumed = AtomicBoolean(false)

    /**
     * If never consumed before, execute `func` on contained value.
     *
     * @return true if func was called
     */
    fun consumeWith(func: (T) -> Unit): Boolean {
        return if (consumed.compareAndSet(false, true)){
            func(content)
            true
        } else {
            false
        }
    }

    /** Returns the new content exactly once */
    fun takeIfNew(): T? {
        // If T is nullable, a null content looks the same as "already consumed".
        return if (consumed.compareAndSet(false, true)) content else null
    }
}

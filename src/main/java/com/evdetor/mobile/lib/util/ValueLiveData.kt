package com.evdetor.mobile.lib.util

import androidx.lifecycle.LiveData

/**
 * A subclass of [LiveData] whose [getValue] is declared non-null, to
 * allow for use in assertions without the loss of nullability that you
 * get out of [LiveData.getValue].
 *
 * The constructor requires a non-null initial value.
 *
 *   ValueLiveData<Double> myLiveData = ...
 *
 *   assertEquals(myLiveData.value, 40.0)
 *
 * Use [MutableValueLiveData] to update a [ValueLiveData] publicly.
 */
open class ValueLiveData<T>(value: T) : LiveData<T>(value) {
    /**
     * The cast holds because the constructor and MutableValueLiveData's setters accept only a
     * non-null T.
     */
    @Suppress("UNCHECKED_CAST")
    public override fun getValue(): T {
        return super.getValue() as T
    }
}

/*
 * Makes LiveData's protected setValue and postValue public while keeping ValueLiveData's non-null
 * value type.
 */
package com.evdetor.mobile.lib.util

/**
 * Non-nullable version of MutableLiveData.
 */
open class MutableValueLiveData<T> (value: T) : ValueLiveData<T>(value) {
    public override fun setValue(value: T) {
        super.setValue(value)
    }

    public override fun postValue(value: T) {
        super.postValue(value)
    }
}

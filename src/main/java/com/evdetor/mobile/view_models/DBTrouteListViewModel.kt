/*
 * Keeps a list screen's database cursor current and exposes sync progress. Content changes on
 * registered URIs, and new filter specs, call reloadCursor. reloadCursor debounces, runs the
 * subclass's buildQuery, and hands the newest cursor through a one-slot channel, closing the
 * cursor it replaces. bindSyncService starts and binds the subclass's service, and onServiceBound
 * turns the IBinder into a Binder that is kept until onCleared. onCleared unregisters observers,
 * lets the subclass detach from that Binder, then unbinds.
 */
package com.evdetor.mobile.view_models

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.cursor.SafeCursor
import app.cursor.ScopedCursor
import app.resources2.AppUtils
import app.ui.PostponedState
import app.ui.UriChangeObserver
import providers.Authorities
import com.evdetor.mobile.RWApp
import com.evdetor.mobile.lib.database.TrouteFilterSpec
import com.evdetor.mobile.lib.util.MutableValueLiveData
import logging.Logger2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

abstract class DBTrouteListViewModel: ViewModel() {
    class Progress(val percent: Int, val message: String?)

    //region Bind Service: Setup
    private var binder: Binder? = null
    /**
     * This is set only after bindService returns without throwing, and onCleared unbinds only when
     * it is true.
     */
    private var serviceBound = false
    /**
     * binder is set only once the connection completes. onCleared unbinds whenever bindService
     * was called.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The subclass converts the raw IBinder. A null result leaves binder unset, so
            // onServiceUnbound is not called for it.
            binder = onServiceBound(service)
        }
        override fun onServiceDisconnected(name: ComponentName) { binder = null }
    }

    private val observers = ArrayList<UriChangeObserver>()
    //endregion

    //region UI Observar: Setup
    private val cursorChannel = Channel<ScopedCursor?>(
        1,
        BufferOverflow.DROP_OLDEST,
    )
    /**
     * Capacity one with DROP_OLDEST keeps only the latest cursor. reloadCursor first drains the
     * buffered cursor so it can be closed instead of being dropped unclosed.
     */
    val cursorFlow: ReceiveChannel<ScopedCursor?> = cursorChannel
    private val loading = MutableValueLiveData(false)

    private val progressData = MutableValueLiveData<Progress?>(null)
    val progress : LiveData<Progress?>
        get() = progressData

    /**
     * Values given to set are published in onValueReady, and onExpired clears progress back to
     * null.
     */
    private val debouncer = object : PostponedState<Progress>(
        lockTime = 50L,
        waitTime = 500L,
        scope = viewModelScope,
    ) {
        override fun onExpired() {
            progressData.postValue(null)
        }

        override fun onValueReady(input: Progress) {
            progressData.postValue(input)
        }
    }
    //endregion

    init {
        // This runs before subclass init blocks, so a subclass can add more URIs by calling
        // registerObserver.
        registerObserver(Authorities.TROUTE_CONTENT_URI)
    }

    override fun onCleared() {
        super.onCleared()
        observers.forEach{ it.unregister() }
        observers.clear()
        // The subclass detaches from the binder before the service is unbound, while the reference
        // is still held.
        binder?.also {
            this.onServiceUnbound(it)
            binder = null
        }
        if (serviceBound) {
            RWApp.getApp().unbindService(serviceConnection)
            serviceBound = false
        }
    }

    protected abstract val tableName : String
    protected abstract val serviceClass : Class<*>
    protected abstract fun onServiceBound(service: IBinder): Binder?
    protected abstract fun onServiceUnbound(binder: Binder)
    protected abstract fun buildQuery() : SafeCursor?

    //region Cursor binding
    private var filterSpecCache: TrouteFilterSpec? = null
    val filterSpec: TrouteFilterSpec
        get() {
            // On first read the spec is loaded from storage keyed by tableName. It is then served
            // from the cache until setFilterSpec replaces it.
            return filterSpecCache
                ?: TrouteFilterSpec.load(tableName).also {
                    filterSpecCache = it
                }
        }

    protected fun registerObserver(uri: Uri) {
        // Every change notification on uri triggers reloadCursor. The observer is kept so that
        // onCleared can unregister it.
        val observer = UriChangeObserver(uri, Handler()) { _, _ -> reloadCursor() }
        observers.add(observer)
    }

    /**
     * Build a new cursor from the database and post it to
     * the cursor channel for any consumers.
     */
    private var loadJob : Job? = null
    fun reloadCursor() {
        // let any consumers know we're reloading
        loading.postValue(true)

        // cancel existing job if there is one
        loadJob?.run { if (isActive) cancel() }

        // build a new job to wait, then load the new cursor.
        loadJob = viewModelScope.launch(Dispatchers.Main) {
            // This delay debounces reloads. A new reload within 100 ms cancels this job during the
            // delay, so with three changes 30 ms apart only the last one runs buildQuery.
            delay(100)

            // Build new query.
            val scoped = buildQuery()?.wrapInScope(viewModelScope)

            // This is false when a newer reload cancelled the job while buildQuery ran, and the
            // stale result is then not posted.
            if (isActive) {
                // close the old cursor
                cursorChannel.tryReceive().getOrNull()?.cursor?.close()
                // post the new cursor
                cursorChannel.trySend(scoped).also {
                    if (it.isFailure) {
                        Logger2.debug("reloadCursor: failed to post new cursor in channel: $it")
                    }
                }
                // let any consumers know we're done reloading
                loading.value = false

            } else {
                Logger2.info("reloadCursor: Discarding results because a newer reload occurred")
            }
        }
    }

    fun setFilterSpec(value: TrouteFilterSpec) {
        // The sort is persisted under tableName before the cache is replaced and the list reloads
        // with the new spec.
        value.persistSort(tableName)
        filterSpecCache = value
        reloadCursor()
    }
    //endregion

    fun bindSyncService() {
        // If starting or binding throws IllegalStateException, serviceBound stays false and
        // onCleared skips unbinding.
        try {
            AppUtils.newActivityIntent(serviceClass).also { svc ->
                RWApp.getApp().apply {
                    startService(svc)
                    bindService(svc, serviceConnection, Context.BIND_AUTO_CREATE)
                    serviceBound = true
                }
            }
        } catch (e: IllegalStateException) {
            // The service could not be started; ignore
        }
    }

    protected fun flushDebouncer() {
        // SyncingTrouteListViewModel calls this at the start and end of each sync.
        debouncer.done()
    }
    protected fun postProgress(percent: Int, message: String? = null) {
        debouncer.set(Progress(percent, message))
    }
}

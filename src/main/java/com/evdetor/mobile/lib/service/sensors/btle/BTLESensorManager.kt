/*
 * Manages Bluetooth LE sensors: it loads the enabled LE devices from BluetoothDeviceDao into
 * BTLESensorListener objects, scans for their addresses, and connects at most one found device
 * each time it runs the connect step. Adapter on/off broadcasts and changes under the devices
 * content URI feed into the same sensor list, and every state change is turned into a
 * BTLEStatusEvent sent through an AsyncRequestHandler. The sensor list, found addresses and status
 * listeners are shared across callbacks and guarded by the companion lock. start() must run first
 * to register the observers, tick() moves scanning and connecting forward on each call, and
 * shutdown() undoes the registrations.
 */
package com.evdetor.mobile.lib.service.sensors.btle

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.os.Handler

import app.main.RWAppHelper
import app.database.BluetoothDeviceDao
import app.provider.DevicesContract

import com.evdetor.mobile.core.async.AsyncRequestHandler
import com.evdetor.mobile.lib.jobs.BTLEStatusEvent
import com.evdetor.mobile.lib.jobs.EmptyAsyncJob
import com.evdetor.mobile.lib.model.BlueDev

import logging.Logger2

import app.sensor.ExtendedDataProvider
import app.lifecycle.Shutdownable

import java.lang.ref.WeakReference
import java.util.LinkedList

/**
 * Observes content on the handler passed in, so onChange is delivered there; it is also the
 * listener of every BTLESensorListener that refreshDevices creates.
 */
@SuppressLint("MissingPermission")
class BTLESensorManager(handler: Handler) : ContentObserver(handler), BTLESensorListener.Listener, ExtendedDataProvider, Shutdownable {
    /**
     * Sensors dropped by refreshDevices; they are stopped and cleared on the next tick that finds
     * an adapter.
     */
    private val staleSensors = ArrayList<BTLESensorListener>()
    /**
     * Addresses reported by the scan and not yet consumed by connectQueuedDevices; being a set,
     * repeated results for one device are kept and logged once until the set is cleared.
     */
    private val foundAddresses = mutableSetOf<String>()
    /**
     * Weak references, so registering does not keep a listener alive; entries whose listener was
     * collected are skipped.
     */
    private val statusListeners = LinkedList<WeakReference<StatusListener>>()
    private val context = RWAppHelper.instance

    /**
     * STATE_ON fetches the manager again and ticks, STATE_OFF disconnects every sensor;
     * transitional states such as turning on are ignored.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED == intent.action) {
                when(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    BluetoothAdapter.STATE_ON -> restart()
                    BluetoothAdapter.STATE_OFF -> disconnectAll()
                }
            }
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            val dev = result?.device ?: return
            synchronized(lock) {
                dev.address?.let {
                    // add returns true only for a new address, so each device is logged once per
                    // discovery round.
                    if (foundAddresses.add(it)) {
                        dev.name?.let { n -> Logger2.info("onScanResult: Found device '${n}'") }
                    }
                }

            }
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            // Batch results go through the single-result path with callbackType -1, so they are
            // queued the same way.
            results?.forEach { onScanResult(-1, it) }
        }

        override fun onScanFailed(errorCode: Int) {
            Logger2.warn("onScanFailed: $errorCode")
        }
    }

    /**
     * Starts true so the first tick treats every sensor as needing a scan.
     */
    private var devicesChanged = true
    private val dataSync = object : AsyncRequestHandler() {
        fun onRequestOk(job: EmptyAsyncJob) = postStatusEvent()
    }

    private fun postStatusEvent() {
        val info = synchronized(lock) {
            sensors.map { sensor ->
                val adapter = bluetoothAdapter
                val adapterEnabled = adapter != null && adapter.isEnabled
                // Adapter state wins over sensor state: with the adapter off, every sensor reports
                // DISABLED; a sensor whose thread is not alive is SEARCHING even if its last state
                // was Connected; Connecting and Discovering both map to CONNECTING.
                val status = when {
                    !adapterEnabled -> BTLEStatusEvent.DeviceStatus.STATUS_DISABLED
                    !sensor.isAlive -> BTLEStatusEvent.DeviceStatus.STATUS_SEARCHING
                    else -> when(sensor.connectionState) {
                        BTLESensorListener.ConnectionState.Connecting,
                        BTLESensorListener.ConnectionState.Discovering -> BTLEStatusEvent.DeviceStatus.STATUS_CONNECTING
                        BTLESensorListener.ConnectionState.Connected -> BTLEStatusEvent.DeviceStatus.STATUS_CONNECTED
                        else -> BTLEStatusEvent.DeviceStatus.STATUS_SEARCHING
                    }
                }
                val dev = sensor.device
                // Keyed by device id, so if two sensors share an id, toMap keeps the later one.
                dev.id to BTLEStatusEvent.DeviceInfo(dev.id, status, dev.name)
            }.toMap()
        }
        dataSync.doRequest(BTLEStatusEvent(info))
    }

    private var bluetoothManager: BluetoothManager? = null
    /**
     * Null before restart, and after disconnectAll or shutdown clear the manager.
     */
    private val bluetoothAdapter get() = bluetoothManager?.adapter

    /**
     * Replaced by a new list under the lock in refreshDevices rather than changed in place.
     */
    private var sensors: List<BTLESensorListener> = emptyList()

    /**
     * Sequences are rebuilt on each access, so they always reflect the current sensors list and
     * connection states.
     */
    private val connectedSensors
        get() = sensors.asSequence().filter { it.connectionState == BTLESensorListener.ConnectionState.Connected }

    private val sensorsWithCircumference
        get() = connectedSensors.filter { it.device.hasCircumferenceProperty() }

    private var scanning = false
    /**
     * Both start at 0, so the first time deltas equal the current clock and exceed every threshold
     * in tick.
     */
    private var lastTick = 0L
    private var lastScanStart = 0L

    /**
     * Loads the device list at construction, before start registers any observer.
     */
    init {
        instanceRef = WeakReference(this)
        refreshDevices()
    }

    /**
     * Observers are registered before restart so that a state or device change during the first
     * tick is not missed.
     */
    fun start() {
        dataSync.register("com.evdetor.mobile.lib.service.sensors.btle.STATUS")
        context.contentResolver.registerContentObserver(DevicesContract.contentUri, true, this)
        RWAppHelper.instance.registerReceiver(stateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        restart()
    }

    /**
     * Stops live sensor threads and any running scan before releasing the manager, since stopping
     * the scan needs the adapter.
     */
    override fun shutdown() {
        sensors.forEach { s ->
            if (s.isAlive) {
                s.stop()
            }
        }
        if (scanning) {
            bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
            scanning = false
        }
        bluetoothManager = null

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, which covers a second shutdown.
            RWAppHelper.instance.unregisterReceiver(stateReceiver)
        } catch (e: IllegalArgumentException) {
            // ignore if we already unregistered
        }

        context.contentResolver.unregisterContentObserver(this)
        dataSync.unRegister()
    }

    /**
     * The manager is fetched lazily here so that a STATE_ON broadcast after disconnectAll restores
     * it.
     */
    private fun restart() {
        if (bluetoothManager == null) {
            bluetoothManager =
                context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        }

        tick()
        postStatusEvent()
    }

    /**
     * Clearing the manager makes tick return early until the adapter reports STATE_ON again.
     */
    private fun disconnectAll() {
        synchronized(lock) {
            sensors.forEach { it.disconnect() }
            foundAddresses.clear()
            bluetoothManager = null
        }
    }

    /**
     * Enabled as soon as at least one enabled LE device has been loaded, whether or not it is
     * connected.
     */
    override fun isEnabled(): Boolean {
        return sensors.isNotEmpty()
    }

    override fun suppliesAltitude(): Boolean {
        return false
    }

    override fun populate(cv: ContentValues) {
        synchronized(lock) {
            connectedSensors.forEach { sensor ->
                sensor.fillContentValues(cv)
            }
        }
    }

    /**
     * Saves the value through the DAO and applies it to the live sensor, but only for connected
     * sensors whose device has a circumference property.
     */
    fun setWheelCircumference(circumference: Double) {
        synchronized(lock) {
            sensorsWithCircumference.forEach {
                BluetoothDeviceDao.setCircumference(it.device.address, circumference)
                it.setCircumference(circumference)
            }
        }
    }

    /**
     * The first connected device that has a circumference property, or null if none.
     */
    fun getConnectedDevice(): BlueDev? {
        return synchronized(lock) {
            sensorsWithCircumference.firstOrNull()?.device
        }
    }

    /**
     * Compares by device id: with sensors {A, B} and DAO result {B, C}, a listener is created for
     * C, and A moves to staleSensors to be stopped on the next tick.
     */
    private fun refreshDevices() {
        val dao = BluetoothDeviceDao
        val found = dao.getEnabledLeDevices()
        val updated = sensors.toMutableList()
        synchronized(lock) {
            found.forEach { dev ->
                if (sensors.all { it.device.id != dev.id }) {
                    val sensor = BTLESensorListener(dev)
                    Logger2.info("refreshDevices: Found '${sensor.name}'")
                    sensor.setListener(this)
                    updated.add(sensor)
                    // Only additions mark devicesChanged; removals need no new scan.
                    devicesChanged = true
                }
            }
            sensors.forEach { s ->
                if (found.all { it.id != s.device.id }) {
                    Logger2.info("refreshDevices: Lost '${s.name}'")
                    staleSensors.add(s)
                    updated.remove(s)
                }
            }
            sensors = updated
        }
    }

    /**
     * True while any sensor is neither connected nor seen by the scan, meaning a scan is still
     * needed.
     */
    private fun updateDevicesChanged() {
        devicesChanged = synchronized(lock) {
            sensors.any { sensor ->
                sensor.connectionState != BTLESensorListener.ConnectionState.Connected &&
                        !foundAddresses.contains(sensor.address)
            }
        }
    }

    private fun notifyStatusListeners(msg: String) {
        synchronized(lock) {
            statusListeners.iterator().forEach { listenerRef ->
                listenerRef.get()?.onStatusChanged(msg)
            }
        }
    }

    /**
     * Any state other than Connected flags devicesChanged, so a later tick scans for the device
     * again.
     */
    override fun onStateChanged(sensor: BTLESensorListener) {
        Logger2.info("onSensorConnectionStateChanged: '${sensor.name}' is now ${sensor.connectionState.name}")
        if (sensor.connectionState != BTLESensorListener.ConnectionState.Connected) {
            devicesChanged = true
        }
        postStatusEvent()
    }

    override fun onServicesReady(sensor: BTLESensorListener) {
        postStatusEvent()
    }

    override fun onDataChanged(sensor: BTLESensorListener) {
    }

    /**
     * Fires when the devices content URI or any of its descendants changes, because start
     * registered with notifyForDescendants true.
     */
    override fun onChange(selfChange: Boolean) {
        super.onChange(selfChange)
        refreshDevices()
        postStatusEvent()
    }

    fun interface StatusListener {
        fun onStatusChanged(statusMessage: String)
    }

    fun addStatusListener(listener: StatusListener) {
        synchronized(lock) {
            statusListeners.add(WeakReference(listener))
        }
    }

    /**
     * Each address is removed as it is read, so addresses with no matching unconnected sensor are
     * dropped; the loop stops after the first match, connecting at most one sensor per call.
     */
    fun connectQueuedDevices() {
        synchronized(lock) {
            val itr = foundAddresses.iterator()
            while (itr.hasNext()) {
                val addr = itr.next()
                itr.remove()
                val listener = sensors.firstOrNull { s ->
                    s.connectionState != BTLESensorListener.ConnectionState.Connected && s.address == addr
                } ?: continue

                // A live listener only needs a reconnect request; otherwise it is initialised with
                // the adapter and started.
                if (listener.isAlive) {
                    Logger2.info("connect: Found live listener for '${listener.name}', reconnecting")
                    listener.requestConnect()
                } else {
                    notifyStatusListeners(listener.deviceName)
                    Logger2.info("connect: Found new listener for '${listener.name}', starting thread")
                    listener.init(context, bluetoothAdapter)
                    listener.start()
                }
                postStatusEvent()
                break
            }
        }
    }

    /**
     * Without an adapter nothing runs, including cleanup of stale sensors.
     */
    fun tick() {
        val adapter = bluetoothAdapter ?: return

        // Remove any we've teared down
        staleSensors.forEach { s ->
            if (s.isAlive) {
                s.stop()
            }
        }
        staleSensors.clear()
        if (devicesChanged)
            // Only evaluated while true, so this can clear the flag once the scan has found every
            // unconnected sensor.
            updateDevicesChanged()

        val now = System.currentTimeMillis()
        val deltaBetweenTicks = now - lastTick
        val deltaSinceLastScanStart = now - lastScanStart

        val needsConnection = devicesChanged
        // Connect queued devices when nothing changed for over 2 sec, or when a scan has run for over 10 sec
        if (needsConnection || deltaBetweenTicks <= 2000) {
            val isScanning = scanning
            if (!isScanning || deltaSinceLastScanStart <= 10000) {
                // A new scan needs at least 20 s since the previous scan start, so scans are
                // spaced out even while devices keep changing.
                if (needsConnection && !isScanning && deltaSinceLastScanStart > 20000 && adapter.isEnabled) {
                    lastScanStart = now
                    scanning = true
                    // Filters come straight from the DAO, matching only known device addresses.
                    val filters = BluetoothDeviceDao.getEnabledLeDevices().map { d ->
                        ScanFilter.Builder().setDeviceAddress(d.address).build()
                    }
                    if (filters.isEmpty()) {
                        Logger2.info("tick: Not starting scan because we have no enabled devices")
                    } else {
                        Logger2.info("tick: Starting scan for ${filters.size} known devices")
                        val settings = ScanSettings.Builder().build()
                        bluetoothAdapter?.bluetoothLeScanner?.startScan(filters, settings, scanCallback)
                    }
                }
                return
            }
        }
        // lastTick only moves when the connect step runs, so the 2 s window is measured from the
        // last connect attempt.
        lastTick = now
        if (scanning) {
            adapter.bluetoothLeScanner?.stopScan(scanCallback)
            scanning = false
        }
        connectQueuedDevices()
    }

    companion object {
        private var instanceRef: WeakReference<BTLESensorManager>? = null
        /**
         * Held in the companion, so one lock is shared by every instance.
         */
        private val lock = Object()
    }
}

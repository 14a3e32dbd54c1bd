package com.evdetor.mobile

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID

/**
 * An RFLKT display on the shadowed Bluetooth adapter: its display service with the display,
 * data-transfer and connection control points, answering the connection-confirmation exchange
 * (each request acknowledged with connection id 5), once asked the rider's confirmation, and the
 * check of the app's pages (it already holds them).
 */
class RflktDisplay(adapter: BluetoothAdapter, address: String = "00:22:D0:00:00:07") {
    val device: BluetoothDevice = adapter.getRemoteDevice(address).also { shadowOf(it).setName("RFLKT 1234") }
    val service = BluetoothGattService(uuid(0xEE02), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    lateinit var gatt: BluetoothGatt
    private val control: BluetoothGattCharacteristic
    private var answered: ByteArray? = null
    private var hashAnswered: ByteArray? = null
    var riderAccepts = false
    /** What the app wrote, by characteristic, in order. */
    val written = mutableListOf<Pair<UUID, ByteArray>>()

    fun writesTo(code: Int): List<ByteArray> = synchronized(written) { written.filter { it.first == uuid(code) }.map { it.second } }

    init {
        for (code in listOf(0xE006, 0xE007, 0xE009)) {
            val c = BluetoothGattCharacteristic(uuid(code), BluetoothGattCharacteristic.PROPERTY_NOTIFY or
                BluetoothGattCharacteristic.PROPERTY_INDICATE or BluetoothGattCharacteristic.PROPERTY_WRITE, 0)
            c.addDescriptor(BluetoothGattDescriptor(uuid(0x2902), 0))
            service.addCharacteristic(c)
        }
        control = service.getCharacteristic(uuid(0xE009))
    }

    /** Advertising data: flags, then the display service's 16-bit UUID. */
    val advert = byteArrayOf(0x02, 0x01, 0x06, 0x03, 0x03, 0x02, 0xEE.toByte())

    fun characteristic(code: Int): BluetoothGattCharacteristic = service.getCharacteristic(uuid(code))

    /** Waits for the app's connect, then comes in range. */
    fun connect() {
        waitUntil { shadowOf(device).bluetoothGatts.isNotEmpty() }
        gatt = shadowOf(device).bluetoothGatts[0]
        shadowOf(gatt).addDiscoverableService(service)
        val app = shadowOf(gatt).gattCallback
        // Keeps what the app writes, then hands every callback on to the app's.
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = app.onConnectionStateChange(g, status, state)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
            override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) = app.onCharacteristicChanged(g, c)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                synchronized(written) { written.add(c.uuid to c.value.copyOf()) }
                app.onCharacteristicWrite(g, c, status)
            }
        })
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
    }

    /** One round of the display's side: descriptor writes acknowledged, a pending confirmation request answered. */
    fun answer() {
        val callback = shadowOf(gatt).gattCallback
        for (c in service.characteristics) for (d in c.descriptors) callback.onDescriptorWrite(gatt, d, BluetoothGatt.GATT_SUCCESS)
        // The display already holds the app's pages: each config-hash packet is acknowledged as matching.
        val transfer = characteristic(0xE007)
        val sent = transfer.value
        if (sent != null && sent !== hashAnswered && sent[0].toInt() == 0x0A) {
            hashAnswered = byteArrayOf(0x01, 0x0A, 0x01)
            transfer.value = hashAnswered
            callback.onCharacteristicChanged(gatt, transfer)
        }
        val request = control.value ?: return
        val op = request[0].toInt()
        val reply = when {
            request !== answered && op in 2..6 -> byteArrayOf(0x01, op.toByte(), 0x01, 5)
            // After acknowledging the confirm request, the display waits for the rider.
            request === answered && riderAccepts && op == 0x01 && request[1].toInt() == 6 -> byteArrayOf(0x06, 5, 0x01)
            else -> return
        }
        control.value = reply
        answered = reply
        callback.onCharacteristicChanged(gatt, control)
    }

    fun answerUntil(timeoutMs: Long = 10_000, done: () -> Boolean) = waitUntil(timeoutMs) { answer(); done() }

    companion object {
        fun uuid(code: Int): UUID = UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", code))

        fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (!done()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(10)
            }
        }
    }
}

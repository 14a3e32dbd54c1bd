package com.ralrevio.connector.conn.characteristics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import app.wahoo.listeners.BikeTrainerListener;
import app.wahoo.listeners.TrainerData;

import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.GattConnection;
import com.ralrevio.connector.packets.Packet;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A trainer's spindown-result notification is decoded and handed to the trainer's listeners. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TrainerSpindownTest {

    private final DeviceInfo deviceInfo = (DeviceInfo) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{DeviceInfo.class}, (p, m, a) -> m.getName().equals("getInfo") ? "SN-1" : null);

    private final ControlPointHelper.ControlPointHost host = new ControlPointHelper.ControlPointHost() {
        @Override public Capability resolveCapability(CapabilityType type) { return type == CapabilityType.DeviceInfo ? deviceInfo : null; }
        @Override public void notifyCapabilityRegistered(CapabilityType type) { }
        @Override public boolean isConnected() { return true; }
        @Override public ProductType getProductType() { return ProductType.WAHOO_KICKR; }
        @Override public GattConnection getBtleConnection() { return null; }
    };

    private static BTLECharacteristic controlPoint(byte... value) {
        BluetoothGattCharacteristic gatt = new BluetoothGattCharacteristic(
                UUID.fromString("a026e005-0a7d-4ab3-97fa-f1500f9feb8b"), 0, 0);
        gatt.setValue(value);
        return BTLECharacteristic.fromGatt(gatt);
    }

    @Test
    public void spindownResultReachesListener() {
        BikeTrainerCharacteristic trainer = new BikeTrainerCharacteristic(host, controlPoint(), RuntimeEnvironment.getApplication());
        List<TrainerData> received = new ArrayList<>();
        trainer.addListener((BikeTrainerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BikeTrainerListener.class}, (p, m, a) -> {
                    if (m.getName().equals("onTrainerData")) received.add((TrainerData) a[0]);
                    return null;
                }));

        // Op code 0x5a (spindown result): speed 2500 = 25.00 km/h, power 150 W, cadence 90 rpm.
        trainer.onPacket(Packet.fromCharacteristic(controlPoint(new byte[]{0x5a, (byte) 0xc4, 0x09, (byte) 150, 0, 90})));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        assertEquals(25.0f, received.get(0).getSpeed(), 0.001f);
        assertEquals(150f, received.get(0).getPower(), 0.001f);
        assertEquals(90, received.get(0).getCadence());
    }
}

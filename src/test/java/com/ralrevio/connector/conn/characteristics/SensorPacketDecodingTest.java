/*
 * Feeds raw BLE measurement bytes through two characteristic helpers and checks what reaches the
 * capability listeners. A shared host stub reports itself connected and records each capability
 * type the helpers register into one list. Each test builds a helper, sends packets, then idles
 * the main looper before asserting. The heart-rate test checks registration and that a listener
 * gets only the in-range sample sent after it was added; the crank test checks two cadence samples
 * from two crank events.
 */
package com.ralrevio.connector.conn.characteristics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.units.Cadence;
import app.units.RatePerSecond;
import app.wahoo.listeners.WheelListener;

import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.CrankRevs;
import com.ralrevio.connector.capabilities.CrankRevsData;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.capabilities.HeartrateData;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.packets.CyclingSpeedCadencePacket;
import com.ralrevio.connector.packets.HeartRatePacket;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** BLE measurement bytes decoded by the packets and turned into values by the helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SensorPacketDecodingTest {

    /**
     * Filled only by the host's notifyCapabilityRegistered; JUnit makes a new test instance per
     * test, so it holds only the current test's registrations.
     */
    private final List<CapabilityType> detected = new ArrayList<>();

    private final CharacteristicHelper.CharacteristicHost host = new CharacteristicHelper.CharacteristicHost() {
        // The host resolves no capability, so each helper works with nothing from other helpers.
        @Override public Capability resolveCapability(CapabilityType type) { return null; }
        @Override public void notifyCapabilityRegistered(CapabilityType type) { detected.add(type); }
        @Override public boolean isConnected() { return true; }
        @Override public ProductType getProductType() { return ProductType.GENERIC_HEARTRATE; }
    };

    /**
     * Runs the main looper's queued tasks; the assertions come after each call so that anything
     * posted there has been delivered.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void heartRateMeasurementReachesCapabilityListener() {
        HeartrateCharacteristic helper = new HeartrateCharacteristic(host);
        // Flags 0x00: 8-bit value, 72 bpm. The first valid sample registers the capability.
        helper.onPacket(new HeartRatePacket(new byte[]{0x00, 72}));
        idle();
        assertEquals(List.of(CapabilityType.Heartrate), detected);

        Heartrate heartrate = (Heartrate) helper.getCapability(CapabilityType.Heartrate);
        // assertSame shows the helper itself is the Heartrate capability, so the listener is added
        // on the helper.
        assertSame(helper, heartrate);
        List<HeartrateData> received = new ArrayList<>();
        heartrate.addListener(received::add);

        // Flags 0x01: 16-bit little-endian value 0x0096 = 150 bpm.
        helper.onPacket(new HeartRatePacket(new byte[]{0x01, (byte) 0x96, 0x00}));
        // 240 bpm is out of range and must be dropped.
        helper.onPacket(new HeartRatePacket(new byte[]{0x00, (byte) 240}));
        idle();

        // Only one sample arrives: the 72 bpm one came before the listener was added and the 240
        // bpm one is dropped as out of range.
        assertEquals(1, received.size());
        assertEquals(RatePerSecond.fromPerMinute(150), received.get(0).getHeartrate());
    }

    @Test
    public void cyclingSpeedCadenceMeasurementGivesCadence() {
        CrankWheelRevsBasicHelper helper = new CrankWheelRevsBasicHelper(host);
        List<CrankRevsData> received = new ArrayList<>();
        ((CrankRevs) helper).addListener((WheelListener) received::add);

        // Flags 0x02: crank data only; 10 revolutions at event time 0.
        helper.onPacket(new CyclingSpeedCadencePacket(new byte[]{0x02, 10, 0, 0x00, 0x00}));
        // 2 more revolutions 1024 ticks (1 s) later: 120 rpm.
        helper.onPacket(new CyclingSpeedCadencePacket(new byte[]{0x02, 12, 0, 0x00, 0x04}));
        idle();

        // Two crank packets still give a single CrankRevs registration.
        assertEquals(List.of(CapabilityType.CrankRevs), detected);
        assertEquals(2, received.size());
        // The first event has no earlier one to compare with and yields 0 rpm; the second gives 2
        // revolutions in 1 s, and 2 × 60 = 120 rpm.
        assertEquals(Cadence.fromRpm(0), received.get(0).getCrankSpeed());
        assertEquals(Cadence.fromRpm(120), received.get(1).getCrankSpeed());
    }
}

/*
 * Builds sensor packets from broadcast Intents so test input can be fed in without hardware.
 * getIntentFilter lists the five accepted actions, and createPacket picks the builder by action.
 * Each builder reads Intent extras and stamps the packet with System.currentTimeMillis(). Missing
 * extras are handled per packet type: as defaults of -1 or 0, or as null fields where the packet
 * takes boxed values.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.content.Intent;
import android.content.IntentFilter;

import com.ralrevio.connector.packets.CyclingSpeedCadencePacket;
import com.ralrevio.connector.packets.HeartRatePacket;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.PedalPowerPacket;
import com.ralrevio.connector.packets.RunningSpeedCadencePacket;

import logging.Logger2;
import packets.MacPacket;

public class TestPacketMaker {

    private static final Logger2 log = new Logger2("TestPacketMaker");

    /**
     * Missing extras read as -1, which the optional setters below treat as absent;
     * instantPowerWatts is passed to the constructor even when it is -1.
     */
    private static PedalPowerPacket createCyclingPowerPacket(Intent intent) {

        int instantPowerWatts = intent.getIntExtra("instantPowerWatts", -1);
        int pedalPowerBalance = intent.getIntExtra("leftPedalPowerPercent", -1);
        // Scaled by 32 before use: an accumTorqueNm of 5 gives 160, while a missing extra gives
        // -32 and is then skipped by the check below.
        int accumulatedTorque = intent.getIntExtra("accumTorqueNm", -1)
                * 32;
        int wheelRevs = intent.getIntExtra("wheelRevs", -1);
        int wheelPeriod = intent.getIntExtra("wheelRevsTime1024", -1);
        int crankRevCount = intent.getIntExtra("crankRevs", -1);
        int crankPeriod = intent.getIntExtra("crankRevsTime1024", -1);

        PedalPowerPacket packet = new PedalPowerPacket(System.currentTimeMillis(),
                instantPowerWatts);

        if (pedalPowerBalance >= 0)
            packet.setPedalPowerBalance(pedalPowerBalance);

        if (accumulatedTorque >= 0)
            packet.setAccumulatedTorque(accumulatedTorque);

        // Only the count decides whether the pair is set. The period is passed as read, so a count
        // without its time extra sends -1 as the period.
        if (crankRevCount >= 0)
            packet.setCrankRevs(crankRevCount, crankPeriod);

        if (wheelRevs >= 0)
            packet.setWheelRevs(wheelRevs, wheelPeriod);

        return packet;
    }

    /**
     * Unlike the power packet, every value is passed through, so missing extras reach the packet
     * as -1; wheelRevs is widened to long for the constructor.
     */
    private static CyclingSpeedCadencePacket createCscPacket(Intent intent) {

        int lastCrankEventTime = intent.getIntExtra("crankRevsTime1024",
                -1);
        int lastCrankRev = intent.getIntExtra("crankRevs", -1);
        int lastWheelEventTime = intent.getIntExtra("wheelRevsTime1024",
                -1);
        long lastWheelRev = intent.getIntExtra("wheelRevs", -1);

        return new CyclingSpeedCadencePacket(System.currentTimeMillis(), lastCrankRev,
                lastCrankEventTime, lastWheelRev, lastWheelEventTime);
    }

    private static HeartRatePacket createHrmPacket(Intent intent) {

        // A missing bpm gives 0, and here the timestamp is the second constructor argument, unlike
        // in the other builders.
        int bpm = intent.getIntExtra("bpm", 0);

        return new HeartRatePacket(bpm, System.currentTimeMillis());
    }

    /**
     * These action names must match the strings compared in createPacket for a registered receiver
     * to get a packet.
     */
    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();

        filter.addAction("BTLE_TEST_HRM_PACKET");
        filter.addAction("BTLE_TEST_CSCM_PACKET");
        filter.addAction("BTLE_TEST_CPMMW_PACKET");
        filter.addAction("BTLE_TEST_RSCM_PACKET");
        filter.addAction("BTLE_TEST_TXMAC_PACKET");

        return filter;
    }

    /**
     * Returns null for an action that matches none of the five names. The Intent's action must be
     * non-null, because equals is called on it.
     */
    public static Packet createPacket(Intent intent) {

        Packet packet = null;

        String action = intent.getAction();

        if (action.equals("BTLE_TEST_HRM_PACKET")) {
            packet = createHrmPacket(intent);
        } else if (action.equals("BTLE_TEST_CSCM_PACKET")) {
            packet = createCscPacket(intent);
        } else if (action.equals("BTLE_TEST_CPMMW_PACKET")) {
            packet = createCyclingPowerPacket(intent);
        } else if (action.equals("BTLE_TEST_RSCM_PACKET")) {
            packet = createRscmPacket(intent);
        } else if (action.equals("BTLE_TEST_TXMAC_PACKET")) {
            packet = createTxmacPacket(intent);
        }

        log.verbose("createPacketFromIntent", action, packet);

        return packet;
    }

    /**
     * Each field stays null unless its extra is present, so the packet can tell an absent value
     * from a real zero. The 0 fallbacks matter only if the extra exists with another type.
     */
    private static RunningSpeedCadencePacket createRscmPacket(Intent intent) {

        Integer cadenceRPM = null;
        Integer totalDistanceMetres = null;
        Float speedMetresPerSecond = null;
        Float strideLength = null;
        Boolean isRunning = null;

        if (intent.hasExtra("instantaneousCadenceRpm")) {
            cadenceRPM = intent.getIntExtra("instantaneousCadenceRpm", 0);
        }

        if (intent.hasExtra("totalDistanceMeters")) {
            totalDistanceMetres = intent.getIntExtra("totalDistanceMeters", 0);
        }

        if (intent.hasExtra("instantaneousSpeedMps")) {
            speedMetresPerSecond = intent.getFloatExtra("instantaneousSpeedMps", 0);
        }

        if (intent.hasExtra("instantaneousStrideLengthMeters")) {
            strideLength = intent.getFloatExtra("instantaneousStrideLengthMeters", 0);
        }

        if (intent.hasExtra("isRunning")) {
            isRunning = intent.getBooleanExtra("isRunning", false);
        }

        log.verbose("create_RSCM_Packet instantaneousCadenceRpm=", cadenceRPM);
        log.verbose("create_RSCM_Packet totalDistanceMeters=", totalDistanceMetres);
        log.verbose("create_RSCM_Packet instantaneousSpeedMps=", speedMetresPerSecond);
        log.verbose("create_RSCM_Packet instantaneousStrideLengthMeters=", strideLength);
        log.verbose("create_RSCM_Packet isRunning=", isRunning);

        return new RunningSpeedCadencePacket(cadenceRPM, totalDistanceMetres, speedMetresPerSecond,
                strideLength, isRunning);
    }

    private static MacPacket createTxmacPacket(Intent intent) {

        // The five motion values fall back to 0 when absent, while the three fields below stay
        // null unless their extra is present.
        int x = intent.getIntExtra("ma_x", 0);
        int y = intent.getIntExtra("ma_y", 0);
        int z = intent.getIntExtra("ma_z", 0);
        int count = intent.getIntExtra("motionCount", 0);
        int period = intent.getIntExtra("motionCountTime1024", 0);

        Integer gctMs = null;
        Integer tapCount = null;
        Integer verticalOscillationCount = null;

        if (intent.hasExtra("gctMs")) {
            gctMs = intent.getIntExtra("gctMs", 0);
        }

        if (intent.hasExtra("tapCount")) {
            tapCount = intent.getIntExtra("tapCount", 0);
        }

        if (intent.hasExtra("verticalOsc")) {
            verticalOscillationCount = intent.getIntExtra("verticalOsc", 0);
        }

        log.verbose("create_TXMAC_Packet ma_x=", x);
        log.verbose("create_TXMAC_Packet ma_y=", y);
        log.verbose("create_TXMAC_Packet ma_z=", z);
        log.verbose("create_TXMAC_Packet motionCount=", count);
        log.verbose("create_TXMAC_Packet motionCountTime1024=", period);
        log.verbose("create_TXMAC_Packet gctMs=", gctMs);
        log.verbose("create_TXMAC_Packet tapCount=", tapCount);
        log.verbose("create_TXMAC_Packet verticalOsc=", verticalOscillationCount);

        return new MacPacket(System.currentTimeMillis(), x, y, z, count, period, gctMs, tapCount,
                verticalOscillationCount);
    }
}

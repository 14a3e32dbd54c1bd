/*
 * Adapts an ANT+ bike power PCC to the CyclePowerMeterControl capability. The constructor
 * subscribes to calibration, measurement output and crank parameter events. The calibration and
 * crank receivers write their results into a shared CalibrationState while holding its monitor,
 * then post callbacks to the registered PowerBalanceListeners on the inherited handler.
 * Measurement output is only logged. A request-finished receiver clears the pending flag and wakes
 * a thread waiting on the same monitor.
 */
package com.ralrevio.connector.conn.characteristics;

import android.os.Handler;

import app.wahoo.listeners.ManualZeroResult;
import app.wahoo.listeners.PowerBalanceListener;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.packets.Packet;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import logging.Logger2;

public class CPMCPA_Helper extends CharacteristicHelper {

    private final static Logger2 LOG = new Logger2("CPMCPA_Helper");

    /**
     * Maps the integer value type from measurement output events to a named constant; it is used
     * only to make log lines readable.
     */
    public enum MeasurementValueType {
        COUNTDOWN_PERCENTAGE(0), COUNTDOWN_TIME_s(1), TORQUE_WHOLE_Nm(8), TORQUE_LEFT_Nm(9), TORQUE_RIGHT_Nm(
                10), FORCE_WHOLE_N(16), FORCE_LEFT_N(17), FORCE_RIGHT_N(18), ZERO_OFFSET(24), TEMPERATURE_DegC(
                25), VOLTAGE_V(26);

        /**
         * Cached because values() returns a new array on every call, and create runs for each
         * measurement event.
         */
        private static final MeasurementValueType[] ALL_VALUES = MeasurementValueType.values();

        private final int code;

        private MeasurementValueType(int code) {
            this.code = code;
        }

        /**
         * Does a linear scan of the constants and returns null for an unknown code, which then
         * logs as "null" instead of throwing.
         */
        public static MeasurementValueType create(int code) {
            for (int i = 0; i < ALL_VALUES.length; i++) {
                if (ALL_VALUES[i].matches(code)) return ALL_VALUES[i];
            }
            return null;
        }

        private boolean matches(int code) {
            return code == this.code;
        }
    }

    /**
     * Inner class that wraps the integer from a calibration message as a ManualZeroResult for
     * listeners.
     */
    public class ManualZeroCalibrationResult implements ManualZeroResult {

        private final int r;

        public ManualZeroCalibrationResult(int r) {
            this.r = r;
        }

        public int getValue() {
            return r;
        }

        @Override
        public String toString() {
            return "ANT+ Manual Zero Calibration result [Data=" + this.getValue() + "]";
        }

    }

    private final AntPlusBikePowerPcc bikePowerPcc;

    /**
     * Shared between the PCC callback threads. Every access in this class holds this object's
     * monitor.
     */
    private static class CalibrationState {
        /**
         * Stays -1 until a crank parameter event arrives with a status of default, automatic or
         * manual.
         */
        public double crankLength;

        public ManualZeroResult calibrationResult;

        boolean pending;

        RequestStatus requestStatus;
    }

    private final CalibrationState calibrationState = new CalibrationState();

    /**
     * A copy-on-write set, so callbacks on the handler can iterate while other threads add or
     * clear listeners without a ConcurrentModificationException. Adding the same listener twice
     * has no effect.
     */
    private final Set<PowerBalanceListener> listeners = new CopyOnWriteArraySet<PowerBalanceListener>();

    private final Handler handler2 = new Handler();

    public CPMCPA_Helper(CharacteristicHost host, AntPlusBikePowerPcc bikePowerPcc) {
        super(host);
        this.bikePowerPcc = bikePowerPcc;
        // The -1 sentinel and the UNRECOGNIZED status mark that no crank length or request outcome
        // has been received yet.
        this.calibrationState.crankLength = -1;
        this.calibrationState.pending = false;
        this.calibrationState.requestStatus = RequestStatus.UNRECOGNIZED;
        registerCapability(Capability.CapabilityType.CyclePowerMeterControl);
        // The receivers are fields with initializers, so they already exist when the constructor
        // subscribes them here.
        bikePowerPcc.subscribeCalibrationMessageEvent(calibrationListener);
        bikePowerPcc.subscribeMeasurementOutputDataEvent(measurementListener);
        bikePowerPcc.subscribeCrankParametersEvent(crankParametersListener);
    }

    public void addListener(PowerBalanceListener listener) {
        listeners.add(listener);
    }

    private final AntPlusCommonPcc.IRequestFinishedReceiver requestFinishedListener = new AntPlusCommonPcc.IRequestFinishedReceiver() {
        @Override
        public void onNewRequestFinished(final RequestStatus requestStatus) {
            // The status is stored and the flag cleared before notify, so a thread woken on
            // calibrationState sees the final values.
            synchronized (calibrationState) {
                LOG.debug("...request finished. Status=" + requestStatus);
                calibrationState.pending = false;
                calibrationState.requestStatus = requestStatus;
                // notify wakes only one thread waiting on this monitor.
                calibrationState.notify();
            }
        }
    };

    private final AntPlusBikePowerPcc.ICalibrationMessageReceiver calibrationListener = new AntPlusBikePowerPcc.ICalibrationMessageReceiver() {

        @Override
        public void onNewCalibrationMessage(long msgTime, EnumSet<EventFlag> eventFlags,
                                            final AntPlusBikePowerPcc.CalibrationMessage msg) {
            LOG.debug("onNewCalibrationMessage. ID=" + msg.calibrationId);
            final boolean success;
            int r;
            // Only two calibration IDs count as success: general success reads calibrationData and
            // CTF zero offset reads ctfOffset. A null value becomes 0, and any other ID reports
            // failure with 0.
            if (AntPlusBikePowerPcc.CalibrationId.GENERAL_CALIBRATION_SUCCESS == msg.calibrationId) {
                success = true;
                final Integer value = msg.calibrationData;
                r = (value != null) ? value.intValue() : 0;
            } else if (AntPlusBikePowerPcc.CalibrationId.CTF_ZERO_OFFSET == msg.calibrationId) {
                success = true;
                final Integer value = msg.ctfOffset;
                r = (value != null) ? value.intValue() : 0;
            } else {
                success = false;
                r = 0;
            }
            final ManualZeroCalibrationResult result = new ManualZeroCalibrationResult(r);
            // The result is stored under the lock, but listeners are notified after the lock is
            // released, so the handler callbacks never run while it is held.
            synchronized (calibrationState) {
                calibrationState.calibrationResult = result;
            }
            notifyManualZeroCalibrationResult(success, result);
        }
    };

    private final AntPlusBikePowerPcc.IMeasurementOutputDataReceiver measurementListener = new AntPlusBikePowerPcc.IMeasurementOutputDataReceiver() {
        @Override
        public void onNewMeasurementOutputData(long msgTime, EnumSet<EventFlag> eventFlags, int measurementType,
                                               int valueType, final BigDecimal rawValue, final BigDecimal outputValue) {
            LOG.verbose("onNewMeasurementOutputData " + MeasurementValueType.create(valueType) + ":" +
                    outputValue);
        }
    };

    private final AntPlusBikePowerPcc.ICrankParametersReceiver crankParametersListener = new AntPlusBikePowerPcc.ICrankParametersReceiver() {
        @Override
        public void onNewCrankParameters(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                         AntPlusBikePowerPcc.CrankParameters crankParameters) {
            final AntPlusBikePowerPcc.CrankLengthStatus crankLengthStatus = crankParameters.getCrankLengthStatus();
            final double crankLength = crankParameters.getFullCrankLength().doubleValue();
            boolean valid;
            LOG.debug("onNewCrankParameters: " + crankParameters.getCrankLengthStatus() + " " + crankLength + "mm");
            // Only the three set statuses store the length. Invalid and unknown statuses still
            // send the reported length to listeners, but flagged as invalid.
            switch (crankLengthStatus) {
                case INVALID_CRANK_LENGTH:
                    LOG.warn("Crank length on sensor needs to be set to a valid value");
                    valid = false;
                    break;
                case DEFAULT_USED:
                case SET_AUTOMATICALLY:
                case SET_MANUALLY:
                    synchronized (calibrationState) {
                        calibrationState.crankLength = crankLength;
                    }
                    valid = true;
                    break;
                default:
                    valid = false;
                    break;
            }
            notifyCrankLengthResult(valid, crankLength);
        }
    };

    /**
     * Does nothing when no listener is registered. Otherwise it posts one Runnable, so every
     * listener is called on the handler's thread and not on the PCC callback thread.
     */
    private void notifyCrankLengthResult(final boolean success, final double crankLength) {
        LOG.warn("notifyGetCrankLengthResult", success, crankLength);
        if (listeners.isEmpty()) {
            LOG.warn("No listeners, not notifying of crank length");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                LOG.debug("notifyGetCrankLengthResult: " + crankLength + "mm");
                for (PowerBalanceListener listener : listeners) {
                    listener.onLeftPowerBalance(success, crankLength);
                }
            }
        });
    }

    /**
     * Has the same early return and posting as the crank length path, but calls onPowerBalanceData
     * with the calibration outcome.
     */
    private void notifyManualZeroCalibrationResult(final boolean success,
                                                   final ManualZeroResult manualZeroResult) {
        LOG.warn("notifyManualZeroCalibrationResult", success, manualZeroResult);
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (PowerBalanceListener listener : listeners) {
                    listener.onPowerBalanceData(success, manualZeroResult);
                }
            }
        });
    }

    /**
     * Packets are ignored; this helper gets its input only through the PCC receivers subscribed in
     * the constructor.
     */
    @Override
    public void onPacket(Packet packet) {
    }

    @Override
    protected void clearState() {
        listeners.clear();
    }
}

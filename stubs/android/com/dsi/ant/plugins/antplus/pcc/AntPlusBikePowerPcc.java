// Stand-in for the ANT+ Android plugin library (com.dsi.ant.plugins.antplus, not served here): only the members the app calls.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

/** ANT+ bike power meter client. */
public class AntPlusBikePowerPcc extends AntPlusCommonPcc {

    public enum DataSource {
        POWER_ONLY_DATA, WHEEL_TORQUE_DATA, CRANK_TORQUE_DATA, CTF_DATA,
        INITIAL_VALUE_POWER_ONLY_DATA, INITIAL_VALUE_WHEEL_TORQUE_DATA, INITIAL_VALUE_CRANK_TORQUE_DATA,
        INITIAL_VALUE_CTF_DATA, INVALID_CTF_CAL_REQ, COAST_OR_STOP_DETECTED, UNRECOGNIZED
    }

    public enum CalibrationId {
        GENERAL_CALIBRATION_REQUEST, GENERAL_CALIBRATION_SUCCESS, GENERAL_CALIBRATION_FAIL,
        CUSTOM_CALIBRATION_RESPONSE, CTF_ZERO_OFFSET, UNRECOGNIZED
    }

    public enum CrankLengthStatus {
        INVALID_CRANK_LENGTH, DEFAULT_USED, SET_MANUALLY, SET_AUTOMATICALLY, UNRECOGNIZED
    }

    public static class CalibrationMessage {
        public final CalibrationId calibrationId;
        public final Integer calibrationData;
        public final Integer ctfOffset;

        public CalibrationMessage(CalibrationId calibrationId, Integer calibrationData, Integer ctfOffset) {
            this.calibrationId = calibrationId;
            this.calibrationData = calibrationData;
            this.ctfOffset = ctfOffset;
        }
    }

    public static class CrankParameters {
        private final CrankLengthStatus crankLengthStatus;
        private final BigDecimal fullCrankLength;

        public CrankParameters(CrankLengthStatus crankLengthStatus, BigDecimal fullCrankLength) {
            this.crankLengthStatus = crankLengthStatus;
            this.fullCrankLength = fullCrankLength;
        }

        public CrankLengthStatus getCrankLengthStatus() {
            return crankLengthStatus;
        }

        public BigDecimal getFullCrankLength() {
            return fullCrankLength;
        }
    }

    public interface IRawCrankTorqueDataReceiver {
        void onNewRawCrankTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags, long crankTorqueUpdateEventCount,
                                     long accumulatedCrankTicks, BigDecimal accumulatedCrankPeriod, BigDecimal accumulatedCrankTorque);
    }

    public interface IRawWheelTorqueDataReceiver {
        void onNewRawWheelTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags, long wheelTorqueUpdateEventCount,
                                     long accumulatedWheelTicks, BigDecimal accumulatedWheelPeriod, BigDecimal accumulatedWheelTorque);
    }

    public interface IRawCtfDataReceiver {
        void onNewRawCtfData(long estTimestamp, EnumSet<EventFlag> eventFlags, long ctfUpdateEventCount,
                             BigDecimal instantaneousSlope, BigDecimal accumulatedTimeStamp, long accumulatedTorqueTicksStamp);
    }

    public interface ICalculatedTorqueReceiver {
        void onNewCalculatedTorque(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, BigDecimal calculatedTorque);
    }

    public interface ICalculatedPowerReceiver {
        void onNewCalculatedPower(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, BigDecimal calculatedPower);
    }

    public interface IRawPowerOnlyDataReceiver {
        void onNewRawPowerOnlyData(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount,
                                   int instantaneousPower, long accumulatedPower);
    }

    public interface IPedalPowerBalanceReceiver {
        void onNewPedalPowerBalance(long estTimestamp, EnumSet<EventFlag> eventFlags, boolean rightPedalIndicator,
                                    int pedalPowerPercentage);
    }

    public interface ICalibrationMessageReceiver {
        void onNewCalibrationMessage(long estTimestamp, EnumSet<EventFlag> eventFlags, CalibrationMessage calibrationMessage);
    }

    public interface IMeasurementOutputDataReceiver {
        void onNewMeasurementOutputData(long estTimestamp, EnumSet<EventFlag> eventFlags, int numOfDataTypes,
                                        int dataType, BigDecimal timeStamp, BigDecimal measurementValue);
    }

    public interface ICrankParametersReceiver {
        void onNewCrankParameters(long estTimestamp, EnumSet<EventFlag> eventFlags, CrankParameters crankParameters);
    }

    private IRawCrankTorqueDataReceiver rawCrankTorqueDataReceiver;
    private IRawWheelTorqueDataReceiver rawWheelTorqueDataReceiver;
    private IRawCtfDataReceiver rawCtfDataReceiver;
    private ICalculatedTorqueReceiver calculatedTorqueReceiver;
    private ICalculatedPowerReceiver calculatedPowerReceiver;
    private IRawPowerOnlyDataReceiver rawPowerOnlyDataReceiver;
    private IPedalPowerBalanceReceiver pedalPowerBalanceReceiver;

    public static void requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
                                     IPluginAccessResultReceiver<AntPlusBikePowerPcc> resultReceiver,
                                     IDeviceStateChangeReceiver stateReceiver) {
        requestAccessUnavailable(resultReceiver, stateReceiver);
    }

    public void subscribeRawCrankTorqueDataEvent(IRawCrankTorqueDataReceiver receiver) { rawCrankTorqueDataReceiver = receiver; }

    public void subscribeRawWheelTorqueDataEvent(IRawWheelTorqueDataReceiver receiver) { rawWheelTorqueDataReceiver = receiver; }

    public void subscribeRawCtfDataEvent(IRawCtfDataReceiver receiver) { rawCtfDataReceiver = receiver; }

    public void subscribeCalculatedTorqueEvent(ICalculatedTorqueReceiver receiver) { calculatedTorqueReceiver = receiver; }

    public void subscribeCalculatedPowerEvent(ICalculatedPowerReceiver receiver) { calculatedPowerReceiver = receiver; }

    public void subscribeRawPowerOnlyDataEvent(IRawPowerOnlyDataReceiver receiver) { rawPowerOnlyDataReceiver = receiver; }

    public void subscribePedalPowerBalanceEvent(IPedalPowerBalanceReceiver receiver) { pedalPowerBalanceReceiver = receiver; }
}

// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not served): the ANT radio
// and its plugin service are not here, so no device is ever reached.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusBikePowerPcc extends AntPlusCommonPcc {
    private AntPlusBikePowerPcc() {}

    /**
     * Where the real call searches for a power meter through the ANT+ plugin service, this one
     * only hands both receivers to answerNoRadio.
     */
    public static void requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
                                     IPluginAccessResultReceiver<AntPlusBikePowerPcc> resultReceiver,
                                     IDeviceStateChangeReceiver stateReceiver) {
        answerNoRadio(resultReceiver, stateReceiver);
    }

    /**
     * Each subscribe method here drops its receiver, so no power, torque, balance, calibration or
     * crank event ever reaches the app; the real client keeps the receiver and calls it as the
     * sensor reports.
     */
    public void subscribeRawCrankTorqueDataEvent(IRawCrankTorqueDataReceiver receiver) {}

    public void subscribeRawWheelTorqueDataEvent(IRawWheelTorqueDataReceiver receiver) {}

    public void subscribeRawCtfDataEvent(IRawCtfDataReceiver receiver) {}

    public void subscribeRawPowerOnlyDataEvent(IRawPowerOnlyDataReceiver receiver) {}

    public void subscribePedalPowerBalanceEvent(IPedalPowerBalanceReceiver receiver) {}

    public void subscribeCalculatedPowerEvent(ICalculatedPowerReceiver receiver) {}

    public void subscribeCalculatedTorqueEvent(ICalculatedTorqueReceiver receiver) {}

    public void subscribeCalibrationMessageEvent(ICalibrationMessageReceiver receiver) {}

    public void subscribeMeasurementOutputDataEvent(IMeasurementOutputDataReceiver receiver) {}

    public void subscribeCrankParametersEvent(ICrankParametersReceiver receiver) {}

    public enum DataSource {
        POWER_ONLY_DATA, INITIAL_VALUE_POWER_ONLY_DATA, WHEEL_TORQUE_DATA, INITIAL_VALUE_WHEEL_TORQUE_DATA,
        CRANK_TORQUE_DATA, INITIAL_VALUE_CRANK_TORQUE_DATA, CTF_DATA, INITIAL_VALUE_CTF_DATA, INVALID_CTF_CAL_REQ,
        COAST_OR_STOP_DETECTED, UNRECOGNIZED
    }

    public enum CalibrationId { GENERAL_CALIBRATION_SUCCESS, GENERAL_CALIBRATION_FAIL, CTF_ZERO_OFFSET, UNRECOGNIZED }

    public enum CrankLengthStatus { INVALID_CRANK_LENGTH, DEFAULT_USED, SET_MANUALLY, SET_AUTOMATICALLY, UNRECOGNIZED }

    public static class CalibrationMessage {
        public CalibrationId calibrationId;
        public Integer calibrationData;
        public Integer ctfOffset;
    }

    public static class CrankParameters {
        private CrankLengthStatus crankLengthStatus;
        private BigDecimal fullCrankLength;

        public CrankLengthStatus getCrankLengthStatus() { return crankLengthStatus; }

        public BigDecimal getFullCrankLength() { return fullCrankLength; }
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

    public interface IRawPowerOnlyDataReceiver {
        void onNewRawPowerOnlyData(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount,
                                   int instantaneousPower, long accumulatedPower);
    }

    public interface IPedalPowerBalanceReceiver {
        void onNewPedalPowerBalance(long estTimestamp, EnumSet<EventFlag> eventFlags, boolean rightPedalIndicator,
                                    int pedalPowerPercentage);
    }

    public interface ICalculatedPowerReceiver {
        void onNewCalculatedPower(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, BigDecimal calculatedPower);
    }

    public interface ICalculatedTorqueReceiver {
        void onNewCalculatedTorque(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, BigDecimal calculatedTorque);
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
}

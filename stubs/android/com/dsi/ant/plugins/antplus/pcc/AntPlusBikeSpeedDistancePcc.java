// Stand-in for the ANT+ Android plugin library (com.dsi.ant.plugins.antplus, not served here): only the members the app calls.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

/** ANT+ bike speed and distance sensor client (also the half of a combined speed and cadence sensor). */
public class AntPlusBikeSpeedDistancePcc extends AntPlusLegacyCommonPcc {

    public interface IRawSpeedAndDistanceDataReceiver {
        void onNewRawSpeedAndDistanceData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastEvent,
                long cumulativeRevolutions);
    }

    private IRawSpeedAndDistanceDataReceiver dataReceiver;

    public static void requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
                                     boolean isSpdCadCombinedSensor,
                                     IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> resultReceiver,
                                     IDeviceStateChangeReceiver stateReceiver) {
        answerNoRadio(resultReceiver, stateReceiver);
    }

    public void subscribeRawSpeedAndDistanceDataEvent(IRawSpeedAndDistanceDataReceiver receiver) {
        dataReceiver = receiver;
    }
}

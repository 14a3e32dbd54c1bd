// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not served): the ANT radio
// and its plugin service are not here, so no device is ever reached.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusHeartRatePcc extends AntPlusLegacyCommonPcc {
    private AntPlusHeartRatePcc() {}

    public static void requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
                                     IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver,
                                     IDeviceStateChangeReceiver stateReceiver) {
        answerNoRadio(resultReceiver, stateReceiver);
    }

    public void subscribeHeartRateDataEvent(IHeartRateDataReceiver receiver) {}

    public enum DataState { LIVE_DATA, INITIAL_VALUE, ZERO_DETECTED, UNRECOGNIZED }

    public interface IHeartRateDataReceiver {
        void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate,
                                long heartBeatCount, BigDecimal heartBeatEventTime, DataState dataState);
    }
}

// Stand-in for the ANT+ Android plugin library (com.dsi.ant.plugins.antplus, not served here): only the members the app calls.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

/** ANT+ heart rate monitor client. */
public class AntPlusHeartRatePcc extends AntPlusLegacyCommonPcc {

    public enum DataState {
        LIVE_DATA, INITIAL_VALUE, ZERO_DETECTED, UNRECOGNIZED
    }

    public interface IHeartRateDataReceiver {
        void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate,
                                long heartBeatCount, BigDecimal heartBeatEventTime, DataState dataState);
    }

    private IHeartRateDataReceiver heartRateDataReceiver;

    public static void requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
                                     IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver,
                                     IDeviceStateChangeReceiver stateReceiver) {
        requestAccessUnavailable(resultReceiver, stateReceiver);
    }

    public void subscribeHeartRateDataEvent(IHeartRateDataReceiver receiver) {
        heartRateDataReceiver = receiver;
    }
}

// Stand-in for the ANT+ Android plugin library (com.dsi.ant.plugins.antplus, not served here): only the members the app calls.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

/** ANT+ stride-based speed and distance monitor (footpod) client. */
public class AntPlusStrideSdmPcc extends AntPlusCommonPcc {

    public interface IInstantaneousSpeedReceiver {
        void onNewInstantaneousSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousSpeed);
    }

    public interface IInstantaneousCadenceReceiver {
        void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousCadence);
    }

    public interface IDistanceReceiver {
        void onNewDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal cumulativeDistance);
    }

    private IInstantaneousSpeedReceiver speedReceiver;
    private IInstantaneousCadenceReceiver cadenceReceiver;
    private IDistanceReceiver distanceReceiver;

    public static void requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
                                     IPluginAccessResultReceiver<AntPlusStrideSdmPcc> resultReceiver,
                                     IDeviceStateChangeReceiver stateReceiver) {
        answerNoRadio(resultReceiver, stateReceiver);
    }

    /**
     * The receivers are only stored; nothing here ever calls them, whereas the real client
     * delivers speed, cadence and distance readings to them.
     */
    public void subscribeInstantaneousSpeedEvent(IInstantaneousSpeedReceiver receiver) { speedReceiver = receiver; }

    public void subscribeInstantaneousCadenceEvent(IInstantaneousCadenceReceiver receiver) { cadenceReceiver = receiver; }

    public void subscribeDistanceEvent(IDistanceReceiver receiver) { distanceReceiver = receiver; }
}

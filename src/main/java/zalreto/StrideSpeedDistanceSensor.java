/*
 * Connects to an ANT+ stride sensor and turns its readings into running packets. startSubscription
 * requests plugin access with the channel number and a search proximity threshold. The access
 * result goes first to the base class's onAccessResult; when a plugin handle came back, it then
 * subscribes the three event receivers. Each receiver wraps one reading in its own
 * RunningSpeedCadencePacket, leaving the other fields null, and hands it to dispatchPacket. The
 * constructor registers a RunningCharacteristic built on the characteristics host as a helper.
 */
package zalreto;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.connector.conn.characteristics.RunningCharacteristic;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.packets.RunningSpeedCadencePacket;

import devices.factory.AbstractDevice.DeviceListener;
import logging.Logger2;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * ANT+ stride sensor (footpod). The base class handles state and info events; this class turns
 * the speed, cadence and distance events into running speed and cadence packets for the running
 * helper.
 */
public class StrideSpeedDistanceSensor extends ZalreToSensorConnection {

    private static final Logger2 mLog = new Logger2("ZalreToStrideSdmSensor");

    private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusStrideSdmPcc> accessReceiver =
            new AntPluginPcc.IPluginAccessResultReceiver<AntPlusStrideSdmPcc>() {
                @Override
                public void onResultReceived(AntPlusStrideSdmPcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
                    // The base class sees every result, a refused one included; subscribing is
                    // skipped when result is null, so a failed request attaches no receivers.
                    onAccessResult(result, resultCode, initialDeviceState);
                    if (result != null) {
                        mLog.d("Subscribing for speed, cadence and distance events");
                        // The receiver fields are read here, when the callback runs, not when this
                        // anonymous class is built, so declaring them below this field works as
                        // long as access is requested after construction.
                        result.subscribeInstantaneousSpeedEvent(speedReceiver);
                        result.subscribeInstantaneousCadenceEvent(cadenceReceiver);
                        result.subscribeDistanceEvent(distanceReceiver);
                    }
                }
            };

    private final AntPlusStrideSdmPcc.IInstantaneousSpeedReceiver speedReceiver = new AntPlusStrideSdmPcc.IInstantaneousSpeedReceiver() {
        @Override
        public void onNewInstantaneousSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousSpeed) {
            // Speed fills only the third constructor argument, with the BigDecimal narrowed to
            // float; the other fields stay null.
            dispatchPacket(new RunningSpeedCadencePacket(null, null, instantaneousSpeed.floatValue(), null, null));
        }
    };

    private final AntPlusStrideSdmPcc.IInstantaneousCadenceReceiver cadenceReceiver = new AntPlusStrideSdmPcc.IInstantaneousCadenceReceiver() {
        @Override
        public void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousCadence) {
            // Cadence is truncated by intValue, so a reading of 87.9 becomes 87.
            dispatchPacket(new RunningSpeedCadencePacket(instantaneousCadence.intValue(), null, null, null, null));
        }
    };

    private final AntPlusStrideSdmPcc.IDistanceReceiver distanceReceiver = new AntPlusStrideSdmPcc.IDistanceReceiver() {
        @Override
        public void onNewDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal cumulativeDistance) {
            // Distance is truncated the same way, so 1523.6 becomes 1523, and it goes in the
            // second argument.
            dispatchPacket(new RunningSpeedCadencePacket(null, cumulativeDistance.intValue(), null, null, null));
        }
    };

    public StrideSpeedDistanceSensor(Context context, ANTSensorConnectionParams connectionParams, DeviceListener listener) {
        super(context, connectionParams, listener);
        registerHelper(new RunningCharacteristic(getCharacteristicsHost()));
    }

    @Override
    protected void startSubscription(Context applicationContext) {
        // Passes this class's accessReceiver together with the base class's device state receiver,
        // so state changes reach the base class while readings reach the receivers above.
        AntPlusStrideSdmPcc.requestAccess(applicationContext, getChannelNumber(),
                antdevice.AntDeviceHelper.getSearchProximityThreshold(applicationContext), accessReceiver, getDeviceStateReceiver());
    }
}

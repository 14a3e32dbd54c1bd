/*
 * Connects to an ANT+ heart rate sensor and dispatches a heart rate packet for each data event.
 * startSubscription requests plugin access for the configured channel. The result receiver runs
 * the base class's shared access handling and, when a plugin handle came back, subscribes to heart
 * rate data. The data listener drops events whose data state is ZERO_DETECTED and otherwise sends
 * the computed rate stamped with the local wall-clock time.
 */
package zalreto;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.connector.conn.characteristics.HeartrateCharacteristic;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import devices.factory.AbstractDevice.DeviceListener;
import logging.Logger2;

import java.math.BigDecimal;
import java.util.EnumSet;

public class HeartRateSensorConnection extends ZalreToSensorConnection
{

    private static final Logger2	   		mLog						= new Logger2("ZalreToHeartRateSensor");
	private static final ProductType productType = ProductType.GENERIC_HEARTRATE;
    
	/** The Plugin Access Result Receiver. */
	private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> heartRateReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>()
														{
			                                                    
			                                                    @Override
			                                                    public void onResultReceived(AntPlusHeartRatePcc result, RequestAccessResult resultCode, DeviceState initialDeviceState)
			                                                    {
			                                                        mLog.v("IPluginAccessResultReceiver.onResultReceived");
			                                                        onAccessResult(result, resultCode, initialDeviceState);     //This will connect the sensor and subscribe to the battery status
			                                                        // A null handle means access did not succeed, and
			                                                        // onAccessResult has already moved the state
			                                                        // accordingly, so there is nothing to subscribe to.
			                                                        if (result != null) {
			                                                            mLog.d("Subscribing for Raw Heart Rate Data Event");
			                                                            result.subscribeHeartRateDataEvent(heartRateDataListener);
			                                                        }
			                                                    }
														};

    /** Receives the heartrate events. */
	private final AntPlusHeartRatePcc.IHeartRateDataReceiver heartRateDataListener = new AntPlusHeartRatePcc.IHeartRateDataReceiver()
														{

                                                		    @Override
                                                		    public void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate, long heartBeatCount, BigDecimal heartBeatEventTime, AntPlusHeartRatePcc.DataState dataState)
                                                		    {
                                                		        // Only ZERO_DETECTED events are dropped, so no
                                                		        // zero-rate packet is ever sent; every other data
                                                		        // state is dispatched.
                                                		        if (AntPlusHeartRatePcc.DataState.ZERO_DETECTED == dataState) {
                                                		            return;
                                                		        }

                                                		        // Only computedHeartRate is used, while the beat
                                                		        // count and beat event time are ignored; the packet
                                                		        // time is the local clock, not estTimestamp.
                                                		        com.ralrevio.connector.packets.HeartRatePacket packet = new com.ralrevio.connector.packets.HeartRatePacket(computedHeartRate, System.currentTimeMillis());
                                                		        dispatchPacket(packet);
                                                		    }
														};

	public HeartRateSensorConnection(Context context, ANTSensorConnectionParams connectionParams, DeviceListener listener)
	{
		super(context, connectionParams, listener);
		// Heart rate helper registered after the device-info and battery helpers added by the base
		// constructor.
		registerHelper(new HeartrateCharacteristic(getCharacteristicsHost()));
	}
	
    @Override
    protected void startSubscription(Context applicationContext)
    {
        // Unlike the bike requests, no combined-sensor flag is passed; results go to
        // heartRateReceiver and state changes go to the shared base receiver.
        AntPlusHeartRatePcc.requestAccess(applicationContext, getChannelNumber(), antdevice.AntDeviceHelper.getSearchProximityThreshold(applicationContext), heartRateReceiver, getDeviceStateReceiver());
    }

}

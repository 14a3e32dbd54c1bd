/*
 * Requests ANT+ bike speed and/or cadence plugin access for one channel and turns raw events into
 * cycling speed/cadence packets. startSubscription hands the subclass's fixed flags to subscribe.
 * That method requests speed access, cadence access, or, for a combined sensor, speed first with
 * the cadence request parked in the locked RequestState. When the speed result arrives, its
 * receiver runs the shared access handling and subscribes to raw speed data. If the parked request
 * is active, it then issues the cadence request, and it clears the state on every result. Each
 * data listener converts the last event time to 1/1024 units and dispatches a packet with only its
 * own fields filled.
 */
package zalreto;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import devices.factory.AbstractDevice.DeviceListener;
import logging.Logger2;

import java.math.BigDecimal;
import java.util.EnumSet;

public abstract class BikeSpeedOrCadenceConnection extends ZalreToSensorConnection
{

    /**
     * Holds a cadence request deferred until the speed access result arrives; guarded by
     * synchronizing on the instance, and active only between subscribe and that result.
     */
    private class RequestState 
    {

        boolean active = false;
        Context context = null;
        int channelNumber = -1;
        boolean combined = false;
    }

    private static final Logger2	mLog						= new Logger2("ZalreToBikeSpeedOrCadenceSensor");

    /** The Plugin Access Result Receiver. */
	private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> speedReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc>()
														{

			                                                @Override
			                                                public void onResultReceived(AntPlusBikeSpeedDistancePcc result, RequestAccessResult resultCode, DeviceState initialDeviceState)
			                                                {
			                                                    // Shared handling runs first: a successful result
			                                                    // connects and subscribes to device info and
			                                                    // battery, failures drive the state to DISCONNECTED,
			                                                    // and a search timeout restarts the subscription.
			                                                    onAccessResult(result, resultCode, initialDeviceState);
			                                                    synchronized(requestState) {
			                                                        if (result != null) {
			                                                            mLog.d("Subscribing for Raw Speed and Distance Data Event");
			                                                            result.subscribeRawSpeedAndDistanceDataEvent(speedDataListener);
			                                                            // Reuses the context, channel and combined flag
			                                                            // saved by subscribe; it runs only when speed access
			                                                            // returned a handle and a combined request is
			                                                            // pending.
			                                                            if (requestState.active) {
			                                                                requestCadenceAccess(requestState.context, requestState.channelNumber, requestState.combined);
			                                                            }
			                                                        }
		                                                            // Runs whatever the result was, so a speed request
		                                                            // that returned no handle leaves no cadence request
		                                                            // pending.
		                                                            clearRequestState();
			                                                    }
			                                                }
														};

	
	/**
	 * Receives speed data event.
	 */
	private final AntPlusBikeSpeedDistancePcc.IRawSpeedAndDistanceDataReceiver speedDataListener = new AntPlusBikeSpeedDistancePcc.IRawSpeedAndDistanceDataReceiver()
														{

                                                		    @Override
                                                		    public void onNewRawSpeedAndDistanceData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastEvent, long reserved)
                                                		    {
                                                		        // Example: a last-event time of 1.5 becomes 1536
                                                		        // (1.5 × 1024), with anything finer than 1/1024
                                                		        // truncated.
                                                		        int lastEventTime = toFixedPoint1024(timestampOfLastEvent);

                                                		        // Speed packets fill the last two arguments with
                                                		        // reserved and the converted time, leaving null the
                                                		        // two arguments that the cadence listener fills.
                                                		        com.ralrevio.connector.packets.CyclingSpeedCadencePacket packet = new com.ralrevio.connector.packets.CyclingSpeedCadencePacket(System.currentTimeMillis(), null, null, reserved, lastEventTime);
                                                		        dispatchPacket(packet);
                                                		    }
                                                		};

	/**
	 * Receives the cadence access result and subscribes for cadence data.
	 */
	private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc> cadenceReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc>()
                                                {

			                                        @Override
			                                        public void onResultReceived(AntPlusBikeCadencePcc result, RequestAccessResult resultCode, DeviceState initialDeviceState)
			                                        {
			                                            // No deferred state is checked here, because cadence
			                                            // access is always the last request of a
			                                            // subscription.
			                                            onAccessResult(result, resultCode, initialDeviceState);
			                                            
			                                            if (result != null) {
			                                                mLog.d("Subscribing for Raw Cadence Data Event");
			                                                result.subscribeRawCadenceDataEvent(cadenceDataListener);
			                                            }
			                                        }
                                                };

    /** Receives cadence data event and time. */
	private final AntPlusBikeCadencePcc.IRawCadenceDataReceiver cadenceDataListener = new AntPlusBikeCadencePcc.IRawCadenceDataReceiver()
														{

                                                		    @Override
                                                		    public void onNewRawCadenceData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastEvent, long reserved)
                                                		    {
                                                		        int lastEventTime = toFixedPoint1024(timestampOfLastEvent);

                                                		        // Mirrors the speed packet: reserved, narrowed to
                                                		        // int, and the converted time fill the second and
                                                		        // third arguments, and the last two stay null.
                                                		        com.ralrevio.connector.packets.CyclingSpeedCadencePacket packet = new com.ralrevio.connector.packets.CyclingSpeedCadencePacket(System.currentTimeMillis(), (int) reserved, lastEventTime, null, null);
                                                		        dispatchPacket(packet);
                                                		    }
                                                		};

    /**
     * Lock and storage for the deferred cadence request; final so every callback synchronizes on
     * the same object.
     */
    private final RequestState requestState = new RequestState();

    /**
     * Fixed per subclass: a speed-only sensor passes (true, false), and a combined
     * speed-and-cadence sensor passes (true, true).
     */
    private final boolean speedEnabled;
    private final boolean cadenceEnabled;

	protected BikeSpeedOrCadenceConnection(Context context, ANTSensorConnectionParams connectionParams, DeviceListener listener,
	        boolean speedEnabled, boolean cadenceEnabled)
	{
		super(context, connectionParams, listener);
		this.speedEnabled = speedEnabled;
		this.cadenceEnabled = cadenceEnabled;
		// Adds the crank/wheel revolution helper on top of the device-info and battery helpers
		// that the base constructor registers.
		registerHelper(new com.ralrevio.connector.conn.characteristics.CrankWheelRevsBasicHelper(getCharacteristicsHost()));
	}

	/**
	 * Example: speed and cadence both true give combined true, store the request and call only
	 * requestSpeedAccess, while cadence waits for speedReceiver. Speed false with cadence true
	 * skips the store and requests cadence directly. Both false request nothing.
	 */
	private void subscribe(Context applicationContext, int channelNumber, boolean speed, boolean cadence) {
	    final boolean combined = speed && cadence;
	    if (combined) {
	        // cadence access is requested once the speed access result arrives
	        synchronized(this.requestState) {
	            this.requestState.active = true;
	            this.requestState.context = applicationContext;
                this.requestState.channelNumber = channelNumber;
                this.requestState.combined = combined;
            }
	    }
	    if (speed) {
	        // The combined flag tells the plugin whether the speed and cadence requests target one
	        // combined sensor.
	        requestSpeedAccess(applicationContext, channelNumber, combined);
	    }
	    // Stand-alone cadence request; for a combined sensor, speedReceiver issues it instead.
	    if (!combined && cadence) {
	        requestCadenceAccess(applicationContext, channelNumber, combined);
	    }
	}

	/**
	 * Also called from speedReceiver while it already holds the requestState lock, which is fine
	 * because Java monitors are reentrant; combined is left alone because subscribe rewrites it.
	 */
	private void clearRequestState() 
	{
    	synchronized(requestState) {
    		requestState.active = false;
    		requestState.context = null;
    		requestState.channelNumber = -1;
    	}
	}

	private void requestSpeedAccess(Context applicationContext, int channelNumber, boolean combined)
	{
		// Both requests use the proximity threshold from the shared helper for this context and
		// report state changes to the base class's device state receiver.
		AntPlusBikeSpeedDistancePcc.requestAccess(applicationContext, channelNumber, antdevice.AntDeviceHelper.getSearchProximityThreshold(applicationContext), combined, speedReceiver,
				getDeviceStateReceiver());
	}

	private void requestCadenceAccess(Context applicationContext, int channelNumber, boolean combined)
	{
		AntPlusBikeCadencePcc.requestAccess(applicationContext, channelNumber, antdevice.AntDeviceHelper.getSearchProximityThreshold(applicationContext), combined, cadenceReceiver, getDeviceStateReceiver());
	}

    /**
     * Called by the base connect and again after each search timeout; the channel number is the
     * device number from the connection params.
     */
    @Override
    protected void startSubscription(Context applicationContext)
    {
        subscribe(applicationContext, getChannelNumber(), speedEnabled, cadenceEnabled);
    }

}

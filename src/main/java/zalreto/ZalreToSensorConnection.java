/*
 * Base for ANT+ sensor connections: it keeps a locked connection state and the plugin handles
 * granted so far, and it turns plugin callbacks into packets and listener calls. connect moves a
 * disconnected device to CONNECTING and calls the subclass's startSubscription, whose access
 * results must come back through onAccessResult. On success the handle is stored, its device state
 * is applied, and device-info and battery events are subscribed as the sensor type allows.
 * Failures end in DISCONNECTED, a search timeout restarts the subscription, and close releases
 * every stored handle. State changes are posted to a Handler, which applies them and notifies the
 * helpers and the listener.
 */
package zalreto;

import android.content.Context;
import android.os.Handler;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.DeviceInfoCharacteristic;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.zalreto.ZalreToManufacturer;
import battery.BatteryLevelPacket;
import deviceinfo.HardwareRevisionPacket;
import deviceinfo.ManufacturerNamePacket;
import deviceinfo.ModelNumberPacket;
import deviceinfo.SerialNumberPacket;
import deviceinfo.SoftwareRevisionPacket;
import devices.factory.AbstractDevice;
import devices.factory.AbstractDevice.DeviceListener;
import logging.Logger2;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public abstract class ZalreToSensorConnection extends AbstractDevice
{

	/**
	 * Created with the constructing thread's Looper, so every posted state change and listener
	 * notification runs on that thread.
	 */
	private final Handler		mHandler				= new Handler();
	/**
	 * Lock for state, disconnectRequested and activePccs; after construction, state is written
	 * only inside the runnable posted by updateConnectionState.
	 */
	private final ConnectionState connection = new ConnectionState();
	/**
	 * Plugin handles granted so far; a combined bike sensor adds one for speed and one for
	 * cadence.
	 */
	private final Set<AntPluginPcc> activePccs = new HashSet<AntPluginPcc>(1);
    /**
     * Lets characteristic helpers check connection status, look up capabilities and report newly
     * registered capabilities to the listener.
     */
    private final CharacteristicHelper.CharacteristicHost characteristicsHost = new CharacteristicHelper.CharacteristicHost()
    {

        @Override
        public boolean isConnected()
        {
            return getConnectionState() == SensorConnectionState.CONNECTED;
        }
        
        @Override
        public Capability resolveCapability(CapabilityType type)
        {
            return ZalreToSensorConnection.this.getCapability(type);
        }
        
        @Override
        public void notifyCapabilityRegistered(CapabilityType capability)
        {
            getListener().onCapabilityDetected(ZalreToSensorConnection.this, capability);
        }

        @Override
        public ProductType getProductType()
        {
            return ZalreToSensorConnection.this.getProductType();
        }
    };
	/** The Device State Receiver. */
	private final AntPluginPcc.IDeviceStateChangeReceiver deviceStateReceiver = new AntPluginPcc.IDeviceStateChangeReceiver()
														{

														    @Override
														    public void onDeviceStateChange(DeviceState deviceState)
														    {
														        // Takes the connection lock, which is reentrant, so
														        // onPccConnected, onAccessResult and close can call
														        // this while already holding it.
														        synchronized (connection)
														        {
														        	mLog.d("IDeviceStateChangeReceiver.onDeviceStateChange=" + deviceState); 
															        // Starts from the current state, so UNRECOGNIZED and
															        // unlisted device states re-post the same state, and
															        // updateConnectionState then ignores it.
															        SensorConnectionState oc = connection.state;
															        switch (deviceState)
															        {
															            // CLOSED and DEAD both map to DISCONNECTED, TRACKING
															            // maps to CONNECTED and SEARCHING maps to
															            // CONNECTING.
															            case CLOSED:
															                oc = SensorConnectionState.DISCONNECTED;
															                break;
	
															            case DEAD:
															                oc = SensorConnectionState.DISCONNECTED;
															                break;
	
															            case TRACKING:
															                oc = SensorConnectionState.CONNECTED;
															                break;
	
															            case SEARCHING:
															                oc = SensorConnectionState.CONNECTING;
															                break;
	
															            case UNRECOGNIZED:
															                mLog.w("Unrecognized device state reported, ignoring");
															                break;
	
															            default:
															            	
															                break;
															        }
															        // Posts a change every time; the comparison with the
															        // current state happens later on the handler thread.
															        updateConnectionState(oc);
														        }
														    }
														};

	/** The Battery Status Receiver. */
	protected final AntPlusCommonPcc.IBatteryStatusReceiver batteryReceiver = new AntPlusCommonPcc.IBatteryStatusReceiver()
														{

														    @Override
														    public void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeOperatingTime,
														                  BigDecimal fractionalBatteryVoltage, BatteryStatus batteryStatus, int operatingTimeResolution, int batteryCount, int batteryIdentifier)
														    {
														        // Only the coarse status is used; voltage, operating
														        // time and battery identifiers are ignored.
														        onBatteryStatus(batteryStatus);
														    }
														};

	/**
	 * Receives manufacturer information.
	 */
	protected final AntPlusCommonPcc.IManufacturerIdentificationReceiver manufacturerReceiver = new AntPlusCommonPcc.IManufacturerIdentificationReceiver()
													{

                                            		    @Override
                                            		    public void onNewManufacturerIdentification(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareRevision, int manufacturerId, int modelNumber)
                                            		    {
                                            		        // Model number and manufacturer are also written
                                            		        // into the connection params, while the hardware
                                            		        // revision is only dispatched.
                                            		        onHardwareRevision(hardwareRevision);
                                            		        onManufacturerId(manufacturerId);
                                            		        onModelNumber(modelNumber);
                                            		    }
                                            		};

	/**
	 * Receives product information.
	 */
	protected final AntPlusCommonPcc.IProductInformationReceiver productInfoReceiver = new AntPlusCommonPcc.IProductInformationReceiver()
													{

								                        @Override
								                        public void onNewProductInformation(long estTimestamp, EnumSet<EventFlag> eventFlags,
								                                      int mainVersion, int supplementalVersion, long serialNumber)
								                        {
								                            // The supplemental version is appended only when it
								                            // lies in 0..254. Example: main 3 with supplemental
								                            // 12 gives "3.12", while main 3 with supplemental
								                            // 255 gives "3".
								                            final StringBuilder sb = new StringBuilder(Integer.toString(mainVersion));
								                            if (supplementalVersion >= 0 && supplementalVersion < 255)
								                            {
								                                sb.append('.');
								                                sb.append(Integer.toString(supplementalVersion));
								                            }
								                            onSoftwareVersion(sb.toString());
								                            onSerialNumber(serialNumber);
								                        }

														};

    /**
     * Receives manufacturer and serial number information.
     */
    protected final AntPlusLegacyCommonPcc.ILegacyManufacturerAndSerialReceiver manufacturerSerialReceiver = new AntPlusLegacyCommonPcc.ILegacyManufacturerAndSerialReceiver() {

        @Override
        public void onNewLegacyManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags,
                int manufacturerId, int serialNumber) {
            // Legacy sensors report the serial as an int, which is widened to long for
            // onSerialNumber.
            onManufacturerId(manufacturerId);
            onSerialNumber(serialNumber);            
        }
    };

    /**
     * Receives version and model number information.
     */
    protected final AntPlusLegacyCommonPcc.IVersionAndModelReceiver versionModelReceiver = new AntPlusLegacyCommonPcc.IVersionAndModelReceiver() {

        @Override
        public void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags,
                int hwVersion, int swVersion, int modelNumber) {
            onHardwareRevision(hwVersion);
            // Legacy software versions have no supplemental part, so they are sent as a bare
            // integer string.
            onSoftwareVersion(Integer.toString(swVersion));
            onModelNumber(modelNumber);
        }
    };
    
    /** Logging. */
	private final Logger2 mLog;
	
	protected ZalreToSensorConnection(Context context, ANTSensorConnectionParams connectionParams, DeviceListener listener)
	{
		super(context, connectionParams, listener);
		mLog = new Logger2("ZalreToSensor " + connectionParams.getDeviceName());
		// Sets DISCONNECTED so that the first connect call takes the branch that starts a
		// subscription.
		connection.state = SensorConnectionState.DISCONNECTED;
		// Device-info and battery helpers are registered for every sensor; the subclass
		// constructors add their own after these.
		this.registerHelper(new DeviceInfoCharacteristic(this.getContext(), connectionParams.getId(), characteristicsHost));
	    this.registerHelper(new com.ralrevio.connector.conn.characteristics.BatteryHelper(characteristicsHost));
	}

	
	/**
	 * Must request plugin access and route every result to onAccessResult; called from connect and
	 * again after each search timeout, using the stored context.
	 */
	protected abstract void startSubscription(Context context);

	/**
     * Subscribes to the device info events offered by the given pcc.
     * 
     * @param pcc The pcc returned to the access callback.
     */
    private void subscribeDeviceInfo(AntPluginPcc pcc) 
    {
        // Current-profile handles provide manufacturer and product-information events, and legacy
        // handles provide manufacturer/serial and version/model events; a handle of neither type
        // gets no device-info subscription.
        if (pcc instanceof AntPlusCommonPcc) {
            AntPlusCommonPcc antPcc = (AntPlusCommonPcc) pcc;
            // Subscribe to common events to retrieve device info.
            mLog.d("Subscribing for Manufacturer Identification Event");
            antPcc.subscribeManufacturerIdentificationEvent(manufacturerReceiver);
            mLog.d("Subscribing for Product Information Event");
            antPcc.subscribeProductInformationEvent(productInfoReceiver);
        } else if (pcc instanceof AntPlusLegacyCommonPcc) {
            AntPlusLegacyCommonPcc antPcc = (AntPlusLegacyCommonPcc) pcc;
            // Subscribe to common events to retrieve device info.
            mLog.d("Subscribing for Manufacturer and Serial Event");
            antPcc.subscribeManufacturerAndSerialEvent(manufacturerSerialReceiver);
            mLog.d("Subscribing for Version and Model Event");
            antPcc.subscribeVersionAndModelEvent(versionModelReceiver);
        }
    }


	/**
	 * The connection params must be ANT params for the cast to succeed; the number is stored
	 * there, then dispatched as text.
	 */
	private void onModelNumber(int modelNumber)
	{
		((ANTConnectionParams) getConnectionParams()).setModelNumber(modelNumber);

		dispatchPacket(new ModelNumberPacket(String.valueOf(modelNumber)));
	}
	
    /**
     * User cancelled connection.
     */
    private void onConnectionCancelled()
    {
        // Treated like a dead device, so a cancelled connection ends in DISCONNECTED.
        mLog.d("Connection cancelled");
        deviceStateReceiver.onDeviceStateChange(DeviceState.DEAD);
    }

	private void onManufacturerId(int manufacturerId)
	{
		// Looks up the manufacturer for the numeric id, stores the resulting name in the
		// connection params and dispatches it.
		String manufacturer = ZalreToManufacturer.fromId(manufacturerId).toString();
		((ANTConnectionParams) getConnectionParams()).setManufacturer(manufacturer);

		dispatchPacket(new ManufacturerNamePacket(manufacturer));
	}

	private void onBatteryStatus(BatteryStatus batteryStatus)
	{
		// The status is mapped to a fixed level by toBatteryLevel.
		dispatchPacket(new BatteryLevelPacket(toBatteryLevel(batteryStatus)));
	}

	private void onConnectionFailure(RequestAccessResult result)
	{
	    mLog.w("Connection Failure: " + result);
	    // Every failure result ends in DISCONNECTED, with no retry from here.
	    deviceStateReceiver.onDeviceStateChange(DeviceState.DEAD);
	}

    /**
     * Only current-profile handles get a battery subscription; legacy handles get none.
     */
    private void subscribeBatteryStatus(AntPluginPcc basePcc)
	{
		if (basePcc instanceof AntPlusCommonPcc)
		{
			AntPlusCommonPcc pcc = (AntPlusCommonPcc) basePcc;
			mLog.d("Subscribing for Battery Status Event");
			pcc.subscribeBatteryStatusEvent(batteryReceiver);
		}
	}

	/**
	 * Callback when we have connected to a sensor.
	 */
	private void onPccConnected(AntPluginPcc pcc, DeviceState deviceState)
	{
	    // If close ran while access was still pending, the new handle is released at once instead
	    // of being stored. Otherwise it is stored, its device state is applied, and device-info
	    // and battery events are subscribed when the sensor type allows them. A null handle on
	    // success closes the connection.
	    if (pcc != null)
	    {
            synchronized (connection)
            {
                if (connection.disconnectRequested)
                {
                    mLog.d("Disconnecting as disconnect had been requested");
                    pcc.releaseAccess();
                }
                else
                {
                    mLog.i("Connected"); 
                    // Stored so that a later close releases it along with any other handle granted
                    // to this connection.
                    activePccs.add(pcc);
                    final ANTSensorConnectionParams.AntSensorType sensorType = ((ANTSensorConnectionParams) getConnectionParams()).getAntSensorType();

                    // Notify a device state change - this will update connection state.
                    deviceStateReceiver.onDeviceStateChange(deviceState);

                    if (sensorType.isPossibleCapability(CapabilityType.DeviceInfo))
                    {
                        subscribeDeviceInfo(pcc);
                    }
                    if (sensorType.isPossibleCapability(CapabilityType.Battery))
                    {
                        subscribeBatteryStatus(pcc);
                    }
                }
            }
	    }
	    else
	    {
	    	// close releases any handles already held and posts DISCONNECTED.
	    	close();
	    }
	}
	
	/**
	 * Guarded by synchronizing on the instance; close sets disconnectRequested and connect clears
	 * it.
	 */
	private class ConnectionState
    {
        boolean disconnectRequested = false;
        SensorConnectionState state = SensorConnectionState.DISCONNECTED;
    }

    public void connect(Context applicationContext)
    {
        synchronized (connection)
        {
            // Clears a request left by an earlier close, so access results that arrive later are
            // kept again.
            connection.disconnectRequested = false;
            // The state read here is the last one applied by a posted update, not one still
            // queued; connecting or connected devices make this call a no-op.
            switch (getConnectionState())
            {
                case DISCONNECTED:
                case DISCONNECTING:
                    updateConnectionState(SensorConnectionState.CONNECTING);
                    startSubscription(applicationContext);
                    break;
                case CONNECTING:
                case CONNECTED:
                    mLog.d("Connect request ignored, already connected/connecting");
                    break;
            }
        }
    }
	
    /**
     * Searches a copy of the active handles for one whose runtime class equals clazz exactly, so
     * subclasses of clazz do not match; returns null when none does.
     */
    public final AntPluginPcc findPcc(Class<? extends AntPluginPcc> clazz)
    {
        for (AntPluginPcc pcc : getActivePccs())
        {
            if (pcc.getClass().equals(clazz))
            {
                try
                {
                    return clazz.cast(pcc);
                }
                catch (ClassCastException ignore)
                {
                }
            }
        }
        return null;
    }

	/**
     * Handle our PCC connection attempt
     */
    protected final void onAccessResult(AntPluginPcc pcc, RequestAccessResult result, DeviceState deviceState)
    {
        // Every access result, success or failure, must pass through here, since it decides
        // between connecting, failing and retrying.
        mLog.d("onConnectionResultReceived: " + result);

        switch (result)
        {
            case SUCCESS:
                // RSSI is reset to 0 on each successful access.
                getConnectionParams().setRssi(0);
                onPccConnected(pcc, deviceState);
                break;
            case USER_CANCELLED:
                onConnectionCancelled();
                break;
            case CHANNEL_NOT_AVAILABLE:
            case ADAPTER_NOT_DETECTED:
            case OTHER_FAILURE:
            case UNRECOGNIZED:
            case BAD_PARAMS:
            case DEPENDENCY_NOT_INSTALLED:
            case DEVICE_ALREADY_IN_USE:
                onConnectionFailure(result);
                break;
            case SEARCH_TIMEOUT:  // Time to search lapsed
                // A timeout restarts the whole subscription with the stored context unless close
                // ran in the meantime; in that case, the reported device state is applied instead.
                synchronized (connection)
                {
                    if (connection.disconnectRequested)
                    {
                        mLog.i("Not continuing search as disconnect had been requested");
                        deviceStateReceiver.onDeviceStateChange(deviceState);
                    }
                    else
                    {
                        startSubscription(getContext());
                    }
                }
                break;
            case ALREADY_SUBSCRIBED:
                mLog.w("Internal error: ANT+ API thinks we were already connected to sensor");
                // Handled like any other failure, ending in DISCONNECTED.
                onConnectionFailure(result);
                break;
        }
    }

	/**
	 * Both branches set disconnectRequested, release and forget every handle, and post
	 * DISCONNECTED. A connecting or connected device posts DISCONNECTING first, so helpers are
	 * reset and onDisconnected fires before the DISCONNECTED notification. Calling close again
	 * finds an empty set, and its repeated DISCONNECTED post is ignored.
	 */
	@Override
	public void close()
	{
	    synchronized (connection)
	    {
			SensorConnectionState connectionState = getConnectionState();
			mLog.v("disconnect");

			switch (connectionState)
			{
				case DISCONNECTING:
				case DISCONNECTED:
                    mLog.d("Already disconnected/disconnecting, releasing any remaining access");
                    connection.disconnectRequested = true;
                    for (AntPluginPcc pcc : activePccs)
                    {
                        pcc.releaseAccess();
                    }
                    activePccs.clear();
                    updateConnectionState(SensorConnectionState.DISCONNECTED);
					break;

				case CONNECTING:
				case CONNECTED:
                    updateConnectionState(SensorConnectionState.DISCONNECTING);
                    connection.disconnectRequested = true;
                    for (AntPluginPcc pcc : activePccs)
                    {
                        pcc.releaseAccess();
                    }
                    activePccs.clear();
                    updateConnectionState(SensorConnectionState.DISCONNECTED);
					break;
			}
	    }
	}

	@Override
	@Deprecated
	public boolean isConnected()
	{
		return getConnectionState() == SensorConnectionState.CONNECTED;
	}

	@Override
	public SensorConnectionState getConnectionState()
	{
	    // Read under the lock; the value reflects only the posted updates that have already run.
	    synchronized (connection)
	    {
            return connection.state;
	    }
	}

	private void onSoftwareVersion(String version)
	{
		dispatchPacket(new SoftwareRevisionPacket(version));
	}

	/**
	 * NEW, GOOD and OK give 51, LOW gives 11 and CRITICAL gives 1; any other status gives -1.
	 */
	private static int toBatteryLevel(BatteryStatus batteryStatus)
	{
		switch (batteryStatus)
		{
			case NEW:
			case GOOD:
			case OK:
				return 51;

			case LOW:
				return 11;

			case CRITICAL:
				return 1;

			default:
				return -1;
		}
	}

	private void onHardwareRevision(int hardwareVersion)
	{
		dispatchPacket(new HardwareRevisionPacket(String.valueOf(hardwareVersion)));
	}

	/**
	 * Converts a BigDecimal to a fixed point number with a resolution of 1/1024.
	 * 
	 * @param bigDecimal the number to convert.
	 * @return the number multiplied by 1024, truncated to an int.
	 */
	protected static int toFixedPoint1024(BigDecimal bigDecimal)
	{
		// Example: 2.5 × 1024 = 2560. Fractions below 1/1024 are truncated, and results beyond the
		// int range keep only their low 32 bits.
		return bigDecimal.multiply(new BigDecimal(1024)).intValue();
	}

	private void onSerialNumber(long serialNumber)
	{
		dispatchPacket(new SerialNumberPacket(String.valueOf(serialNumber)));
	}

	/**
	 * The posted runnable compares the new state with the current one under the lock and does
	 * nothing when they are equal. Otherwise it stores the new state, notifies every helper, then
	 * calls the listener: onConnected for CONNECTED, onReady for CONNECTING, onStateChanged for
	 * DISCONNECTED, and onDisconnected after resetting helpers for DISCONNECTING.
	 */
	private void updateConnectionState(final SensorConnectionState newState)
	{
		mHandler.post(new Runnable()
		{

			@Override
			public void run()
			{
			    synchronized (connection)
			    {
				    mLog.d("updateConnectionState: " + String.valueOf(newState)); 
				    // Duplicate posts, such as repeated SEARCHING reports, stop here without
				    // notifying helpers or the listener.
				    if (newState != connection.state)
				    {
			            connection.state = newState;
	
						switch (newState)
						{
							case CONNECTED:
							{
		                		for (CharacteristicHelper helper : helpers.values()) {
		                			helper.onConnected();
		                		}
								getListener().onConnected(ZalreToSensorConnection.this);
								break;
							}
	
							case CONNECTING:
							{
	                            for (CharacteristicHelper helper : helpers.values()) {
	                                helper.onConnecting();
	                            }
								getListener().onReady(ZalreToSensorConnection.this);
								break;
							}
	
							case DISCONNECTED:
							{
                                for (CharacteristicHelper helper : helpers.values()) {
                                    helper.onDisconnected();
                                }
								getListener().onStateChanged(ZalreToSensorConnection.this);
								break;
							}
							case DISCONNECTING:
							{
                                for (CharacteristicHelper helper : helpers.values()) {
                                    helper.reset();
                                }
								getListener().onDisconnected(ZalreToSensorConnection.this);
								break;
							}
							default:
								break;
						}
				    }
				}
			}
		});
	}

    /**
     * Returns a copy taken under the lock, so callers such as findPcc can iterate while handles
     * are added or released.
     */
    public final Set<AntPluginPcc> getActivePccs() { synchronized (connection) { return new HashSet<AntPluginPcc>(activePccs); } }
	
    /**
     * This device number from the ANT sensor params is the channel number passed to every
     * requestAccess call.
     */
    public final int getChannelNumber() { return ((ANTSensorConnectionParams) getConnectionParams()).getDeviceNumber(); }
    
    protected final AntPluginPcc.IDeviceStateChangeReceiver getDeviceStateReceiver() {  return deviceStateReceiver; }
    
    /**
     * A single shared host instance is handed to every helper registered by this class and its
     * subclasses.
     */
    protected CharacteristicHelper.CharacteristicHost getCharacteristicsHost() {
        return characteristicsHost;
    }

}

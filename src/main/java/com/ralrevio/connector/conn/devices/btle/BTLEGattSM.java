/*
 * Drives one Android BLE GATT connection through a polled state machine and turns the platform's
 * asynchronous callbacks into events and listener calls. Events come from the constructor,
 * disconnect(), a one-second poll loop and the BluetoothGattCallback. handleEvent hands each event
 * to the handler of the current state, which may call gotoState. gotoState updates the shared
 * GattState under its monitor, resets the poll count, reschedules polling, releases the static
 * connect lock and posts listener notifications to the handler. The normal path is NULL,
 * WAIT_CONNECT, CONNECTING, DISCOVERING, CONNECTED_DISCOVERED; failures go to RECOVERING, which
 * disconnects, closes and returns to WAIT_CONNECT.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.conn.connections.params.BtleConnectionParams;

import debug.CalibrationStore;
import logging.Logger2;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;


/**
 * = BTLEGattSM
 * 
 * == Overview
 * 
 * The BTLEGattSM is a state machine whose primary role is to:
 * 
 * 1) Control the interactions with the Android BluetoothGatt instance
 * 
 * 2) Act as an intermediary between the (asynchronous) BluetoothGatt & the (synchronous) calling code.
 * 
 */
class BTLEGattSM {

	/**
	 * States are read and written only through gattState under its monitor. USER_DISCONNECTED is
	 * terminal: its handler leaves for no other state, and polling stops on entry.
	 */
	public enum State {
		
		/**
		 * Initial state.
		 */
		NULL,
		
		/**
		 * Attempting to connect
		 */
		CONNECTING,
		
		/**
		 * Waiting until connectGatt() may be called.
		 */
		WAIT_CONNECT,
		
		/**
		 * Underlying connection established
		 */
		DISCOVERING,
		
		/**
		 * Underlying connection lost or failed. Perform a series of disconnect() close() cycles
		 */
		RECOVERING,
		
		/**
		 * Connection established and services discovered.
		 */
		CONNECTED_DISCOVERED,
		
		/**
		 * Initiated disconnection by user.
		 */
		USER_DISCONNECTING,
		
		/**
		 * Disconnected/Idle by user.
		 */
		USER_DISCONNECTED;
		
	};
	
	/**
	 * Every callback here is delivered through handler.post, so listeners run on the thread whose
	 * Looper the handler was bound to when the instance was built.
	 */
	public interface Listener {
		
		/**
		 * Connection to remote device was lost/failed.
		 * The BluetoothGattSM is going to recover connection.
		 */
		public void onWaiting();
		
		/**
		 * GATT connected/services discovered.
		 */
		public void onConnected();
		
		/**
		 * Sent once per poll while CONNECTED_DISCOVERED, with the number of polls since that state
		 * was entered, so 1, 2, 3 at about one-second steps.
		 */
		public void onPoll(long pollCount);
		
		/**
		 * GATT disconnecting.
		 */
		public void onDisconnecting();
		
		/**
		 * GATT disconnected.
		 */
		public void onDisconnected();
		
		/**
		 * By the time this runs the machine is already in RECOVERING, and onWaiting has been
		 * queued ahead of it if the state changed.
		 */
		public void onError(SensorConnectionError sensorConnectionError);
		
		/*
		 * GATT services were discovered.
		 */
		public void onServicesDiscovered(List<BTLEService> services, boolean success);
		
		/**
		 * Only characteristics that BTLECharacteristic.fromGatt maps to a non-null value reach
		 * this and the read and write callbacks; the rest are logged and dropped.
		 */
		public void onCharacteristicChanged(BTLECharacteristic characteristic);
		
		public void onCharacteristicWrite(BTLECharacteristic characteristic, boolean success);
		
		public void onCharacteristicRead(BTLECharacteristic characteristic, boolean success);
		
		public void onDescriptorWrite(BTLEDescriptor descriptor, boolean success);
		
		public void onDescriptorRead(BTLEDescriptor descriptor, boolean success);
		
		/**
		 * Called only when the RSSI read reports GATT_SUCCESS; failed reads are only logged.
		 */
		void onRssiRead(int rssi);
		
	}
	
	/**
	 * Static, so it is shared by every instance: it lets one machine at a time run connectGatt and
	 * service discovery.
	 */
	private static final ConnectLock CONNECT_LOCK = new ConnectLock();
	
	/**
	 * Guards scanOwner, which is static and names the single instance allowed to stop the
	 * workaround LE scan.
	 */
	private static final Object STATIC_LOCK = new Object();
	private static BTLEGattSM scanOwner = null;
	/**
	 * Handed to stopLeScan, so it must be the same object the scan was started with for the
	 * platform to match it.
	 */
	private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Scan results are not used
		}
	};

	
	/**
	 * GATT_* events are raised from gattCallback after a hop onto the handler; USER_* events and
	 * POLL are dispatched on the calling thread.
	 */
	private enum Event {
		
		/**
		 * The user initiated connection.
		 */
		USER_CONNECT,
		
		/**
		 * The user initiated disconnect.
		 */
		USER_DISCONNECT,
		
		/**
		 * Connection to remote device was established - now need to discover services.
		 */
		GATT_CONN_OK,
		
		/**
		 * The underlying user-initiate-connection operation failed. 
		 */
		GATT_CONN_NOK,

		/**
		 * The remote device disconnected.
		 */
		GATT_DISCONN_OK,
		
		/**
		 * The underlying user-initiate/error-initiated disconnection operation failed. 
		 */
		GATT_DISCONN_NOK,

		/**
		 * Services were discovered
		 */
		GATT_SERVICES_DISCOVERED,
		
		/**
		 * Raised by pollRunnable about once per second; handlers count polls to build their
		 * timeouts.
		 */
		POLL,
		
	};
	
	private final Context context;
	
	private final BtleConnectionParams params;
	
	private final Listener listener;
	
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so the instance must
	 * be built on a thread that has one.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Held across connectGatt plus setGatt and across onConnectionStateChange, so an early
	 * connection callback waits until the new BluetoothGatt is stored and its equality check can
	 * match.
	 */
	private final Object gattLock = new Object();
	
	/**
	 * Single monitor for the gatt, state, poll count and recovery settings; every read and write
	 * of those fields synchronizes on it.
	 */
	private final GattState gattState = new GattState();
	
	private final Logger2 l;
	
	/**
	 * Construct and run the state machine.
	 */
	public BTLEGattSM(Context context, 
			BtleConnectionParams params, Listener listener) {
		this.context = context;
		this.params = params;
		this.listener = listener;
		l = new Logger2("BTLEGattSM-" + params.getDeviceName());
		l.info("alloc-construct");
		// postEvent is synchronous, so the constructor returns already in WAIT_CONNECT with the
		// first poll scheduled one second out.
		postEvent(Event.USER_CONNECT);
	}
	

	/****
	 * 
	 * RECOVERING 
	 * 
	 ****/

	private final Handler pollHandler = new Handler();
	
	/**
	 * Each run dispatches one POLL and then schedules the next, so there is at most one pending
	 * poll and ticks never overlap.
	 */
	private final Runnable pollRunnable = new Runnable() {
		
		@Override
		public void run() {
			postEvent(Event.POLL);
			schedulePoll(); // sequential
		}
		
	};

	/**
	 * While recovering, each poll calls disconnect() again until the poll count reaches
	 * recoveryTimeSec; then it closes the GATT and goes back to WAIT_CONNECT to retry.
	 */
	private void handleRecovering(Event event, Object params) {
		switch (event) {
		case USER_CONNECT:
			logUnexpectedEvent(event);
			break;
		case GATT_CONN_OK:
			logUnexpectedEvent(event);
			break;
		case GATT_CONN_NOK:
			logUnexpectedEvent(event);
			break;
		case GATT_DISCONN_OK:
			// A disconnect is what recovery is waiting for, so it is accepted silently; the poll
			// timeout still drives the close.
			break;
		case GATT_DISCONN_NOK:
			logUnexpectedEvent(event);
			break;
		case GATT_SERVICES_DISCOVERED:
			logUnexpectedEvent(event);
			break;
		case POLL:
			// Continue to disconnect...
			long pollCount = incrementPollCount();
			// Example: after interrupt sets recoveryTimeSec to 2, polls 1 and 2 give counts 1 and
			// 2, and the second one times out because 2 >= 2.
			boolean recoveryTimedOut = false;
			synchronized (gattState) {
				if (pollCount >= gattState.recoveryTimeSec) {
					recoveryTimedOut = true;
				}
				// Restoring 10 means a shortened recovery from interrupt applies to that one
				// recovery only.
				if (recoveryTimedOut) {
					// after a interrupt recovery time is 2
					gattState.recoveryTimeSec = 10;
					l.info("recoveryTimeSec=", gattState.recoveryTimeSec);
				}
			}
			if (recoveryTimedOut) {
				// close(), wait then connect()
				l.error(String.valueOf(getState()), "TIMEOUT");
				// Close clears the stored gatt, which setGatt needs before WAIT_CONNECT can store
				// a new one.
				disconnectGatt(true, true);
				gotoState(State.WAIT_CONNECT);
			} else {
				// Disconnect without close, repeated each poll, so the same BluetoothGatt keeps
				// being asked to drop the link.
				disconnectGatt(true, false);
			}
			break;
		case USER_DISCONNECT:
			// Stop the workaround scan if this instance owns it
			stopScanWorkaround();
			disconnectAndGotoUserDisconnecting();
			break;
		default:
			throw new AssertionError("Unexpected enum constant " + event);
		}
	}
	

	
	


	/****
	 * 
	 * USER_DISCONNECTED 
	 * 
	 ****/

	private void handleUserDisconnected(Event event, Object params) {
		// Terminal state: every event is logged and ignored, including USER_CONNECT, so
		// reconnecting needs a new instance.
		switch (event) {
		case USER_CONNECT:
			logUnexpectedEvent(event);
			break;
		case GATT_CONN_OK:
			logUnexpectedEvent(event);
			break;
		case GATT_CONN_NOK:
			logUnexpectedEvent(event);
			break;
		case GATT_DISCONN_OK:
			logUnexpectedEvent(event);
			break;
		case GATT_DISCONN_NOK:
			logUnexpectedEvent(event);
			break;
		case GATT_SERVICES_DISCOVERED:
			logUnexpectedEvent(event);
			break;
		case POLL:
			logUnexpectedEvent(event);
			break;
		case USER_DISCONNECT:
			logUnexpectedEvent(event);
			break;
		default:
			throw new AssertionError("Unexpected enum constant " + event);
		}
	}




	/****
	 * 
	 * USER_DISCONNECTING 
	 * 
	 ****/
	
	private void handleUserDisconnecting(Event event, Object params) {
		// Waits for the platform to confirm the disconnect, then closes; either result, or a tenth
		// poll with no reply, ends in USER_DISCONNECTED.
		switch (event) {
		case USER_CONNECT:
			logUnexpectedEvent(event);
			break;
		case GATT_CONN_OK:
			logUnexpectedEvent(event);
			break;
		case GATT_CONN_NOK:
			logUnexpectedEvent(event);
			break;
		case GATT_DISCONN_OK:
			closeAndGotoUserDisconnected();
			break;
		case GATT_DISCONN_NOK:
			closeAndGotoUserDisconnected(); // Best effort
			break;
		case GATT_SERVICES_DISCOVERED:
			logUnexpectedEvent(event);
			break;
		case POLL:
			long pollCount = incrementPollCount();
			// Count 10 means about ten seconds after entry; counts 5 only log progress.
			if (pollCount >= 10) {
				l.error(String.valueOf(getState()), "TIMEOUT");
				closeAndGotoUserDisconnected(); // Best effort
			} else if (pollCount % 5 == 0) {
				l.debug("Still disconnecting...");
			}
			break;
		case USER_DISCONNECT:
			logUnexpectedEvent(event);
			break;
		default:
			throw new AssertionError("Unexpected enum constant " + event);
		}
	}

	/**
	 * Stops the LE scan only when this instance is the recorded scanOwner; ownership is cleared
	 * under STATIC_LOCK before the adapter is touched.
	 */
	private void stopScanWorkaround() {
		synchronized (STATIC_LOCK) {
			// equals on this instance against a static field, so another machine's call leaves the
			// scan running.
			if (equals(scanOwner)) {
				scanOwner = null;
			} else {
				return;
			}
		}
		
		final BluetoothManager bluetoothManager = 
				(BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
		// With Bluetooth off or no adapter, the owner is already cleared but stopLeScan is not
		// called.
		if ((bluetoothAdapter == null) || !bluetoothAdapter.isEnabled()) {
			l.error("doStopWorkaroundScan BT is not enabled");
			return;
		}
		
		l.debug("doStopWorkaroundScan stopping scan");
		bluetoothAdapter.stopLeScan(scanCallback);
	}

	
	/****
	 * 
	 * WAIT_CONNECT 
	 * 
	 ****/

	private void handleWaitConnect(Event event, Object params) {
		// Each poll checks Bluetooth and tries the shared connect lock; only the holder calls
		// connectGatt, and success moves to CONNECTING while a failure goes to RECOVERING.
		switch (event) {
		case USER_CONNECT:
			logUnexpectedEvent(event);
			break;
		case GATT_CONN_OK:
			logUnexpectedEvent(event);
			break;
		case GATT_CONN_NOK:
			logUnexpectedEvent(event);
			break;
		case GATT_DISCONN_OK:
			logUnexpectedEvent(event);
			break;
		case GATT_DISCONN_NOK:
			logUnexpectedEvent(event);
			break;
		case GATT_SERVICES_DISCOVERED:
			logUnexpectedEvent(event);
			break;
		case POLL:
			incrementPollCount();
			if (isBluetoothEnabled()) {
				// Succeeds if the lock is free, already ours, or held by another machine for 30
				// seconds or more.
				if (CONNECT_LOCK.tryAcquire(this)) {
					l.debug("sConnectLock: Allowed to connect");
					// Connect NOW!
					try {
						// Holding gattLock until setGatt runs makes onConnectionStateChange wait,
						// so its gatt check sees this new object.
						synchronized (gattLock) {
							l.info(">> GATT calling connectGatt()");
							// autoConnect false asks for a direct connection; the result arrives
							// in gattCallback.onConnectionStateChange.
							BluetoothGatt gatt = getDevice().connectGatt(context, false, gattCallback);
							// notifyError moves to RECOVERING, which also releases the connect
							// lock taken above.
							if (gatt == null) {
								l.error(">> GATT connectGatt() FAILED");
								this.setGatt(null);
								notifyError(SensorConnectionError.BTLE_CONNECT_GATT_FAILURE);
							} else {
								l.info(">> GATT connectGatt() OK");
								boolean shouldDoCleanDiscovery;
								// cleanDiscovery starts true, so the first connect refreshes the
								// cache; later refreshes happen only after interrupt(true) sets it
								// again.
								synchronized (gattState) {
									// only do a full GATT refresh once
									shouldDoCleanDiscovery = gattState.cleanDiscovery;
									gattState.cleanDiscovery = false;
									l.info("cleanDiscovery=", gattState.cleanDiscovery);
								}
								if (shouldDoCleanDiscovery) {
									// Refresh is best effort; the result is only logged and the
									// connection goes on either way.
									boolean refreshed = refreshGatt(gatt);
									l.infoOrError(refreshed, ">> GATT bluetoothGattRefresh()", refreshed);
								}
								// setGatt runs before gotoState so that CONNECTING's GATT_CONN_OK
								// handler finds the gatt.
								setGatt(gatt);
								gotoState(State.CONNECTING);
							}
							
						}
					} catch (Exception ex) {
						// Any exception from connectGatt or refresh clears the gatt and starts
						// recovery with its own error code.
						l.error(">> GATT connectGatt() THREW EXCEPTION");
						ex.printStackTrace();
						setGatt(null);
						notifyError(SensorConnectionError.BTLE_CONNECT_GATT_EXCEPTION);
					}
				} else { 
					// Cannot connect yet
					l.verbose("sConnectLock: Cannot connect at this time");
				}
			} else {
				l.error("Bluetooth not enabled");
			}
			break;
		case USER_DISCONNECT:
			disconnectAndGotoUserDisconnecting();
			break;
		default:
			throw new AssertionError("Unexpected enum constant " + event);
		}
	}
	
	/**
	 * Recover from an error or deliberate user disconnect.
	 * Best effort - if disconnect/close fail, continue anyway.
	 */
	private void closeAndGotoUserDisconnected() {
		// Disconnect and close in one step, since no confirmation is awaited here; close also
		// clears the stored gatt.
		disconnectGatt(true, true);
		gotoState(State.USER_DISCONNECTED);
	}
	
	private void disconnectAndGotoUserDisconnecting() {
		// No close yet: USER_DISCONNECTING closes once the disconnect is confirmed or its ten-poll
		// timeout expires.
		disconnectGatt(true, false);
		gotoState(State.USER_DISCONNECTING);
	}

	/**
	 * Returns false when the device has no adapter as well as when Bluetooth is turned off.
	 */
	private boolean isBluetoothEnabled() {
		final BluetoothManager bluetoothManager = 
				(BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
		return (bluetoothAdapter != null) && bluetoothAdapter.isEnabled();
	}
	
	/**
	 * Increment and read happen under one lock, so the value returned is the count for this poll;
	 * gotoState resets it to 0 on each state change.
	 */
	private long incrementPollCount() {
		synchronized (gattState) {
			gattState.pollCount += 1;
			l.trace(getState().toString() + " " + Long.toString(gattState.pollCount));
			return gattState.pollCount;
		}
	}
	
	/**
	 * Clearing every pending message first keeps polls strictly one at a time even when gotoState
	 * and pollRunnable both reschedule.
	 */
	private void schedulePoll() {
		pollHandler.removeCallbacksAndMessages(null);
		// Do not poll if device gone
		if (! getState().equals(State.USER_DISCONNECTED)) {
			// Polls should always be scheduled sequentially
			pollHandler.postDelayed(pollRunnable, 1000);
		}
	}
	
	/**
	 * Storing a non-null gatt while one is still held throws, so the old one must be cleared by
	 * close or setGatt(null) first; null is always accepted.
	 */
	private void setGatt(BluetoothGatt gatt) {
		synchronized (gattState) {
			if (gatt != null) {
				if (gattState.gatt != null) throw new AssertionError("gatt not null");
			}
			gattState.gatt = gatt;
		}
	}

	/**
	 * Unexpected error occurred - start recovery process
	 */
	private void notifyError(final SensorConnectionError sensorConnectionError) {
		// State changes before the listener hears the error, so onError is queued after onWaiting.
		gotoState(State.RECOVERING);
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onError(sensorConnectionError);
			}
		});
	}
	
	/**
	 * The single place where state changes; repeat calls for the current state still reschedule
	 * polling and may release the lock, but send no listener call and record no time.
	 */
	private void gotoState(final State newState) {
		final long newStateEntered = System.currentTimeMillis();
		
		final State prevState;
		
		final long prevTimeInStateInMillis;
		
		synchronized (gattState) {
			
			prevState = gattState.state;
			
			if (prevState != newState) {
				
				l.info("gotoState", prevState, ">>", newState);
	
				/**
				 * Update GattState
				 * 
				 */
				gattState.state = newState;
				// Every per-state timeout counts from this reset, so each state gets its full
				// number of polls.
				gattState.pollCount = 0;
				
				// Example: a state entered at 1000 ms and left at 4500 ms records 3500 ms against
				// the earlier state's name.
				prevTimeInStateInMillis = (newStateEntered - gattState.stateEnteredMillis);
				gattState.stateEnteredMillis = newStateEntered;
				
				l.trace(getState().toString() + " 0");
				
			} else {
				
				prevTimeInStateInMillis = 0;
				
			}

		}

		/**
		 * === Update POLL
		 * 
		 * Job is split between gotoState{...} and POLL handler.
		 * 
		 */
		schedulePoll();
			
		/**
		 * === Maintain sConnectLock
		 * 
		 * If we stop all connection activity, release sConnectLock
		 * 
		 */
		if (newState.equals(State.CONNECTED_DISCOVERED) || 
				newState.equals(State.RECOVERING) || 
				newState.equals(State.USER_DISCONNECTING)) {
			// These states end connection activity, so another machine may connect; release does
			// nothing if this instance is not the owner.
			l.debug("sConnectLock: release");
			CONNECT_LOCK.release(this);
		}
		
		
		/**
		 * ==== On USER_DISCONNECTED
		 * 
		 * Stop polling
		 */
		if (newState.equals(State.USER_DISCONNECTED)) {
			// Cancels the poll that schedulePoll has just posted; later schedulePoll calls also
			// skip posting in this state.
			pollHandler.removeCallbacksAndMessages(null);
			
			// No connection remains, request a garbage collection
			System.gc();
		}
		
		// Notifications are posted, not called, so they run after the current event has been fully
		// handled.
		if (prevState != newState) {

			/**
			 * Do general notification
			 */
			handler.post(new Runnable() {
				@Override
				public void run() {
					switch (newState) {
					case NULL:
						// Ignore
						break;
					case CONNECTING:
						// Ignore
						break;
					case DISCOVERING:
						// Ignore
						break;

					case WAIT_CONNECT: 
						listener.onWaiting();
						break;

					case CONNECTED_DISCOVERED:
						listener.onConnected();
						break;

					case USER_DISCONNECTING:
						listener.onDisconnecting();
						break;
						
					case USER_DISCONNECTED:
						listener.onDisconnected();
						break;
						
					case RECOVERING:
						// Recovery and waiting both show as onWaiting, so listeners cannot tell
						// the two apart.
						listener.onWaiting();
						break;
						
					default:
						throw new AssertionError("Unexpected enum constant " + newState);
					}
				}
			});
			
			/**
			 * Record/Store the time spent in the previous state
			 */
			CalibrationStore.recordStateTime(context, prevState.toString(), prevTimeInStateInMillis);
			
		}
		
	}

	/**
	 * Calls BluetoothGatt's refresh method through reflection; any failure or exception yields
	 * false.
	 */
	private static boolean refreshGatt(BluetoothGatt bluetoothGatt) {
		try {
			Method localMethod = bluetoothGatt.getClass().getMethod("refresh");
			if (localMethod != null) {
				// The reflective result is unboxed directly as the platform's boolean.
				return  ((Boolean) localMethod.invoke(bluetoothGatt)).booleanValue();
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		}
		return false;
	}
	
	/*****
	 * 
	 * CONNECTING 
	 * 
	 *****/
	
	private void handleConnecting(Event event, Object params) {
		// Waits for the connection result; success starts service discovery and moves to
		// DISCOVERING, and other outcomes or a twentieth poll go to RECOVERING.
		switch (event) {
		case USER_CONNECT:
			logUnexpectedEvent(event);
			break;
		case GATT_CONN_OK:
			BluetoothGatt gatt = getGatt();
			if (gatt != null) {
				// discoverServices only submits the request; the result arrives later through
				// onServicesDiscovered.
				if (gatt.discoverServices()) {
					l.info(">> GATT discoverServices() OK");
					gotoState(State.DISCOVERING);
				} else {
					l.error(">> GATT discoverServices() FAIL");
					notifyError(SensorConnectionError.BTLE_DISCOVER_SERVICES_FAILURE);
				}
			} else {
				l.error("Cant discover. Unexpected missing BluetoothGatt");
				notifyError(SensorConnectionError.BTLE_DISCOVER_SERVICES_FAILURE);
			}
			break;
		case GATT_CONN_NOK:
			// Only this path gets a non-null params: onConnectionStateChange passes the GATT
			// status as a boxed int.
			notifyError(GattStatusMapper.toConnectError((Integer) params));
			break;
		case GATT_DISCONN_OK:
			notifyError(SensorConnectionError.BTLE_UNEXPECTED_DISCONNECT);
			break;
		case GATT_DISCONN_NOK:
			notifyError(SensorConnectionError.BTLE_UNEXPECTED_DISCONNECT);
			break;
		case GATT_SERVICES_DISCOVERED:
			logUnexpectedEvent(event);
			break;
		case POLL:
			long pollCount = incrementPollCount();
			// Twenty polls give about twenty seconds for the connect before a timeout error.
			if (pollCount >= 20) {
				l.error(String.valueOf(getState()), "TIMEOUT");
				notifyError(SensorConnectionError.BTLE_CONNECT_GATT_TIMEOUT);
			} else if (pollCount % 5 == 0) {
				l.debug("Still connecting...");
			}
			break;
		case USER_DISCONNECT:
			disconnectAndGotoUserDisconnecting();
			break;
		default:
			throw new AssertionError("Unexpected enum constant " + event);
		}
	}


	/*****
	 * 
	 * DISCOVERING 
	 * 
	 *****/
	
	private void handleDiscovering(Event event, Object params) {
		// Waits for onServicesDiscovered; a dropped link or a twentieth poll with no result
		// triggers recovery.
		switch (event) {
		case USER_CONNECT:
			logUnexpectedEvent(event);
			break;
		case GATT_CONN_OK:
			logUnexpectedEvent(event);
			break;
		case GATT_CONN_NOK:
			notifyError(SensorConnectionError.BTLE_CONNECTION_LOST);
			break;
		case GATT_DISCONN_OK:
			notifyError(SensorConnectionError.BTLE_CONNECTION_LOST);
			break;
		case GATT_DISCONN_NOK:
			notifyError(SensorConnectionError.BTLE_CONNECTION_LOST);
			break;
		case GATT_SERVICES_DISCOVERED:
			// Reached on any discovery status, since the callback raises this event before it
			// checks success.
			gotoState(State.CONNECTED_DISCOVERED);
			break;
		case POLL:
			long pollCount = incrementPollCount();
			if (pollCount >= 20) {
				l.error(String.valueOf(getState()), "TIMEOUT");
				notifyError(SensorConnectionError.BTLE_DISCOVER_SERVICES_TIMEOUT);
			} else if (pollCount % 5 == 0) {
				l.debug("Still discovering...");
			}
			break;
		case USER_DISCONNECT:
			disconnectAndGotoUserDisconnecting();
			break;
		default:
			throw new AssertionError("Unexpected enum constant " + event);
		}
	}

	/*****
	 * 
	 * NULL 
	 * 
	 *****/
	
	private void handleNull(Event event, Object params) {
		// Only USER_CONNECT leaves NULL; the GATT and user events throw, unlike the other states,
		// which only log.
		switch (event) {
		case USER_CONNECT:
			gotoState(State.WAIT_CONNECT);
			break;
		case GATT_CONN_OK:
			// Throws AssertionError, which escapes handleEvent to the caller.
			unexpectedEvent(event);
			break;
		case GATT_CONN_NOK:
			unexpectedEvent(event);
			break;
		case GATT_DISCONN_OK:
			unexpectedEvent(event);
			break;
		case GATT_DISCONN_NOK:
			unexpectedEvent(event);
			break;
		case GATT_SERVICES_DISCOVERED:
			unexpectedEvent(event);
			break;
		case POLL:
			// No gotoState has run yet in this state, so no poll is normally scheduled; the count
			// is just kept.
			incrementPollCount();
			break;
		case USER_DISCONNECT:
			unexpectedEvent(event);
			break;
		default:
			throw new AssertionError("Unexpected enum constant " + event);
		}
	}

	/**
	 * Request a single remote RSSI read.
	 */
	void requestRssi() {
		// Does nothing without a gatt; the value arrives later through onReadRemoteRssi.
		BluetoothGatt gatt = getGatt();
		if (gatt != null) {
			try {
				// false means the request was not queued; it is logged and not retried.
				boolean requestSubmitted = gatt.readRemoteRssi();
				l.debugOrError(requestSubmitted, "requestRssiMeasurement readRemoteRssi", requestSubmitted ? "OK" : "FAILED");
			} catch (Exception rssi_try) {
				CalibrationStore.recordError(context, "BTLEGattSM", "requestRssiMeasurement", rssi_try.getMessage());
			}
		}
	}

	/****
	 * 
	 * Care and feeding of the SM 
	 * 
	 ***** */
	
	public void disconnect() {
		// Handled synchronously on the caller's thread like every postEvent.
		l.info(">> disconnect");
		postEvent(Event.USER_DISCONNECT);
	}
	
	
	@Override
	protected void finalize() throws Throwable {
		l.info("alloc-finalize");
		super.finalize();
	}
	

	/**
	 * Interrupt by user does a full disconnect/close/gatt-refresh/reconnect.
	 * @param cleanDiscover optionally do a clean service discover
	 */
	public void interrupt(boolean cleanDiscover) {
		// Forces a fast recovery: the GATT is closed now, recovery times out after two polls, and
		// a reconnect follows, with a cache refresh if asked for.
		l.info("interupt cleanDiscovery=", cleanDiscover);
		synchronized (gattState) {
			// time out after 2 seconds
			gattState.recoveryTimeSec = 2;
			l.info("recoveryTimeSec=", gattState.recoveryTimeSec);

			// OR keeps a pending refresh requested earlier from being cleared by a later
			// interrupt(false).
			gattState.cleanDiscovery |= cleanDiscover;
			l.info("cleanDiscovery=", gattState.cleanDiscovery);
		}
		// The settings above are changed in every state, but the forced recovery runs only outside
		// recovery and the user-disconnect states.
		if (getState() != State.RECOVERING && getState() != State.USER_DISCONNECTING
				&& getState() != State.USER_DISCONNECTED) {
			// Close here clears the gatt, so the disconnect calls during recovery find none and
			// only log.
			disconnectGatt(true, true);
			notifyError(SensorConnectionError.BTLE_INTERUPTED);
		} else {
			// Also logged for the two user-disconnect states, though the text names only
			// RECOVERING.
			l.warn("interupt cannot interrupt in RECOVERING");
		}
	}
	
	/**
	 * May be null: before connectGatt, after any close, or after a failed connect.
	 */
	public BluetoothGatt getGatt() {
		synchronized (gattState) {
			return gattState.gatt;
		}
	}

	public State getState() {
		synchronized (gattState) {
			return gattState.state;
		}
	}
	
	/**
	 * Used only by handleNull; it fails hard instead of logging.
	 */
	private void unexpectedEvent(Event event) {
		throw new AssertionError("Unexpected event " + event + " in state " + getState());
	}
	
	private void logUnexpectedEvent(Event event) { 
		l.error("Unexpected event", event, "in state", getState());
	}
	
	/**
	 * Runs handleEvent at once on the current thread with null params; nothing is queued.
	 */
	private void postEvent(Event event) {
		handleEvent(event, null);
	}
	
	/**
	 * True only once services are discovered; CONNECTING and DISCOVERING count as not connected.
	 */
	public boolean isConnected() {
		State state = getState();
		return state == State.CONNECTED_DISCOVERED;
	}
	
	/**
	 * @return the params
	 */
	BtleConnectionParams getParams() {
		return params;
	}

	/**
	 * @return the device
	 */
	public BluetoothDevice getDevice() {
		return params.getDevice();
	}

	/**
	 * @return the context
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * The primary state machine. 
	 * 
	 * Dispatches the event to the handler of the current state.
	 */
	private void handleEvent(Event event, Object params) {

		// State is read once; a handler that changes it affects only the next event.
		final State state = getState();
		if (event != Event.POLL) {
			l.debug("handleEvent", event, "in", state);
		}
		switch (state) {
		
		case NULL: 
			handleNull(event, params);
			break;

		case WAIT_CONNECT:
			handleWaitConnect(event, params); 
			break;
			
		case CONNECTING: 
			handleConnecting(event, params);
			break;

		case DISCOVERING: 
			handleDiscovering(event, params);
			break;

		case CONNECTED_DISCOVERED: 
			handleConnectedDiscovered(event, params);
			break;
			
		case USER_DISCONNECTING: 
			handleUserDisconnecting(event, params);
			break;

		case USER_DISCONNECTED: 
			handleUserDisconnected(event, params);
			break;
			
		case RECOVERING: 
			handleRecovering(event, params); 
			break;
			
		default: 
			throw new AssertionError("Unexpected enum constant " + state);
		}
	}



	/**
	 *	Disconnect and optionally close
	 */
	private void disconnectGatt(boolean disconnect, boolean close) {
		// Disconnect and close are each guarded on their own, so a throwing disconnect still lets
		// close run.
		BluetoothGatt gatt = getGatt();
		if (gatt != null) {
			if (disconnect) {
				l.info(">> GATT disconnect()");
				try {
					gatt.disconnect(); 
				} catch (Exception rssi_try) {
					l.error("doGattDisconnectClose disconnect", rssi_try.getMessage());
					rssi_try.printStackTrace();
					CalibrationStore.recordError(context, "BTLEGattSM", "doGattDisconnectClose", "disconnect", rssi_try.getMessage());
				}
			}
			if (close) {
				l.info(">> GATT close()");
				try {
				    gatt.close();
				} catch (Exception rssi_try) {
					l.error("doGattDisconnectClose close", rssi_try.getMessage());
					rssi_try.printStackTrace();
					CalibrationStore.recordError(context, "BTLEGattSM", "doGattDisconnectClose", "close", rssi_try.getMessage());
				}
				// Cleared even if close threw, so a later connectGatt can store its new gatt.
				setGatt(null);
			}
		} else {
			l.notice("doGattDisconnectClose: BluetoothGatt is null");
		}
	}

	
	/*****
	 * 
	 * CONNECTED_DISCOVERED 
	 * 
	 *****/
	
	private void handleConnectedDiscovered(Event event, Object params) {
		// Steady state: polls are forwarded to the listener, and any connect or disconnect report
		// means the link was lost.
		switch (event) {
		case USER_CONNECT:
			logUnexpectedEvent(event);
			break;
		case GATT_CONN_OK:
			logUnexpectedEvent(event);
			break;
		case GATT_CONN_NOK:
			notifyError(SensorConnectionError.BTLE_CONNECTION_LOST);
			break;
		case GATT_DISCONN_OK:
			notifyError(SensorConnectionError.BTLE_CONNECTION_LOST);
			break;
		case GATT_DISCONN_NOK:
			notifyError(SensorConnectionError.BTLE_CONNECTION_LOST);
			break;
		case GATT_SERVICES_DISCOVERED:
			logUnexpectedEvent(event);
			break;
		case POLL:
			final long pollCount = incrementPollCount();
			// pollCount is final so the posted runnable reports the value of this tick.
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onPoll(pollCount);
					
				}
			});
			break;
		case USER_DISCONNECT:
			disconnectAndGotoUserDisconnecting();
			break;
		default:
			throw new AssertionError("Unexpected enum constant " + event);
		}
	}

	/****
	 * 
	 * Gatt state 
	 * 
	 ****/
	
	private static class GattState {
		
		/**
		 * Replaced only through setGatt, which refuses to overwrite a non-null value.
		 */
		BluetoothGatt gatt;
		boolean cleanDiscovery = true;
		/**
		 * Recovery timeout in polls (about one per second); interrupt sets 2 and a timed-out
		 * recovery restores 10.
		 */
		int recoveryTimeSec = 10; 
		
		State state = State.NULL;
		/**
		 * Instance creation time stands in as entry time for NULL, so the first transition records
		 * time since construction.
		 */
		long stateEnteredMillis = System.currentTimeMillis();
		long pollCount = 0;
		
	}
	
	/**
	 * Process-wide mutex with a lease: one owner at a time, taken over by another candidate after
	 * 30 seconds.
	 */
	private static class ConnectLock {
		
		private BTLEGattSM owner = null;
		
		private long ownedSinceMillis;
		
		/**
		 * Only the owner can release, so a stale call from a machine that lost the lease leaves
		 * the new owner in place.
		 */
		synchronized void release(BTLEGattSM sm) {
			if (sm.equals(owner)) {
				owner = null;
				ownedSinceMillis = 0;
			}
		}
		
		/**
		 * Example: A acquires at 0 ms; B's tries fail until 30000 ms, then B becomes owner and A's
		 * own tries fail.
		 */
		synchronized boolean tryAcquire(BTLEGattSM candidate) {
			if (owner == null) {
				owner = candidate;
				ownedSinceMillis = System.currentTimeMillis();
				return true;
			} else if (owner.equals(candidate)) {
				return true;
			} else if (System.currentTimeMillis() - ownedSinceMillis >= 30000) {
				// An owner has been trying to connect for more than 30 secs without success
				// Its now time to let someone else have a chance
				owner = candidate;
				ownedSinceMillis = System.currentTimeMillis();
				return true;
			} else {
				return false;
			}
		}
		
	}
	
	/****
	 * 
	 * BluetoothGattCallback 
	 * 
	 ****/

	/**
	 * Bridge BluetoothGattCallback events into STATE_MACHINE events.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		
		/**
		 * State transitions occur when the underlying GATT interface advises that the GATT operation completed.
		 */
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
			// The lock makes this wait until handleWaitConnect has stored the new gatt.
			synchronized (gattLock) {
				// Filters out callbacks from an earlier BluetoothGatt that has already been closed
				// and replaced.
				if (gatt.equals(getGatt())) {
					l.info("<< GATT onConnectionStateChange", GattStatusMapper.statusToString(status), GattStatusMapper.stateToString(newState));
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Only connected and disconnected states raise events; other newState
							// values are dropped.
							if (newState == BluetoothProfile.STATE_CONNECTED) {
								// A connected report with a failure status becomes GATT_CONN_NOK
								// and carries the status for error mapping.
								if (status != BluetoothGatt.GATT_SUCCESS) {
									// GATT_CONN_NOK - unexpected GATT_FAIL while connecting to device
									handleEvent(Event.GATT_CONN_NOK, status);
								} else {
									// GATT_CONN_OK
									postEvent(Event.GATT_CONN_OK);
								}
							} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
								if (status == BluetoothGatt.GATT_SUCCESS) {
									// GATT_DISCONN_OK
									postEvent(Event.GATT_DISCONN_OK);
								} else {
									// GATT_DISCONN_NOK - unexpected GATT_FAIL while disconnecting from device
									postEvent(Event.GATT_DISCONN_NOK);
								}
							}
						}
					});
				} else {
					l.error("<< GATT onConnectionStateChange unexpected GATT", GattStatusMapper.statusToString(status), GattStatusMapper.stateToString(newState));
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			// Same stale-gatt filter as onConnectionStateChange, but without gattLock.
			if (! gatt.equals(getGatt())) {
				l.error("<< GATT onCharacteristicChanged unexpected GATT");
				return;
			}
			// Converted on the callback thread before the post, so only the wrapped value crosses
			// to the handler.
			final BTLECharacteristic btleCharacteristic = BTLECharacteristic.fromGatt(characteristic);
			if (btleCharacteristic == null) {
				l.error("<< GATT onCharacteristicChanged characteristic not supported", characteristic.getUuid());
				return;
			}

			handler.post(new Runnable() {
				@Override
				public void run() {
					l.verbose("<< GATT onCharacteristicChanged", btleCharacteristic);
					listener.onCharacteristicChanged(btleCharacteristic);
				}
			});
		}

		/**
		 * Bridge {@link BluetoothGattCallback#onCharacteristicRead(BluetoothGatt, BluetoothGattCharacteristic, int)} events into STATE_MACHINE.
		 */
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			if (! gatt.equals(getGatt())) {
				l.error("<< GATT onCharacteristicRead unexpected GATT");
				return;
			}
			final BTLECharacteristic btleCharacteristic = BTLECharacteristic.fromGatt(characteristic);
			if (btleCharacteristic == null) {
				l.error("<< GATT onCharacteristicRead characteristic not supported", characteristic.getUuid());
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					boolean success = status == BluetoothGatt.GATT_SUCCESS;
					if (success) {
						l.verbose("<< GATT onCharacteristicRead", btleCharacteristic);
					} else {
						l.error("<< GATT onCharacteristicRead", GattStatusMapper.statusToString(status), btleCharacteristic);
					}
					listener.onCharacteristicRead(btleCharacteristic, success);
				}
			});
		}

		/**
		 * Bridge {@link BluetoothGattCallback#onCharacteristicWrite(BluetoothGatt, BluetoothGattCharacteristic, int)} events into STATE_MACHINE.
		 */
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			if (! gatt.equals(getGatt())) {
				l.error("<< GATT onCharacteristicWrite unexpected GATT");
				return;
			}
			final BTLECharacteristic btleCharacteristic = BTLECharacteristic.fromGatt(characteristic);
			if (btleCharacteristic == null) {
				l.error("<< GATT onCharacteristicWrite characteristic not supported", characteristic.getUuid());
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					boolean success = status == BluetoothGatt.GATT_SUCCESS;
					if (success) {
						l.verbose("<< GATT onCharacteristicWrite", btleCharacteristic);
					} else {
						l.error("<< GATT onCharacteristicWrite", GattStatusMapper.statusToString(status), btleCharacteristic);
					}
					listener.onCharacteristicWrite(btleCharacteristic, success);
				}
			});
		}
		
		@Override
		public void onDescriptorRead(BluetoothGatt gatt, final BluetoothGattDescriptor gattDescriptor, final int status) {
			if (! gatt.equals(getGatt())) {
				l.error("<< GATT onDescriptorRead unexpected GATT");
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Conversion here happens inside the posted runnable, on the handler thread,
					// unlike the other callbacks.
					BTLEDescriptor btleDescriptor = BTLEDescriptor.fromGatt(gattDescriptor);
					if (btleDescriptor != null) {
						boolean success = status == BluetoothGatt.GATT_SUCCESS;
						l.verboseOrError(success, "<< GATT onDescriptorRead", btleDescriptor);
						listener.onDescriptorRead(btleDescriptor, success);
					} else {
						l.error("<< GATT onDescriptorRead descriptor not supported", gattDescriptor.getUuid());
					}			
				}
			});
		}
		

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor gattDescriptor, int status) {
			if (! gatt.equals(getGatt())) {
				l.error("<< GATT onDescriptorWrite unexpected GATT");
				return;
			}
			// Unsupported descriptors are logged and no listener call follows, whatever the
			// status.
			final BTLEDescriptor btleDescriptor = BTLEDescriptor.fromGatt(gattDescriptor);
			if (btleDescriptor != null) {
				boolean success = status == BluetoothGatt.GATT_SUCCESS;
				if (success) {
					l.verbose("<< GATT onDescriptorWrite OK");
				} else {
					l.error("<< GATT onDescriptorWrite FAILED", GattStatusMapper.statusToString(status));
				}
				final boolean written = success;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onDescriptorWrite(btleDescriptor, written);
					}
				});
			} else {
				l.error("<< GATT onDescriptorWrite descriptor not supported", gattDescriptor.getUuid());
			}
		}


		/**
		 * Bridge {@link BluetoothGattCallback#onServicesDiscovered(BluetoothGatt, int)} into STATE_MACHINE.
		 */
		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			// Compared against the current gatt, so a discovery result for a replaced gatt neither
			// changes state nor reaches the listener.
			if (! gatt.equals(getGatt())) {
				l.error("<< GATT onServicesDiscovered unexpected GATT");
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The event is raised even when status is a failure, so the state reaches
					// CONNECTED_DISCOVERED either way. gotoState only queues onConnected on the
					// handler, so the listener gets onServicesDiscovered below before
					// onConnected.
					postEvent(Event.GATT_SERVICES_DISCOVERED);
					
					List<BTLEService> services = new ArrayList<BTLEService>();
					// Only services that BTLEService.fromGatt maps are passed on; unknown ones are
					// logged at notice level.
					for (BluetoothGattService bluetoothGattService : gatt.getServices()) {
						BTLEService btleService = BTLEService.fromGatt(bluetoothGattService);
						
						l.info("Service found ", btleService);
						
						if (btleService != null) {
							services.add(btleService);
						} else {
							l.notice("onServicesDiscovered unknown service", bluetoothGattService.getUuid());
						}
					}
					
					boolean success = status == BluetoothGatt.GATT_SUCCESS;
					l.verboseOrError(success, "<< GATT onServicesDiscovered", GattStatusMapper.statusToString(status), services.size(), "services");

					listener.onServicesDiscovered(services, success);
				}
			});
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, final int status) {
			if (! gatt.equals(getGatt())) {
				l.error("<< GATT onReadRemoteRssi unexpected GATT");
				return;
			}
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					boolean success = status == BluetoothGatt.GATT_SUCCESS;
					
					l.verboseOrError(success, "<< GATT onReadRemoteRssi", GattStatusMapper.statusToString(status), rssi);
					
					// A failed read sends no listener call, so callers waiting for an RSSI see
					// nothing for it.
					if (success) {
						listener.onRssiRead(rssi);
					}
				}
			});
		}
		
	};
	
}

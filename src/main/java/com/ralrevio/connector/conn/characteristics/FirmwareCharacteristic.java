/*
 * Handles firmware work over a firmware control point characteristic. On connect it registers the
 * FirmwareVersion capability and keeps requesting device info. Incoming packets fill a shared
 * state of device info, firmware revision and upgrade worker. Once the packets it needs are
 * present, it builds one upgrade worker, chosen from the platform byte in the device info, and
 * forwards every later packet to that worker. When the feature flag allows, each device-info or
 * revision packet also starts an upgrade check through UpgradeHelper. UpgradeHelper's callback
 * passes a required upgrade to the connection and to the named-value listeners through the
 * handler.
 */
package com.ralrevio.connector.conn.characteristics;

import app.wahoo.fcpr.ReadDeviceInfoPacket;
import app.wahoo.listeners.FirmwareUpgradeListener;
import app.wahoo.listeners.NamedValueListener;
import upgrade.UpgradeHelper;
import logging.Logger2;
import deviceinfo.FirmwareRevisionPacket;
import timer.PeriodicTimer;

import android.content.Context;

import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.GattConnection;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.firmware.response.BootloadVersionPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_Packet;
import com.ralrevio.connector.util.Features;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

public class FirmwareCharacteristic extends ControlPointHelper implements com.ralrevio.connector.capabilities.FirmwareUpgrade {

	private static final Logger2 LOG = new Logger2("FCP_HelperManager");

	/**
	 * Connection-side callbacks used by this class: named values come from the upgrade helper, and
	 * the upgrading flag and getId are passed through to the worker.
	 */
	public interface FirmwareListener extends ControlPointHelper.ControlPointHost {

		void onNamedValue(String name, String value);

		void setUpgrading(boolean upgrading);

		String getId();

	}

	/**
	 * Passed to UpgradeHelper and to whichever upgrade worker gets built.
	 */
	private final Context context;

	/**
	 * The same object that the superclass receives as its host, kept here with its wider
	 * FirmwareListener type.
	 */
	private final FirmwareListener connection;

	private final UpgradeHelper upgradeHelper;

	/**
	 * Guarded by its own monitor; every read and write of these fields in this class holds that
	 * lock.
	 */
	private static class FirmwareState {

		/**
		 * Never cleared here, so after it arrives once, the retry timer stops at its next tick,
		 * even after a reconnect.
		 */
		ReadDeviceInfoPacket deviceInfoPacket;

		/**
		 * Cleared on every state change, so a new FirmwareRevisionPacket must arrive before the
		 * next firmware check can run.
		 */
		FirmwareRevisionPacket firmwareRevisionPacket;

		/**
		 * Set at most once in onPacket and never reset, so it outlives reconnects.
		 */
		FirmwareUpgradeCharacteristic worker;

	}

	// Re-requests the device info until it arrives or the device is no longer connected
	private final PeriodicTimer retryTimer = new PeriodicTimer(5 * 1000) {
		// The flag is read under the lock and the request is sent outside it. The timer stops once
		// device info has arrived or the host reports it is not connected, and onConnected starts
		// it again. state is declared further down but is only read here, after construction has
		// finished.
		@Override
		protected void onTick() {
			final boolean needsDeviceInfo;
			synchronized (state) {
				needsDeviceInfo = state.deviceInfoPacket == null;
			}

			if (needsDeviceInfo && getHost().isConnected()) {
				sendDeviceInfoRequest();
			}
			else {
				retryTimer.stop();
			}
		}
	};

	/**
	 * Adapter handed to each worker. Every call goes to the connection except getListeners, which
	 * returns this class's statusListeners, so the worker sees the same set that addListener and
	 * removeListener change.
	 */
	private final FirmwareUpgradeCharacteristic.FirmwareUpgradeHost workerListener = new FirmwareUpgradeCharacteristic.FirmwareUpgradeHost() {

		@Override
		public boolean isConnected() {
			return connection.isConnected();
		}

		@Override
		public void setUpgrading(boolean upgrading) {
			connection.setUpgrading(upgrading);
		}

		@Override
		public String getId() {
			return connection.getId();
		}

		@Override
		public Collection<FirmwareUpgradeListener> getListeners() {
			return statusListeners;
		}

		@Override
		public Capability resolveCapability(CapabilityType type) {
			return connection.resolveCapability(type);
		}

		@Override
		public void notifyCapabilityRegistered(CapabilityType type) {
			connection.notifyCapabilityRegistered(type);
		}

		@Override
		public ProductType getProductType() {
			return connection.getProductType();
		}

		@Override
		public GattConnection getBtleConnection() {
			return connection.getBtleConnection();
		}
	};

	private final UpgradeHelper.UpgradeListener connectionListener = new UpgradeHelper.UpgradeListener() {

		@Override
		public void onUpgradeRequired(final String firmwareName, final String firmwareVersion) {

			// The connection's callback is posted to the handler. notifyFirmwareUpgradeRequired
			// posts its own runnable, so the two deliveries run in handler-queue order.
			handler.post(new Runnable() {

				@Override
				public void run() {
					connection.onNamedValue(firmwareName, firmwareVersion);
				}

			});

			notifyFirmwareUpgradeRequired(firmwareName, firmwareVersion);

		}
	};

	/**
	 * Iterating a copy-on-write set walks a snapshot, so listeners may be added or removed while
	 * events are being delivered.
	 */
	private final CopyOnWriteArraySet<FirmwareUpgradeListener> statusListeners = new CopyOnWriteArraySet<FirmwareUpgradeListener>();

	/**
	 * Iterated on the handler by both notify methods and emptied by clearState.
	 */
	private final CopyOnWriteArraySet<NamedValueListener> firmwareListeners = new CopyOnWriteArraySet<NamedValueListener>();

	private final FirmwareState state = new FirmwareState();

	/**
	 * @param characteristic character to send commands to
	 */
	public FirmwareCharacteristic(FirmwareListener connection, BTLECharacteristic characteristic, Context context) {
		// The superclass receives the characteristic before the type check, so a wrong
		// characteristic is rejected only after super has run.
		super(connection, characteristic);

		if (!characteristic.isType(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT)) {
			throw new IllegalArgumentException("BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT expected");
		}
		this.context = context;
		this.connection = connection;

		// connectionListener is already non-null here because Java runs field initializers right
		// after super() and before the rest of the constructor body.
		this.upgradeHelper = new UpgradeHelper(context, connectionListener);
	}

	private void notifyFirmwareVersion(final String firmwareVersion) {

		LOG.debug("notifyFirmwareVersion", firmwareVersion);

		// With no listeners nothing is posted; otherwise the version string is captured and
		// delivered later on the handler thread.
		if (firmwareListeners.isEmpty()) {
			return;
		}

		handler.post(new Runnable() {

			@Override
			public void run() {

				for (NamedValueListener listener : firmwareListeners) {
					listener.onNamedValueRemoved(firmwareVersion);
				}
			}

		});

	}

	private void notifyFirmwareUpgradeRequired(final String firmwareName, final String firmwareVersion) {
		LOG.debug("notifyFirmwareUpgradeRequired", firmwareName, firmwareVersion);

		// Same early return as notifyFirmwareVersion, so an upgrade found with no listeners
		// reaches only the connection.
		if (firmwareListeners.isEmpty()) {
			return;
		}

		handler.post(new Runnable() {

			@Override
			public void run() {
				for (NamedValueListener listener : firmwareListeners) {
					listener.onNamedValue(firmwareName, firmwareVersion);
				}

			}

		});

	}

	/**
	 * Checks for a firmware upgrade once both the firmware revision and the device info are known.
	 */
	private boolean checkFirmware() {

		// Returns false without checking when the product type has checks disabled, an upgrade is
		// running, or either packet is still missing. Otherwise it returns whatever UpgradeHelper
		// answers.
		if (!Features.isCheckEnabled(getHost().getProductType())) {
			LOG.warn("checkFirmware check not enabled");
			return false;
		}

		if (isFirmwareInProgress()) {
			LOG.warn("checkFirmware firmware in progress, cannot check");
			return false;
		}

		final FirmwareRevisionPacket firmwareRevisionPacket;
		final ReadDeviceInfoPacket deviceInfoPacket;

		// Both packets are copied in one locked step so the pair matches, even if onStateChanged
		// runs at the same time.
		synchronized (state) {
			firmwareRevisionPacket = state.firmwareRevisionPacket;
			deviceInfoPacket = state.deviceInfoPacket;
		}

		if (firmwareRevisionPacket == null || deviceInfoPacket == null) {
			LOG.info("checkFirmware still waiting firmwareRevisionPacket", //
					firmwareRevisionPacket != null ? "rcvd" : "wait", //
					"deviceInfoPacket", deviceInfoPacket != null ? "rcvd" : "wait");
			return false;
		}

		// A successful device-info reply drives the lookup, and a failed one falls back to the
		// product type; both paths need the revision's version.
		if (deviceInfoPacket.isSuccess()) {
			LOG.info("checkFirmware required packets received - using device info");
			return upgradeHelper.checkByDeviceInfo(deviceInfoPacket, firmwareRevisionPacket.getVersion());
		}
		else {
			LOG.info("checkFirmware required packets received - using device name");
			return upgradeHelper.checkByDeviceName(getHost().getProductType(), firmwareRevisionPacket.getVersion());
		}

	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// private access helpers
	// //////////////////////////////////////////////////////////////////////////////////////////////

	private void clearFirmwareVersion() {
		// Only the revision is dropped; device info and the worker stay for the next connection.
		synchronized (state) {
			state.firmwareRevisionPacket = null;
		}
	}

	private FirmwareUpgradeCharacteristic getWorker() {
		synchronized (state) {
			return state.worker;
		}
	}

	private boolean sendDeviceInfoRequest() {
		LOG.info("sendDeviceInfoRequest");
		// Returns whether the write reported success; the retry timer keeps calling this until
		// onPacket stores a device-info packet.
		return writeBytesCommand(ReadDeviceInfoPacket.buildRequest(), Packet.Type.FCPR_ReadDeviceInfoPacket).success();
	}

	@Override
	public void onConnected() {
		LOG.info("onDeviceConnected");

		super.onConnected();
		// Restarted on every connect because each tick may have stopped it.
		retryTimer.startDeferred();

		// A worker built on an earlier connection is told about the reconnect.
		final FirmwareUpgradeCharacteristic worker = getWorker();
		if (worker != null) {
			worker.onConnected();
		}

		registerCapability(CapabilityType.FirmwareVersion);
	}

	@Override
	public void onStateChanged() {
		LOG.info("onDeviceNotConnected");
		// Runs on any state change, not only a disconnect, and makes the firmware check wait for a
		// fresh revision.
		clearFirmwareVersion();

		final FirmwareUpgradeCharacteristic worker = getWorker();
		if (worker != null) {
			worker.onStateChanged();
		}
	}

	@Override
	public void onPacket(Packet packet) {

		// True only for the two packets that can complete the device-info/revision pair; it gates
		// both building the worker and the firmware check.
		boolean onPacket = false;

		synchronized (state) {
			switch (packet.getType()) {

				case FCPR_ReadDeviceInfoPacket: {
					state.deviceInfoPacket = (ReadDeviceInfoPacket) packet;
					onPacket = true;
					break;
				}
				case FirmwareRevisionPacket: {
					state.firmwareRevisionPacket = (FirmwareRevisionPacket) packet;
					// The listener callback is only posted while the lock is held; it runs later
					// on the handler.
					notifyFirmwareVersion(state.firmwareRevisionPacket.getVersion());
					onPacket = true;
					break;
				}
				// Bootload version replies are only logged here; they still reach the worker
				// below.
				case FCPR_BootloadVersionPacket: {
					FCPR_Packet fcprPacket = (BootloadVersionPacket) packet;
					if (fcprPacket.isSuccess()) {
						LOG.info("processPacket", fcprPacket);
					}
					else {
						LOG.warn("processPacket", fcprPacket);
					}
					break;
				}

				default: {
					break;
				}

			}

			if (onPacket) {
				final ReadDeviceInfoPacket deviceInfoPacket = state.deviceInfoPacket;
				final FirmwareRevisionPacket firmwareRevision = state.firmwareRevisionPacket;

				// The worker is chosen once per instance. Platform 3 in a successful device-info
				// reply gives FcpGen3Upgrader without waiting for the revision. Any other
				// platform, or a failed reply, gives FcpFirmwareUpgrade, but only once the
				// revision is also present. Example: device info for platform 2 arrives first, so
				// no worker is built; the later revision packet then builds FcpFirmwareUpgrade.
				// With no device info, nothing is built even if the revision is known.
				if (state.worker == null) {
					if (Features.isUpgradeEnabled(getHost().getProductType())) {

						if (deviceInfoPacket != null) {

							if (deviceInfoPacket.isSuccess()) {

								final byte wahooBluePlatform = deviceInfoPacket.getWahooBluePlatform();
								if (wahooBluePlatform == 3) {
									LOG.info("processPacket WahooBluePlatform 3 using Gen3 worker");
									state.worker = new FcpGen3Upgrader(workerListener, getCharacteristic(), context);
									registerCapability(CapabilityType.FirmwareUpgrade);
								}
								else //
								if (firmwareRevision != null) {
									LOG.info("processPacket WahooBluePlatform", (int) wahooBluePlatform, "using Gen2 worker");
									state.worker = new FcpFirmwareUpgrade(workerListener, getCharacteristic(), context, deviceInfoPacket, firmwareRevision);
									registerCapability(CapabilityType.FirmwareUpgrade);
								}

							}
							else if (firmwareRevision != null) {
								LOG.info("processPacket FCPR_ReadDeviceInfoPacket failed using Gen2 worker");
								state.worker = new FcpFirmwareUpgrade(workerListener, getCharacteristic(), context, deviceInfoPacket, firmwareRevision);
								registerCapability(CapabilityType.FirmwareUpgrade);
							}

						}

					}
					else {
						LOG.info("processPacket upgrade not enabled");
					}

				}

			}
		}

		// Every packet goes to the worker outside the lock, including the packet that just created
		// it.
		final FirmwareUpgradeCharacteristic worker = getWorker();
		if (worker != null) {
			worker.onPacket(packet);
		}

		if (onPacket) {
			// The boolean returned by checkFirmware is discarded here.
			if (Features.isEnabled(Features.Type.FIRMWARE_CHECK_POST_SDK18)) {
				LOG.info("processPacket checkFirmware enabled postSdk18=", true);
				checkFirmware();
			}
			else {
				LOG.info("processPacket checkFirmware NOT enabled postSdk18=", true);
			}
		}

	}

	public void cancelFirmwareUpgrade() {
		LOG.info("cancelFirmwareUpgrade");

		// Does nothing when no worker exists yet.
		final FirmwareUpgradeCharacteristic worker = getWorker();
		if (worker != null) {
			worker.resetUpgrade();
		}

	}

	public boolean isFirmwareInProgress() {
		// False until a worker exists; checkFirmware uses this to avoid checking during an
		// upgrade.
		final FirmwareUpgradeCharacteristic worker = getWorker();
		if (worker != null) {
			return worker.isUpgrading();
		}
		else {
			return false;
		}

	}

	public void setNordicDfuCharacteristic(BTLECharacteristic dfuPacket, BTLECharacteristic rebootCommand) {
		LOG.info("setNordicDfuCharacteristic", dfuPacket, rebootCommand);

		// The characteristics are applied only to an FcpGen3Upgrader. With any other worker, or
		// none yet, they are logged and dropped, so they take effect only if the worker already
		// exists.
		final FirmwareUpgradeCharacteristic worker = getWorker();
		if (worker != null) {
			if (worker instanceof FcpGen3Upgrader) {
				FcpGen3Upgrader fcpGen3Upgrader = (FcpGen3Upgrader) worker;
				fcpGen3Upgrader.setNordicCharacteristics(dfuPacket, rebootCommand);
			}
			else {
				LOG.warn("setNordicDfuCharacteristic nordic characteristic cannot be set for Gen2 devices");
			}
		}
		else {
			LOG.warn("setNordicDfuCharacteristic not ready. Gen2/Gen3 unknown");
		}

	}

	@Override
	protected void clearState() {
		// Empties both listener sets; the packets and the worker held in state stay.
		statusListeners.clear();
		firmwareListeners.clear();
	}

	@Override
	public void addListener(app.wahoo.listeners.FirmwareUpgradeListener listener) {
		statusListeners.add(listener);
	}

	@Override
	public void removeListener(app.wahoo.listeners.FirmwareUpgradeListener listener) {
		statusListeners.remove(listener);
	}
}

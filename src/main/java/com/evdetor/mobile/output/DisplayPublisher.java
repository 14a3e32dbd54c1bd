/*
 * Drives a Rflkt display over the hardware connector. It connects to a saved device and falls back
 * to discovery, then confirms and configures the device, and writes ride stats and navigation cues
 * into named display fields. Connection setup goes through RWApp.post and a DeferredHandler, which
 * times connect attempts, discovery windows, reconnects and the backlight. Once onLoadComplete
 * sets pageLoaded, onNavUpdate and onStatsUpdate each push data at most once per 1800 ms, and
 * button presses cycle pages or toggle display state. Fresh elevation and temperature readings
 * from the device are offered to other code through populate, and shutdown cancels pending connect
 * work and disconnects.
 */
package com.evdetor.mobile.output;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import app.jobs2.NameValueJob;
import app.metrics.data.FormattedData;
import app.resources2.AppUtils;
import stats.StatsPublisher;
import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.connector.capabilities.ElevationCapability;
import com.ralrevio.connector.capabilities.EnvironmentCapability;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;

import calibration.speed.HardwareConnector;
import calibration.speed.HardwareListener;

import com.evdetor.mobile.RWApp;
import com.evdetor.mobile.core.model.RWConvert;
import com.evdetor.mobile.core.model.RWConvertBase;
import com.evdetor.mobile.lib.jobs.NavJob;
import com.evdetor.mobile.lib.jobs.RideStatsCalculator;
import com.evdetor.mobile.lib.jobs.events.RWNavEngineEvent;
import com.evdetor.mobile.lib.model.tracks.Cue;
import com.evdetor.mobile.lib.nav.NavData;
import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.ConfirmConnection;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket;

import logging.Logger2;

import listeners.StateListener;
import app.sensor.ExtendedDataProvider;
import listeners.NavListener;
import app.lifecycle.Shutdownable;
import listeners.StatsListener;

import java.util.ArrayList;
import java.util.UUID;

import discovery.ConnectionListener;

import nl.snp.mobile.R;

import sensor.SensorConnection;

public class DisplayPublisher implements Rflkt.RflktListener, HardwareListener, SensorConnection.EventListener, ConfirmConnection.ConfirmationListener, ElevationCapability.ElevationListener, EnvironmentCapability.EnvironmentListener, StatsPublisher.StatsListener, ConnectionListener, ExtendedDataProvider, Shutdownable, NavListener, StatsListener, StateListener {

	/**
	 * Static caches of the last units, labels and note lines written per display slot, so
	 * unchanged text is not resent: 10 metric slots and 6 note lines. connect replaces them with
	 * new arrays, so every field is rewritten after each connect or reconnect.
	 */
	static private String[] lastUnits;
	static private String[] lastLabels;
	static private String[] lastNotes;
	/**
	 * Times of the last accepted stats and nav pushes; any update within 1800 ms of the previous
	 * one is dropped.
	 */
	private long lastStatsTime;
	private long lastNavTime;
	private StatsPublisher statsPublisher;
	private Context context;
	private DisplayHost listener;
	private HardwareConnector connector;

	private enum ConnectionMode {
		NONE, CONNECTING, SEARCHING, CONNECTED
	}
	/**
	 * NONE once the connector exists, CONNECTING while a saved device is requested, SEARCHING
	 * during discovery, CONNECTED on the sensor's CONNECTED state. The timeout and discovery steps
	 * check it to decide whether to keep trying.
	 */
	private ConnectionMode connectionMode;
	/**
	 * Cue index whose note text was last written; starting at -1 makes the first cue always count
	 * as new.
	 */
	private int lastCueIndex;
	private Handler handler;
	private boolean paused;
	/**
	 * Cue index that last switched the page and lit the backlight, so each cue does this only
	 * once.
	 */
	private int lastCourseIndex;
	/**
	 * Watch-face index to return to after cues, pauses and off-course; 0 to 2 are user pages saved
	 * to preferences, and 5 and above follow the current cue page.
	 */
	private int defaultPage;
	/**
	 * Page for the current cue action, null until the first cue arrives.
	 */
	private Integer cuePage;
	/**
	 * Set once a cue has been seen; it adds a fourth step to the SOUTH_WEST page cycle and is
	 * cleared by reapplyPage.
	 */
	private boolean cueActive;
	private SensorConnection sensor;
	private boolean backlightOn;
	/**
	 * True when the connected product is MAGELLAN_ECHO; it selects the echo display configuration
	 * and drops metric slots 8 and above.
	 */
	private boolean echoDevice;
	private Rflkt rflkt;

	public interface DisplayHost {
		void showSensorName(String name);
		boolean isPaused();
	}

	private boolean invertedDisplay;
	/**
	 * Set by onLoadComplete and cleared by hardReconnect; nav and stats pushes and most page
	 * changes wait for it.
	 */
	private boolean pageLoaded;

	private ConfirmConnection confirmation;
	private ElevationCapability elevationCapability;
	private EnvironmentCapability environmentCapability;
	public ElevationCapability.ElevationData elevationSource;
	public EnvironmentCapability.EnvironmentData environmentSource;

	public DisplayPublisher(final Context context, DisplayHost listener) {
		this.context = context;
		this.listener = listener;
		// Handler() binds to the calling thread's Looper, so the publisher must be constructed on
		// a thread that has one.
		this.handler = new DeferredHandler(this);

		final SharedPreferences prefs = context.getSharedPreferences("com.evdetor.mobile", Context.MODE_PRIVATE);
		statsPublisher = new StatsPublisher(this);
		statsPublisher.init(context);

		lastCourseIndex = -1;
		lastCueIndex = -1;

		// Connector setup and the first connect run via RWApp.post, not inline in the
		// constructor.
		RWApp.getApp().post(new Runnable() {
			@Override
			public void run() {
				connector = RWApp.getApp().getOrCreateConnector(DisplayPublisher.this);
				connectionMode = DisplayPublisher.ConnectionMode.NONE;
				connect(prefs);
			}
		});
	}

	private void connect(SharedPreferences prefs) {
		String connectString = prefs.getString("com.evdetor.mobile.settings.RFLKT", "");

		// try the saved RFLKT directly first; discovery is only the fallback after the timeout
		Logger2.d("connecting to: %s", connectString);
		new NameValueJob("Connecting to: RFLKT", 0).setTag("com.evdetor.mobile.lib.metrics.NAV_AND_STATS").enqueue();

		final ConnectionParams params = ConnectionParams.deserialize(connectString);

		connectionMode = DisplayPublisher.ConnectionMode.CONNECTING;
		// Only the request is posted; the timeout below is armed at once, so the 45 s clock starts
		// before the request runs.
		RWApp.getApp().post(new Runnable() {
			@Override
			public void run() {
				connector.requestSensorConnection(params, DisplayPublisher.this);
			}
		});

		scheduleConnectTimeout();

		lastUnits = new String[10];
		lastLabels = new String[10];
		lastNotes = new String[6];
	}

	/**
	 * Arms discovery 45 s from now unless already connected; the runnable checks again when it
	 * fires, because the connection may finish in the meantime. The message carries a callback, so
	 * Handler runs the runnable and never passes it to handleMessage; what = 1337 only lets
	 * shutdown cancel it. Together with stopDiscovery this loops: 45 s waiting, 5 s discovery,
	 * repeat until connected.
	 */
	private void scheduleConnectTimeout() {
		if(connectionMode != ConnectionMode.CONNECTED) {
			Message m = Message.obtain(handler, new Runnable() {
				@Override public void run() {
					if (connectionMode != ConnectionMode.CONNECTED)
						startDiscovery();
				}
			});
			m.what = 1337;
			handler.sendMessageDelayed(m, 45 * 1000);
		}
	}

	/**
	 * Ends a discovery window after 5 s, using the same 1337 tag so shutdown can cancel it.
	 */
	private void scheduleStopDiscovery() {
		Message m = Message.obtain(handler, new Runnable() {
			@Override public void run() {
				stopDiscovery();
			}
		});
		m.what = 1337;
		handler.sendMessageDelayed(m, 5 * 1000);
	}

	private DisplayConfiguration buildDisplayConfig() {
		int res = echoDevice ? R.raw.display_cfg_rwgps_main_echo :
								     R.raw.display_cfg_rwgps_main;

		return DisplayConfiguration.fromResource(context.getResources(), res);
	}

	/**
	 * Runs from both the Rflkt capability detection and the onSetupRequired() callback. It only acts once the
	 * confirmation is ACCEPTED and the capability exists, so either arrival order ends up
	 * configuring the device.
	 */
	private void configureRflkt() {
		if(confirmation != null && confirmation.getState() == ConfirmConnection.State.ACCEPTED) {
			if(rflkt != null) {
				rflkt.addListener(this);
				rflkt.setVibrateEnabled(true);
				rflkt.loadConfig(buildDisplayConfig());
			}
		}
	}

	/**
	 * Drops the sensor and capability and clears pageLoaded so updates stop. After 5000 ms the
	 * Reconnect message runs connect again with the saved preferences. The disconnect is posted,
	 * but the field is nulled at once so later calls don't reuse it.
	 */
	private void hardReconnect() {
		Logger2.d("Hard Reconnect");

		pageLoaded = false;
		connectionMode = ConnectionMode.NONE;
		if(sensor != null) {
			RWApp.getApp().post(new SensorDisconnectTask(sensor, this));
			sensor = null;
		}

		if(rflkt != null)
			rflkt.removeListener(this);

		rflkt = null;

		handler.sendEmptyMessageDelayed(DeferredActions.Reconnect.ordinal(), 5000);
	}

	/**
	 * Runs from the connect timeout while still unconnected; the stop timer is armed inside the
	 * posted runnable, so the 5 s window counts from when discovery actually starts.
	 */
	private void startDiscovery() {
		connectionMode = ConnectionMode.SEARCHING;
		Logger2.d("starting discovery");

		RWApp.getApp().post(new Runnable() {
			@Override
			public void run() {
				connector.startDiscovery(DisplayPublisher.this);
				scheduleStopDiscovery();
			}
		});
	}

	/**
	 * Greedy word wrap for cue notes. Words split on single spaces are joined while the joined
	 * length stays under 15, so a line holds at most 14 characters unless one word alone is
	 * longer. Example: "Turn left onto Main Street" gives "Turn left onto" (14) and then "Main
	 * Street", because adding "Main" would make 19. Null input gives an empty list.
	 */
	private ArrayList<String> wrapNoteLines(String input) {
		ArrayList<String> output = new ArrayList<>();
		int maxLineLen = 15;
		if(input == null)
			return output;

		String[] words = input.split(" ");
		String buffer = null;
		for(String word : words) {
			// The first word only starts the buffer.
			if(buffer == null) {

			}
			else if(buffer.length() + 1 + word.length() < maxLineLen) {
				word = buffer + " " + word;
			}
			else {
				output.add(buffer);
			}
			buffer = word;
		}
		if(buffer != null) {
			output.add(buffer);
		}

		return output;
	}

	/**
	 * After the posted stop, the 45 s connect timeout is rearmed if still unconnected, which
	 * continues the retry loop.
	 */
	private void stopDiscovery() {
		Logger2.d("stopping discovery");

		RWApp.getApp().post(new Runnable() {
			@Override
			public void run() {
				connector.stopDiscovery();
			}
		});
		if(connectionMode != ConnectionMode.CONNECTED) {
			scheduleConnectTimeout();
		}
	}

	/**
	 * Restores the saved page, default 0, once the configuration has loaded; setting pageLoaded
	 * here unblocks nav and stats pushes.
	 */
	@Override
	public void onLoadComplete() {
		Logger2.d("Page Load Complete");
		pageLoaded = true;
		defaultPage = AppUtils.readIntPref(RWApp.getApp(), "com.evdetor.mobile.settings.RFLKT_PAGE", 0);
		rflkt.setWatchFace(defaultPage);
	}

	/**
	 * Stores each capability as the device reports it. An already ACCEPTED confirmation needs no
	 * request. Otherwise a UUID kept in preferences, created on first use, identifies this phone,
	 * so later confirmations present the same id.
	 */
	@Override
	public void onCapabilityDetected(SensorConnection sensorConnection, Capability.CapabilityType capabilityType) {
		if(capabilityType == Capability.CapabilityType.ConfirmConnection) {
			confirmation = (ConfirmConnection) sensorConnection.getCapability(Capability.CapabilityType.ConfirmConnection);
			confirmation.addListener(this);

			if (confirmation.getState() == ConfirmConnection.State.ACCEPTED)
				return;

			String uuid = AppUtils.readStringPref(context, "com.evdetor.mobile.settings.RFLKT_UUID", "");
			if(uuid.isEmpty()) {
				uuid = UUID.randomUUID().toString();
				AppUtils.writeStringPref(context, "com.evdetor.mobile.settings.RFLKT_UUID", uuid);
			}
			UUID u = UUID.fromString(uuid);

			confirmation.requestConfirmation(ConfirmConnection.Role.MASTER, AppUtils.getBluetoothName(), u, "RWGPS");
		}
		else if(capabilityType == Capability.CapabilityType.Rflkt) {
			// configureRflkt does nothing until the confirmation is accepted; onSetupRequired
			// calls it again.
			rflkt = (Rflkt) sensorConnection.getCapability(Capability.CapabilityType.Rflkt);
			configureRflkt();
		}
		else if(capabilityType == Capability.CapabilityType.Environment) {
			environmentCapability = (EnvironmentCapability) sensorConnection.getCapability(Capability.CapabilityType.Environment);
			environmentCapability.addListener(this);
		}
		else if(capabilityType == Capability.CapabilityType.Elevation) {
			elevationCapability = (ElevationCapability) sensorConnection.getCapability(Capability.CapabilityType.Elevation);
			elevationCapability.addListener(this);
		}
	}

	@Override
	public void onFirmwareUpdateRequired(SensorConnection sensorConnection, String deviceVersion, String newVersion) { }

	@Override
	public void onDeviceConnected(SensorConnection sensorConnection) {
		if(listener != null)
			listener.showSensorName(sensorConnection.getName());
	}

	@Override
	public void onConnectionFound(ConnectionParams connectionParams) { }

	@Override
	public void onRssiChanged(ConnectionParams connectionParams, int rssi) { }

	/**
	 * Clears cueActive even when nothing can be shown, so the page cycle drops back to three
	 * steps.
	 */
	public void reapplyPage() {
		cueActive = false;
		if(rflkt == null || !pageLoaded)
			return;

		rflkt.setWatchFace(defaultPage);
	}

	/**
	 * A page switch reported before onLoadComplete leads to a hard reconnect.
	 */
	@Override
	public void onPageIndexReceived(int page) {
		Logger2.d("Switched page to %d", page);
		if(!pageLoaded)
			hardReconnect();
	}

	/**
	 * Only CONNECTED is acted on; other states are just logged.
	 */
	@Override
	public void onStateChanged(SensorConnection sensorConnection, HardwareConnectorEnums.SensorConnectionState sensorConnectionState) {
		Logger2.d("onSensorConnectionStateChanged %s", sensorConnectionState.toString());

		if(sensorConnectionState == HardwareConnectorEnums.SensorConnectionState.CONNECTED) {
			sensor = sensorConnection;
			connectionMode = ConnectionMode.CONNECTED;
			echoDevice = sensor.getProductType() == ProductType.MAGELLAN_ECHO;
			new NameValueJob("RFLKT connected", 0).setTag("com.evdetor.mobile.lib.metrics.NAV_AND_STATS").enqueue();
		}
	}

	@Override
	public void onDeviceDisconnected(SensorConnection sensorConnection) { }

	/**
	 * Only BTLE_CONNECTION_LOST and BTLE_INTERUPTED trigger hardReconnect; other errors are only
	 * logged.
	 */
	@Override
	public void onError(SensorConnection sensorConnection, HardwareConnectorEnums.SensorConnectionError sensorConnectionError) {
		Logger2.d("onSensorConnectionError %s", sensorConnectionError.toString());

		if(sensorConnectionError == HardwareConnectorEnums.SensorConnectionError.BTLE_CONNECTION_LOST ||
				sensorConnectionError == HardwareConnectorEnums.SensorConnectionError.BTLE_INTERUPTED) {
			hardReconnect();
		}
	}

	public boolean shouldRetry() {
		return false;
	}

	@Override
	public void onButtonPressed(DisplayButtonPosition displayButtonPosition, Rflkt.ButtonPressType buttonPressType) {
		if(buttonPressType == Rflkt.ButtonPressType.SINGLE) {
			if(displayButtonPosition == DisplayButtonPosition.NORTH_EAST) {
				invertedDisplay = !invertedDisplay;
				rflkt.setDisplayEnabled(invertedDisplay);
			}
			else if(displayButtonPosition == DisplayButtonPosition.NORTH_WEST) {
				// Sends 0 when the backlight was on and 100 when it was off, then cancels any
				// pending BacklightOff so a cue's 20 s timer doesn't switch it off again.
				rflkt.selectConfig(backlightOn ? 0 : 100);
				backlightOn = !backlightOn;
				handler.removeMessages(DeferredActions.BacklightOff.ordinal());
			}
			else if(displayButtonPosition == DisplayButtonPosition.SOUTH_WEST) {
				if(paused)
					return;

				// The value from getConfigCount is treated as the current page index and compared
				// with RFLKTPages ordinals.
				int currentSlot = rflkt.getConfigCount();
				if(currentSlot == RFLKTPages.OffCourse.ordinal()) {
					new RWNavEngineEvent(RWNavEngineEvent.NavEngineEvent.DismissOffCourse).setTag("com.evdetor.mobile.lib.metrics.NAV_AND_STATS").enqueue();
				}

				// with an active cue a fourth slot cycles to the current cue page
				int limit = cueActive ? 4 : 3;
				// A cue page (5 and up) or OffCourse (4) is clamped to limit - 1, so the next step
				// wraps to 0. Example with a cue: page 2 steps to 3, which becomes cuePage, say 5;
				// from 5 the clamp gives 3 and the next slot is (3+1) % 4 = 0. Without a cue, page
				// 2 steps to (2+1) % 3 = 0.
				if(currentSlot >= limit)
					currentSlot = limit - 1;

				int slot = (currentSlot + 1) % limit;
				// Slot 3 means the cue page; with no cue page yet it falls back to 0.
				if(slot == 3 && cuePage != null)
					slot = cuePage;
				else if(slot == 3)
					slot = 0;

				defaultPage = slot;
				// Only user pages 0 to 2 are persisted, so onLoadComplete never restores a cue
				// page.
				if(defaultPage < 3) {
					AppUtils.writeIntPref(RWApp.getApp(), "com.evdetor.mobile.settings.RFLKT_PAGE", defaultPage);
				}

				rflkt.setWatchFace(defaultPage);
			}
			else if(displayButtonPosition == DisplayButtonPosition.SOUTH_EAST) {
				// Re-reads the host's paused state and applies it to the display.
				if(listener != null)
					onPausedChanged(listener.isPaused());
			}
		}
	}

	@Override
	public void onNavUpdate(NavJob job) {
		NavData data = job.getNavData();
		if(!pageLoaded || !sensor.isConnected() || data == null)
			return;

		// Drops updates within 1800 ms of the last accepted one.
		if(System.currentTimeMillis() - lastNavTime < 1800)
			return;
		lastNavTime = System.currentTimeMillis();

		Cue cue = data.getCue();
		boolean cueFiring = false;
		Integer whichPage = null;
		if(cue != null) {
			if(!cueActive) {
				cueActive = true;
			}

			// The distance is split into a number string and a unit string for the two nav fields.
			String[] split = RWConvertBase.getLocalizedDistanceRolloverSplit(data.getHeading(), RWConvertBase.RoundType.NoDecimals, RWConvertBase.RoundType.One);
			rflkt.setLogin("rw_nav.distance", split[0]);
			rflkt.setLogin("rw_nav.units", split[1]);

			// Note lines are rewritten only when the cue index changes. Each of the six slots gets
			// a wrapped line or an empty string, cut to 14 characters, and is sent only if it
			// differs from the cached text. The cache is updated only after a successful write, so
			// a write that threw is tried again.
			if(data.getCueIndex() != lastCueIndex) {
				lastCueIndex = data.getCueIndex();
				ArrayList<String> noteParts = wrapNoteLines(cue.getNote());
				for(int i=0; i<6; i++) {
					String slot = "rw_nav.note" + i;
					String text = "";
					if(i < noteParts.size())
						text = noteParts.get(i);
					if(text.length() > 14)
						text = text.substring( 0, 14 );

					if(!text.equals(lastNotes[i])) {
						try {
							rflkt.setLogin(slot, text);
							lastNotes[i] = text;
						}
						catch(Exception e) {
							Exception ce = new RflktException(String.format("RFLKT didn't like value %s", split[0]));
							com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ce);
						}
					}
				}
				// Cue pages come after the five RFLKTPages entries, so action ordinal 0 maps to
				// page 5. If the user was already on a cue page, the default follows the new cue.
				cuePage = cue.getAction().ordinal() + 5;
				if(defaultPage >= 5)
					defaultPage = cuePage;
			}

			cueFiring = data.getCueState() == NavData.CueState.At;
		}
		// On the first firing update for a cue index the page switches to cuePage. If the
		// backlight is off, it goes to 100, and a BacklightOff message is due 20000 ms later;
		// removing earlier ones first keeps a single timer. Later firing updates for the same cue
		// leave whichPage null and change nothing.
		if(cueFiring) {
			if(data.getCueIndex() != lastCourseIndex) {
				lastCourseIndex = data.getCueIndex();
				whichPage = cuePage;
				Logger2.d("Setting page to %d", whichPage);
				if(!backlightOn) {
					handler.removeMessages(DeferredActions.BacklightOff.ordinal());
					backlightOn = true;
					rflkt.selectConfig(100);
					handler.sendEmptyMessageDelayed(DeferredActions.BacklightOff.ordinal(), 20000);
				}
			}
		}
		else {
			whichPage = defaultPage;
		}

		// Off course, the page becomes OffCourse unless at the finish, and the heading and course
		// fields are filled.
		if(data.getOffCourse()) {
			if (!data.getAtFinish())
				whichPage = RFLKTPages.OffCourse.ordinal();

			String heading = RWConvert.convertCardinal(data.getCueDistance());
			rflkt.setLogin("rw_offc.heading", heading);

			String[] split = RWConvertBase.getLocalizedDistanceRolloverSplit(data.getDistanceFromStart(), RWConvertBase.RoundType.NoDecimals, RWConvertBase.RoundType.One);
			String course = String.format("%s%s %s", split[0], split[1], RWConvert.convertCardinal(data.getDistanceToNext()));
			rflkt.setLogin("rw_offc.course", course);
			Logger2.d("DisplayPublisher off course info: %s", course);
		}
		else {
			Logger2.d("Going back On-Course");
			// Leaves the OffCourse page once back on course.
			if(rflkt.getConfigCount() == RFLKTPages.OffCourse.ordinal())
				whichPage = defaultPage;
		}

		// A page is sent only when it differs from the current one and the ride isn't paused, so
		// the paused page stays up.
		if(whichPage != null && whichPage != rflkt.getConfigCount() && !paused)
			rflkt.setWatchFace(whichPage);
	}

	/**
	 * Same 1800 ms throttle as nav, with its own timestamp; the stats work itself is done by
	 * StatsPublisher.publish.
	 */
	@Override
	public void onStatsUpdate(RideStatsCalculator source) {
		if(!pageLoaded || !sensor.isConnected())
			return;

		if(System.currentTimeMillis() - lastStatsTime < 1800)
			return;
		lastStatsTime = System.currentTimeMillis();

		statsPublisher.publish(source);
	}

	/**
	 * Adds "altitude" and "temp" only for readings that pass the freshness checks, so stale device
	 * readings are left out.
	 */
	@Override
	public void populate(ContentValues contentValues) {
		if(hasFreshElevation())
			contentValues.put("altitude", getAltitude());
		if(hasFreshEnvironment())
			contentValues.put("temp", getTemperature());
	}

	/**
	 * True while either reading is fresh.
	 */
	@Override
	public boolean isEnabled() {
		return hasFreshElevation() || hasFreshEnvironment();
	}

	@Override
	public boolean suppliesAltitude() {
		return hasFreshElevation();
	}

	@Override
	public void onColorInvertedReceived(boolean b) { }

	@Override
	public void onConfirmationResult(ConfirmConnection.State state, ConfirmConnection.Error error) { }

	@Override
	public void onSleepOnDisconnectReceived(boolean b) { }

	/**
	 * Stops listening for confirmation events and tries the configuration step again.
	 */
	@Override
	public void onSetupRequired() {
		confirmation.removeListener(this);

		configureRflkt();
	}

	@Override
	public void onElevationData(ElevationCapability.ElevationData elevationData) {
		this.elevationSource = elevationData;
	}

	@Override
	public void onEnvironmentData(EnvironmentCapability.EnvironmentData environmentData) {
		this.environmentSource = environmentData;
	}

	/**
	 * This dereferences without checks, so call it only after hasFreshElevation() returns true, as
	 * populate does.
	 */
	public double getAltitude() {
		return elevationSource.getElevation().getValue();
	}

	/**
	 * Same precondition as getAltitude, checked with hasFreshEnvironment.
	 */
	public double getTemperature() {
		return environmentSource.getTemperature().getValue();
	}

	/**
	 * Elevation counts as fresh only when its reading is under 5000 ms old. Environment allows 60000.
	 */
	public boolean hasFreshElevation() {
		return elevationSource != null && elevationSource.getElevation() != null && elevationSource.getTime().elapsedMillis() < 5000;
	}

	public boolean hasFreshEnvironment() {
		return environmentSource != null && environmentSource.getTemperature() != null && environmentSource.getTime().elapsedMillis() < 60000;
	}

	@Override
	public void onLoadProgressChanged(int i) {
		Logger2.d("Page load progress: %d", i);
	}

	@Override
	public void onBacklightPercentReceived(int count) {}

	@Override
	public void onLoadFailed(Rflkt.LoadConfigResult result) {
		Logger2.d("Page Load Failed: %s", result.toString());
	}

	@Override
	public void onConfigVersionsReceived(int[] ints) { }

	@Override
	public void onHardwareStateChanged(HardwareConnectorTypes.NetworkType networkType, HardwareConnectorEnums.HardwareConnectorState hardwareConnectorState) { }

	@Override
	public void onConnectionLost(ConnectionParams connectionParams) { }

	@Override
	public void onAutoPageScrollReceived() { }

	@Override
	public void onScanRestart() { }

    /**
     * Records the paused flag even before the page has loaded, but only once the capability
     * exists; then shows RidePaused (3) or the default page.
     */
    @Override
    public void onPausedChanged(boolean paused) {
        if(rflkt == null)
            return;
        this.paused = paused;
        if (!pageLoaded)
            return;
        if (paused)
            rflkt.setWatchFace(RFLKTPages.RidePaused.ordinal());
        else
            rflkt.setWatchFace(defaultPage);
    }

	/**
	 * which indexes the 10-entry caches, so it must be 0 to 9; on echo devices slots 8 and above
	 * are skipped. The value is sent every time. Units and label are sent only when they change,
	 * and are cached only when setLogin returns true, so a refused write is tried again on the
	 * next update. Write exceptions go to Crashlytics instead of propagating.
	 */
	@Override
	public void onMetricUpdated(FormattedData item, int which) {
        if (which >= 8 && echoDevice) return;

		String label = item.getFormatter().getShortLabel();
		String value = item.getText();
		String units = item.getSuffix();
		try {
			rflkt.setLogin(String.format("rw_%d.value", which), value);
		}
		catch(Exception e) {
			Exception ce = new RflktException(String.format("RFLKT didn't like value %s", value));
			com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ce);
		}

		if(units != null && !units.equals(lastUnits[which])) {
			try {
				if(rflkt.setLogin(String.format("rw_%d.units", which), units))
					lastUnits[which] = units;
			}
			catch(Exception e) {
				Exception ce = new RflktException(String.format("RFLKT didn't like value %s", units));
				com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ce);
			}
		}

		if(label != null && !label.equals(lastLabels[which])) {
			try {
				if(rflkt.setLogin(String.format("rw_%d.label", which), label))
					lastLabels[which] = label;
			}
			catch(Exception e) {
				Exception ce = new RflktException(String.format("RFLKT didn't like value %s", label));
				com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ce);
			}
		}
	}

	/**
	 * Cancels the 1337 connect and discovery timers and any pending reconnect. A pending
	 * BacklightOff still fires, but it does nothing because rflkt is null by then.
	 */
	@Override
	public void shutdown() {
		Logger2.d("disconnecting");

		handler.removeMessages(1337);
		handler.removeMessages(DeferredActions.Reconnect.ordinal());

		if(rflkt != null) {
			rflkt.removeListener( this );
			rflkt = null;
		}

		if(sensor != null) {
			RWApp.getApp().post(new SensorDisconnectTask(sensor, this));
			sensor = null;
		}

		RWApp.getApp().setListener(null);
	}

	@Override
	public void onDisplayOptionsReceived(DCPR_DateDisplayOptionsPacket.DisplayDateFormat displayDateFormat, DCPR_DateDisplayOptionsPacket.DisplayTimeFormat displayTimeFormat, DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek displayDayOfWeek, DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle displayWatchFaceStyle) { }

	/**
	 * Wraps a rejected display value so it can be reported to Crashlytics.
	 */
	private static class RflktException extends Exception {
		public RflktException(String msg) {
			super(msg);
		}
	}

	/**
	 * Ordinals are watch-face indices: 0 to 2 are user pages, 3 the paused page and 4 the
	 * off-course page; cue pages start at 5.
	 */
	private enum RFLKTPages {
		TopThree,
		AllFive,
		MoreFive,
		RidePaused,
		OffCourse
	}

	/**
	 * Removes the listener before disconnecting, so this publisher stops receiving the
	 * connection's events; it is always run through RWApp.post.
	 */
	private static class SensorDisconnectTask implements Runnable {
		private SensorConnection sensor;
		SensorConnection.EventListener listener;

		public SensorDisconnectTask(SensorConnection s, SensorConnection.EventListener listener) {
			this.sensor = s;
			this.listener = listener;
		}

		@Override
		public void run() {
			sensor.removeListener(listener);
			sensor.disconnect();
		}
	}

	/**
	 * Ordinals are used as Message.what values.
	 */
	private enum DeferredActions {
		BacklightOff,
		Reconnect
	}

	/**
	 * Handles only messages without a callback and maps what to DeferredActions by ordinal; the
	 * 1337 messages carry runnables, so they never reach handleMessage.
	 */
	private static class DeferredHandler extends Handler {
		private DisplayPublisher owner;

		public DeferredHandler(DisplayPublisher owner) {
			this.owner = owner;
		}

		@Override
		public void handleMessage(Message msg) {
			DeferredActions action = DeferredActions.values()[msg.what];
			switch(action) {
				case BacklightOff:
					if(owner.rflkt != null) {
						owner.rflkt.selectConfig(0);
						owner.backlightOn = false;
					}
					break;

				// Reads the same preferences file the constructor uses and runs connect again.
				case Reconnect:
					SharedPreferences prefs = owner.context.getSharedPreferences("com.evdetor.mobile", Context.MODE_PRIVATE);
					owner.connect(prefs);
					break;

			}
		}
	}
}

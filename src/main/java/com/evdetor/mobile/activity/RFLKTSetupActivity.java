/*
 * Pairs a display sensor with the app and then drives it. Discovery runs through the app's shared
 * connector. The first DISPLAY connection found stops BTLE discovery and is connected.
 * Capabilities then arrive one by one in onCapabilityDetected. ConfirmConnection triggers a
 * confirmation request, Rflkt persists the connection params and loads a display config, and
 * DeviceInfo gathers three identity values. After onLoadComplete, a handler loop pushes the time
 * every second. updateViews and onClick read the same inputs (the stored pref, the live connection
 * and the confirmation state), so the button label always matches the action a click takes.
 */
package com.evdetor.mobile.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.resources2.AppUtils;

import calibration.speed.HardwareConnector;
import calibration.speed.HardwareListener;

import com.evdetor.mobile.RWApp;
import com.evdetor.mobile.dialog_fragment.BluetoothStatusDialogFragment;
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment;
import com.evdetor.mobile.dialog_fragment.SimpleAlertDialogFragment;
import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.ConfirmConnection;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket;
import com.ralrevio.connector.util.WahooUtilityLauncher;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import discovery.ConnectionListener;

import logging.Logger2;

import nl.snp.mobile.R;

import sensor.SensorConnection;

/**
 * Pairing screen for an RFLKT display. It finds a DISPLAY sensor over BTLE and connects to it,
 * then stores its connection params in the "com.evdetor.mobile.settings.RFLKT" preference. A
 * non-empty value there means paired.
 */
@TargetApi(18)
public class RFLKTSetupActivity extends RWAppCompatActivity implements HardwareListener,
        SensorConnection.EventListener, ConfirmConnection.ConfirmationListener,
        ConnectionListener, View.OnClickListener, Rflkt.RflktListener, DeviceInfo.DeviceInfoListener {

    private ProgressBar progressBar;
    private Button actionButton;
    private TextView statusText;
    private TextView descriptionText;

    /**
     * Taken from the app's getOrCreateConnector. It starts and stops discovery and opens sensor
     * connections.
     */
    private HardwareConnector pairingController;
    /**
     * Non-null only while a connection requested by this screen is live. Unpairing sets it back to
     * null.
     */
    private SensorConnection sensorConnection;

    private Rflkt rflkt;
    private ConfirmConnection confirmConnection;
    private DeviceInfo deviceInfo;
    /**
     * Created on the first onDeviceInfo call. It holds at most one value for each of the three
     * kept types.
     */
    private HashMap<DeviceInfo.Type, String> deviceInfoValues;

    /**
     * Any message sends the time. sendTimeToDisplay reposts message 0 after 1000 ms, which forms a
     * once-a-second loop. The loop stops when message 0 is removed or when rflkt becomes null.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sendTimeToDisplay();
        }
    };

    /**
     * Uses a 12-hour clock with no AM/PM marker, so 14:05:09 shows as "02:05:09".
     */
    private SimpleDateFormat timeFormat;
    /**
     * Kept so that the firmware dialog's positive click knows which connection to hand to the
     * utility launcher.
     */
    private SensorConnection pendingFirmwareConnection;

    /**
     * Chooses the raw config by product type: MAGELLAN_ECHO gets its own file and every other
     * product gets the shared one. Requires sensorConnection to be non-null.
     */
    private DisplayConfiguration createDisplayConfig(){
        final int resId;
        if (sensorConnection.getProductType() == ProductType.MAGELLAN_ECHO){
            resId = R.raw.display_cfg_rwgps_working_echo;
        } else {
            resId = R.raw.display_cfg_rwgps_working;
        }
        return DisplayConfiguration.fromResource(getResources(), resId);
    }

    /**
     * Sends only once the connection is ACCEPTED. This runs when the Rflkt capability arrives and
     * again in onSetupRequired(), so whichever of the two comes last does the send.
     */
    private void sendDisplayConfig(){
        if (confirmConnection != null &&
                confirmConnection.getState() == ConfirmConnection.State.ACCEPTED){
            rflkt.setVibrateEnabled(true);
            DisplayConfiguration config = createDisplayConfig();
            rflkt.loadConfig(config);
        }
    }

    /**
     * Has to run after every setContentView, because the old view references and the click
     * listener belong to the replaced layout.
     */
    private void bindViews(){
        progressBar = (ProgressBar) findViewById(R.id.progress);
        statusText = (TextView) findViewById(R.id.status_text);
        actionButton = (Button) findViewById(R.id.the_button);
        descriptionText = (TextView) findViewById(R.id.description);
        actionButton.setOnClickListener(this);
    }

    /**
     * A stored pref with no live connection outranks the connection state. For example, after
     * pairing in an earlier session, sensorConnection is null and the pref is non-empty, so the
     * screen shows Unpair.
     */
    private void updateViews(){
        final HardwareConnectorEnums.SensorConnectionState state;
        // Having no connection object is shown the same way as a disconnected one.
        if (sensorConnection == null){
            state = HardwareConnectorEnums.SensorConnectionState.DISCONNECTED;
        } else {
            state = sensorConnection.getState();
        }


        String addr = AppUtils.readStringPref(this,
                "com.evdetor.mobile.settings.RFLKT", "");
        if (!addr.equals("") && sensorConnection == null){
            actionButton.setText(R.string.unpair);
            statusText.setText(R.string.currently_paired);
            descriptionText.setText(R.string.paired_long);
            progressBar.setVisibility(View.GONE);
        } else {
            switch (state) {
                case CONNECTED:
                    // CONNECTED on its own is not paired. Until the confirmation reaches ACCEPTED,
                    // the screen shows Cancel with a spinner.
                    if (confirmConnection != null && confirmConnection.getState() == ConfirmConnection.State.ACCEPTED) {
                        actionButton.setText(R.string.unpair);
                        statusText.setText(R.string.currently_paired);
                        progressBar.setVisibility(View.GONE);
                        descriptionText.setText(R.string.paired_long);
                    } else {
                        actionButton.setText(R.string.cancel);
                        statusText.setText(R.string.awaiting_confirmation);
                        progressBar.setVisibility(View.VISIBLE);
                        descriptionText.setText(R.string.unpaired_long);
                    }
                    break;
                case CONNECTING:
                    actionButton.setText(R.string.cancel);
                    statusText.setText(R.string.connecting);
                    progressBar.setVisibility(View.VISIBLE);
                    descriptionText.setText(R.string.unpaired_long);
                    break;
                case DISCONNECTED:
                    descriptionText.setText(R.string.unpaired_long);
                    progressBar.setVisibility(View.GONE);
                    // When isDiscovering() is true the screen shows "searching" with Cancel.
                    // onClick uses the same check to stop or start discovery, so the two must
                    // agree.
                    if (pairingController.isDiscovering()) {
                        actionButton.setText(R.string.cancel);
                        statusText.setText(R.string.searching);
                        progressBar.setVisibility(View.VISIBLE);
                    } else {
                        statusText.setText(R.string.none_paired);
                        actionButton.setText(R.string.search);
                    }
                    break;
            }
        }
    }



    private void sendTimeToDisplay(){
        if (rflkt != null) {
            String timeText = timeFormat.format(new Date());
            rflkt.setLogin("rw_time.value", timeText);
            // Each call queues the next one, so the loop keeps going as long as rflkt stays
            // non-null.
            handler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    // ----- SensorConnection.EventListener -------------------------------
    @Override
    public void onCapabilityDetected(SensorConnection sc, Capability.CapabilityType ct) {
        // Requests confirmation only if the link is not already accepted. The request uses the
        // MASTER role, the app's Bluetooth name as key, the fixed name "ROUTEAPP", and a UUID that
        // persists across sessions.
        if (ct == Capability.CapabilityType.ConfirmConnection) {
            confirmConnection = (ConfirmConnection) sc.getCapability(Capability.CapabilityType.ConfirmConnection);
            confirmConnection.addListener(this);
            if (confirmConnection.getState() != ConfirmConnection.State.ACCEPTED) {
                statusText.setText("Awaiting Confirmation");

                final String uid;
                String prefUid = AppUtils.readStringPref(this,
                        "com.evdetor.mobile.settings.RFLKT_UUID", "");
                // The UUID is generated once and stored, so every later confirmation request sends
                // the same identity.
                if (prefUid.isEmpty()) {
                    prefUid = UUID.randomUUID().toString();
                    AppUtils.writeStringPref(this, "com.evdetor.mobile.settings.RFLKT_UUID", prefUid);
                }
                uid = prefUid;
                final String name = "ROUTEAPP";
                final String key = AppUtils.getBluetoothName();
                UUID uuid = UUID.fromString(uid);
                confirmConnection.requestConfirmation(ConfirmConnection.Role.MASTER, key, uuid, name);
            }
        } else if (ct == Capability.CapabilityType.Rflkt) {
            // The params JSON is written to the pref when the Rflkt capability appears, whatever
            // the confirmation state is at that moment.
            String json = sc.getParams().toJson();
            Logger2.d("paired with: %s", json);
            AppUtils.writeStringPref(this, "com.evdetor.mobile.settings.RFLKT", json);
            rflkt = (Rflkt) sc.getCapability(Capability.CapabilityType.Rflkt);
            rflkt.addListener(this);
            sendDisplayConfig();
        } else if (ct == Capability.CapabilityType.DeviceInfo){
            deviceInfo = (DeviceInfo) sc.getCapability(Capability.CapabilityType.DeviceInfo);
            deviceInfo.addListener(this);
        }
        // Runs after every capability, including types not handled above.
        updateViews();
    }

    @Override public void onDeviceConnected(SensorConnection sc) {}
    @Override public void onDeviceDisconnected(SensorConnection sc) {}
    @Override public void onError(SensorConnection sc, HardwareConnectorEnums.SensorConnectionError sensorConnectionError) {}

    // ----- DeviceInfo.DeviceInfoListener ----------------------------------------------------
    @Override
    public void onDeviceInfo(DeviceInfo.Type type, String value) {
        // Keeps only manufacturer name, device name and serial number. A repeated type overwrites
        // its value, so the size counts distinct types. Once all three are present, the listener
        // is removed.
        if (deviceInfoValues == null) {
            deviceInfoValues = new HashMap<DeviceInfo.Type, String>(3);
        }
        if (type == DeviceInfo.Type.MANUFACTURER_NAME || type == DeviceInfo.Type.DEVICE_NAME
                || type == DeviceInfo.Type.SERIAL_NUMBER) {
            deviceInfoValues.put(type, value);
        }
        if (deviceInfoValues.size() == 3) {
            deviceInfo.removeListener(this);
        }
    }

    // ----- ConnectionListener -------------------------------------------------------------
    @Override
    public void onConnectionFound(ConnectionParams connectionParams) {
        // Other sensor types are ignored. The first display found ends BTLE discovery before it is
        // connected.
        if (connectionParams.getSensorType() == HardwareConnectorTypes.SensorType.DISPLAY) {
            pairingController.stopDiscoveryByType(HardwareConnectorTypes.NetworkType.BTLE);
            sensorConnection = pairingController.requestSensorConnection(connectionParams, this);
            updateViews();
        }
    }

    @Override
    public void onConnectionLost(ConnectionParams connectionParams) {
    }

    @Override
    public void onFirmwareUpdateRequired(SensorConnection sensorConnection, String deviceVersion, String newVersion) {
        Logger2.d("onFirmwareUpdateRequired: %s, %s", deviceVersion, newVersion);
        // The dialog tag "firmwareUpgrade" is how onPositiveClick recognises this dialog's answer.
        pendingFirmwareConnection = sensorConnection;
        SimpleAlertDialogFragment dialog = SimpleAlertDialogFragment.newFromStrings(
                "Firmware Update Required",
                "A newer version of the RFLKT software is required before you can connect. Installing the upgrade requires the Wahoo Utility app. The Wahoo Utility app will open or you will be transferred to Google Play where you can download the Wahoo Utility app.\n\nWould you like to upgrade now?",
                "Yes", "No");
        dialog.show(getSupportFragmentManager(), "firmwareUpgrade");

    }
    // ----- SensorConnection.EventListener -------------------------------------------------------

    @Override
    public void onStateChanged(SensorConnection sensorConnection, HardwareConnectorEnums.SensorConnectionState state) {
        // Every state change only redraws. The connection itself is not touched here.
        updateViews();
    }

    // ----- View.OnClickListener -------------------------------------------------------

    @Override
    public void onClick(View v) {
        String addr = AppUtils.readStringPref(this, "com.evdetor.mobile.settings.RFLKT",
                "");
        // Counts as unpair when either a paired pref or a live connection exists, which matches
        // the Unpair label in updateViews. With only a pref, clearing it is the whole action.
        if (!addr.equals("") || sensorConnection != null) {
            //we are paired, this is an unpair request
            AppUtils.writeStringPref(this, "com.evdetor.mobile.settings.RFLKT", "");
            if (sensorConnection != null) {
                if (rflkt != null) {
                    // rflkt is set to null before the message is removed, so any tick that is
                    // already running stops reposting.
                    rflkt.removeListener(this);
                    rflkt = null;
                }
                sensorConnection.disconnect();
                sensorConnection = null;
                handler.removeMessages(0);
            }
        } else {
            //we need to do an action, either start or stop discovery
            if (pairingController.isDiscovering()) {
                pairingController.stopDiscovery();
            } else {
                pairingController.startDiscovery(this);
            }
        }
        updateViews();
    }

    // ----- Overridden base methods -------------------------------------------------------

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger2.d("On configuration changed");
        setContentView(R.layout.activity_rflkt_setup);
        bindViews();
        updateViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rflkt_setup);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        bindViews();
        progressBar.setVisibility(View.GONE);
        // Must be set before updateViews, which calls isDiscovering on it when the state is
        // disconnected.
        pairingController = RWApp.getApp().getOrCreateConnector(this);

        actionButton.setText(R.string.search);
        timeFormat = new SimpleDateFormat("hh:mm:ss");
        updateViews();
    }

    @Override
    protected void onDestroy() {
        // Removes this listener before disconnecting, so the Rflkt capability no longer calls into
        // a destroyed activity.
        if (rflkt != null) {
            rflkt.removeListener(this);
        }

        if (sensorConnection != null) {
            sensorConnection.disconnect();
        }

        // Clears the listener that the app holds, so this activity is not called after it is
        // destroyed.
        RWApp.getApp().setListener(null);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Stops the time loop while paused. It restarts only from onLoadComplete.
        handler.removeMessages(0);
        super.onPause();
    }

    @Override
    protected void onResume() {
        DialogFragment dialogFragment = BluetoothStatusDialogFragment.create();
        // The tag lookup stops repeated resumes from stacking a second Bluetooth dialog. A null
        // from create() means no dialog is shown.
        if (dialogFragment != null && getSupportFragmentManager().findFragmentByTag("BluetoothDialog") == null) {
            dialogFragment.show(getSupportFragmentManager(), "BluetoothDialog");
        }
        super.onResume();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onPositiveClick(NotifyingDialogFragment notifyingDialogFragment) {
        super.onPositiveClick(notifyingDialogFragment);
        // The firmware dialog stops the time loop and opens the utility with the stored
        // connection. Any other dialog's positive click turns the Bluetooth adapter on.
        if ("firmwareUpgrade".equals(notifyingDialogFragment.getTag())) {
            handler.removeMessages(0);
            WahooUtilityLauncher.launch(this, pendingFirmwareConnection);
            return;
        }
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    @Override
    public void onLoadComplete() {
        // Starts the once-a-second time loop only after the display config has finished loading.
        sendTimeToDisplay();
    }

    @Override
    public void onConfirmationResult(ConfirmConnection.State state, ConfirmConnection.Error error) {

    }

    @Override
    public void onSetupRequired() {
        // Stops listening for confirmation. The config is sent here only if the Rflkt capability
        // has already arrived; otherwise its own arrival sends it.
        confirmConnection.removeListener(this);
        if (rflkt != null) {
            sendDisplayConfig();
        }
        updateViews();
    }

    // ----- Ignore all non-pertinent events -------------------------------
    @Override
    public void onAutoPageScrollReceived() {}
    @Override
    public void onColorInvertedReceived(boolean enabled) {}
    @Override
    public void onScanRestart() {}
    @Override
    public void onDisplayOptionsReceived(DCPR_DateDisplayOptionsPacket.DisplayDateFormat dateFormat,
                  DCPR_DateDisplayOptionsPacket.DisplayTimeFormat timeFormat,
                  DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek dayOfWeek,
                  DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle style) {}
    @Override
    public void onLoadFailed(Rflkt.LoadConfigResult result) {}
    @Override
    public void onLoadProgressChanged(int value) {}
    @Override
    public void onPageIndexReceived(int value) {}
    @Override
    public void onBacklightPercentReceived(int value) {}
    @Override
    public void onButtonPressed(DisplayButtonPosition button, Rflkt.ButtonPressType pressType) {}
    @Override
    public void onConfigVersionsReceived(int[] versions) {}
    @Override
    public void onSleepOnDisconnectReceived(boolean enabled) {}
    @Override
    public void onHardwareStateChanged(HardwareConnectorTypes.NetworkType networkType, HardwareConnectorEnums.HardwareConnectorState state) {}
    @Override
    public void onRssiChanged(ConnectionParams connectionParams, int rssi) {}
}

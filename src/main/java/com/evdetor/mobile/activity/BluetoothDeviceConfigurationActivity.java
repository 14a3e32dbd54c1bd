/*
 * Shows one saved Bluetooth LE device, connects to it live so its properties and wheel
 * circumference can be checked, and saves the edited settings. onCreate loads the device by the
 * "DeviceId" extra and builds the views. onResume creates the shared static BTLESensorListener,
 * starts an LE scan with a ten-second timeout and registers itself for callbacks. The scan
 * callback starts the listener thread once the device's address appears, and the listener then
 * drives onStateChanged and onDataChanged to update the status text and property list. The static
 * listener outlives recreation of the screen and is torn down only when the activity is finishing;
 * Save writes the enabled flag and circumference back and closes.
 */
package com.evdetor.mobile.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.database.BluetoothDeviceDao;
import app.resources2.AppUtils;

import com.evdetor.mobile.adapter.BlueDevPropertyAdapter;
import com.evdetor.mobile.lib.model.BlueDev;
import com.evdetor.mobile.lib.model.BlueDevProperty;
import com.evdetor.mobile.lib.service.sensors.btle.BTLESensorListener;

import logging.Logger2;

import nl.snp.mobile.R;

@TargetApi(18)
@SuppressLint("MissingPermission")
public class BluetoothDeviceConfigurationActivity extends RWAppCompatActivity
    implements View.OnClickListener, AdapterView.OnItemClickListener, BTLESensorListener.Listener, TextWatcher {

  /**
   * Static so the connection survives a configuration change. Null means no connection attempt has
   * been set up, which onResume uses to decide whether to start scanning; onDestroy clears it only
   * when the activity is finishing.
   */
  private static BTLESensorListener sensorListener;

  private BlueDev device;
  private BlueDevPropertyAdapter propertyAdapter;
  private EditText circumferenceInput;
  private ViewGroup circumferenceLayout;
  private CheckBox enabledCheckBox;
  private TextView statusText;
  private ViewGroup statusLayout;

  private Handler timeoutHandler;
  private BluetoothAdapter bluetoothAdapter;

  /**
   * The id travels as the "DeviceId" extra, which onCreate reads whenever there is no saved state
   * to reuse.
   */
  public static void start(Activity activity, String id) {
    Intent intent = AppUtils.newActivityIntent(BluetoothDeviceConfigurationActivity.class);
    intent.putExtra("DeviceId", id);
    activity.startActivity(intent);
  }

  // Starts the sensor thread once the configured device shows up in the scan.
  private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int i, byte[] bytes) {
      // Once onDestroy has cleared the listener there is nothing to start, so late scan results
      // are dropped.
      if (sensorListener == null) return;
      if (bluetoothDevice.getAddress().equals(device.address)) {
        // Scanning stops on the first match, and the isAlive check stops a second queued callback
        // from starting the same thread twice.
        bluetoothAdapter.stopLeScan(this);
        if (!sensorListener.isAlive()) {
          sensorListener.start();
        }
      }
    }
  };

  @Override public void onStateChanged(BTLESensorListener sensorListener) {
    BTLESensorListener.ConnectionState state = sensorListener.getConnectionState();
    Logger2.d("onSensorConnectionStateChanged: %s", state);

    int status;
    // Any connection state not listed here falls through to the plain searching text.
    switch (state) {
      case Connected:
        status = R.string.connected;
        break;
      case Discovering:
        status = R.string.discovering;
        break;
      case Connecting:
        status = R.string.connecting;
        break;
      default:
        status = R.string.searching;
    }
    statusText.setText(status);

    // The device's properties are filled in only after connecting, so the circumference row and
    // the property list are refreshed at this point.
    if (state == BTLESensorListener.ConnectionState.Connected) {
      if (this.device.hasCircumferenceProperty()) {
        this.circumferenceLayout.setVisibility(View.VISIBLE);
      }
      this.propertyAdapter.setDevice(device);
    }

  }

  @Override public void onDataChanged(BTLESensorListener sensorListener) {
    // The first data update means the device is live, so the status banner is hidden; the check
    // skips resetting visibility on every later update.
    if (statusLayout.getVisibility() != View.GONE) statusLayout.setVisibility(View.GONE);


    Logger2.d("onSensorUpdated");
    this.propertyAdapter.updateValues(sensorListener);
  }

  @Override public void onServicesReady(BTLESensorListener sensorListener) {
    Logger2.d("onSensorFoundServices");
  }

  @Override public void onClick(View view) {
    // Only the save button is wired to this handler. Unparsable circumference text keeps the old
    // value: "abc" leaves device.circ unchanged, while "2.1" stores 2.1.
    this.device.enabled = this.enabledCheckBox.isChecked();
    try {
      this.device.circ = Double.parseDouble(this.circumferenceInput.getText().toString());
    } catch (NumberFormatException ignored) {}

    BluetoothDeviceDao.updateDevice(this.device);
    finish();
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    enableHomeUp();

    final Intent intent = getIntent();
    // A recreated screen shows the device object the static listener fills in.
    device = savedInstanceState != null && sensorListener != null
        ? sensorListener.device
        : BluetoothDeviceDao.findDeviceById(intent.getStringExtra("DeviceId"));
    // The flag is set on whichever object was chosen above, which after recreation is the same
    // object the listener holds.
    device.setupMode = true;

    setContentView(R.layout.dialog_setup_blu_dev);

    statusLayout = findViewById(R.id.status_layout);
    statusText = statusLayout.findViewById(R.id.status_text);

    enabledCheckBox = (CheckBox) findViewById(R.id.enabled);

    circumferenceLayout = (ViewGroup) findViewById(R.id.circ_layout);
    circumferenceInput = circumferenceLayout.findViewById(R.id.circumfrence);

    // Only a fresh start seeds the inputs from stored values; after recreation the views restore
    // the user's unsaved edits themselves.
    if (savedInstanceState == null) {
      enabledCheckBox.setChecked(device.enabled);
      circumferenceInput.setText(String.valueOf(device.circ));
    }

    // The watcher is added after the initial setText, so seeding the field is not treated as an
    // edit.
    circumferenceInput.addTextChangedListener(this);

    propertyAdapter = new BlueDevPropertyAdapter(this);
    ListView listView = (ListView) findViewById(R.id.list);
    listView.setAdapter(propertyAdapter);
    listView.setOnItemClickListener(this);

    findViewById(R.id.save).setOnClickListener(this);

    // The row stays hidden until onStateChanged or onResume finds that the device has a
    // circumference property.
    circumferenceLayout.setVisibility(View.GONE);

    this.timeoutHandler = new TimeoutHandler();
  }

  @Override protected void onDestroy() {
    // On a rotation the scan, timeout and connection are kept for the next instance. A real exit
    // stops them and nulls the static listener, so the next opening starts fresh.
    if (isFinishing()) {
      timeoutHandler.removeMessages(1337);
      if (this.bluetoothAdapter != null) {
        bluetoothAdapter.stopLeScan(scanCallback);
      }
      if (sensorListener != null && sensorListener.isAlive()) {
        sensorListener.disconnect();
      }
      sensorListener = null;
    }

    super.onDestroy();
  }

  @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    // List positions match indices in availableProperties. The toggle changes only the in-memory
    // device and is stored when Save is pressed.
    BlueDevProperty property = this.device.availableProperties.get(i);
    property.setEnabled(!property.getEnabled());
    propertyAdapter.notifyDataSetChanged();
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override public void onResume() {
    super.onResume();

    getSupportActionBar().setTitle(this.device.name);

    // On the first resume this creates the listener for this device, starts the scan and a
    // ten-second timeout message, and initialises the listener. Without a BluetoothManager the
    // listener is still created but no scan runs.
    if (sensorListener == null) {
      sensorListener = new BTLESensorListener(this.device);
      BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(BLUETOOTH_SERVICE);
      if (bluetoothManager != null) {
        bluetoothAdapter = bluetoothManager.getAdapter();

        statusText.setText(R.string.searching_device);
        bluetoothAdapter.startLeScan(scanCallback);
        // Give up scanning after ten seconds.
        timeoutHandler.sendEmptyMessageDelayed(1337, 10000);

        sensorListener.init(this, bluetoothAdapter);
      }
    } else if (sensorListener.getConnectionState() == BTLESensorListener.ConnectionState.Connected) {
      statusLayout.setVisibility(View.GONE);
    }

    // Re-registering points callbacks at this instance's views after the screen is recreated.
    if (sensorListener != null) sensorListener.setListener(this);

    if (this.device.availableProperties != null) {
      this.propertyAdapter.setDevice(this.device);
    }

    if (this.device.hasCircumferenceProperty()) {
      this.circumferenceLayout.setVisibility(View.VISIBLE);
    }
  }

  @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
    // -1 acts as a sentinel, and only positive values reach the listener: "0" or "" change
    // nothing, while "2.105" sends 2.105.
    double c = -1.0;
    try {
      c = Double.parseDouble(s.toString());
    } catch (NumberFormatException ignored) {
    }

    if (c > 0 && sensorListener != null) {
      sensorListener.setCircumference(c);
    }

  }

  @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override public void afterTextChanged(Editable s) {

  }

  /**
   * Handles the 1337 message posted in onResume. If the listener thread has not started by then it
   * reports failure, and in every case it stops the scan.
   */
  private class TimeoutHandler extends Handler {
    @Override public void handleMessage(Message msg) {
      if (sensorListener != null && !sensorListener.isAlive()) {
        statusText.setText("Couldn't find device");
      }
      bluetoothAdapter.stopLeScan(scanCallback);
    }
  }
}

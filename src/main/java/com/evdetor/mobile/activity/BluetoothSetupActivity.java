/*
 * Lists saved Bluetooth devices from a loader-backed cursor and lets the user add, delete and open
 * them. Each resume re-checks location permission, Bluetooth state and location services.
 * Permission results come back through the action host's event stream into handleAction, which
 * either closes the screen or runs the checks again. Dialog button clicks are routed by fragment
 * tag in onPositiveClick and onNeutralClick. A chosen device opens the configuration screen only
 * when the DAO reports it as an LE device.
 */
package com.evdetor.mobile.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.database.BluetoothDeviceDao;
import app.permission.LocationPermissionRequestAction;
import app.resources2.AppUtils;

import com.evdetor.mobile.actions.Action;
import com.evdetor.mobile.adapter.BlueDevCursorAdapter;
import com.evdetor.mobile.dialog_fragment.AddBluetoothDeviceDialogFragment;
import com.evdetor.mobile.dialog_fragment.BluetoothStatusDialogFragment;
import com.evdetor.mobile.dialog_fragment.LocationServicesDialogFragment;
import com.evdetor.mobile.dialog_fragment.NotifyingDialogFragment;
import com.evdetor.mobile.lib.util.KotlinUtilsKt;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import kotlin.Unit;

import nl.snp.mobile.R;

public class BluetoothSetupActivity extends RWAppCompatActivity implements
  BlueDevCursorAdapter.OnDeleteListener,
  LoaderManager.LoaderCallbacks<Cursor>,
  AdapterView.OnItemClickListener, AddBluetoothDeviceDialogFragment.DeviceSelectedListener  {

  BlueDevCursorAdapter deviceAdapter;
  TextView addPrompt;

  /**
   * Ids that hasLeDevice rejects are ignored silently, so nothing opens for them.
   */
  private void openDeviceConfig(String id) {
    if (!BluetoothDeviceDao.hasLeDevice(id)) {
      return;
    }

    BluetoothDeviceConfigurationActivity.start(this, id);
  }

  /**
   * Permission comes first. If it is missing, a request is started and the method returns; the
   * result re-enters through handleAction. The Bluetooth and location dialogs are skipped when
   * create returns null. The tag lookup stops a duplicate dialog from stacking, because this runs
   * on every resume.
   */
  private void checkPermissions() {
    if (!LocationPermissionRequestAction.Companion.isAllGranted()) {
      new LocationPermissionRequestAction(getActionHost(), R.string.allow_gps_ble, true).start();
      return;
    }

    DialogFragment btDialog = BluetoothStatusDialogFragment.create();
    if (btDialog != null && this.getSupportFragmentManager().findFragmentByTag("com.evdetor.mobile.activity.BluetoothSetupActivity.BluetoothDialog") == null) {
      btDialog.show(this.getSupportFragmentManager(), "com.evdetor.mobile.activity.BluetoothSetupActivity.BluetoothDialog");
    }

    DialogFragment locationDialog = LocationServicesDialogFragment.create(this, R.string.enable_location_message_setup, null);
    if (locationDialog != null && this.getSupportFragmentManager().findFragmentByTag("com.evdetor.mobile.activity.BluetoothSetupActivity.LocationDialog") == null) {
      locationDialog.show(this.getSupportFragmentManager(), "com.evdetor.mobile.activity.BluetoothSetupActivity.LocationDialog");
    }
  }

  /**
   * Only location permission results are handled: an error closes the screen, and any other result
   * runs the checks again. It returns Unit so it can be passed as a Kotlin function reference.
   */
  private Unit handleAction(Action.HandleResult result) {
    if(result.getAction() instanceof LocationPermissionRequestAction) {
      if(result instanceof Action.HandleResult.ErrorResult) {
        finish();
      } else {
        checkPermissions();
      }
    }
    return Unit.INSTANCE;
  }

  @Override
  public void onNeutralClick(NotifyingDialogFragment fragment) {
    switch (fragment.getTag()) {
      case "com.evdetor.mobile.activity.BluetoothSetupActivity.LocationDialog":
        LocationServicesDialogFragment.openLocationHelp(this);
        break;
    }
  }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // An empty cursor shows the prompt to add a device; any row hides it.
        if (data.getCount() > 0) {
            addPrompt.setVisibility(View.GONE);
        } else {
            addPrompt.setVisibility(View.VISIBLE);
        }
        this.deviceAdapter.swapCursor(data);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    supportRequestWindowFeature(5);

    enableHomeUp();

    setContentView(R.layout.activity_bluetooth_setup);

    ListView listView = (ListView) findViewById(R.id.list);
    listView.setOnItemClickListener(this);

    addPrompt = (TextView) findViewById(R.id.add_prompt);

    deviceAdapter = new BlueDevCursorAdapter(getApplicationContext(), this);
    listView.setAdapter(deviceAdapter);
    // Loader id 0 is used here, and onCreateLoader ignores the id.
    getSupportLoaderManager().initLoader(0, null, this);

    // Action events are observed with this activity as lifecycle owner, so handleAction runs only
    // while the screen is alive.
    KotlinUtilsKt.observe(getActionHost().getActionEvents(), this, this::handleAction);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.activity_bluetooth_setup, menu);
    super.onCreateOptionsMenu(menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.new_device:
        new AddBluetoothDeviceDialogFragment().show(getSupportFragmentManager(), AddBluetoothDeviceDialogFragment.class.getName());
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override protected void onResume() {
    super.onResume();
    // 1) do we have permission to access location services?
    // 2) is bluetooth turned on?
    // 3) is GPS turned on?
    checkPermissions();
  }

  @SuppressLint("MissingPermission")
  @Override public void onPositiveClick(NotifyingDialogFragment fragment) {
    // The external-device tag opens the RFLKT setup screen and closes this one. Unknown tags fall
    // back to the parent's handling.
    switch (fragment.getTag()) {
      case "com.evdetor.mobile.activity.BluetoothSetupActivity.LocationDialog":
        LocationServicesDialogFragment.openLocationSettings(this);
        break;
      case "com.evdetor.mobile.activity.BluetoothSetupActivity.BluetoothDialog":
        // This switches the adapter on directly instead of showing the system prompt.
        BluetoothAdapter.getDefaultAdapter().enable();
        break;
      case "com.evdetor.mobile.dialog_fragment.AddBluDevDialogFragment.ExternalDialog":
        startActivity(AppUtils.newActivityIntent(RFLKTSetupActivity.class));

        finish();
        break;
      default:
        super.onPositiveClick(fragment);
        break;
    }
  }

  private void openDeviceById(long id) {
    this.openDeviceConfig(String.valueOf(id));
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      return BluetoothDeviceDao.newDeviceLoader();
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // The reset loader's cursor is dropped so the adapter holds no closed data.
    this.deviceAdapter.swapCursor(null);
  }

    @Override protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    // The row id l, rather than the position i, is the device id, turned into the string form the
    // DAO uses.
    openDeviceById(l);
  }

  @Override public void onDeviceSelected(String id) {
    this.openDeviceConfig(id);
  }

  /**
   * Nothing here touches the adapter; the list changes only when onLoadFinished receives a new
   * cursor.
   */
  @Override public void onDelete(String id) {
    BluetoothDeviceDao.deleteDevice(id);
  }
}

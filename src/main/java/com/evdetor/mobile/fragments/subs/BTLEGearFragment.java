/*
 * Dialog that lists Bluetooth devices from a database cursor, shows each one's live connection
 * status and lets the user toggle whether a device is enabled. In onResume a cursor loader with id
 * 0 feeds the adapter, and a handler is registered for status events, followed by an EmptyAsyncJob
 * request. onPause destroys the loader and unregisters the handler. Each status event replaces the
 * adapter's map of statuses keyed by device id and refreshes the rows. Switch changes are written
 * straight back through BluetoothDeviceDao.
 */
package com.evdetor.mobile.fragments.subs;

import androidx.cursoradapter.widget.CursorAdapter;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.evdetor.mobile.activity.SettingsActivity;
import com.evdetor.mobile.core.async.AsyncRequestHandler;
import com.evdetor.mobile.lib.jobs.BTLEStatusEvent;
import com.evdetor.mobile.lib.jobs.EmptyAsyncJob;

import app.database.BluetoothDeviceDao;
import nl.snp.mobile.R;

import java.util.Map;

public class BTLEGearFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
  /**
   * Created in onCreate, so it exists before onResume registers it.
   */
  private MyDataSync dataSync;
	private ListView listView;
	private DeviceStatusAdapter adapter;

	@Override
	public void onResume() {
		super.onResume();

		// Loader id 0 must match the id used in onPause.
		LoaderManager.getInstance(this).initLoader(0, null, this);

		dataSync.register("com.evdetor.mobile.lib.service.sensors.btle.STATUS");
		dataSync.doRequest(new EmptyAsyncJob());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dataSync = new MyDataSync();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_ble_settings, container, false);

		TextView titleView = view.findViewById(R.id.v_title);
		titleView.setText(R.string.bluetooth_settings);

		listView = view.findViewById(R.id.v_list);
		// Starts with no cursor; false turns off auto-requery, leaving updates to the loader.
		adapter = new DeviceStatusAdapter(getActivity(), null, false);
		listView.setAdapter(adapter);
		listView.setBackgroundResource(R.drawable.spinner_gradient);

		view.findViewById(R.id.v_confirm).setOnClickListener(this::onConfirmClicked);
		view.findViewById(R.id.v_settings).setOnClickListener(this::onSettingsClicked);

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();

		LoaderManager.getInstance(this).destroyLoader(0);
		dataSync.unRegister();
	}

	private void onConfirmClicked(View view) {
		dismiss();
	}

	private void onSettingsClicked(View view) {
		// Opens the settings screen with the "pref_sensors" key.
		SettingsActivity.start(getActivity(), "pref_sensors");
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return BluetoothDeviceDao.newDeviceLoader();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the previous cursor, leaving that to the loader that produced
		// it.
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor reference so the rows stop reading from it once the loader releases it.
		adapter.swapCursor(null);
	}

	private class MyDataSync extends AsyncRequestHandler {
		public void onRequestOk(BTLEStatusEvent request) {
			// The whole map is replaced, not merged, so a device missing from the latest event
			// falls back to the disabled text.
			adapter.gearStatuses = request.getDeviceStatuses();
			adapter.notifyDataSetChanged();
		}
	}

	private static class DeviceStatusAdapter extends CursorAdapter {
    private LayoutInflater inflater;

    private String btDisabledText;
    private String connectedText;
    private String connectingText;
    private String disabledText;
    /**
     * Keyed by the device's _id column; null until the first status event arrives.
     */
    private Map<Long, BTLEStatusEvent.DeviceInfo> gearStatuses;
    private String searchingText;

		public DeviceStatusAdapter(Context context, Cursor c, boolean flags) {
      super(context, c, flags);

      // Strings are resolved once here instead of on every bind.
      searchingText = context.getString(R.string.searching);
      connectingText = context.getString(R.string.connecting);
      connectedText = context.getString(R.string.connected);
      disabledText = context.getString(R.string.disabled);
      btDisabledText = context.getString(R.string.bt_disabled);

      inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void bindView(View view, Context context, Cursor cursor) {
			DeviceViewHolder holder = (DeviceViewHolder)view.getTag();

			long deviceId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			holder.nameView.setText(cursor.getString(cursor.getColumnIndexOrThrow("device_name")));

			// A device with no entry, or a missing map, shows the plain disabled text, which
			// differs from the Bluetooth-disabled text used for STATUS_DISABLED.
			if (gearStatuses != null && gearStatuses.containsKey(deviceId)) {
				BTLEStatusEvent.DeviceInfo status = gearStatuses.get(deviceId);
				// Any status outside the four cases below leaves the text empty.
				String statusText = "";

				switch(status.getStatus()) {
				case STATUS_SEARCHING:
					statusText = searchingText;
					break;
				case STATUS_CONNECTING:
					statusText = connectingText;
					break;
				case STATUS_CONNECTED:
					statusText = connectedText;
					break;
				case STATUS_DISABLED:
					statusText = btDisabledText;
					break;
				}

				holder.statusView.setText(statusText);
			} else {
				holder.statusView.setText(disabledText);
			}

			// Keep the switch listener from saving while the row is rebound
			holder.deviceId = -100;
			// Only a stored value of 1 turns the switch on; the real id is restored after
			// setChecked because setChecked fires onCheckedChanged on this holder.
			holder.switchView.setChecked(cursor.getInt(cursor.getColumnIndexOrThrow("enabled")) == 1);
			holder.deviceId = deviceId;
		}

		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = inflater.inflate(R.layout.row_blue_dev_status, parent, false);
			// The holder stays attached to the row view and listens to its switch, so a recycled
			// row writes to whichever device was bound to it last.
			view.setTag(new DeviceViewHolder(view));

			return view;
		}

    private static class DeviceViewHolder implements CompoundButton.OnCheckedChangeListener {
			public TextView nameView;
      public TextView statusView;
      public SwitchCompat switchView;

      /**
       * Holds the bound row's id, or -100 while a bind is in progress.
       */
      public long deviceId;

			public DeviceViewHolder(View view) {
				this.nameView = view.findViewById(R.id.name);
				this.statusView = view.findViewById(R.id.status);
				this.switchView = view.findViewById(R.id.swt);

				this.switchView.setOnCheckedChangeListener(this);
			}

			public void onCheckedChanged(CompoundButton view, boolean isChecked) {
				// Negative ids skip the write, which covers the -100 set during binding.
				if (deviceId > -1) {
          BluetoothDeviceDao.setEnabled(String.valueOf(deviceId), isChecked);
				}
			}
		}
	}
}

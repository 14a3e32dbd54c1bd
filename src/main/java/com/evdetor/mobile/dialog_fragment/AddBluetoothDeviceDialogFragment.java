/*
 * Scans for Bluetooth LE devices in a dialog and lets the user pick one to store. When the view is
 * created, a new empty list adapter is built and a scan starts. Each scan result is posted to the
 * UI thread and added to the adapter, unless the dao already knows its address. A scan stops after
 * 30 seconds or on pause, and it never starts if there is no adapter or LE scanner. The progress
 * bar and refresh button swap visibility to match the scanning flag. Tapping a row either shows an
 * alert for certain device names or inserts the device and reports its new row id to the activity,
 * then the dialog closes.
 */
package com.evdetor.mobile.dialog_fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.database.BluetoothDeviceDao;

import logging.Logger2;

import java.util.ArrayList;
import java.util.List;

import nl.snp.mobile.R;

/**
 * The scan and device-name calls need Bluetooth permissions at run time, and lint's check for them
 * is turned off for the whole class, so nothing here checks them before calling.
 */
@SuppressLint("MissingPermission")
public class AddBluetoothDeviceDialogFragment extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Implemented by the host activity, which gets the database row id of the inserted device as a
     * decimal string built from ContentUris.parseId.
     */
    public interface DeviceSelectedListener {
        void onDeviceSelected(String id);
    }

    private ListView deviceList;
    private ImageButton refreshButton;
    private ProgressBar progressBar;

    // for searching
    private boolean scanning;
    /**
     * Created in onCreate and used only for the scan timeout.
     */
    private Handler handler;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Created once and reused, so stopScan gets the same callback instance that startScan was
     * given.
     */
    private ScanCallback scanCallback;
    private BluetoothLeScanner leScanner;

    private DeviceListAdapter deviceAdapter;

    /**
     * The adapter is looked up on first use and again on later calls while it is still null, so
     * getActivity() must be non-null here. When the adapter or scanner is missing, scanLeDevices
     * returns without touching the scanning flag, so the views keep showing the previous state:
     * with no adapter on the first call, scanning stays false and the refresh button shows.
     */
    private void setScanning(boolean value) {
        if (bluetoothAdapter == null) {
            BluetoothManager btManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = btManager.getAdapter();
        }

        scanLeDevices(value);
        updateProgressViews();
    }

    @TargetApi(21)
    private void scanLeDevices(boolean value) {
        if (scanCallback == null) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    Logger2.d("onScanResult");
                    final BluetoothDevice device = result.getDevice();
                    Activity activity = getActivity();
                    // Results that arrive while getActivity() returns null are dropped.
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // only list devices that are not stored yet
                                if (BluetoothDeviceDao.findNameByAddress(device.getAddress()) == null) {
                                    deviceAdapter.addDevice(device);
                                    deviceAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    // Batch results go through the single-result path one at a time, with
                    // callbackType set to 0.
                    for (ScanResult result : results) {
                        int callbackType = 0;
                        onScanResult(callbackType, result);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                }
            };
        }

        // With no adapter, no scan starts and the scanning flag stays as it was.
        if (bluetoothAdapter == null) {
            return;
        }

        // The scanner is cached, but getBluetoothLeScanner can return null while Bluetooth is off,
        // which is why it is checked again below.
        if (leScanner == null) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
        }

        if (leScanner == null) {
            return;
        }

        // The timeout is scheduled before the scan starts and replaces any earlier one, so tapping
        // refresh restarts the full 30-second window.
        if (value) {
            scheduleScanTimeout();
            scanning = true;
            leScanner.startScan(scanCallback);
        } else {
            scanning = false;
            leScanner.stopScan(scanCallback);
        }
    }

    /**
     * Exactly one of the two views is visible at a time: the progress bar while scanning, the
     * refresh button otherwise.
     */
    private void updateProgressViews() {
        if (scanning) {
            progressBar.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            refreshButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the adapter with an empty one, so results from an earlier scan are dropped, then
     * starts scanning. Called from onViewCreated and from the refresh button.
     */
    private void initDeviceList() {
        deviceAdapter = new DeviceListAdapter();
        deviceList.setAdapter(deviceAdapter);
        setScanning(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has found the views, which updateProgressViews needs.
        initDeviceList();
        getDialog().setTitle(R.string.add_new_device);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built without a looper on the thread running onCreate, so the timeout runs on that
        // thread's looper.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.dialog_add_blu_dev, container, false);

        deviceList = (ListView) v.findViewById(R.id.list);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        // Hidden until the first scan starts.
        progressBar.setVisibility(View.GONE);
        refreshButton = (ImageButton) v.findViewById(R.id.refresh);

        deviceList.setOnItemClickListener(this);
        refreshButton.setOnClickListener(this);

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the named-device list, since that is the only list the adapter
        // shows.
        BluetoothDevice device = deviceAdapter.getDevice(position);

        String deviceName = device.getName();
        String deviceAddress = device.getAddress();

        // Names are compared in lower case. Example: "RFLKT 12" contains "rflkt" and gets the
        // alert; "Echo" equals "echo", but "Echo 2" does not match and is stored. A matched device
        // is not stored.
        if (deviceName != null &&
                (deviceName.toLowerCase().contains("rflkt") || deviceName.toLowerCase().equals("echo"))) {
            SimpleAlertDialogFragment fragment = SimpleAlertDialogFragment.newFromResources(R.string.external,
                    R.string.external_message, android.R.string.ok, android.R.string.cancel);
            fragment.show(getActivity().getSupportFragmentManager(), "com.evdetor.mobile.dialog_fragment.AddBluDevDialogFragment.ExternalDialog");
        } else {
            // Stored with type "LE". If the activity does not implement the listener, the device
            // is still stored but no one is told.
            Uri uri = BluetoothDeviceDao.insertDevice(deviceName, deviceAddress, "LE");

            if (getActivity() instanceof DeviceSelectedListener) {
                ((DeviceSelectedListener) getActivity()).onDeviceSelected(String.valueOf(ContentUris.parseId(uri)));
            }
        }
        // Runs in both branches; the alert was shown through the activity's fragment manager, so
        // it stays up after this dialog closes.
        dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (scanning) {
            setScanning(false);
        }
    }

    private void scheduleScanTimeout() {
        // A null token removes every pending runnable and message on this handler, so only the
        // newest 30000 ms timeout remains.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> onScanTimeout(), 30000L);
    }

    private void onScanTimeout() {
        setScanning(false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /*** list stuff ***/

    private class DeviceListAdapter extends BaseAdapter {
        /**
         * Devices with a non-empty name; this is the only list that getCount, getItem and getView
         * read.
         */
        private ArrayList<BluetoothDevice> devices;
        /**
         * Devices that came with a null or empty name. They count as seen for the duplicate check
         * but are never shown.
         */
        private ArrayList<BluetoothDevice> unnamedDevices;
        private LayoutInflater inflater;

        public DeviceListAdapter() {
            super();
            devices = new ArrayList<BluetoothDevice>();
            unnamedDevices = new ArrayList<BluetoothDevice>();
            // Taken from the activity when the adapter is built, so the fragment must be attached
            // at that point.
            inflater = getActivity().getLayoutInflater();
        }

        /**
         * BluetoothDevice equality compares addresses, so each address is kept once. A device
         * first seen with no name stays in the unnamed list even if a later result carries a name,
         * because the contains check rejects it.
         */
        public void addDevice(BluetoothDevice device) {
            if (!devices.contains(device) && !unnamedDevices.contains(device)) {
                if (device.getName() == null || device.getName().length() == 0) {
                    unnamedDevices.add(device);
                } else {
                    devices.add(device);
                }
            }
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            DeviceViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = inflater.inflate(android.R.layout.simple_list_item_2, null);
                viewHolder = new DeviceViewHolder();
                viewHolder.nameView = (TextView) view.findViewById(android.R.id.text1);
                viewHolder.addressView = (TextView) view.findViewById(android.R.id.text2);
                view.setTag(viewHolder);
            } else {
                viewHolder = (DeviceViewHolder) view.getTag();
            }

            BluetoothDevice device = devices.get(i);
            final String deviceName = device.getName();
            // Only a null or empty name falls back to the fixed label.
            if (deviceName != null && deviceName.length() > 0)
                viewHolder.nameView.setText(deviceName);
            else
                viewHolder.nameView.setText("Unknown Device");

            viewHolder.addressView.setText(device.getAddress());

            return view;
        }

        public BluetoothDevice getDevice(int index) {
            return devices.get(index);
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int i) {
            return devices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The item id is just the position.
            return i;
        }
    }

    /**
     * The refresh button is the only view registered for clicks, so every click restarts the scan
     * with an empty list.
     */
    @Override
    public void onClick(View v) {
        initDeviceList();
    }

    private static class DeviceViewHolder {
        TextView nameView;
        TextView addressView;
    }
}

/*
 * Scans for sensor advertisements while the screen is in the foreground, lists each sensor not yet
 * bound on the phone, and binds the one tapped. Scan results arrive through callback. It drops
 * MACs that are already bound or already listed, and keeps a device only when one of its
 * manufacturer data entries is accepted by IOTBeltaRiaDevice.putBinary. The found list is the
 * adapter's own backing list, so adding to it and notifying refreshes the view. Scanning resumes
 * in onResume and stops in onPause, and a denied location permission closes the screen.
 */
package com.galdador.airmonitor2;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beltaria.device.IOTBeltaRiaDevice;
import com.beltaria.ui.R2Activity;
import com.beltaria.util.BroadcastUtils;
import com.beltaria.util.ScanRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Device center: lists the nearby sensors found by their advertisements (manufacturer data that
 * IOTBeltaRiaDevice.putBinary accepts) that are not bound yet; tapping one binds it
 * (DEVICE_&lt;MAC&gt; bind, name, displayName; R2Sensors "BleAddresses") and returns to the home list.
 */
public class DeviceCenterR2 extends R2Activity implements BroadcastUtils.BroadcastScanCallback {
    private BroadcastUtils broadcastUtils;
    /**
     * The adapter holds this same list, so entries are added here and then announced with
     * notifyDataSetChanged.
     */
    private final List<IOTBeltaRiaDevice> found = new ArrayList<IOTBeltaRiaDevice>();
    private ArrayAdapter<IOTBeltaRiaDevice> adapter;
    /**
     * Set once Bluetooth enabling has been requested, so coming back with Bluetooth still off does
     * not ask again for the life of this instance.
     */
    private boolean askedBluetooth = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_center);
        setTitle(R.string.menu_device_center);

        adapter = new ArrayAdapter<IOTBeltaRiaDevice>(this, android.R.layout.simple_list_item_2, android.R.id.text1, found) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base view fills text1 from the device's toString. That text is overwritten
                // with the name, and text2 gets the MAC.
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).getMac());
                return view;
            }
        };
        ListView list = (ListView) findViewById(R.id.device_center_list);
        list.setEmptyView(findViewById(R.id.device_center_empty));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                bind(found.get(position));
            }
        });

        broadcastUtils = new BroadcastUtils(this, getApplicationContext(), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 1: Bluetooth off, asked to turn it on once; 2: the location permission is being asked for
        if (broadcastUtils.resumeScan() == 1 && !askedBluetooth) {
            askedBluetooth = true;
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
        }
    }

    @Override
    protected void onPause() {
        broadcastUtils.stopScan();
        super.onPause();
    }

    @Override
    public void callback(String mac, String name, byte[] scanRecord) {
        // Upper case so the DEVICE_ preference name and the comparisons against found match the
        // form that bind writes.
        mac = mac.toUpperCase();
        if (getSharedPreferences("DEVICE_" + mac, Context.MODE_MULTI_PROCESS).getBoolean("bind", false)) {
            return;
        }
        // Scans report the same device repeatedly, so a MAC already listed is ignored.
        for (IOTBeltaRiaDevice device : found) {
            if (device.getMac().equals(mac)) {
                return;
            }
        }
        SparseArray<byte[]> data = ScanRecord.parseFromBytes(scanRecord).getManufacturerSpecificData();
        // The first manufacturer entry that putBinary accepts decides. A record with no accepted
        // entry adds nothing.
        for (int index = 0; index < data.size(); index++) {
            IOTBeltaRiaDevice device = new IOTBeltaRiaDevice();
            if (device.putBinary(getApplicationContext(), data.valueAt(index))) {
                device.setMac(mac);
                // Without an advertised name, the MAC is used as the list title and as the stored
                // name.
                device.setName(name != null ? name : mac);
                found.add(device);
                adapter.notifyDataSetChanged();
                return;
            }
        }
    }

    private void bind(IOTBeltaRiaDevice device) {
        logHelper(Log.INFO, "DeviceCenterR2 bind:" + device.getMac());
        SharedPreferences.Editor edit = getSharedPreferences("DEVICE_" + device.getMac(), Context.MODE_MULTI_PROCESS).edit();
        edit.putString("name", device.getName());
        edit.putString("displayName", device.getName());
        // bindDevice applies this editor, so name and displayName are saved together with bind
        // true. It then adds the MAC to R2Sensors BleAddresses.
        DeviceCenterActivity.bindDevice(this, device.getMac(), edit);

        Intent intent = new Intent(mContext, HomeActivity.class);
        // CLEAR_TOP returns to an existing home activity and removes the activities above it,
        // rather than stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == BroadcastUtils.REQUEST_LOCATION_PERMISSION) {
            // Scanning needs coarse location. Without it this screen has nothing to find, so it
            // closes.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                finish();
            } else {
                broadcastUtils.resumeScan();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}

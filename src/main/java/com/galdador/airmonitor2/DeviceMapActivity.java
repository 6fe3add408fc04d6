package com.galdador.airmonitor2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.beltaria.services.BeltariaService;
import com.beltaria.ui.R2Activity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Edits a device's location: its "position", kept as "latitude,longitude" in DEVICE_&lt;MAC&gt;
 * "position" and on the monitor server as the device record's "position" field. Started by
 * DevicePreferenceFragment's "Location" preference with the extras macAddress and position. A map
 * to pick the point on is not rebuilt: the position is typed into one text field. Saved once the
 * server has it; a failed save shows the network dialog and keeps the old position.
 */
public class DeviceMapActivity extends R2Activity {
    private String macAddress;
    private EditText positionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_map);
        setTitle(R.string.preference_title_location);

        macAddress = getIntent().getStringExtra("macAddress");
        positionText = (EditText) findViewById(R.id.device_map_position);
        positionText.setText(getIntent().getStringExtra("position"));
        findViewById(R.id.device_map_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(positionText.getText().toString());
            }
        });
    }

    private void save(String text) {
        final String position = text.trim();
        final SharedPreferences devicePreference = getSharedPreferences("DEVICE_" + macAddress, Context.MODE_MULTI_PROCESS);
        String userId = getSharedPreferences("AOP_ACCOUNT", Context.MODE_MULTI_PROCESS).getString("userId", null);
        Map<String, String> data = new HashMap<>();
        data.put("position", position);

        logHelper(Log.INFO, "DeviceMapActivity save:" + macAddress + " " + position);
        showProgressDialog(R.string.message_waiting_response);
        BeltariaService.saveDeviceParam(mContext, userId, devicePreference.getString("WifiMac", null), data, new BeltariaService.ServiceCallback() {
            @Override
            public void onCommandDone(int responseCode, String strResponse) {
                dismissProgressDialog();
                if (responseCode == 200) {
                    try {
                        if (new JSONObject(strResponse).getString("ret").equalsIgnoreCase(BeltariaService.ServerRet.OK)) {
                            devicePreference.edit().putString("position", position).apply();
                            finish();
                            return;
                        }
                    } catch (Exception ex) {
                        logHelper(Log.ERROR, "Exception:" + ex.toString());
                    }
                }
                showAlertDialog(R.string.server_notwork_unavailable, null, null);
            }
        });
    }
}

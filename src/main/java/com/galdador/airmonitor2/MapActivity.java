/*
 * Lists the signed-in user's active devices with their stored position, refreshed on every resume.
 * onResume reads the user id from the AOP_ACCOUNT preferences and asks the server for that user's
 * devices. On a 200 reply with ret OK, it refills the shared records list with the entries whose
 * status is "y" and then tells the adapter. Every other outcome, a parse exception included, ends
 * in the network dialog.
 */
package com.galdador.airmonitor2;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beltaria.services.BeltariaService;
import com.beltaria.ui.R2Activity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer's map (signed-in users only): the user's registered devices (query.php records with
 * status "y") with their positions ("latitude,longitude", set in DeviceMapActivity). A map
 * renderer is not rebuilt: a plain list of name and position stands in for the map. Fetched again
 * on every resume; a failed fetch shows the network dialog.
 */
public class MapActivity extends R2Activity {
    /**
     * The adapter is built over this very list, so the callback changes it in place (clear, then
     * add) rather than replacing it, and notifyDataSetChanged then redraws the rows.
     */
    private final List<JSONObject> records = new ArrayList<JSONObject>();
    private ArrayAdapter<JSONObject> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        setTitle(R.string.menu_map_view);

        adapter = new ArrayAdapter<JSONObject>(this, android.R.layout.simple_list_item_2, android.R.id.text1, records) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                JSONObject record = getItem(position);
                // A record with no position, or an empty one, shows the "location not set" text
                // instead of a blank second line.
                String location = record.optString("position", "");
                ((TextView) view.findViewById(android.R.id.text1)).setText(record.optString("name"));
                ((TextView) view.findViewById(android.R.id.text2)).setText(location.isEmpty() ? getString(R.string.location_not_set) : location);
                return view;
            }
        };
        ListView list = (ListView) findViewById(R.id.map_list);
        list.setEmptyView(findViewById(R.id.map_empty));
        list.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String userId = getSharedPreferences("AOP_ACCOUNT", Context.MODE_MULTI_PROCESS).getString("userId", null);
        BeltariaService.queryDevice(mContext, userId, null, new BeltariaService.ServiceCallback() {
            @Override
            public void onCommandDone(int responseCode, String strResponse) {
                if (responseCode == 200) {
                    try {
                        JSONObject response = new JSONObject(strResponse);
                        if (response.getString("ret").equalsIgnoreCase(BeltariaService.ServerRet.OK)) {
                            JSONArray data = response.getJSONArray("data");
                            // The list is cleared only after a good reply, so a failed refresh
                            // leaves the devices from the last good one on screen.
                            records.clear();
                            for (int index = 0; index < data.length(); index++) {
                                JSONObject record = data.getJSONObject(index);
                                // Status is compared case-insensitively, so "Y" counts like "y".
                                // Any other value, or no status at all, leaves the device out.
                                if (record.optString("status").equalsIgnoreCase("y")) {
                                    records.add(record);
                                }
                            }
                            adapter.notifyDataSetChanged();
                            // This return means only a non-200 code, a non-OK ret or an exception
                            // reaches the dialog below.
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

/*
 * Fills the first device page from the sensor object held by DeviceActivity: its name, IAQ image
 * and status, update time and each reading. Values show as placeholders until the sensor reports
 * data ready, and becoming the active page refreshes them through DevicePageFragment.
 */
package com.galdador.airmonitor2;

import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltaria.device.IOTBeltaRiaDevice;

/**
 * Page 0 of the device screen: the sensor's name and current readings (from advertisements or the
 * server), refreshed by the activity, and a control that moves to the next page.
 */
public class DeviceFragment extends DevicePageFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_device, container, false);
        root.findViewById(R.id.device_next_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.nextPage();
            }
        });
        // Fills the new view at once: root is set just above, and refreshCurrentValue returns
        // early while it is null.
        refreshCurrentValue();
        return root;
    }

    @Override
    public void refreshCurrentValue() {
        // Returns quietly before the view exists, after it is destroyed, or when the activity has
        // no sensor.
        if (root == null || parent == null || parent.getSensor() == null) {
            return;
        }
        IOTBeltaRiaDevice sensor = parent.getSensor();
        boolean ready = sensor.isDataReady();
        text(R.id.device_name, sensor.getName());
        ((ImageView) root.findViewById(R.id.device_iaq_image)).setImageResource(sensor.getIAQDrawable(parent));
        // The status string is HTML and is shown styled; it is blank without ready data.
        text(R.id.device_iaq_status, ready ? Html.fromHtml(sensor.getIAQStatus(parent, true)) : "");
        text(R.id.device_updated, ready ? getString(R.string.home_list_updated_formatter,
                DateFormat.getTimeFormat(parent).format(sensor.getDataDate())) : getString(R.string.device_no_data));
        text(R.id.device_iaq, value(ready, "%.0f", sensor.getIAQ()));
        text(R.id.device_pm25, value(ready, "%.0f", sensor.getPM25()));
        text(R.id.device_pm100, value(ready, "%.0f", sensor.getPM100()));
        text(R.id.device_co2, value(ready, "%.0f", sensor.getCO2()));
        text(R.id.device_voc, value(ready, "%.0f", sensor.getVOC()));
        // %% prints a literal percent sign, so 45 shows as "45 %".
        text(R.id.device_humidity, value(ready, "%.0f %%", sensor.getHumidity()));
        if (parent.isUnitF()) {
            // Converted from Celsius: 20 shows as "68.0 °F".
            text(R.id.device_temperature, value(ready, "%.1f \u00B0F", sensor.getTemperature() * 9 / 5 + 32));
        } else {
            text(R.id.device_temperature, value(ready, "%.1f \u00B0C", sensor.getTemperature()));
        }
    }

    private static String value(boolean ready, String format, double value) {
        // Every reading shows "--" until the sensor reports data ready.
        return ready ? String.format(format, value) : "--";
    }

    private void text(int id, CharSequence text) {
        ((TextView) root.findViewById(id)).setText(text);
    }
}

/*
 * Lists the measurable properties of one Bluetooth device (heart rate, speed, temperature,
 * cadence, power) with an enabled checkbox, a localized name and the latest reading. setDevice
 * must be called first: it supplies the property list and a fresh value map, and getCount reports
 * zero until then. updateValues then reads each property's latest GATT data from the sensor
 * listener, formats it as text according to the property type, stores it under the property's
 * identifier and triggers a redraw. getView only reads that map, so rows show whatever the last
 * updateValues call produced.
 */
package com.evdetor.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import ble.profile.CscMeasurement;
import ble.profile.GattData;
import ble.profile.HeartRateMeasurement;
import ble.profile.CyclingPowerMeasurement;
import ble.profile.TemperatureMeasurement;

import com.evdetor.mobile.core.model.RWConvert;
import com.evdetor.mobile.core.model.RWConvertBase;
import com.evdetor.mobile.lib.model.BlueDev;
import com.evdetor.mobile.lib.model.BlueDevProperty;
import com.evdetor.mobile.lib.service.sensors.btle.BTLESensorListener;

import java.util.HashMap;
import java.util.List;

import nl.snp.mobile.R;

public class BlueDevPropertyAdapter extends BaseAdapter {
    private List<BlueDevProperty> properties;
    private LayoutInflater inflater;
    /**
     * Formatted reading per property identifier; replaced by an empty map on each setDevice, so
     * readings from a previously shown device are dropped.
     */
    private HashMap<String, String> propertyValues;

    public BlueDevPropertyAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Meant to be called repeatedly; every property gets an entry on each call, and an empty
     * string when no GATT data exists for it, so a reading that stops arriving is blanked rather
     * than left stale.
     */
    public void updateValues(BTLESensorListener listener) {
        for (int i = 0; i < properties.size(); i++) {
            BlueDevProperty prop = properties.get(i);
            // GATT data is found by the property's characteristic UUID in the listener's handler
            // map.
            GattData gattData = listener.getCharacteristicHandlers().get(prop.getCharacteristicUUID());
            String value = "";
            if (gattData != null) {
                switch(prop.getPropertyType()) {
                    case T:
                        // Each cast relies on the handler for that characteristic being the
                        // matching measurement class for the property type.
                        double tempC = ((TemperatureMeasurement)gattData).temperature;
                        String units = RWConvertBase.TEMP_LABEL;
                        double tempCV = RWConvert.convertTemp(tempC);
                        // Formatted to one decimal with the unit label, e.g. a converted 21.46
                        // becomes "21.5" followed by the label.
                        value = String.format("%.1f %s", tempCV * 10 * 0.1, units);
                        break;
                    case HR:
                        value = String.format("%d bpm", ((HeartRateMeasurement)gattData).getHeartRate());
                        break;
                    case P:
                        value = String.format("%d watts", ((CyclingPowerMeasurement)gattData).getAveragePower());
                        break;
                    case S:
                        // Speed conversion and its unit text are left entirely to RWConvert.
                        value = RWConvert.getSpeedFromMeters(((CscMeasurement)gattData).getSpeed());
                        break;
                    case C:
                        value = String.format("%d rpm", ((CscMeasurement)gattData).getCrankRpm());
                        break;
                }

                // reset the notification last read time so it doesn't time out.
                gattData.recordEvent(true);
            }
            propertyValues.put(prop.getIdentifier(), value);
        }
        // One redraw after all properties are refreshed, rather than one per property.
        notifyDataSetChanged();
    }

    public void setDevice(BlueDev device) {
        this.properties = device.availableProperties;
        // Four is only the initial capacity; the map grows for devices with more properties.
        this.propertyValues = new HashMap<>(4);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row gets its views looked up once and cached in a holder; recycled rows reuse that
        // holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_blue_dev_prop, parent, false);
            holder = new ViewHolder();
            holder.enabledBox = (CheckBox) convertView.findViewById(R.id.enabled);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.valueView = (TextView) convertView.findViewById(R.id.value);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BlueDevProperty prop = properties.get(position);
        holder.enabledBox.setChecked(prop.getEnabled());

        // Maps the property type to a string resource id for the row label.
        int name = -1;
        switch (prop.getPropertyType()) {
            case HR:
                name = R.string.heart_rate;
                break;
            case S:
                name = R.string.speed;
                break;
            case T:
                name = R.string.temperature;
                break;
            case C:
                name = R.string.cadence;
                break;
            case P:
                name = R.string.power;
                break;
        }
        holder.nameView.setText(name);

        String value = null;
        // The map is null before setDevice and has no entry before the first updateValues; both
        // cases show a blank value so a recycled row never keeps another property's reading.
        if (propertyValues != null) value = propertyValues.get(prop.getIdentifier());
        if (value != null) {
            holder.valueView.setText(value);
        } else {
            holder.valueView.setText("");
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return properties == null ? 0 : properties.size();
    }

    @Override
    public Object getItem(int position) {
        // No item object is exposed; row data is reachable only by position through the property
        // list.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private static class ViewHolder {
        TextView nameView, valueView;
        CheckBox enabledBox;
    }

}

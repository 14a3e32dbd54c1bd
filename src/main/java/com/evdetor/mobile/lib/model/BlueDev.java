/*
 * Holds one stored Bluetooth sensor. It is built from a database row, collects the properties the
 * device offers as its GATT characteristics are found, and writes itself back as ContentValues.
 * availableProperties is saved to the bdev_services column as a count followed by
 * semicolon-separated entries, and the constructor parses it back the same way. Whenever a
 * characteristic is added or a feature is set, filterAvailableProperties drops the speed or
 * cadence properties that the feature reports as unsupported.
 */
package com.evdetor.mobile.lib.model;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ContentValues;
import android.database.Cursor;

import com.evdetor.mobile.lib.service.sensors.btle.features.BleCSCFeature;
import com.evdetor.mobile.lib.service.sensors.btle.features.BlePowerFeature;

import ble.BleFeature;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BlueDev{

    public long id;
    public String address;
    public double circ;  // -1 if not set
    public String name;
    public boolean enabled;
    public boolean setupMode;
    public List<BlueDevProperty> availableProperties;

    /**
     * Feature flags reported by the device; null until setFeature is called, and while it is null
     * no filtering happens.
     */
    private BleFeature feature;

    public BlueDev(Cursor eq) {
        id = eq.getLong(eq.getColumnIndex("_id"));
        address = eq.getString(eq.getColumnIndex("device_address"));
        int col = eq.getColumnIndex("circumference");
        if (!eq.isNull(col)) {
            circ = eq.getDouble(col);
        }else{
            circ = -1;
        }
        name = eq.getString(eq.getColumnIndex("device_name"));
        enabled = (eq.getInt(eq.getColumnIndex("enabled")) == 1);
        availableProperties = new ArrayList<>(0);

        // bdev_services holds the count first and then one entry per property, e.g. "2;A;B" builds
        // two properties from "A" and "B"; the count must not exceed the number of entries that
        // follow it.
        int allServicesCol = eq.getColumnIndex("bdev_services");
        if (!eq.isNull(allServicesCol)) {
            String allServices = eq.getString(allServicesCol);
            String[] s = allServices.split(";");
            if (s.length > 0) {
                // Integer.decode also accepts hex and octal prefixes; only the first num entries
                // are read, so any entries after them are ignored.
                int num = Integer.decode(s[0]);
                availableProperties = new ArrayList<>(num);
                for (int i = 1; i <= num; i++) {
                    String serv = s[i];
                    BlueDevProperty prop = new BlueDevProperty(serv);
                    availableProperties.add(prop);
                }
            }
        }
    }

    /**
     * The two checks are independent: a feature lacking wheel revolutions loses the S property,
     * and one lacking crank revolutions loses the C property.
     */
    private void filterAvailableProperties(){
        if(feature != null && availableProperties != null){
            if(feature instanceof BleCSCFeature){
                BleCSCFeature cscFeature = (BleCSCFeature) feature;

                if(!cscFeature.isSupported(BleCSCFeature.CSCFeatures.WheelRevolutions)){
                    removeProperty(BlueDevProperty.BLEPropertyType.S);
                }
                if(!cscFeature.isSupported(BleCSCFeature.CSCFeatures.CrankRevolutions)){
                    removeProperty(BlueDevProperty.BLEPropertyType.C);
                }
            }
            if(feature instanceof BlePowerFeature){
                BlePowerFeature pFeature = (BlePowerFeature) feature;

                if(!pFeature.isSupported(BlePowerFeature.PowerFeatures.WheelRevolutions)){
                    removeProperty(BlueDevProperty.BLEPropertyType.S);
                }
                if(!pFeature.isSupported(BlePowerFeature.PowerFeatures.CrankRevolutions)){
                    removeProperty(BlueDevProperty.BLEPropertyType.C);
                }
            }
        }
    }

    /**
     * Stops at the first match, so only one property of the given type is removed; removing
     * through the iterator avoids a ConcurrentModificationException during the loop.
     */
    private void removeProperty(BlueDevProperty.BLEPropertyType propertyType){
        Iterator<BlueDevProperty> propIt = availableProperties.iterator();
        while (propIt.hasNext()) {
            BlueDevProperty prop = propIt.next();
            if (prop.getPropertyType() == propertyType) {
                propIt.remove();
                break;
            }
        }
    }

    public void addAvailableCharacteristic(BluetoothGattCharacteristic gattChar) {
        BlueDevProperty [] devProps = BlueDevProperty.getPropertiesFromCharacteristic(gattChar);
        if (devProps != null) {
            for (BlueDevProperty prop : devProps) {
                // Duplicates are found by identifier, so seeing the same characteristic twice adds
                // nothing.
                String propIdent = prop.getIdentifier();
                boolean alreadyHave = false;
                for (BlueDevProperty existing : availableProperties) {
                    if (existing.getIdentifier().equals(propIdent)) {
                        alreadyHave = true;
                        break;
                    }
                }
                if (!alreadyHave) {
                    availableProperties.add(prop);
                }
            }
        }

        // Runs even when nothing was added, so a feature that was set earlier still prunes newly
        // added properties.
        filterAvailableProperties();
    }

    public ContentValues getContentValues() {
        ContentValues basicVals = new ContentValues(5);
        basicVals.put("device_address", address);
        // circ is written as is, so an unset value is stored as -1 and is read back as -1 rather
        // than null.
        basicVals.put("circumference", circ);
        basicVals.put("enabled", enabled ? 1 : 0);
        basicVals.put("device_name", name);
        StringBuilder allServStr = new StringBuilder();
        // The count goes first to match the parsing in the constructor.
        allServStr.append(availableProperties.size());
        for (BlueDevProperty serv : availableProperties) {
            allServStr.append(";").append(serv.toString());
        }
        basicVals.put("bdev_services", allServStr.toString());
        return basicVals;
    }

    public boolean hasCircumferenceProperty() {
        for (BlueDevProperty prop : availableProperties) {
            // Only type S counts here, so a device whose feature caused S to be removed reports no
            // circumference support.
            if (prop.getPropertyType() == BlueDevProperty.BLEPropertyType.S) {
                return true;
            }
        }
        return false;
    }

    /**
     * Setting the feature prunes the properties already in the list at once; properties added
     * later are pruned in addAvailableCharacteristic.
     */
    public void setFeature(BleFeature feature) {
        this.feature = feature;
        filterAvailableProperties();
    }

}

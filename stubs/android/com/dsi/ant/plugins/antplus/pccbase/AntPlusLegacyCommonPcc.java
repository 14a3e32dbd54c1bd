// Stand-in for the ANT+ Android plugin library (com.dsi.ant.plugins.antplus, not served here): only the members the app calls.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.util.EnumSet;

/** Client with the legacy (pre common pages) manufacturer and version pages. */
public abstract class AntPlusLegacyCommonPcc extends AntPluginPcc {

    public interface IManufacturerAndSerialReceiver {
        void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerID, int serialNumber);
    }

    public interface IVersionAndModelReceiver {
        void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareVersion,
                                  int softwareVersion, int modelNumber);
    }

    protected IManufacturerAndSerialReceiver manufacturerAndSerialReceiver;
    protected IVersionAndModelReceiver versionAndModelReceiver;

    public void subscribeManufacturerAndSerialEvent(IManufacturerAndSerialReceiver receiver) {
        manufacturerAndSerialReceiver = receiver;
    }

    public void subscribeVersionAndModelEvent(IVersionAndModelReceiver receiver) {
        versionAndModelReceiver = receiver;
    }
}

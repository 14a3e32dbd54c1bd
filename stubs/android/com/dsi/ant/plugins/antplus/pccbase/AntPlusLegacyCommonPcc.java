// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not served): the ANT radio
// and its plugin service are not here, so no device is ever reached.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import java.util.EnumSet;

public abstract class AntPlusLegacyCommonPcc extends AntPluginPcc {
    public void subscribeManufacturerAndSerialEvent(ILegacyManufacturerAndSerialReceiver receiver) {}

    public void subscribeVersionAndModelEvent(IVersionAndModelReceiver receiver) {}

    public interface ILegacyManufacturerAndSerialReceiver {
        void onNewLegacyManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerId, int serialNumber);
    }

    public interface IVersionAndModelReceiver {
        void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareVersion,
                                  int softwareVersion, int modelNumber);
    }
}

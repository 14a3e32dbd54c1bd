// Stand-in for the ANT+ plugin library (com.dsi.ant.plugins.antplus, not served): the ANT radio
// and its plugin service are not here, so no device is ever reached.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Each subscribe method here has an empty body, so no receiver is ever kept or called, unlike the
 * ANT+ plugin library, which registers the receiver and passes it the device's common data pages.
 */
public abstract class AntPlusCommonPcc extends AntPluginPcc {
    public void subscribeBatteryStatusEvent(IBatteryStatusReceiver receiver) {}

    public void subscribeManufacturerIdentificationEvent(IManufacturerIdentificationReceiver receiver) {}

    public void subscribeProductInformationEvent(IProductInformationReceiver receiver) {}

    public interface IBatteryStatusReceiver {
        void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeOperatingTime,
                                BigDecimal batteryVoltage, BatteryStatus batteryStatus, int cumulativeOperatingTimeResolution,
                                int numberOfBatteries, int batteryIdentifier);
    }

    public interface IManufacturerIdentificationReceiver {
        void onNewManufacturerIdentification(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareRevision,
                                             int manufacturerId, int modelNumber);
    }

    public interface IProductInformationReceiver {
        void onNewProductInformation(long estTimestamp, EnumSet<EventFlag> eventFlags, int mainSoftwareRevision,
                                     int supplementalSoftwareRevision, long serialNumber);
    }

    public interface IRequestFinishedReceiver {
        void onNewRequestFinished(RequestStatus requestStatus);
    }
}

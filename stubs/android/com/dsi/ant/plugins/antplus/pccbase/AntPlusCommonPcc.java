// Stand-in for the ANT+ Android plugin library (com.dsi.ant.plugins.antplus, not served here): only the members the app calls.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;

import java.math.BigDecimal;
import java.util.EnumSet;

/** Client with the ANT+ common data pages (battery, manufacturer, product information). */
public abstract class AntPlusCommonPcc extends AntPluginPcc {

    public interface IBatteryStatusReceiver {
        void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeOperatingTime,
                                BigDecimal batteryVoltage, BatteryStatus batteryStatus,
                                int cumulativeOperatingTimeResolution, int numberOfBatteries, int batteryIdentifier);
    }

    public interface IManufacturerIdentificationReceiver {
        void onNewManufacturerIdentification(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareRevision,
                                             int manufacturerID, int modelNumber);
    }

    public interface IProductInformationReceiver {
        void onNewProductInformation(long estTimestamp, EnumSet<EventFlag> eventFlags, int mainSoftwareRevision,
                                     int supplementalSoftwareRevision, long serialNumber);
    }

    public interface IRequestFinishedReceiver {
        void onNewRequestFinished(RequestStatus requestStatus);
    }

    protected IBatteryStatusReceiver batteryStatusReceiver;
    protected IManufacturerIdentificationReceiver manufacturerIdentificationReceiver;
    protected IProductInformationReceiver productInformationReceiver;

    public void subscribeBatteryStatusEvent(IBatteryStatusReceiver receiver) {
        batteryStatusReceiver = receiver;
    }

    public void subscribeManufacturerIdentificationEvent(IManufacturerIdentificationReceiver receiver) {
        manufacturerIdentificationReceiver = receiver;
    }

    public void subscribeProductInformationEvent(IProductInformationReceiver receiver) {
        productInformationReceiver = receiver;
    }
}

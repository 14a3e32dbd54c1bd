/*
 * Maps a product type to the fixed set of capability types it is expected to offer. Each call
 * returns a new unmodifiable set, so no caller can alter another's result or the table.
 */
package products;

import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.connections.params.ProductType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * The capabilities each known product is expected to offer. A product that turns up a capability
 * not listed here still delivers it; SensorConnection only logs the mismatch.
 */
public class ProductCapabilities {

    /**
     * Copies the arguments into a HashSet, so duplicates collapse and order is not kept, then
     * wraps it read-only; add or remove on the result throws UnsupportedOperationException.
     */
    private static Collection<CapabilityType> of(CapabilityType... types) {
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(types)));
    }

    /**
     * @return the expected capabilities, empty for an unknown (null) product.
     */
    public static Collection<CapabilityType> getCapabilityTypes(ProductType productType) {
        // Checked before the switch because switching on a null enum throws NullPointerException.
        if (productType == null) {
            return of();
        }
        switch (productType) {
            // Plain heart-rate straps get heart rate, battery and device info.
            case BEETS_BLU: case CATEYE_HR: case MI_COACH_HRM: case MIO_GLOBAL_ALPHA: case PEAR_HRM:
            case SCOSCHE_HRM: case SLEEP_RATE_HR: case SMART_EASE_HR: case _4iiiiViiiiva:
            case GENERIC_HEARTRATE: case WAHOO_BLUEHR: case WAHOO_TICKR: case POLAR_RUN: case TIMEX_M054:
            case SPREE_FITNESS_MONITOR:
                return of(CapabilityType.Heartrate, CapabilityType.Battery, CapabilityType.DeviceInfo);
            // The two motion-sensing straps add run motion, smoothness, tap and firmware upgrade
            // to the heart-rate set.
            case WAHOO_TICKR_RUN: case WAHOO_TICKR_X:
                return of(CapabilityType.Heartrate, CapabilityType.Battery, CapabilityType.DeviceInfo,
                        CapabilityType.RunMotion, CapabilityType.RunSmoothness, CapabilityType.DeviceTap,
                        CapabilityType.FirmwareUpgrade);
            case GENERIC_BIKE_CADENCE: case WAHOO_RPM:
                return of(CapabilityType.CrankRevs, CapabilityType.Battery, CapabilityType.DeviceInfo);
            case GENERIC_BIKE_SPEED:
                return of(CapabilityType.WheelRevs, CapabilityType.Battery, CapabilityType.DeviceInfo);
            case CATEYE_CSC: case GENERIC_BIKE_SPEED_CADENCE: case SCOSCHE_SPEED_CADENCE: case WAHOO_BLUESC:
                return of(CapabilityType.CrankRevs, CapabilityType.WheelRevs, CapabilityType.Battery,
                        CapabilityType.DeviceInfo);
            // Power meters get power, crank and wheel revolutions, torque, meter control and
            // device info.
            case CYCLEOPS_POWERCAL: case CYCLEOPS_POWERTAP: case GENERIC_BIKE_POWER: case STAGES_POWER:
            case POWER_BEAM_PRO_BT: case KINETIC_IN_RIDE:
                return of(CapabilityType.BikePower, CapabilityType.CrankRevs, CapabilityType.WheelRevs,
                        CapabilityType.BikeTorque, CapabilityType.CyclePowerMeterControl, CapabilityType.DeviceInfo);
            case WAHOO_KICKR:
                return of(CapabilityType.BikePower, CapabilityType.BikeTrainer, CapabilityType.WheelRevs,
                        CapabilityType.DeviceInfo, CapabilityType.FirmwareUpgrade);
            case GENERIC_FOOTPOD:
                return of(CapabilityType.RunSpeed, CapabilityType.RunDistance, CapabilityType.RunStepRate,
                        CapabilityType.RunSteps, CapabilityType.RunStride, CapabilityType.DeviceInfo);
            // Display units get the display capability, connection confirmation, battery, device
            // info and firmware upgrade; the plus variant below also adds elevation and
            // environment.
            case MAGELLAN_BOISE: case MAGELLAN_ECHO: case WAHOO_RFLKT:
                return of(CapabilityType.Rflkt, CapabilityType.ConfirmConnection, CapabilityType.Battery,
                        CapabilityType.DeviceInfo, CapabilityType.FirmwareUpgrade);
            case WAHOO_RFLKT_PLUS:
                return of(CapabilityType.Rflkt, CapabilityType.ConfirmConnection, CapabilityType.Battery,
                        CapabilityType.DeviceInfo, CapabilityType.FirmwareUpgrade, CapabilityType.Elevation,
                        CapabilityType.Environment);
            // A device in firmware-update mode offers only the upgrade capability, not even
            // DeviceInfo.
            case NORDIC_DFU_MODE:
                return of(CapabilityType.FirmwareUpgrade);
            // Any product type not listed above, for example a newly added enum constant, gets
            // DeviceInfo alone.
            default:
                return of(CapabilityType.DeviceInfo);
        }
    }
}

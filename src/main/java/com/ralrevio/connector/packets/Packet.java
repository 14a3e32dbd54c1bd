/*
 * Base type for every decoded characteristic value, holding an immutable type tag and a
 * millisecond timestamp, plus a static factory that turns a received characteristic into the
 * matching packet. The factory reads the raw bytes and the characteristic type first. A switch
 * then hands each type to a concrete constructor, or to a family factory that picks the subtype
 * itself. Parsers take the raw bytes, the characteristic value or the whole characteristic, as
 * each one needs. Unsupported types and any exception thrown while parsing both end in a logged
 * null, so callers must check for null.
 */
package com.ralrevio.connector.packets;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.cpmcps.CPMCPS_Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet;
import com.ralrevio.connector.packets.dfu.DFUCP_Packet;
import com.ralrevio.connector.packets.dtcp.DTCP_Packet;
import com.ralrevio.connector.packets.firmware.FCP_Packet;
import com.ralrevio.connector.packets.general.AppearencePacket;
import com.ralrevio.connector.packets.txcp.TXCP_Packet;
import com.ralrevio.connector.packets.wccp.WCCP_Packet;
import com.ralrevio.connector.util.ByteUtils;
import logging.Logger2;
import battery.BatteryLevelPacket;
import battery.LevelStatePacket;
import battery.PowerStatePacket;
import deviceinfo.FirmwareRevisionPacket;
import deviceinfo.HardwareRevisionPacket;
import deviceinfo.ManufacturerNamePacket;
import deviceinfo.ModelNumberPacket;
import deviceinfo.SerialNumberPacket;
import deviceinfo.SoftwareRevisionPacket;
import deviceinfo.SystemIdPacket;
import devicename.DeviceNamePacket;
import environment.EnvironmentalPacket;
import mam.MamPacket;
import packets.MacPacket;

/**
 * This object represents information received from a BTLECharacteristic. Derived class contain
 * specific information from a specific characteristic. This class exposes a type object and a
 * timestamp
 */
public abstract class Packet {

    /**
     * One shared logger for the factory's debug messages.
     */
    private static final Logger2 log = new Logger2("Packet");

    /**
     * Tag each subclass hands to the base constructor, for example CPMMStandardPacket passes
     * CPMM_StandardPacket; isType compares against it.
     */
    public static enum Type {
        AppearencePacket,
        BatteryLevelPacket,
        CPMM_StandardPacket,
        CPMM_WahooPacket,
        CSCM_Packet,
        DataTransferControlPointPacket,
        DeviceNamePacket,
        DFUCP_ReceiptNotificationPacket,
        DFUCP_RequestProductIdPacket,
        DFUCPR_InitDfuParamsPacket,
        DFUCPR_RecieveFirmwareImagePacket,
        DFUCPR_ReportReceivedSizePacket,
        DFUCPR_StartDfuPacket,
        DFUCPR_ValidateFirmwarePacket,
        DisplayControlPointPacket,
        FCP_PacketResponsePacket,
        FCP_ReadDeviceInfoPacket,
        FCP_SelfTestInfoPacket,
        FCPR_BootloadVersionPacket,
        FCPR_DisableDebugPacket,
        FCPR_DisableJTAGPacket,
        FCPR_EnableDebugPacket,
        FCPR_EnableJTAGPacket,
        FCPR_EndTransferPacket,
        FCPR_GoToNordicDfuModePacket,
        FCPR_InitDataTansferPacket,
        FCPR_ReadDeviceInfoPacket,
        FCPR_SelfTestCommandPacket,
        FirmwareControlPointPacket,
        FirmwareRevisionPacket,
        HardwareRevisionPacket,
        HRM_Packet,
        LevelStatePacket,
        ManufacturerNamePacket,
        ModelNumberPacket,
        PowerStatePacket,
        SerialNumberPacket,
        SoftwareRevisionPacket,
        SystemIdPacket,
        FD_Packet,
        CPMCPW_SpindownResultPacket,
        CPMCPWR_AssignDeviceInfoPacket,
        CPMCPWR_FactoryCalibratePacket,
        CPMCPWR_InitSpindownPacket,
        CPMCPWR_ReadAccelerometerPacket,
        CPMCPWR_ReadModePacket,
        CPMCPWR_ReadTemperaturePacket,
        CPMCPWR_SetErgModePacket,
        CPMCPWR_SetGradePacket,
        CPMCPWR_SetResistanceModePacket,
        CPMCPWR_SetRollingResistancePacket,
        CPMCPWR_SetSimModePacket,
        CPMCPWR_SetSlopePacket,
        CPMCPWR_SetStandardModePacket,
        CPMCPWR_SetTempSlopePacket,
        CPMCPWR_SetWheelCircumferencePacket,
        CPMCPWR_SetWindResistancePacket,
        CPMCPWR_SetWindSpeedPacket,
        CPMCPWR_TestOpPacket,
        WeightScaleControlPointPacket,
        CPMCPW_SetGradePacket,
        CPMCPW_SetRollingResistancePacket,
        DCP_DisplayStatePacket,
        DCPR_BacklightPacket,
        DCPR_DateDisplayOptionsPacket,
        DCPR_DatePacket,
        DCPR_PageIndexPacket,
        DCPR_ColorInvertedPacket,
        DCPR_ConfigVersionsPacket,
        DCPR_AutoPageScrollPacket,
        DCPR_SleepOnDisconnectPacket,
        DCPR_PlaySoundPacket,
        DTCPR_ConfigHashPacket,
        DTCPR_InitDataTransferPacket,
        DTCPR_EndTransferPacket,
        DTCP_PacketResponsePacket,
        CPMCPWR_EnableAntRadioPacket,
        CPMCPWR_ReadCalibrationPacket,
        CPMCPWR_ReadDeviceInfoPacket,
        CPMCPSR_StartSensorOffsetPacket,
        CPMCPSR_SetCrankLengthPacket,
        CPMCPSR_GetCrankLengthPacket,
        CPMCPWR_ReadDeviceCapabilitiesPacket,
        RSCM_Packet,
        WCCPR_ConnectionInitPacket,
        WCCPR_ConnectionAppNamePacket,
        WCCPR_ConnectionAppUuidPacket,
        WCCPR_ConnectionConfirmPacket,
        WCCPR_ConnectionDeviceNamePacket,
        WCCP_ConnectionConfirmPacket,
        TXMAC_Packet,
        MAM_Packet,
        CPMCPWR_ReadAcceleromoterPacket,
        FCP_RebootPacket,
        FCP_DataPacket,
        DFUCP_ExitDfuPacket,
        DFUCP_ActivateAndResetPacket,
        DFU_DataPacket,
        FCP_GoToNordicModePacket,
        DTCP_DeleteConfigPacket,
        DTCP_ElementUpdatePacket,
        DTCPR_DataPacket,
        TXCPR_AbortOperationPacket,
        TXCPR_GetDumpPacket,
        TXCPR_EraseActivitiesPacket,
        TXCPR_GetActivityPacket,
        TXCPR_GetSummariesPacket,
        TXCPR_StopActivityPacket,
        TXCPR_GetActivityCalibrationPacket,
        TXCPR_GetActivityTypePacket,
        TXCPR_GetAppConfigPacket,
        TXCPR_GetCurrentSummaryPacket,
        TXCPR_GetDeviceTimePacket,
        TXCPR_VibratePacket,
        TXCPR_ResetActivityCalibrationPacket,
        TXCPR_ResetAppConfigPacket,
        TXCPR_SetActivityCalibrationPacket,
        TXCPR_SetActivityTypePacket,
        TXCPR_SetAppConfigPacket,
        TXCPR_SetDeviceTimePacket,
        TXCPE_ActivityPartPacket,
        TXCPE_SummariesPartPacket,
        TXCPE_DumpPartPacket,
        TXCPE_ActivityStartedPacket,
        TXCPE_ActivityEndedPacket,
        DFU_SizePacket,
        WCCP_PingPacket,
        WCCP_ShutdownPacket,
        DWE_Packet,
        ;
    }

    /**
     * Set once by a constructor and never changed, so reads need no lock.
     */
    private final Type type;

    /**
     * Milliseconds on the System.currentTimeMillis clock when the one-argument constructor is
     * used; the two-argument form stores the caller's value.
     */
    private final long timestampMillis;

    //===============================================================================


    // Used when the packet has been received immediately
    protected Packet(Type type) {
        this.type = type;
        // Stamped at construction, so a packet parsed late carries the parse time rather than the
        // arrival time.
        this.timestampMillis = System.currentTimeMillis();
    }

    // Used when the packet came in some time in the past
    protected Packet(Type type, long timestampMillis) {
        this.type = type;
        // Taken as given, with no check against the current clock and none for negative values.
        this.timestampMillis = timestampMillis;
    }

    //===============================================================================

    public long getTimestamp() {
        return timestampMillis;
    }

    public Type getType() {
        return type;
    }

    /**
     * Identity comparison is exact for enum constants; it goes through getType, so a subclass
     * overriding getType changes the answer too.
     */
    public boolean isType(Type type) {
        return getType() == type;
    }
    //===============================================================================


    public static Packet fromCharacteristic(BTLECharacteristic characteristic) {

        // Both reads happen before the try, so a null characteristic throws a NullPointerException
        // out of this method instead of returning null; the raw bytes are also kept for the error
        // log.
        byte[] rawBytes = characteristic.getRawBytes();

        // Only the characteristic type selects the parser; the bytes are not inspected here.
        BTLECharacteristic.Type type = characteristic.getType();

        try {
            // The switch has no default, so any type not listed falls through to the log line
            // below and returns null. A null type throws inside the try and is turned into null as
            // well.
            switch (type) {
                case GENERAL_APPEARANCE:
                    return new AppearencePacket(characteristic.getValue());

                case BATTERY_LEVEL:
                    return new BatteryLevelPacket(characteristic.getValue());

                case CYC_POWER_METER_CONTROL_POINT:
                    // Family factories choose the concrete subtype themselves; whatever they
                    // return, including null, is passed back unchanged.
                    return CPMCPS_Packet.create(characteristic);

                case CYC_POWER_METER_MEASUREMENT:
                    return TorquePacket.fromCharacteristic(characteristic);

                case CYC_SPEED_CADENCE_MEASUREMENT:
                    // Measurement parsers that take bytes get the array read once above from
                    // getRawBytes.
                    return new CyclingSpeedCadencePacket(rawBytes);


                case DATA_TRANSFER_CONTROL_POINT:
                    return DTCP_Packet.fromCharacteristic(characteristic);

                case GENERAL_DEVICE_NAME:
                    return new DeviceNamePacket(characteristic);

                case DISPLAY_CONTROL_POINT:
                    return DCP_Packet.fromCharacteristic(characteristic);

                case FIRMWARE_CONTROL_POINT:
                    return FCP_Packet.fromCharacteristic(characteristic);

                case DEVICE_FIRMWARE_REV:
                    return new FirmwareRevisionPacket(characteristic);

                case DEVICE_HARDWARE_REV:
                    return new HardwareRevisionPacket(characteristic);

                case HEARTRATE_MEASUREMENT:
                    return new HeartRatePacket(rawBytes);

                case BATTERY_LEVEL_STATE:
                    return new LevelStatePacket(characteristic.getValue());

                case DEVICE_MANUFACTURER_NAME:
                    return new ManufacturerNamePacket(characteristic);

                case DEVICE_MODEL_NUMBER:
                    return new ModelNumberPacket(characteristic);

                case BATTERY_POWER_STATE:
                    return new PowerStatePacket(characteristic);

                case DEVICE_SERIAL_NUMBER:
                    return new SerialNumberPacket(characteristic);

                case DEVICE_SOFTWARE_REV:
                    return new SoftwareRevisionPacket(characteristic);

                case DEVICE_SYSTEM_ID:
                    return new SystemIdPacket(characteristic);

                case CYC_POWER_METER_WAHOO_CONTROL_POINT:
                    return CPMCPW_Packet.create(characteristic);

                case FIRMWARE_DEBUG:
                    return new RawDataPacket(characteristic);

                case SCALE_CONTROL_POINT:
                    return new WeightScaleControlPointPacket(characteristic);

                case NORDIC_DFU_CONTROL_POINT:
                    return DFUCP_Packet.fromCharacteristic(characteristic);

                case WAHOO_CONNECTION_CONTROL_POINT:
                    return WCCP_Packet.fromCharacteristic(characteristic);

                case RUN_SPEED_CADENCE_MEASUREMENT:
                    return new RunningSpeedCadencePacket(rawBytes);

                case TICKRX_MOTION_ANALYSIS_CUMULATIVE:
                    return new MacPacket(characteristic.getValue());

                case TICKRX_CONTROL_POINT:
                    // This family uses a differently named factory that takes only the value, not
                    // the whole characteristic.
                    return TXCP_Packet.parseTxcpPacket(characteristic.getValue());

                case MOTION_ANALYSIS_MEASUREMENT:
                    return new MamPacket(characteristic.getValue());

                case DISPLAY_WAHOO_ENVIRONMENTAL:
                    return new EnvironmentalPacket(characteristic.getValue());

            }

            // Reached only when no case matched, since every handled case returns from inside the
            // switch.
            log.d("create packet not supported", type);
            return null;

        } catch (Exception e) {
            // Any exception from a parser, such as ArrayIndexOutOfBoundsException from a short
            // array, is logged with the type, the message and the bytes as comma-separated hex,
            // then swallowed, so the caller sees only null.
            log.d("create", type, e.getMessage(), ByteUtils.toCommaSeparatedHex(rawBytes));
            // Also prints the stack trace to standard error, since the log line holds only the
            // message.
            e.printStackTrace();
            return null;
        }
    }

}

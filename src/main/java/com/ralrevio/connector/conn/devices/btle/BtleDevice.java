/*
 * Represents one Bluetooth LE sensor whose data handling is split across characteristic helpers. A
 * GattConnection created in the constructor reports link events to gattListener. That listener
 * passes each event to the helpers and then to the device listener. When characteristics are
 * discovered, every helper except the connection helper is disabled, then each helper matching the
 * new discovery is re-enabled or created and registered, so helpers for characteristics that are
 * no longer offered stay disabled. Helpers reach back into the device through the single
 * DeviceCallbacks instance, and received packets go through dispatchPacket, which also sets a
 * synchronized flag read by the deprecated isConnected.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.content.Context;

import debug.CalibrationStore;
import logging.Logger2;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.characteristics.BatteryHelper;
import com.ralrevio.connector.conn.characteristics.BikeTrainerCharacteristic;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.ConnectionConfirmCharacteristic;
import com.ralrevio.connector.conn.characteristics.ConnectionHelper;
import com.ralrevio.connector.conn.characteristics.CrankLengthCharacteristic;
import com.ralrevio.connector.conn.characteristics.CrankWheelRevsBasicHelper;
import com.ralrevio.connector.conn.characteristics.CyclingPowerHelper;
import com.ralrevio.connector.conn.characteristics.DeviceInfoCharacteristic;
import com.ralrevio.connector.conn.characteristics.DeviceTapCharacteristic;
import com.ralrevio.connector.conn.characteristics.ElevationEnvironmentCharacteristic;
import com.ralrevio.connector.conn.characteristics.FirmwareCharacteristic;
import com.ralrevio.connector.conn.characteristics.FirmwareDebugCharacteristic;
import com.ralrevio.connector.conn.characteristics.HeartrateCharacteristic;
import com.ralrevio.connector.conn.characteristics.RC_Helper;
import com.ralrevio.connector.conn.characteristics.RFLKT_Helper;
import com.ralrevio.connector.conn.characteristics.RunMotionCharacteristic;
import com.ralrevio.connector.conn.characteristics.RunningCharacteristic;
import com.ralrevio.connector.conn.characteristics.TXCP_Helper;
import com.ralrevio.connector.conn.connections.params.BtleConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic.Type;
import devices.factory.AbstractDevice;
import com.ralrevio.connector.packets.Packet;

import java.util.Map;

public final class BtleDevice extends AbstractDevice {

    /**
     * Named with the device name from the connection params so log lines from several devices can
     * be told apart.
     */
    private final Logger2 log;

    /**
     * Created once in the constructor with gattListener, so every connection event for this device
     * arrives through that listener.
     */
    private final GattConnection gatt;

    /**
     * Holds the packet flag and also serves as the lock guarding it; every read and write of
     * packetReceived synchronizes on this instance.
     */
    private final FlagHolder flags = new FlagHolder();

    /**
     * Host handed to every helper created here, giving helpers the device's listener,
     * capabilities, product type, connection and id. Its isConnected reports GATT readiness,
     * unlike the outer deprecated isConnected, which reports whether a packet has arrived.
     */
    private class DeviceCallbacks implements CharacteristicHelper.CharacteristicHost,
            FirmwareCharacteristic.FirmwareListener {

        @Override
        public void onNamedValue(String key, String value) {
            // Forwards a key/value pair reported by a helper to the device listener as an info
            // update for this device.
            getListener().onInfoUpdated(BtleDevice.this, key, value);
        }

        @Override
        public boolean isConnected() {
            return isGattReady();
        }

        public void interruptDiscovery(boolean clean) {
            BtleDevice.this.interruptDiscovery(clean);
        }

        @Override
        public Capability resolveCapability(
                CapabilityType capabilityType) {
            return getCapability(capabilityType);
        }

        @Override
        public void notifyCapabilityRegistered(
                CapabilityType capabilityType) {
            // Lets a helper announce a capability it has set up, so the listener learns of it as
            // detected for this device.
            getListener().onCapabilityDetected(BtleDevice.this, capabilityType);
        }

        @Override
        public ProductType getProductType() {
            return BtleDevice.this.getProductType();
        }

        @Override
        public GattConnection getBtleConnection() {
            return BtleDevice.this.getGatt();
        }

        @Override
        public void setUpgrading(boolean upgrading) {
            // Only logs the flag; no state in this class changes with it.
            log.info("setUpgrading", upgrading);
        }

        @Override
        public String getId() {
            // Same id the device info helper is given when it is created during discovery.
            return getConnectionParams().getId();
        }
    }

    /**
     * Writes under the flags lock so threads calling isConnected see the new value.
     */
    private void setPacketReceived(boolean packetReceived) {
        synchronized (flags) {
            flags.packetReceived = packetReceived;
        }
    }

    /**
     * One instance shared by all helpers created in this class, including the connection helper
     * registered in the constructor.
     */
    private final DeviceCallbacks helperCallbacks = new DeviceCallbacks();

    private final GattConnection.ConnectionListener gattListener = new GattConnection.ConnectionListener() {

        @Override
        public void onCharacteristicsDiscovered(
                Map<Type, BTLECharacteristic> discovered) {
            log.debug("<< onDeviceServicesDiscovered", discovered.size());

            for (Type type : discovered.keySet()) {
                log.debug("<< onDeviceServicesDiscovered", type);
            }

            // Helpers are looked up by class, so each type is kept once; a rediscovery re-enables
            // the existing helper instead of building a second one.
            Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> helpers = getHelpers();
            Context context = getContext();

            // Every helper starts this pass disabled except the connection helper. The steps below
            // re-enable only those whose characteristics are in this discovery, so a helper for a
            // characteristic the device no longer offers stays off.
            for (CharacteristicHelper helper : helpers.values()) {
                if (helper instanceof ConnectionHelper) {
                    // The connection helper stays enabled
                } else {
                    helper.disable();
                }
            }

            Type displayControlPointType = Type.DISPLAY_CONTROL_POINT;
            BTLECharacteristic displayControlPoint = discovered
                    .get(displayControlPointType);
            Type dataTransferControlPointType = Type.DATA_TRANSFER_CONTROL_POINT;
            BTLECharacteristic dataTransferControlPoint = discovered
                    .get(dataTransferControlPointType);

            // The RFLKT helper needs both control points. Their keys are removed so the device
            // info helper and the type loop below never see them; if only one is present, both
            // stay in the map and only an error is logged.
            if (displayControlPoint != null && dataTransferControlPoint != null) {
                discovered.remove(displayControlPointType);
                discovered.remove(dataTransferControlPointType);

                CharacteristicHelper dcpHelper = helpers
                        .get(RFLKT_Helper.class);

                // An existing helper is only re-enabled; it keeps the characteristics it was built
                // with and is not given the newly discovered ones.
                if (dcpHelper != null) {
                    log.info("onDeviceServicesDiscovered special RFLKT helper already exists");
                    dcpHelper.enable();
                } else {
                    log.info("onDeviceServicesDiscovered special RFLKT helper created");

                    dcpHelper = new RFLKT_Helper(helperCallbacks,
                            displayControlPoint, dataTransferControlPoint,
                            context);

                    registerHelper(dcpHelper);
                }
            } else if (displayControlPoint != null
                    || dataTransferControlPoint != null) {
                log.error("onDeviceServicesDiscovered insufficient characteristics for RFLKT");
            }

            Type batteryLevelType = Type.BATTERY_LEVEL;
            BTLECharacteristic batteryLevel = discovered
                    .get(batteryLevelType);
            Type batteryLevelStateType = Type.BATTERY_LEVEL_STATE;
            BTLECharacteristic batteryLevelState = discovered
                    .get(batteryLevelStateType);
            Type batteryPowerStateType = Type.BATTERY_POWER_STATE;
            BTLECharacteristic batteryPowerState = discovered
                    .get(batteryPowerStateType);

            // Any one of the three battery characteristics is enough, and the helper is built with
            // whichever are present. For example, a device exposing only BATTERY_LEVEL gets a
            // helper with batteryLevel set and null for both state arguments.
            if (batteryLevel != null || batteryLevelState != null || batteryPowerState != null) {
                discovered.remove(batteryLevelType);
                discovered.remove(batteryLevelStateType);
                discovered.remove(batteryPowerStateType);

                CharacteristicHelper helper = helpers.get(BatteryHelper.class);

                if (helper != null) {
                    log.info("onDeviceServicesDiscovered special battery helper already exists");
                    helper.enable();
                } else {
                    log.info("onDeviceServicesDiscovered special battery helper created");
                    helper = new BatteryHelper(helperCallbacks, batteryLevel, batteryLevelState, batteryPowerState, gatt);
                    registerHelper(helper);
                }
            }

            // Enabled or created on every discovery, whatever was found. At this point the map it
            // receives no longer holds the battery keys, nor the RFLKT pair when both were
            // present.
            CharacteristicHelper helper = helpers.get(DeviceInfoCharacteristic.class);

            if (helper != null) {
                log.info("onDeviceServicesDiscovered special device info helper already exists");
                helper.enable();
            } else {
                log.info("onDeviceServicesDiscovered special device info helper created");
                String id = getConnectionParams().getId();
                helper = new DeviceInfoCharacteristic(getContext(), id,
                        helperCallbacks, discovered, gatt);
                registerHelper(helper);
            }


            BTLECharacteristic nordicCtrl = discovered
                    .get(Type.NORDIC_DFU_CONTROL_POINT);
            BTLECharacteristic nordicPacket = discovered
                    .get(Type.NORDIC_DFU_PACKET);

            // Both DFU characteristics are handed to the existing firmware helper; without one,
            // the listener gets a BTLE_UNEXPECTED_DFU_DEVICE error. A lone DFU characteristic is
            // only logged and stays in the map, where the switch below has no case for it.
            if (nordicCtrl != null && nordicPacket != null) {
                discovered.remove(Type.NORDIC_DFU_CONTROL_POINT);
                discovered.remove(Type.NORDIC_DFU_PACKET);
                FirmwareCharacteristic firmwareHelper = getFirmwareHelper();
                if (firmwareHelper != null) {
                    firmwareHelper.setNordicDfuCharacteristic(nordicCtrl, nordicPacket);
                } else {
                    log.warn("onDeviceServicesDiscovered nordic dfu characteristics recieved, but no firmware helper found");
                    getListener().onError(BtleDevice.this, SensorConnectionError.BTLE_UNEXPECTED_DFU_DEVICE);
                }
            } else if (nordicCtrl != null || nordicPacket != null) {
                log.warn("onDeviceServicesDiscovered only one nordic dfu characteristic received", nordicCtrl, nordicPacket);
            }

            // These keys are read but not removed, so FIRMWARE_CONTROL_POINT also reaches the loop
            // below and gets a FirmwareCharacteristic in addition to the debug helper.
            BTLECharacteristic discoCtrl = discovered.get(Type.FIRMWARE_CONTROL_POINT);
            BTLECharacteristic discoDebug = discovered.get(Type.FIRMWARE_DEBUG);

            // Add the firmware debug helper if both characteristics are available
            if (discoCtrl != null && discoDebug != null) {

                CharacteristicHelper fdh = helpers.get(FirmwareDebugCharacteristic.class);

                if (fdh != null) {
                    log.info("onDeviceServicesDiscovered special FD_Helper already exists");
                    fdh.enable();
                } else {
                    log.info("onDeviceServicesDiscovered special FD_Helper created");
                    fdh = new FirmwareDebugCharacteristic(helperCallbacks,
                            discoCtrl, discoDebug);
                    registerHelper(fdh);
                }
            }

            // Each remaining characteristic matches at most one case; each case re-enables the
            // helper of that class if it exists, else creates and registers it. The outer helper
            // variable is reused by several cases.
            for (BTLECharacteristic characteristic : discovered.values()) {
                Type type = characteristic.getType();

                switch (type) {
                    case FIRMWARE_CONTROL_POINT:
                        helper = helpers.get(FirmwareCharacteristic.class);

                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new FirmwareCharacteristic(helperCallbacks, characteristic, context);
                            registerHelper(helper);
                        }
                        break;
                    case WAHOO_CONNECTION_CONTROL_POINT:
                        helper = helpers.get(ConnectionConfirmCharacteristic.class);

                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new ConnectionConfirmCharacteristic(helperCallbacks, characteristic);
                            registerHelper(helper);
                        }
                        break;
                    case CYC_POWER_METER_CONTROL_POINT:
                        helper = helpers.get(CrankLengthCharacteristic.class);

                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new CrankLengthCharacteristic(helperCallbacks, characteristic);
                            registerHelper(helper);
                        }
                        break;
                    // The heart rate, power, speed/cadence and running helpers are built from the
                    // callbacks alone, without the characteristic object.
                    case HEARTRATE_MEASUREMENT:
                        helper = helpers.get(HeartrateCharacteristic.class);

                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new HeartrateCharacteristic(helperCallbacks);
                            registerHelper(helper);
                        }
                        break;
                    case CYC_POWER_METER_MEASUREMENT:
                        helper = helpers.get(CyclingPowerHelper.class);

                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new CyclingPowerHelper(helperCallbacks);
                            registerHelper(helper);
                        }

                        break;
                    case CYC_SPEED_CADENCE_MEASUREMENT: {
                        CharacteristicHelper crh;
                        crh = helpers.get(CrankWheelRevsBasicHelper.class);

                        if (crh != null) {
                            crh.enable();
                        } else {
                            crh = new CrankWheelRevsBasicHelper(helperCallbacks);
                            registerHelper(crh);
                        }
                        break;
                    }
                    case CYC_POWER_METER_WAHOO_CONTROL_POINT:
                        helper = helpers.get(BikeTrainerCharacteristic.class);

                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new BikeTrainerCharacteristic(helperCallbacks, characteristic, context);
                            registerHelper(helper);
                        }
                        break;
                    case RUN_SPEED_CADENCE_MEASUREMENT:
                        CharacteristicHelper rc;
                        rc = helpers.get(RunningCharacteristic.class);

                        if (rc != null) {
                            rc.enable();
                        } else {
                            rc = new RunningCharacteristic(helperCallbacks);
                            registerHelper(rc);
                        }
                        break;
                    // Both motion types share one RunMotionCharacteristic and also bring up the
                    // tap helper, so either type enables both helpers.
                    case MOTION_ANALYSIS_MEASUREMENT:
                    case TICKRX_MOTION_ANALYSIS_CUMULATIVE:
                        CharacteristicHelper rm;
                        rm = helpers.get(RunMotionCharacteristic.class);

                        if (rm != null) {
                            rm.enable();
                        } else {
                            rm = new RunMotionCharacteristic(context, helperCallbacks);
                            registerHelper(rm);
                        }

                        CharacteristicHelper dta = helpers.get(DeviceTapCharacteristic.class);

                        if (dta != null) {
                            dta.enable();
                        } else {
                            dta = new DeviceTapCharacteristic(helperCallbacks);
                            registerHelper(dta);
                        }

                        break;
                    case DISPLAY_WAHOO_ENVIRONMENTAL:
                        CharacteristicHelper eec;
                        eec = helpers.get(ElevationEnvironmentCharacteristic.class);

                        if (eec != null) {
                            eec.enable();
                        } else {
                            eec = new ElevationEnvironmentCharacteristic(context, helperCallbacks);
                            registerHelper(eec);
                        }
                        break;

                    // One TICKRX control point feeds two helpers, TXCP_Helper and RC_Helper, both
                    // built with the same characteristic. The case then runs into default, which
                    // only breaks.
                    case TICKRX_CONTROL_POINT:
                        CharacteristicHelper txcp;
                        txcp = helpers.get(TXCP_Helper.class);

                        if (txcp != null) {
                            txcp.enable();
                        } else {
                            txcp = new TXCP_Helper(helperCallbacks, characteristic);
                            registerHelper(txcp);
                        }

                        CharacteristicHelper rc_helper;
                        rc_helper = helpers.get(RC_Helper.class);

                        if (rc_helper != null) {
                            rc_helper.enable();
                        } else {
                            rc_helper = new RC_Helper(context, helperCallbacks,
                                    characteristic);
                            registerHelper(rc_helper);
                        }

                    default:
                        break;
                }
            }
        }

        // Device Related Methods
        @Override
        public void onConnecting() {
            log.debug("<< onDeviceConnecting");

            // Helpers hear of the connection attempt before the listener is told the device is
            // ready.
            for (CharacteristicHelper helper : helpers.values()) {
                helper.onConnecting();
            }

            getListener().onReady(BtleDevice.this);
        }

        @Override
        public void onConnected() {
            log.debug("<< onDeviceConnected");

            for (CharacteristicHelper helper : helpers.values()) {
                helper.onConnected();
            }

            // Runs after every helper has handled onConnected and before the listener's
            // onConnected is called.
            CalibrationStore.register(getContext(), getProductType());
            getListener().onConnected(BtleDevice.this);
        }

        @Override
        public void onDisconnected() {
            log.debug("<< onDeviceDisconnected");

            for (CharacteristicHelper helper : helpers.values()) {
                helper.onDisconnected();
            }

            getListener().onStateChanged(BtleDevice.this);
        }

        @Override
        public void onDisconnecting() {
            log.debug("<< onDeviceDisconnecting");

            // Disconnecting resets every helper, and it is this step that calls onDisconnected on
            // the listener; the later onDisconnected event only reports a state change.
            for (CharacteristicHelper helper : helpers.values()) {
                helper.reset();
            }

            getListener().onDisconnected(BtleDevice.this);
        }

        @Override
        public void onError(SensorConnectionError e) {
            log.error("<< onDeviceError", e);
            // GATT errors reach the listener unchanged, after being logged.
            getListener().onError(BtleDevice.this, e);
        }

        @Override
        public void onRssi(int rssi) {
            log.debug("<< onReadRemoteRssi", rssi);
            // The latest signal strength is kept on the connection params, not in this class.
            getConnectionParams().setRssi(rssi);
        }
        
        // PACKET / WRITE Related Methods
        @Override
        public void onPacket(Packet packet) {
            // Goes through the overridden dispatchPacket so the packet-received flag is set as
            // well.
            dispatchPacket(packet);
        }

        @Override
        public void onCommandComplete(BTLEWriteCommand command, boolean accepted) {
            // Every helper is told of each completed write, with the command's type and whether
            // the device accepted it.
            for (CharacteristicHelper helper : helpers.values()) {
                helper.onPacketTypeChanged(command.getType(), accepted);
            }
        }
    };

    // ///////////////////////////////////////////////////////////////////////
    //
    // Constructor
    //
    // ///////////////////////////////////////////////////////////////////////

    public BtleDevice(Context context,
            BtleConnectionParams connectionParams, DeviceListener listener) {
        super(context, connectionParams, listener);
        // Assigned before gatt is created, since every gattListener callback writes to this
        // logger.
        log = new Logger2("BTLEDevice-" + connectionParams.getDeviceName());

        gatt = new GattConnection(context, connectionParams,
                gattListener);

        // Registered at construction so it exists before the first discovery, where it is the one
        // helper left enabled.
        registerHelper(new ConnectionHelper(helperCallbacks));
    }

    public String getAddress() {
        // Casts to BtleConnectionParams, the type the constructor takes, to reach the Bluetooth
        // device and its address.
        return ((BtleConnectionParams) getConnectionParams()).getDevice()
                .getAddress();
    }

    public void interruptDiscovery(boolean clean) {
        log.info("interupt cleanDiscovery=", clean);
        // Also reached by helpers through DeviceCallbacks.interruptDiscovery; the clean flag is
        // passed to the GATT connection unchanged.
        gatt.interrupt(clean);
    }

    @Override
    public void close() {
        log.info("disconnect");
        // Any firmware upgrade in progress is cancelled before the link is dropped; with no
        // firmware helper registered, only the disconnect runs.
        FirmwareCharacteristic firmwareHelper = getFirmwareHelper();
        if (firmwareHelper!=null) {
            firmwareHelper.cancelFirmwareUpgrade();
        }
        gatt.disconnect();
    }

    @Override
    public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        // Only CONNECTED_DISCOVERED counts as connected, so a link that is up but still
        // discovering services reports CONNECTING.
        BTLEGattSM.State state = gatt.getState();
        switch (state) {
            case CONNECTED_DISCOVERED:
                return HardwareConnectorEnums.SensorConnectionState.CONNECTED;
            case NULL:
            case CONNECTING:
            case WAIT_CONNECT:
            case DISCOVERING:
            case RECOVERING:
                return HardwareConnectorEnums.SensorConnectionState.CONNECTING;
            case USER_DISCONNECTED:
                return HardwareConnectorEnums.SensorConnectionState.DISCONNECTED;
            case USER_DISCONNECTING:
                return HardwareConnectorEnums.SensorConnectionState.DISCONNECTING;
        }

        // Reached only for a State constant not listed above, which fails loudly instead of
        // returning a guessed state.
        throw new AssertionError("Unexpected enum constant " + state);
    }

    @Deprecated
    @Override
    public boolean isConnected() {
        // Reports whether any packet has been dispatched, not whether the link is up; nothing in
        // this class sets the flag back to false, so it stays true after a disconnect.
        synchronized (flags) {
            return flags.packetReceived;
        }
    }

    @Override
    protected void dispatchPacket(Packet packet) {
        // The base dispatch runs first; the flag is set only after it returns.
        super.dispatchPacket(packet);
        setPacketReceived(true);
    }

    // ///////////////////////////////////////////////////////////////////////
    //
    // Helper methods
    //
    // ///////////////////////////////////////////////////////////////////////

    public GattConnection getGatt() {
        return gatt;
    }

    public FirmwareCharacteristic getFirmwareHelper() {
        return (FirmwareCharacteristic) getHelper(FirmwareCharacteristic.class);
    }

    public boolean isGattReady() {
        // This is what helpers see as isConnected through DeviceCallbacks.
        return gatt.isConnected();
    }

    @Override
    public String toString() {
        // Depends on getAddress and its params cast, so it builds the address the same way.
        return "BTLEDevice [name=" + getName() + ", addr=" + getAddress()
                + "]";
    }

    /**
     * A plain field without volatile; visibility between threads comes from synchronizing on the
     * holder in setPacketReceived and isConnected.
     */
    private static class FlagHolder {
        boolean packetReceived = false;

    }

}

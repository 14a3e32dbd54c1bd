/*
 * Runs a firmware upgrade over a BLE firmware control point as one state machine. User calls,
 * download callbacks, incoming packets, connection changes, confirmation results and timer ticks
 * all become an Event. handleEvent hands that Event to the handler for the current State. The
 * normal path runs READY, DOWNLOADING (only when no local file exists), RESTARTING, then
 * RECONFIRMING_CONNECTION when the host has a ConfirmConnection capability, INITIALIZING_FLASH,
 * FLASHING and back to READY. Each data packet is written only after the device answers the
 * previous one. Mutable data lives in Session and is shared under synchronized (session); every
 * abort and every completion goes through gotoReadyState.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.ConfirmConnection;
import com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BluetoothToggler;
import com.ralrevio.connector.firmware.FirmwareLocation;
import com.ralrevio.connector.firmware.FirmwareTransfer;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.firmware.WBFirmwarePackage;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.firmware.FCP_Packet;
import com.ralrevio.connector.packets.firmware.response.EndTransferPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_Packet;
import com.ralrevio.connector.packets.firmware.response.InitDataTransferPacket;
import com.ralrevio.connector.util.net.AsyncDownload;
import com.ralrevio.connector.util.net.AsyncFileDownload;

import debug.CalibrationStore;
import app.wahoo.fcpr.ReadDeviceInfoPacket;
import logging.Logger2;
import deviceinfo.FirmwareRevisionPacket;
import timer.PeriodicTimer;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Handles Firmware DFU.
 */
class FcpFirmwareUpgrade extends FirmwareUpgradeCharacteristic {

    /**
     * Upgrade data shared by the event handlers, download callbacks, packet handler and timer.
     * After the constructor, each read and write of these fields happens inside a synchronized
     * (session) block.
     */
    private static class Session {

        /**
         * Set by the constructor and replaced whenever onPacket receives a
         * FCPR_ReadDeviceInfoPacket. It is passed into the init-transfer request.
         */
        ReadDeviceInfoPacket deviceInfo;

        /**
         * Source of the current firmware location; while it is null, getCurrentFirmwareLocation
         * reports UNKNOWN. Replaced whenever onPacket receives a FirmwareRevisionPacket.
         */
        FirmwareRevisionPacket revisionPacket;

        /**
         * Changed only through setState, which also zeroes ticks when the value actually changes.
         */
        State state;

        /**
         * Set by prepareFirmware and cleared by gotoReadyState. While it is non-null,
         * prepareFirmware refuses a second upgrade with UPGRADE_ALREADY_IN_PROGRESS.
         */
        FirmwareTransfer firmware;

        /**
         * Set by startDownload, cleared by download_complete or by gotoReadyState. While it is
         * non-null, startDownload refuses to start another download.
         */
        AsyncFileDownload download;

        /**
         * A fresh ProgressNotifier is created by startDownload and again by prepareFirmware, so a
         * download that completes gets a second one. It is null after gotoReadyState, so failure
         * notifications must be sent before that call.
         */
        ProgressNotifier listener;

        /**
         * Result of the most recent upgrade attempt, written by gotoReadyState.
         */
        FirmwareUpgradeResult lastResult;

        /**
         * Number of timer ticks since the last state change. setState zeroes it and incrementTicks
         * pre-increments it, so the first tick in a new state reads 1.
         */
        long ticks;
    }

    // Enum listing internal state.
    private enum State {
        DOWNLOADING,                // Downloading firmware package
        RESTARTING,                 // Waiting for device to restart
        INITIALIZING_FLASH,         // Requested device start DFU
        FLASHING,                   // Sending firmware data packets
        RECONFIRMING_CONNECTION,    // Waiting for connection confirmation
        READY                       // DFU not in progress
    }

    // Enum listing possible events.
    private enum Event {

        /**
         * User requested the application FW be upgraded
         */
        user_upgrade,

        /**
         * User requested the upgrade be cancelled
         */
        user_cancel,

        /**
         * Firmware file download has progressed
         */
        download_progress,

        /**
         * Firmware file download has completed
         */
        download_complete,

        /**
         * Firmware file download has failed
         */
        download_failed,

        /**
         * BLE device has connected
         */
        device_connected,

        /**
         * BLE device has disconnected
         */
        device_disconnected,

        /**
         * Have received a response to init-transfer request
         */
        init_transfer_req_rsp,

        /**
         * Have received a response to an data-packet request
         */
        data_packet_req_rsp,

        /**
         * Have received a response to an end-transfer request
         */
        end_transfer_req_rsp,

        /**
         * Timer tick
         */
        timer_tick,

        /**
         * Confirmation connection procedure succeeded
         */
        confirmation_accepted,

        /**
         * Confirmation connection procedure failed
         */
        confirmation_failed,

    }

    /**
     * Used to locate the local firmware file, run the download, build the Bluetooth toggler and
     * write to CalibrationStore.
     */
    private final Context context;

    /**
     * setState replaces this logger's prefix with the current state name, so each log line shows
     * the state it was written in.
     */
    private final Logger2 log = new Logger2("FCP_HelperGen2");

    private final Session session;

    /**
     * Built with 1000; after a successful end of transfer, toggleDelayed(1000) is called on it.
     */
    private final BluetoothToggler pauser;

    /**
     * Feeds a timer_tick event into the state machine on every tick. setState starts it when
     * leaving READY and stops it on entering READY.
     */
    private final PeriodicTimer timer = new PeriodicTimer(1000) {
        @Override
        protected void onTick() {
            handleEvent(Event.timer_tick);
        }
    };

    /**
     * Turns ConfirmConnection results into events. Intermediate states produce no event, so
     * RECONFIRMING_CONNECTION keeps waiting; an unlisted state throws AssertionError.
     */
    private final ConfirmConnection.ConfirmationListener confirmListener = new ConfirmConnection.ConfirmationListener() {

        @Override
        public void onSetupRequired() {
        }

        @Override
        public void onConfirmationResult(ConfirmConnection.State state, ConfirmConnection.Error error) {
            log.debug("onConfirmationProcedureStateChange", state, error);

            // ACCEPTED becomes confirmation_accepted, FAILED and REJECTED become
            // confirmation_failed, and READY, WAITING_SETUP and WAITING_USER_CONFIRMATION are
            // dropped.
            switch (state) {
                case ACCEPTED:
                    handleEvent(Event.confirmation_accepted);
                    break;
                case READY:
                case WAITING_SETUP:
                case WAITING_USER_CONFIRMATION:
                    break;
                case FAILED:
                case REJECTED:
                    handleEvent(Event.confirmation_failed);
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + state);
            }
        }
    };

    public FcpFirmwareUpgrade(FirmwareUpgradeHost host, BTLECharacteristic characteristic,
                              Context context,
                              ReadDeviceInfoPacket deviceInfo,
                              FirmwareRevisionPacket revisionPacket) {
        super(host, characteristic);

        this.context = context;
        this.session = new Session();
        this.pauser = new BluetoothToggler(context, 1000);

        // Any characteristic other than FIRMWARE_CONTROL_POINT is rejected with AssertionError
        // before the session is filled in.
        if (!characteristic.isType(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT)) {
            throw new AssertionError("Incorrect characterisitc type " + characteristic.getType().toString());
        }

        session.deviceInfo = deviceInfo;
        session.revisionPacket = revisionPacket;

        // session.state starts as null, so this counts as a state change: ticks are zeroed, the
        // log prefix is set and the timer is stopped.
        setState(State.READY);
    }

    /**
     * Reads the state once and passes the event and its params to that state's handler; the
     * handler may change the state. Only user_upgrade (in any state) and user_cancel in
     * DOWNLOADING return a non-null result; every other path returns null.
     */
    private FirmwareUpgradeResult handleEvent(Event event, Object... params) {
        final State state = getState();

        // Timer ticks arrive every period, so they are kept out of the info log.
        if (event != Event.timer_tick) {
            log.info("handleEvent", event, "in", state);
        }

        FirmwareUpgradeResult result = null;

        switch (state) {
            case READY:
                result = handleReady(event, params);
                break;
            case DOWNLOADING:
                result = handleDownloading(event, params);
                break;
            case RESTARTING:
                result = handleRestarting(event, params);
                break;
            case INITIALIZING_FLASH:
                result = handleInitializingFlash(event, params);
                break;
            case FLASHING:
                result = handleFlashing(event, params);
                break;
            case RECONFIRMING_CONNECTION:
                result = handleReconfirming(event, params);
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + state);
        }

        return result;
    }

    /**
     * In READY only user_upgrade does work, and it expects a FirmwareVersion as params[0]. If
     * exclusive mode is refused it returns BUSY and the state stays READY.
     */
    private FirmwareUpgradeResult handleReady(Event event, Object... params) {
        switch (event) {
            case user_upgrade: {
                final FirmwareUpgradeResult result;

                // The request is not asserted, so a refusal comes back as false instead of
                // throwing.
                if (requestExclusiveMode(false)) {
                    final FirmwareVersion fw = (FirmwareVersion) params[0];
                    final File file = fw.getFile(context, FirmwareVersion.FirmwareFileType.WFFIRMWARE); // local

                    // A local file already present skips the download and runs the same steps that
                    // download_complete runs in DOWNLOADING.
                    if (file.isFile()) {
                        result = prepareRestart(file);

                        if (result.success()) {
                            // Download is reported as 100 and finished, and flash progress as 0,
                            // before waiting in RESTARTING for the device to reconnect.
                            getListener().notifyDownloadProgress(100, true);
                            host().setUpgrading(false);
                            getListener().notifyFlashProgress(0, false);
                            setState(State.RESTARTING);
                        } else {
                            log.warn("prepareRestart FAILED", result);
                            // No notifyUpgradeFailed is sent on this path; the failure reaches the
                            // caller through the returned result. gotoReadyState also releases the
                            // exclusive mode granted above.
                            gotoReadyState(result);
                        }
                    } else {
                        final String url = fw.getUrl(FirmwareVersion.FirmwareFileType.WFFIRMWARE);
                        // The downloaded file is written to the same local path that was just
                        // checked, so a later upgrade finds it and skips the download.
                        result = startDownload(url, file);

                        if (result.success()) {
                            setState(State.DOWNLOADING);
                        } else {
                            log.warn("startDownload FAILED", result);
                            // If start() failed, session.download is still set; gotoReadyState
                            // cancels it and clears the slot.
                            gotoReadyState(result);
                        }
                    }
                } else {
                    result = FirmwareUpgradeResult.BUSY;
                }

                return result;
            }
            case user_cancel:
                ignoreEvent(event);
                break;
            case download_progress:
            case download_complete:
            case download_failed:
            case init_transfer_req_rsp:
            case data_packet_req_rsp:
            case end_transfer_req_rsp:
                unexpectedEvent(event);
                break;
            case device_connected:
                ignoreEvent(event);
                break;
            case device_disconnected:
                ignoreEvent(event);
                break;
            // The timer is stopped in READY, so a tick here is logged as unexpected but still
            // counted.
            case timer_tick:
                unexpectedEvent(event);
                incrementTicks();
                break;
            case confirmation_accepted:
                ignoreEvent(event);
                break;
            case confirmation_failed:
                unexpectedEvent(event);
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + event);
        }

        return null;
    }

    /**
     * Waits for download callbacks. Completion moves on to RESTARTING; failure, cancel or
     * disconnect ends in READY.
     */
    private FirmwareUpgradeResult handleDownloading(Event event, Object... params) {
        switch (event) {
            case user_upgrade:
                return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
            case user_cancel: {
                final AsyncFileDownload download;

                // The download is read under the lock and cancelled outside it.
                synchronized (session) {
                    download = session.download;
                }

                download.cancel();
                // The listener is notified before gotoReadyState, because gotoReadyState sets
                // session.listener to null.
                getListener().notifyUpgradeFailed(FirmwareUpgradeResult.USER_CANCELLED);
                gotoReadyState(FirmwareUpgradeResult.USER_CANCELLED);
                return FirmwareUpgradeResult.USER_CANCELLED;
            }
            case download_progress: {
                // params[0] is the boxed int passed by onProgressChanged in startDownload.
                final Integer progress = (Integer) params[0];

                getListener().notifyDownloadProgress(progress, false);
                break;

            }
            case download_complete: {
                final File file = (File) params[0];

                synchronized (session) {
                    // The slot is cleared first, so a failing prepareRestart followed by
                    // gotoReadyState does not cancel a download that has already finished.
                    session.download = null;
                }

                final FirmwareUpgradeResult result = prepareRestart(file);

                if (result.success()) {
                    getListener().notifyDownloadProgress(100, true);
                    host().setUpgrading(false);
                    getListener().notifyFlashProgress(0, false);
                    setState(State.RESTARTING);
                } else {
                    log.warn("prepareRestart FAILED", result);
                    // Sent before gotoReadyState for the same reason as the cancel path: the
                    // listener is cleared there.
                    getListener().notifyUpgradeFailed(result);
                    gotoReadyState(result);
                }

                break;
            }
            case download_failed: {
                // params[0] is the FirmwareUpgradeResult mapped from the download error in
                // startDownload's onFailed.
                final FirmwareUpgradeResult result = (FirmwareUpgradeResult) params[0];
                getListener().notifyUpgradeFailed(result);
                gotoReadyState(result);
                break;
            }
            case device_connected:
                ignoreEvent(event);
                break;
            case device_disconnected:
                getListener().notifyUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                // session.download is still set here, so gotoReadyState also cancels the running
                // download.
                gotoReadyState(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                break;
            case init_transfer_req_rsp:
            case data_packet_req_rsp:
            case end_transfer_req_rsp:
                unexpectedEvent(event);
                break;
            case timer_tick: {
                final long ticks = incrementTicks();

                // Logs every fifth tick (5, 10, 15, ...); this state has no timeout.
                if (ticks % 5 == 0) {
                    log.debug("Still DOWNLOADING...");
                }
                break;
            }
            case confirmation_accepted:
            case confirmation_failed:
                unexpectedEvent(event);
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + event);
        }

        return null;
    }

    /**
     * Waits for the device to connect again. It then either starts the confirmation procedure or
     * sends the init-transfer request at once, and gives up after 30 ticks.
     */
    private FirmwareUpgradeResult handleRestarting(Event event, Object... params) {

        switch (event) {
            case user_upgrade:
                return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
            case user_cancel:
                getListener().notifyUpgradeFailed(FirmwareUpgradeResult.USER_CANCELLED);
                gotoReadyState(FirmwareUpgradeResult.USER_CANCELLED);
                break;
            case download_progress:
            case download_complete:
            case download_failed:
                unexpectedEvent(event);
                break;
            case device_connected: {
                // A null capability means the host needs no connection confirmation.
                final ConfirmConnection confirmConnection = (ConfirmConnection) getHost().resolveCapability(Capability.CapabilityType.ConfirmConnection);

                if (confirmConnection != null) {
                    // Released with assertion, so a failed release throws AssertionError.
                    // Exclusive mode is requested again, also asserted, when confirmation_accepted
                    // arrives in RECONFIRMING_CONNECTION.
                    releaseExclusiveMode(true);

                    // If this device is required to confirm the connection, we add a listener and wait
                    confirmConnection.addListener(confirmListener);
                    // The return value is discarded; the state moves on only when confirmListener
                    // reports ACCEPTED, FAILED or REJECTED.
                    confirmConnection.isConfirmed();
                    setState(State.RECONFIRMING_CONNECTION);
                } else {
                    // Uses session.firmware, which prepareFirmware set before the state became
                    // RESTARTING.
                    sendInitTransferRequest();
                    setState(State.INITIALIZING_FLASH);
                }
                break;
            }
            case device_disconnected:
                // A disconnect does not end this state; only a connect, a cancel or the timeout
                // leaves it.
                ignoreEvent(event);
                break;
            case init_transfer_req_rsp:
            case data_packet_req_rsp:
            case end_transfer_req_rsp:
                unexpectedEvent(event);
                break;
            case timer_tick: {
                final long ticks = incrementTicks();

                if (ticks % 5 == 0) {
                    log.debug("Still RESTARTING...");
                }
                // ticks was zeroed on entering RESTARTING, so the 30th tick in this state ends the
                // upgrade with DEVICE_CONNECTION_ERROR.
                if (ticks >= 30) {
                    log.warn("TIMEOUT");
                    getListener().notifyUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    gotoReadyState(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                }
                break;
            }
            case confirmation_accepted:
            case confirmation_failed:
                unexpectedEvent(event);
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + event);
        }

        return null;
    }

    /**
     * Waits for the confirmation outcome; exclusive mode is not held while in this state.
     */
    private FirmwareUpgradeResult handleReconfirming(Event event, Object... params) {
        switch (event) {
            case user_upgrade:
                return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
            case user_cancel:
                // The reboot request is sent before the failure is reported and the session is
                // cleared.
                sendRebootRequest();
                getListener().notifyUpgradeFailed(FirmwareUpgradeResult.USER_CANCELLED);
                gotoReadyState(FirmwareUpgradeResult.USER_CANCELLED);
                break;
            case download_progress:
            case download_complete:
            case download_failed:
            case device_connected:
            case init_transfer_req_rsp:
            case data_packet_req_rsp:
            case end_transfer_req_rsp:
                unexpectedEvent(event);
                break;
            case device_disconnected:
                getListener().notifyUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                gotoReadyState(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                break;
            case timer_tick:
                final long ticks = incrementTicks();

                if (ticks % 5 == 0) {
                    log.debug("Still RECONFIRMING_CONNECTION...");
                }
                break;
            case confirmation_accepted:
                // Throws AssertionError if exclusive mode cannot be taken back, so the
                // init-transfer request is only sent while exclusive mode is held.
                requestExclusiveMode(true);
                sendInitTransferRequest();
                setState(State.INITIALIZING_FLASH);
                break;
            case confirmation_failed:
                getListener().notifyUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                gotoReadyState(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + event);
        }

        return null;
    }

    /**
     * Waits for the device's answer to the init-transfer request. On acceptance it writes the
     * first data packet and moves to FLASHING.
     */
    private FirmwareUpgradeResult handleInitializingFlash(Event event, Object... params) {
        switch (event) {
            case user_upgrade:
                return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
            case user_cancel: {
                sendRebootRequest();
                getListener().notifyUpgradeFailed(FirmwareUpgradeResult.USER_CANCELLED);
                gotoReadyState(FirmwareUpgradeResult.USER_CANCELLED);
                break;
            }
            case download_progress:
            case download_complete:
            case download_failed:
                unexpectedEvent(event);
                break;
            case device_connected:
                unexpectedEvent(event);
                break;
            case device_disconnected: {
                getListener().notifyUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                gotoReadyState(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                break;
            }
            case init_transfer_req_rsp: {
                // params[0] is the packet passed through onPacket for FCPR_InitDataTansferPacket.
                final InitDataTransferPacket initPacket = (InitDataTransferPacket) params[0];
                final FirmwareTransfer firmware;

                synchronized (session) {
                    firmware = session.firmware;
                }

                if (initPacket.isSuccess()) {    // Device accepted init transfer

                    // Device tells us which version of bootloader protocol it supports
                    if (initPacket.getBootloaderCommandVersionKnown()) {
                        log.debug("setBootloadCommandVersion", initPacket.getBootloaderCommandVersion());
                        firmware.setBootloadCommandVersion(initPacket.getBootloaderCommandVersion());
                    }

                    // Check we can send encrypted file if required
                    if (initPacket.getSupportsEncryptionKnown() && !initPacket.getSupportsEncryption()) {
                        log.warn("device does not support encrypted firmware");
                        host().setUpgrading(false);
                        getListener().notifyUpgradeFailed(FirmwareUpgradeResult.ENCRYPTED_NOT_SUPPORTED);
                        gotoReadyState(FirmwareUpgradeResult.ENCRYPTED_NOT_SUPPORTED);
                        // Leaves the switch, so no data packet is sent and the state stays READY
                        // as set by gotoReadyState.
                        break;
                    }

                    // Only the first packet is written here; each later one is written when
                    // data_packet_req_rsp arrives in FLASHING.
                    sendDataPacket(firmware);
                    setState(State.FLASHING);
                } else {
                    getListener().notifyUpgradeFailed(FirmwareUpgradeResult.DEVICE_ERROR);
                    gotoReadyState(FirmwareUpgradeResult.DEVICE_ERROR);
                }
                break;
            }
            case data_packet_req_rsp:
            case end_transfer_req_rsp:
                unexpectedEvent(event);
                break;
            case timer_tick: {
                final long ticks = incrementTicks();

                if (ticks % 5 == 0) {
                    log.debug("Still INITIALIZING FLASH...");
                }
                break;
            }
            case confirmation_accepted:
            case confirmation_failed:
                unexpectedEvent(event);
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + event);
        }

        return null;
    }

    /**
     * Sends one data packet per device response until the transfer has no more data, then waits
     * for the end-transfer response.
     */
    private FirmwareUpgradeResult handleFlashing(Event event, Object... params) {
        switch (event) {
            case user_upgrade:
                return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
            case user_cancel:
                sendRebootRequest();
                getListener().notifyUpgradeFailed(FirmwareUpgradeResult.USER_CANCELLED);
                gotoReadyState(FirmwareUpgradeResult.USER_CANCELLED);
                break;
            case download_progress:
            case download_complete:
            case download_failed:
            case device_connected:
                unexpectedEvent(event);
                break;
            case device_disconnected: {
                getListener().notifyUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                gotoReadyState(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                break;
            }
            case init_transfer_req_rsp:
                unexpectedEvent(event);
                break;
            case data_packet_req_rsp: {
                final FirmwareTransfer firmware;

                synchronized (session) {
                    firmware = session.firmware;
                }

                // Once hasMoreData is false nothing further is written, and the state waits for
                // end_transfer_req_rsp.
                if (firmware.hasMoreData()) {
                    final Integer progress = sendDataPacket(firmware);

                    // progress is non-null only when the packet just written was a DATA_PACKET.
                    if (progress != null) {
                        getListener().notifyFlashProgress(progress, false);
                    }
                } else {
                    log.debug("firmware has no more data");
                }

                break;
            }
            case end_transfer_req_rsp: {
                // params[0] is the EndTransferPacket passed through onPacket; only its FCPR_Packet
                // success flag is used.
                final FCPR_Packet packet = (EndTransferPacket) params[0];

                // The reboot request is sent whether or not the device reports success.
                sendRebootRequest();

                if (packet.isSuccess()) {
                    // Stores timer.getElapsedMillis() under the host id before the state returns
                    // to READY and the timer is stopped.
                    CalibrationStore.saveUpgradeDuration(context, getHost().getId(), timer.getElapsedMillis());
                    getListener().notifyFlashProgress(100, true);
                    pauser.toggleDelayed(1000);
                    gotoReadyState(FirmwareUpgradeResult.SUCCESS);
                } else {
                    log.warn("FCPR_EndTransferPacket failed");
                    getListener().notifyUpgradeFailed(FirmwareUpgradeResult.DEVICE_ERROR);
                    gotoReadyState(FirmwareUpgradeResult.DEVICE_ERROR);
                }

                break;
            }
            case timer_tick: {
                final long ticks = incrementTicks();

                if (ticks % 5 == 0) {
                    log.debug("Still FLASHING...");
                }
                break;
            }
            case confirmation_accepted:
            case confirmation_failed:
                unexpectedEvent(event);
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + event);
        }

        return null;
    }

    /**
     * Any state other than READY, including DOWNLOADING and RECONFIRMING_CONNECTION, counts as
     * upgrading.
     */
    @Override
    public boolean isUpgrading() {
        final State state = getState();
        return state != State.READY;
    }

    /**
     * Goes through the state machine as user_cancel, so in READY the call only logs that it was
     * ignored.
     */
    @Override
    public void resetUpgrade() {
        log.debug("cancelFirmwareUpgrade");
        handleEvent(Event.user_cancel);
    }

    @Override
    protected void clearState() {
    }

    /**
     * Delivered as device_connected, the event that lets RESTARTING move on.
     */
    @Override
    public void onConnected() {
        log.debug("onDeviceConnected");
        handleEvent(Event.device_connected);
    }

    /**
     * Every call is delivered as device_disconnected; outside READY and RESTARTING, that ends the
     * upgrade with DEVICE_CONNECTION_ERROR.
     */
    @Override
    public void onStateChanged() {
        log.debug("onDeviceNotConnected");
        handleEvent(Event.device_disconnected);
    }

    /**
     * The three transfer responses become events with the packet as params[0]. Device-info and
     * revision packets only replace the copies held in the session, and other packet types are
     * dropped.
     */
    @Override
    public void onPacket(Packet packet) {
        final Packet.Type type = packet.getType();

        switch (type) {
            case FCPR_InitDataTansferPacket: {
                log.info("processPacket", packet);
                handleEvent(Event.init_transfer_req_rsp, packet);
                break;
            }
            case FCP_PacketResponsePacket:
                log.info("processPacket", packet);
                handleEvent(Event.data_packet_req_rsp, packet);
                break;
            case FCPR_EndTransferPacket: {
                log.info("processPacket", packet);
                handleEvent(Event.end_transfer_req_rsp, packet);
                break;
            }
            case FCPR_ReadDeviceInfoPacket: {
                synchronized (session) {
                    session.deviceInfo = (ReadDeviceInfoPacket) packet;
                }
                break;
            }
            case FirmwareRevisionPacket: {
                synchronized (session) {
                    session.revisionPacket = (FirmwareRevisionPacket) packet;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Needs session.firmware to be non-null, which prepareFirmware guarantees while a restart is
     * prepared. The request carries the transfer's first block address, its encrypted flag and the
     * latest device info.
     */
    private void sendInitTransferRequest() {
        log.debug("sendInitTransferRequest");

        final byte[] packetData;
        final ReadDeviceInfoPacket deviceInfo;
        final FirmwareTransfer firmware;

        synchronized (session) {
            deviceInfo = session.deviceInfo;
            firmware = session.firmware;
        }

        packetData = InitDataTransferPacket.buildInitTransferRequest(firmware.getFirstBlockAddress(), firmware.getEncryptedFlag(), deviceInfo);
        writeBytesCommand(packetData, Packet.Type.FCPR_InitDataTansferPacket);
    }

    private void sendRebootRequest() {
        log.debug("sendRebootRequest");
        // The reboot command is the single opcode byte for REBOOT.
        final byte payload = FCP_Packet.FCP_OpCode.REBOOT.getCode();
        writeByteCommand(payload, Packet.Type.FCP_RebootPacket);
    }

    /**
     * Asks the transfer to write its next packet into a 20-byte buffer and sends the bytes
     * written. Returns the transfer's progress for DATA_PACKET, and null for every other opcode.
     */
    private Integer sendDataPacket(FirmwareTransfer firmware) {
        final ByteBuffer byteBuffer = ByteBuffer.allocate(20);
        final byte opCode = firmware.writeNextPacket(byteBuffer);
        // For an opcode outside the four handled cases, the default branch logs it and writes
        // nothing.
        final FCP_Packet.FCP_OpCode fcpOpCode = FCP_Packet.FCP_OpCode.fromCode(opCode);
        Integer progress = null;

        switch (fcpOpCode) {
            case DATA_PACKET:
                progress = firmware.getProgress();
                // Fall through
            case DATA_BLOCK_END:
            case DATA_BLOCK_START:
            case END_TRANSFER:
                // After writeNextPacket, the buffer position equals the bytes written; for
                // example, 17 written bytes give position 17 and a 17-byte array.
                final int dataLength = byteBuffer.position();
                final byte[] packetData = new byte[dataLength];
                // Rewinds to the start so the loop reads back exactly the bytes that were written.
                byteBuffer.position(0);

                for (int i = 0; i < dataLength; i++) {
                    packetData[i] = byteBuffer.get();
                }

                writeBytesCommand(packetData, Packet.Type.FCP_DataPacket);
                break;
            default:
                log.warn("sendDataPacket unexpected opcode", fcpOpCode, opCode);
                break;
        }

        return progress;
    }

    /**
     * Requires a connected host and targets the side opposite the current firmware location, for
     * example isASide is false when opposite() yields B_SIDE. Parse, missing-firmware, location
     * and connection errors each map to their own result, and only the success path claims the
     * session through prepareFirmware.
     */
    private FirmwareUpgradeResult prepareRestart(File file) {
        log.debug("prepareRestart", file);

        final FirmwareUpgradeResult result;
        final boolean isConnected = host().isConnected();

        if (isConnected) {
            final FirmwareLocation targetLocation = getCurrentFirmwareLocation().opposite();
            final boolean isASide = (targetLocation == FirmwareLocation.A_SIDE);

            // Any target other than A_SIDE or B_SIDE, such as one derived from UNKNOWN, ends with
            // INVALID_TARGET_LOCATION_AB.
            if (targetLocation == FirmwareLocation.A_SIDE || targetLocation == FirmwareLocation.B_SIDE) {
                final WBFirmwarePackage firmwarePackage = WBFirmwarePackage.fromFile(file, isASide);

                if (firmwarePackage != null) {
                    log.debug("upgradeFirmware package creation from file OK", targetLocation);
                    FirmwareTransfer firmware = firmwarePackage.getEncrypted();

                    // Fall back to the plain firmware if the package has no encrypted one
                    if (firmware == null) {
                        log.warn("prepareRestart encrypted not found, using plain");
                        firmware = firmwarePackage.getPlain();
                    }

                    if (firmware != null) {
                        result = prepareFirmware(firmware);
                    } else {
                        log.warn("prepareRestart neither encrytped not plain firmware found");
                        result = FirmwareUpgradeResult.FIRMWARE_MISSING_ERROR;
                    }
                } else {
                    log.warn("prepareRestart package creation from file FAILED", file);
                    result = FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR;
                }
            } else {
                log.warn("prepareRestart invalid target firmware location", targetLocation);
                result = FirmwareUpgradeResult.INVALID_TARGET_LOCATION_AB;
            }
        } else {
            log.warn("prepareRestart device is not connected");
            result = FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR;
        }

        return result;
    }

    /**
     * Claims the session's firmware slot only while it is empty, and resets the transfer outside
     * the lock. A second call before gotoReadyState returns UPGRADE_ALREADY_IN_PROGRESS.
     */
    private FirmwareUpgradeResult prepareFirmware(FirmwareTransfer firmware) {
        boolean isStarting = false;

        synchronized (session) {
            if (session.firmware == null) {
                session.firmware = firmware;
                session.listener = new ProgressNotifier();
                isStarting = true;
            } else {
                isStarting = false;
            }
        }

        if (isStarting) {
            firmware.reset();
            return FirmwareUpgradeResult.SUCCESS;
        } else {
            log.warn("prepareRestart firmware procedure already in progress");
            return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
        }
    }

    /**
     * Creates the download with callbacks that feed download events into the state machine, then
     * claims the session's download slot. If the slot is busy, the new download is never started.
     */
    private FirmwareUpgradeResult startDownload(String url, File file) {
        log.debug("startDownload", url, file);

        final AsyncFileDownload download = new AsyncFileDownload(url, file, context, new AsyncFileDownload.FileDownloadListener() {

            @Override
            public void onProgressChanged(AsyncFileDownload source, int progress) {
                log.debug("onDownloadProgressChanged", progress);
                handleEvent(Event.download_progress, progress);
            }

            @Override
            public void onFailed(AsyncFileDownload source, AsyncDownload.AsyncDownloadError error) {
                log.debug("onDownloadFailed", error);

                // CONNECTION_ERROR and SERVER_ERROR map to the matching DOWNLOAD_ results; any
                // other error throws AssertionError from the callback.
                switch (error) {
                    case CONNECTION_ERROR:
                        handleEvent(Event.download_failed, FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR);
                        break;
                    case SERVER_ERROR:
                        handleEvent(Event.download_failed, FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR);
                        break;
                    default:
                        throw new AssertionError("Unexpected enum constant " + error);
                }
            }

            @Override
            public void onComplete(AsyncFileDownload source, File file) {
                log.debug("onDownloadComplete", file);
                handleEvent(Event.download_complete, file);
            }
        });

        boolean isDownloading = false;

        synchronized (session) {
            if (session.download == null) {
                session.download = download;
                session.listener = new ProgressNotifier();
                isDownloading = true;
            } else {
                isDownloading = false;
            }
        }

        if (isDownloading) {
            // A refused start() is reported as DOWNLOAD_SERVER_ERROR while the object stays in
            // session.download until gotoReadyState.
            if (download.start().success()) {
                return FirmwareUpgradeResult.SUCCESS;
            } else {
                log.warn("startDownloadthe request to start download FAILED");
                return FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR;
            }
        } else {
            log.warn("startDownload download already in progress");
            return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
        }
    }

    private void unexpectedEvent(Event event) {
        log.warn("Unexpected event", event, "in state", getState());
    }

    private void ignoreEvent(Event event) {
        log.verbose("Ignoring event", event, "in state", getState());
    }

    private State getState() {
        synchronized (session) {
            return session.state;
        }
    }

    /**
     * Pre-increment under the lock, so each tick gets a distinct, increasing count.
     */
    private long incrementTicks() {
        synchronized (session) {
            return ++session.ticks;
        }
    }

    /**
     * Read under the session lock because onPacket may replace revisionPacket at any time.
     */
    private FirmwareLocation getCurrentFirmwareLocation() {
        synchronized (session) {
            final FirmwareRevisionPacket revisionPacket = session.revisionPacket;

            if (revisionPacket != null) {
                return revisionPacket.getFirmwareLocation();
            } else {
                log.warn("getCurrentFirmwareLocation FirmwareRevisionPacket not found");
                return FirmwareLocation.UNKNOWN;
            }
        }
    }

    private FirmwareUpgradeHost host() {
        return getHost();
    }

    /**
     * Returns null after gotoReadyState, and before the first download or prepareFirmware of an
     * upgrade.
     */
    private ProgressNotifier getListener() {
        synchronized (session) {
            return session.listener;
        }
    }

    /**
     * Clears the session under the lock and cancels any download outside it, then sets READY,
     * which stops the timer. The result name is stored and exclusive mode is released without
     * assertion, so no AssertionError is thrown when exclusive mode is not held, as after the
     * release in RESTARTING.
     */
    private void gotoReadyState(FirmwareUpgradeResult result) {
        log.status(result.success(), "gotoReadyState", result);

        final AsyncFileDownload download;

        synchronized (session) {
            session.firmware = null;
            download = session.download;
            session.download = null;
            session.listener = null;
            session.lastResult = result;
        }

        if (download != null) {
            download.cancel();
        }

        setState(State.READY);

        // Save the result in calibration
        CalibrationStore.saveUpgradeResult(context, getHost().getId(), result.name());

        releaseExclusiveMode(false);
    }

    /**
     * Does nothing when the state is unchanged, so ticks keep counting. On a real change it resets
     * ticks under the lock, then updates the log prefix and the timer outside it.
     */
    private void setState(State state) {
        final State oldState;
        boolean isNewState = false;

        synchronized (session) {
            oldState = session.state;

            if (oldState != state) {
                isNewState = true;
                session.state = state;
                session.ticks = 0;
            } else {
                isNewState = false;
            }
        }

        if (isNewState) {
            log.debug("setState", oldState, ">>", state);
            log.setPrefix(state.toString());

            // The timer only runs while an upgrade is in progress
            if (state == State.READY) {
                timer.stop();
            } else {
                // Every state other than READY keeps the timer running, so their tick-based
                // logging works.
                timer.restartDeferred();
            }
        }
    }

    /**
     * With assertExclusiveMode true, a refusal throws AssertionError; otherwise the caller
     * receives false.
     */
    private boolean requestExclusiveMode(boolean assertExclusiveMode) {
        final boolean ok = getControlPointHost().getBtleConnection().requestExclusiveMode("FCP_HelperGen2", BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT);
        log.status(ok, "requestExclusiveMode assert=", assertExclusiveMode, "ok=", ok);
        if (assertExclusiveMode && !ok) throw new AssertionError();
        return ok;
    }

    /**
     * Same rule as requestExclusiveMode: only an asserted release throws on failure.
     */
    private boolean releaseExclusiveMode(boolean assertExclusiveMode) {
        final boolean ok = getControlPointHost().getBtleConnection().releaseExclusiveMode("FCP_HelperGen2");
        log.status(ok, "releaseExclusiveMode assert=", assertExclusiveMode,  "ok=", ok);
        if (assertExclusiveMode && !ok) throw new AssertionError();
        return ok;
    }
}

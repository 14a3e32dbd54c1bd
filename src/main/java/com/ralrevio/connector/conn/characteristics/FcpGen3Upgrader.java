/*
 * Runs a device firmware upgrade as a state machine driven by events: user requests, connection
 * changes, downloader callbacks, command responses and a periodic timer tick all go through
 * dispatchEvent, which hands each one to the current state while holding the lock on the shared
 * holder. A run starts in READY and either reads a local BIN file or downloads one first. It then
 * asks the device to switch to its Nordic DFU mode and waits for the reconnection and the DFU
 * characteristics. Next it sends StartDfu with the image size, the init params with the image CRC,
 * the image in 20-byte chunks, and finally the validate command. Failures, timeouts, disconnects
 * and cancels lead either through RECOVERING or straight back to READY, which records the outcome
 * and reports it through the progress notifier. A session object carries the per-run data from
 * state to state, and a fresh one is created whenever READY is entered with an outcome.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.conn.devices.btle.BluetoothToggler;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu.DFUCP_Packet;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_InitDfuParamsPacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_Packet;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_ReceiveFirmwareImagePacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_ReportReceivedSizePacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_StartDfuPacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_ValidateFirmwarePacket;
import com.ralrevio.connector.packets.firmware.FCP_Packet;
import com.ralrevio.connector.util.ByteUtils;
import com.ralrevio.connector.util.io.FileHelper;
import com.ralrevio.connector.util.net.AsyncDownload;
import com.ralrevio.connector.util.net.AsyncFileDownload;

import app.wahoo.fcpr.GoToNordicDfuModePacket;
import debug.CalibrationStore;
import logging.Logger2;
import timer.PeriodicTimer;

import java.io.File;
import java.util.Arrays;

/* package */ class FcpGen3Upgrader extends FirmwareUpgradeCharacteristic {

    /**
     * Shared by all states; each state constructor resets its prefix to the state name, so log
     * lines show which state wrote them.
     */
    private static final Logger2 LOG = new Logger2("FCP_HelperGen3");

    /**
     * Used for the Bluetooth toggler, file downloads, locating a local firmware file and recording
     * upgrade results.
     */
    private final Context context;

    /**
     * Toggles the adapter after the device drops during RESTARTING or RECOVERING.
     */
    private final BluetoothToggler toggler;

    /**
     * Lock and holder for the current state, the Nordic DFU characteristics and the last result.
     * Events arrive from Bluetooth, download and timer callbacks, so every read or write of these
     * fields happens inside a synchronized block on this object.
     */
    private final SharedUpgradeState shared = new SharedUpgradeState();

    /**
     * Drives timeouts and the flashing loop by turning each tick into a timer_tick event. Every
     * state constructor restarts it at a 1000 ms interval, FLASHING shortens the interval to 25
     * ms, and READY stops it. States measure elapsed seconds from that restart, so each timeout
     * counts from the creation of its own state.
     */
    private final PeriodicTimer pollTimer = new PeriodicTimer(1000) {
        @Override
        protected void onTick() {
            dispatchEvent(UpgradeEvent.timer_tick);
        }
    };

    /**
     * The characteristic type is checked only after the superclass constructor has run, and the
     * object then starts in READY with an empty session.
     */
    public FcpGen3Upgrader(@NonNull FirmwareUpgradeHost host,
                           @NonNull BTLECharacteristic fcp,
                           @NonNull Context context) {
        super(host, fcp);
        this.context = context;
        this.toggler = new BluetoothToggler(context, 100, "FCP_HelperGen3-Toggler");

        if (!fcp.isType(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT)) {
            throw new AssertionError("Incorrect characterisitc type " + fcp.getType().toString());
        }
        // The one-argument READY constructor only stops the timer, so this initial state records
        // no result and reports no progress.
        setState(new ReadyState(new UpgradeSession()));
    }

    /**
     * Cancelling is just a user_cancel event, and its effect depends on the current state: READY
     * and RECOVERING ignore it, DOWNLOADING cancels the download, and the device-facing states go
     * through RECOVERING or back to READY.
     */
    @Override
    public void resetUpgrade() {
        LOG.info("cancelFirmwareUpgrade");
        dispatchEvent(UpgradeEvent.user_cancel);
    }

    /**
     * True in every state except READY, because READY is the only state that overrides
     * isCancellable to return false.
     */
    @Override
    public boolean isUpgrading() {
        synchronized (shared) {
            return shared.state.isCancellable();
        }
    }

    /**
     * Every state-change callback from the base class is fed into the machine as
     * device_disconnected.
     */
    @Override
    public void onStateChanged() {
        LOG.info("onDeviceNotConnected");
        dispatchEvent(UpgradeEvent.device_disconnected);
    }

    /**
     * In WAIT_NORDIC_CHAR a connect triggers the StartDfu step, and in RECOVERING it ends the run.
     */
    @Override
    public void onConnected() {
        dispatchEvent(UpgradeEvent.device_connected);
    }

    /**
     * Forwards only the six DFU and go-to-DFU response types, with the packet as the single event
     * argument. Other packet types are dropped without being logged.
     */
    @Override
    public void onPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
            case DFUCPR_StartDfuPacket:
            case DFUCPR_RecieveFirmwareImagePacket:
            case FCPR_GoToNordicDfuModePacket:
            case DFUCPR_InitDfuParamsPacket:
            case DFUCPR_ReportReceivedSizePacket:
            case DFUCPR_ValidateFirmwarePacket:
                LOG.info("processPacket", packet);
                dispatchEvent(UpgradeEvent.command_response_received, packet);
                break;
        }
    }

    @Override
    protected void clearState() {
    }

    /**
     * Both characteristic types are validated before anything is dispatched. The states then
     * decide what to do with them: WAIT_NORDIC_CHAR stores them, while DOWNLOADING, READY and
     * RECOVERING send ExitDfu to the announced control point, and the other states only log the
     * event.
     */
    public void setNordicCharacteristics(@NonNull BTLECharacteristic controlPoint,
                                    @NonNull BTLECharacteristic packetCharacteristic) {
        LOG.info("setNordicDfuCharacteristic", controlPoint, packetCharacteristic);
        if (!controlPoint.isType(BTLECharacteristic.Type.NORDIC_DFU_CONTROL_POINT)) {
            throw new IllegalArgumentException("NORDIC_DFU_CONTROL_POINT characteristic expected");
        }
        if (!packetCharacteristic.isType(BTLECharacteristic.Type.NORDIC_DFU_PACKET)) {
            throw new IllegalArgumentException("NORDIC_DFU_PACKET characteristic expected");
        }
        dispatchEvent(UpgradeEvent.nordic_characteristic_received, controlPoint, packetCharacteristic);
    }

    //
    // Firmware upgrade state machine
    //

    private enum UpgradeEvent {
        /**
         * Arguments travel in dispatchEvent's varargs: download_progress carries an Integer
         * percent, download_complete the File, download_failed an UpgradeOutcome,
         * command_response_received the Packet, nordic_characteristic_received the control point
         * and then the packet characteristic, and user_upgrade a FirmwareVersion.
         */
        user_cancel, user_upgrade, device_disconnected, device_connected, timer_tick, download_progress,
        download_complete, download_failed, command_response_received, nordic_characteristic_received
    }

    /**
     * The final outcome of the firmware upgrade
     */
    private enum UpgradeOutcome {

        /**
         * Several outcomes map to the same public result; for example, DOWNLOAD_START_FAILED is
         * reported as a connection error. The finer outcome name is passed to CalibrationStore
         * when READY is entered.
         */
        DOWNLOAD_CONNECTION_ERR   (FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR),
        DOWNLOAD_SERVER_ERR       (FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR),
        DOWNLOAD_START_FAILED     (FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR),

        FW_FILE_ERROR             (FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR),

        DFU_MODE_FAILED           (FirmwareUpgradeResult.DEVICE_NO_DFU_MODE),
        DFU_MODE_TIMEOUT          (FirmwareUpgradeResult.DEVICE_NO_DFU_MODE),

        CMD_GOTODFU_FAILED        (FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_GOTODFU_TIMEOUT       (FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_STARTDFU_FAILED       (FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_STARTDFU_FAILED_FLASH (FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_STARTDFU_TIMEOUT      (FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_INITDFU_FAILED        (FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_INITDFU_TIMEOUT       (FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_RECFWIMG_FAILED       (FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_RECFWIMG_FAILED_FLASH (FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_RECFWIMG_TIMEOUT      (FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_REPORTSIZE_TIMEOUT    (FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_VALIDATE_FAILED       (FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_VALIDATE_CRC_FAILED   (FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_VALIDATE_TIMEOUT      (FirmwareUpgradeResult.DEVICE_TIMEOUT),

        DISCON_FLASHING           (FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR),
        DISCON_WAITING_RSP        (FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR),
        DISCON_DOWNLOADING        (FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR),

        CANCEL_DOWNLOADING        (FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_WAITING_DFU        (FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_FLASHING           (FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_WAITING_RSP        (FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_RESTARTING         (FirmwareUpgradeResult.USER_CANCELLED),

        SUCCESS                   (FirmwareUpgradeResult.SUCCESS);

        /**
         * The public result, stored in the shared holder and passed to the progress notifier on
         * failure.
         */
        private final FirmwareUpgradeResult result;

        UpgradeOutcome(FirmwareUpgradeResult result) {
            this.result = result;
        }

        /* package */ FirmwareUpgradeResult getResult() {
            return result;
        }

        /* package */ boolean isSuccess() {
            // READY uses this to choose between a final 100% flash report and a failure report,
            // and RECOVERING uses it to choose ActivateAndReset over ExitDfu or a reboot.
            return this == SUCCESS;
        }
    }

    /**
     * Per-run data passed from state to state through the constructors. A READY entered with an
     * outcome swaps in a new empty session, so the counters and the image start fresh for the next
     * run.
     */
    private static class UpgradeSession {
        /**
         * Set while a download is in flight. READY cancels any downloader still held here, and a
         * readable download_complete clears it first.
         */
        AsyncFileDownload downloader;
        /**
         * Created with the first download or when a local file is loaded. READY reports through it
         * only if it is set.
         */
        ProgressNotifier progressReporter;
        FirmwareImage firmwareImage;
        /**
         * Counts FLASHING ticks skipped because a data packet was still queued. The count is
         * logged and stored when READY is entered.
         */
        int pollWaits = 0;
        /**
         * Counts reconnects that arrive without the DFU characteristics. Misses 1 to 5 resend
         * go-to-DFU, and the sixth ends the run with DFU_MODE_FAILED.
         */
        int dfuMisses = 0;
    }

    private static class SharedUpgradeState {
        UpgradeState state;
        /**
         * Stored only in WAIT_NORDIC_CHAR and cleared by READY's outcome constructor. While this
         * is null, RECOVERING sends a reboot instead of ExitDfu.
         */
        BTLECharacteristic dfuControlPoint;
        BTLECharacteristic dfuPacketCharacteristic;
        /**
         * Public result of the last finished run, written when READY is entered with an outcome.
         */
        FirmwareUpgradeResult result;
    }

    /**
     * Only the reference swap is locked. The new state's constructor has already run before this
     * call, so it has already sent its commands and restarted the timer.
     */
    private void setState(@NonNull UpgradeState state) {
        synchronized (shared) {
            shared.state = state;
        }
    }

    /**
     * Every handler runs under the shared lock, so events are handled one at a time. A handler's
     * own setState re-enters the same monitor, which Java allows. The returned value is non-null
     * only for user_upgrade; every other event returns null or throws on an unknown constant.
     */
    private FirmwareUpgradeResult dispatchEvent(@NonNull UpgradeEvent event, Object... args) {
        // Tick events are kept out of the debug log because they arrive every second, or every 25
        // ms while flashing.
        if (event != UpgradeEvent.timer_tick) {
            LOG.debug("handleEvent", event);
        }
        synchronized (shared) {
            return shared.state.handleEvent(event, args);
        }
    }

    /**
     * Null until WAIT_NORDIC_CHAR stores the control point, and null again after READY clears it.
     */
    private BTLECharacteristic getControlPoint() {
        synchronized (shared) {
            return shared.dfuControlPoint;
        }
    }

    private BTLECharacteristic getDataCharacteristic() {
        synchronized (shared) {
            return shared.dfuPacketCharacteristic;
        }
    }

    private void logUnexpectedEvent(UpgradeEvent e) {
        LOG.error("Unexpected event", e);
    }

    private void logUnexpectedPacket(Packet p) {
        LOG.error("Unexpected packet", p);
    }

    /**
     * Trace level, for events a state drops on purpose; logUnexpectedEvent logs at error level
     * instead.
     */
    private void logIgnoredEvent(UpgradeEvent e) {
        LOG.trace("Ignoring event", e);
    }

    /**
     * Download the file for the given _url_ to the _file_ and notify us so that
     * we can upgrade the FW.
     *
     * @param url              the file url
     * @param file             to download
     * @param s the current upgrade session
     * @return UpgradeOutcome.SUCCESS if the download started
     */
    @NonNull
    @CheckResult
    private UpgradeOutcome startDownload(@NonNull String url, @NonNull File file, @NonNull UpgradeSession s) {
        LOG.info("startDownload", url, file);
        // Turns downloader callbacks into events, so progress, failure and completion are handled
        // by whichever state is current when they arrive.
        final AsyncFileDownload.FileDownloadListener listener = new AsyncFileDownload.FileDownloadListener() {

            @Override
            public void onProgressChanged(@NonNull AsyncFileDownload download, int percent) {
                LOG.info("onDownloadProgressChanged", percent);
                dispatchEvent(UpgradeEvent.download_progress, percent);
            }

            @Override
            public void onFailed(@NonNull AsyncFileDownload download, @NonNull AsyncDownload.AsyncDownloadError code) {
                LOG.info("onDownloadFailed", code);
                // Only the two known error codes map to outcomes; any other constant throws an
                // AssertionError from the callback.
                switch (code) {
                    default:
                        throw new AssertionError("Unexpected enum constant " + code);
                    case CONNECTION_ERROR:
                        dispatchEvent(UpgradeEvent.download_failed, UpgradeOutcome.DOWNLOAD_CONNECTION_ERR);
                        break;
                    case SERVER_ERROR:
                        dispatchEvent(UpgradeEvent.download_failed, UpgradeOutcome.DOWNLOAD_SERVER_ERR);
                        break;
                }
            }

            @Override
            public void onComplete(@NonNull AsyncFileDownload download, @NonNull File file) {
                LOG.info("onDownloadComplete", file);
                dispatchEvent(UpgradeEvent.download_complete, file);
            }
        };
        // A new downloader is built on every call, writing to the given file.
        final AsyncFileDownload downloader = new AsyncFileDownload(url, file, context, listener);
        // The downloader and a new progress notifier are stored only when the session has none
        // yet. This lets READY cancel the download and report through the notifier.
        if (s.downloader == null) {
            s.downloader = downloader;
            s.progressReporter = new ProgressNotifier();
        }
        // SUCCESS means only that the start was accepted; the file itself arrives later through
        // onComplete.
        if (downloader.start().success()) {
            return UpgradeOutcome.SUCCESS;
        } else {
            LOG.error("startDownload the request to start download FAILED");
            return UpgradeOutcome.DOWNLOAD_START_FAILED;
        }
    }

    /**
     * Writes one opcode byte to the Nordic control point. RECOVERING sends it after a successful
     * validation.
     */
    private boolean sendActivateAndReset() {
        LOG.info("sendActivateAndReset");
        return writeByteToCharacteristic(
                getControlPoint(),
                DFUCP_Packet.DFUCP_OpCode.ACTIVATE_AND_RESET.getCode(),
                Packet.Type.DFUCP_ActivateAndResetPacket).success();
    }

    /**
     * The StartDfu handler follows this opcode with the two CRC bytes on the packet
     * characteristic.
     */
    private boolean sendInitDfuParams() {
        LOG.info("sendInitDfuParams");
        return writeByteToCharacteristic(
                getControlPoint(),
                (DFUCPR_InitDfuParamsPacket.getOpCode()),
                Packet.Type.DFUCPR_InitDfuParamsPacket).success();
    }

    /**
     * Sends the "GotoDFU" command to the device
     *
     * @return true if the command was queued successfully
     */
    private boolean sendGoToNordicDfuMode() {
        LOG.info("sendGoToNordicDfuModeRequest");
        // Unlike the Nordic DFU commands, this does not read the stored characteristics, so READY
        // and DOWNLOADING can send it before those characteristics exist.
        return writeByteCommand(FCP_Packet.FCP_OpCode.GOTO_NORDIC_DFU_MODE.getCode(),
                Packet.Type.FCP_GoToNordicModePacket).success();
    }

    /**
     * Sends a reboot request to the device
     *
     * @return true if the command was queued successfully
     */
    private boolean sendRebootRequest() {
        LOG.info("sendRebootRequest");
        // Also sent without the Nordic characteristics. RESTARTING sends it on entry and again on
        // cancel, and RECOVERING uses it when no DFU control point is stored.
        return writeByteCommand(FCP_Packet.FCP_OpCode.REBOOT.getCode(),
                Packet.Type.FCP_RebootPacket).success();
    }

    /**
     * Firmware data to be flashed, with the trailing CRC split off.
     * <p>
     * Instantiated via {@link #readFirmwareFile}.
     */
    private static class FirmwareImage {
        /**
         * Image bytes only, without the CRC. FLASHING reads them in chunks of up to 20 bytes.
         */
        byte[] data;
        /**
         * offset plus remaining always equals data.length, because every chunk sent moves both by
         * the same amount.
         */
        int offset = 0;
        int remaining;
        /**
         * The last two bytes of the file, in file order. They are sent as a data packet right
         * after InitDfuParams.
         */
        byte[] crc;

        FirmwareImage(byte[] data, byte[] crc) {
            this.data = data;
            this.remaining = data.length;
            this.crc = crc;
        }
    }

    /**
     * Create FirmwareImage structure by separating the data section and the CRC section
     * from the generated binary
     */
    @CheckResult
    private static @Nullable FirmwareImage readFirmwareFile(@NonNull File file) {
        LOG.info("readFirmwareData", file);
        byte[] data = FileHelper.readBytes(file);
        // A failed read or a file of two bytes or fewer gives null. Otherwise the last two bytes
        // become the CRC; for example, a 10-byte file gives an 8-byte image and a CRC made of
        // bytes 8 and 9.
        if (data == null || data.length <= 2) {
            LOG.error( "readFirmwareData file read failed or file empty");
            return null;
        }
        byte[] crc = new byte[2];
        crc[0] = data[data.length - 2];
        crc[1] = data[data.length - 1];
        LOG.info("readFirmwareData CRC", ByteUtils.toCommaSeparatedHex(crc));
        // Drops the CRC, so both the size sent with StartDfu and the flashed bytes cover only the
        // image.
        data = Arrays.copyOfRange(data, 0, data.length - 2);
        return new FirmwareImage(data, crc);
    }

    /**
     * Sends the StartDFU command to the Nordic DFU control point
     *
     * @return true if the command was queued successfully
     */
    private boolean sendStartDfu() {
        // WAIT_NORDIC_CHAR sends this together with sendImageSize, and WAIT_COMMAND_RSP awaits the
        // answer.
        LOG.info("sendStartDFU");
        return writeByteToCharacteristic(
                getControlPoint(),
                (DFUCPR_StartDfuPacket.getOpCode()), Packet.Type.DFUCPR_StartDfuPacket).success();
    }

    /**
     * Send the validate command to the device
     * @return true if the command was queued successfully
     */
    private boolean sendValidateFirmware() {
        LOG.info("sendValidateFirmware");
        return writeByteToCharacteristic(
                getControlPoint(),
                (DFUCPR_ValidateFirmwarePacket.getOpCode()),
                Packet.Type.DFUCPR_ValidateFirmwarePacket).success();
    }

    /**
     * Send the ExitDFU command to the given characteristic
     * @return true if the command was queued successfully
     */
    private boolean sendExitDfu(BTLECharacteristic customChar) {
        // The characteristic is a parameter because several states send this to a control point
        // that was just announced by nordic_characteristic_received and never stored.
        LOG.info("sendExitDfu - custom characteristic");
        return writeByteToCharacteristic(
                customChar,
                (DFUCP_Packet.DFUCP_OpCode.EXIT_DFU.getCode()),
                Packet.Type.DFUCP_ExitDfuPacket).success();
    }

    /**
     * Sent after InitDfuParams succeeds, and sent again on each tick whose elapsed seconds are a
     * multiple of five while its response is awaited after flashing.
     */
    private boolean sendReceiveFirmwareImage() {
        LOG.info("sendReceiveFirmwareImage");
        return writeByteToCharacteristic(
                getControlPoint(),
                (DFUCPR_ReceiveFirmwareImagePacket.getOpCode()),
                Packet.Type.DFUCPR_RecieveFirmwareImagePacket).success();
    }

    /**
     * Sends the total image size (little endian) to the DFU packet characteristic
     * @return true if the data was queued successfully
     */
    private boolean sendImageSize(long size) {
        LOG.info("sendImageSize", size);
        // Low 32 bits in little-endian order; higher bits are dropped by the casts. For example,
        // 70000 (0x11170) gives the bytes 0x70, 0x11, 0x01, 0x00.
        byte[] data = new byte[4];
        data[0] = (byte) size;
        data[1] = (byte) (size >> 8);
        data[2] = (byte) (size >> 16);
        data[3] = (byte) (size >> 24);
        // Goes to the packet characteristic, not the control point.
        return executeWriteCommand(getDataCharacteristic(),
                data, Packet.Type.DFU_SizePacket).success();
    }

    /**
     * Writes one chunk of data to the DFU packet characteristic.
     */
    private boolean sendDataPacket(byte[] data) {
        // Checks successNoReplace, unlike the other senders, which check success(). A failed write
        // is logged and reported as false.
        BTLEQueueResult w = executeWriteCommand(getDataCharacteristic(), data,
                Packet.Type.DFU_DataPacket);
        if (w.successNoReplace()) {
            return true;
        }
        LOG.error("sendDfuDataPacket executeWriteCommand returned", w);
        return false;
    }

    /**
     * Base for all states. Constructing a state logs the move, sets the log prefix and restarts
     * the poll timer at 1000 ms, so elapsed seconds count from the state's creation.
     */
    private abstract class UpgradeState {

        /**
         * The run's session. A READY created with an outcome holds a fresh session instead of the
         * one it was given.
         */
        final UpgradeSession s;

        public UpgradeState(UpgradeSession s, String name) {
            LOG.info("goto", name);
            LOG.setPrefix(name);
            this.s = s;
            // The base constructor sets the interval to 1000 ms, and FlashingState changes it
            // after super returns.
            pollTimer.restartDeferred();
            pollTimer.setIntervalMillis(1000);
        }

        abstract FirmwareUpgradeResult handleEvent(UpgradeEvent event, @Nullable Object[] args);

        public boolean isCancellable() {
            return true;
        }
    }

    /**
     * DOWNLOADING waits for the downloader callbacks and sends nothing to the device except
     * ExitDfu to an announced control point.
     */
    private class DownloadingState extends UpgradeState {

        public DownloadingState(UpgradeSession s) {
            super(s, "DOWNLOADING");
        }

        @Override
        FirmwareUpgradeResult handleEvent(UpgradeEvent event, @Nullable Object[] args) {
            switch (event) {
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                case nordic_characteristic_received:
                    logUnexpectedEvent(event);
                    // The announced control point is not stored here; ExitDfu is written straight
                    // to it.
                    BTLECharacteristic control = (BTLECharacteristic) args[0];
                    sendExitDfu(control);
                    return null;
                case user_cancel:
                    // READY with an outcome cancels the downloader still held in the session.
                    setState(new ReadyState(UpgradeOutcome.CANCEL_DOWNLOADING, s));
                    return null;
                case download_progress:
                    // The percent arrives boxed as an Integer and is unboxed by the cast.
                    int percent = (int) args[0];
                    s.progressReporter.notifyDownloadProgress(percent, false);
                    return null;
                case command_response_received:
                    logUnexpectedEvent(event);
                    return null;
                case download_failed:
                    UpgradeOutcome fc = (UpgradeOutcome) args[0];
                    setState(new ReadyState(fc, s));
                    return null;
                case download_complete:
                    File file = (File) args[0];
                    FirmwareImage firmware = readFirmwareFile(file);
                    if (firmware != null) {
                        // The downloader reference is dropped first so that a later READY does not
                        // cancel a finished download. Download progress then goes to 100, flashing
                        // starts at 0, and go-to-DFU is sent with its response awaited.
                        s.downloader = null;
                        s.firmwareImage = firmware;
                        s.progressReporter.notifyDownloadProgress(100, true);
                        s.progressReporter.notifyFlashProgress(0, false);
                        sendGoToNordicDfuMode();
                        setState(new WaitCommandResponseState(Packet.Type.FCPR_GoToNordicDfuModePacket, s));
                    } else {
                        LOG.error("failed to read bytes from", file);
                        // Covers a failed read and a file of two bytes or fewer.
                        setState(new ReadyState(UpgradeOutcome.FW_FILE_ERROR, s));
                    }
                    return null;

                case device_disconnected:
                    setState(new ReadyState(UpgradeOutcome.DISCON_DOWNLOADING, s));
                    return null;

                case timer_tick:
                    // Logs a progress line on each tick whose elapsed seconds are a multiple of
                    // five.
                    if (pollTimer.getElapsedSeconds() % 5 == 0) {
                        LOG.info("Still DOWNLOADING...");
                    }
                    return null;

                case device_connected:
                    logUnexpectedEvent(event);
                    return null;
            }
        }
    }

    /**
     * Waiting to discover the Nordic characteristics and then start the update process.
     */
    private class WaitNordicCharacteristicState extends UpgradeState {

        /**
         * Entered from RESTARTING after the adapter toggle. It holds the characteristics until the
         * device reconnects.
         */
        public WaitNordicCharacteristicState(UpgradeSession s) {
            super(s, "WAIT_NORDIC_CHAR");
        }

        @Override
        FirmwareUpgradeResult handleEvent(@NonNull UpgradeEvent event, Object[] args) {
            switch (event) {
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                case user_cancel:
                    // Cancelling goes through RECOVERING, which sends ExitDfu if a control point
                    // was stored and a reboot otherwise.
                    setState(new RecoveringState(UpgradeOutcome.CANCEL_WAITING_DFU, false, s));
                    return null;

                case command_response_received:
                    logUnexpectedEvent(event);
                    return null;

                case nordic_characteristic_received:
                    BTLECharacteristic control = (BTLECharacteristic) args[0];
                    BTLECharacteristic special = (BTLECharacteristic) args[1];
                    synchronized (shared) {
                        // Stored under the lock and read on the next device_connected; nothing is
                        // sent at this point.
                        shared.dfuControlPoint = control;
                        shared.dfuPacketCharacteristic = special;
                    }
                    return null;

                case download_failed:
                case download_progress:
                case download_complete:
                    logUnexpectedEvent(event);
                    return null;

                case device_disconnected:
                    // Ignored; only a connect, a cancel or the 60-second timeout leaves this
                    // state.
                    logIgnoredEvent(event);
                    return null;

                case timer_tick:
                    long seconds = pollTimer.getElapsedSeconds();

                    if (seconds % 5 == 0) {
                        LOG.info("Still WAIT_NORDIC_CHAR...");
                    }

                    // Sixty seconds counted from entry, because the state's constructor restarted
                    // the timer.
                    if (seconds >= 60) {
                        LOG.error("TIMEOUT");
                        setState(new RecoveringState(UpgradeOutcome.DFU_MODE_TIMEOUT, false, s));
                    }
                    return null;

                case device_connected:
                    boolean ready;
                    long total;
                    synchronized (shared) {
                        // Readiness depends only on the control point, since both characteristics
                        // are always stored together.
                        ready = shared.dfuControlPoint != null;
                        total = s.firmwareImage.data.length;
                    }
                    LOG.infoOrError(ready, "dfuCharsDelivered", ready);
                    if (ready) {
                        // StartDfu goes to the control point and the size goes to the packet
                        // characteristic, queued back to back, and then the StartDfu response is
                        // awaited.
                        sendStartDfu();
                        sendImageSize(total);
                        setState(new WaitCommandResponseState(Packet.Type.DFUCPR_StartDfuPacket, s));
                    }
                    else {
                        // For example, on the sixth reconnect without characteristics dfuMisses
                        // becomes 6 and the run ends in READY with DFU_MODE_FAILED.
                        ++s.dfuMisses;
                        if (s.dfuMisses <= 5) {
                            LOG.error("not in DFU mode, restart procedure",s.dfuMisses);
                            sendGoToNordicDfuMode();
                            setState(new WaitCommandResponseState(Packet.Type.FCPR_GoToNordicDfuModePacket, s));
                        } else {
                            LOG.error("not in DFU mode, max retries reached", s.dfuMisses);
                            setState(new ReadyState(UpgradeOutcome.DFU_MODE_FAILED, s));
                        }
                    }
                    return null;
            }
        }
    }


    /**
     * Waiting for the response to the last command sent.
     */
    private class WaitCommandResponseState extends UpgradeState {

        /**
         * The response type this instance waits for; packets of other types are logged and
         * dropped.
         */
        final Packet.Type expectedResponse;

        public WaitCommandResponseState(@NonNull Packet.Type expectedResponse, @NonNull UpgradeSession s) {
            super(s, "WAIT_COMMAND_RSP-" + expectedResponse);
            this.expectedResponse = expectedResponse;
        }

        @Override
        FirmwareUpgradeResult handleEvent(UpgradeEvent event, @Nullable Object[] args) {
            switch (event) {
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                case user_cancel:
                    // Each of the six expected types leads to RECOVERING with CANCEL_WAITING_RSP;
                    // the inner default throws only for any other type.
                    switch (expectedResponse) {
                        default:
                            throw new AssertionError("Unexpected command response");
                        case FCPR_GoToNordicDfuModePacket:
                        case DFUCPR_StartDfuPacket:
                        case DFUCPR_RecieveFirmwareImagePacket:
                        case DFUCPR_InitDfuParamsPacket:
                        case DFUCPR_ReportReceivedSizePacket:
                        case DFUCPR_ValidateFirmwarePacket:
                            setState(new RecoveringState(UpgradeOutcome.CANCEL_WAITING_RSP, true, s));
                            return null;
                    }

                case download_failed:
                case download_progress:
                case download_complete:
                    logUnexpectedEvent(event);
                    return null;

                case device_connected:
                    logUnexpectedEvent(event);
                    return null;

                case device_disconnected:
                    // A disconnect goes straight to READY without any recovery command, whichever
                    // response was expected.
                    switch (expectedResponse) {
                        default:
                            throw new AssertionError("Unexpected command response");
                        case FCPR_GoToNordicDfuModePacket:
                        case DFUCPR_ReportReceivedSizePacket:
                        case DFUCPR_InitDfuParamsPacket:
                        case DFUCPR_StartDfuPacket:
                        case DFUCPR_RecieveFirmwareImagePacket:
                        case DFUCPR_ValidateFirmwarePacket:
                            setState(new ReadyState(UpgradeOutcome.DISCON_WAITING_RSP, s));
                            return null;
                    }

                case timer_tick:
                    long seconds = pollTimer.getElapsedSeconds();
                    if ((seconds % 5) == 0) {
                        LOG.info("Still WAIT_COMMAND_RSP", expectedResponse, "...");
                        // The resend applies only while waiting for ReceiveFirmwareImage after the
                        // last chunk, and happens on ticks whose elapsed seconds are a multiple of
                        // five.
                        if (expectedResponse == Packet.Type.DFUCPR_RecieveFirmwareImagePacket) {
                            sendReceiveFirmwareImage();
                        }
                    }

                    // Thirty seconds from this state's creation. Each expected type maps to its
                    // own timeout outcome; for example, an unanswered StartDfu gives
                    // CMD_STARTDFU_TIMEOUT, reported as DEVICE_TIMEOUT.
                    if (seconds >= 30) {
                        LOG.error("TIMEOUT");
                        switch (expectedResponse) {
                            default:
                                throw new AssertionError("Unexpected command response");
                            case FCPR_GoToNordicDfuModePacket:
                                setState(new RecoveringState(UpgradeOutcome.CMD_GOTODFU_TIMEOUT, true, s));
                                break;
                            case DFUCPR_StartDfuPacket:
                                setState(new RecoveringState(UpgradeOutcome.CMD_STARTDFU_TIMEOUT, true, s));
                                break;
                            case DFUCPR_RecieveFirmwareImagePacket:
                                setState(new RecoveringState(UpgradeOutcome.CMD_RECFWIMG_TIMEOUT, true, s));
                                break;
                            case DFUCPR_InitDfuParamsPacket:
                                setState(new RecoveringState(UpgradeOutcome.CMD_INITDFU_TIMEOUT, true, s));
                                break;
                            case DFUCPR_ReportReceivedSizePacket:
                                setState(new RecoveringState(UpgradeOutcome.CMD_REPORTSIZE_TIMEOUT, true, s));
                                break;
                            case DFUCPR_ValidateFirmwarePacket:
                                setState(new RecoveringState(UpgradeOutcome.CMD_VALIDATE_TIMEOUT, true, s));
                                break;
                        }
                    }
                    return null;

                case nordic_characteristic_received:
                    logUnexpectedEvent(event);
                    return null;

                case command_response_received:
                    Packet packet = (Packet) args[0];

                    // Only a packet of the awaited type moves the machine forward.
                    if (packet.isType(expectedResponse)) {
                        switch (expectedResponse) {
                            default:
                                throw new AssertionError("Unexpected command response");

                            case DFUCPR_ValidateFirmwarePacket:
                                DFUCPR_Packet validate = (DFUCPR_ValidateFirmwarePacket) packet;
                                // Success goes to RECOVERING with SUCCESS, which sends
                                // ActivateAndReset. A CRC error gets its own outcome, separate
                                // from other validation failures.
                                if (validate.isSuccess()) {
                                    setState(new RecoveringState(UpgradeOutcome.SUCCESS, true, s));
                                } else {
                                    LOG.error(String.valueOf(validate));
                                    if (validate.getRspCode() == DFUCPR_Packet.DFUCPR_RspCode.CRC_ERROR) {
                                        setState(new RecoveringState(UpgradeOutcome.CMD_VALIDATE_CRC_FAILED, true, s));
                                    } else {
                                        setState(new RecoveringState(UpgradeOutcome.CMD_VALIDATE_FAILED, true, s));
                                    }
                                }
                                break;

                            case DFUCPR_ReportReceivedSizePacket:
                                DFUCPR_ReportReceivedSizePacket reportPacket = (DFUCPR_ReportReceivedSizePacket) packet;
                                // Size reports are only logged, and the state and its running
                                // timeout stay as they are.
                                LOG.info(String.valueOf(reportPacket));
                                // just log it
                                break;

                            case DFUCPR_StartDfuPacket:
                                DFUCPR_StartDfuPacket startDfuPacket = (DFUCPR_StartDfuPacket) (args[0]);
                                // args[0] is the same object as packet. On success the next
                                // response awaited is InitDfuParams, and a failure goes to
                                // recovery with CMD_STARTDFU_FAILED.
                                if (startDfuPacket.isSuccess()) {
                                    // the init params command is followed by the image CRC
                                    sendInitDfuParams();
                                    sendDataPacket(s.firmwareImage.crc);
                                    setState(new WaitCommandResponseState(Packet.Type.DFUCPR_InitDfuParamsPacket, s));
                                } else {
                                    LOG.error("startDfuPacket failed");
                                    setState(new RecoveringState(UpgradeOutcome.CMD_STARTDFU_FAILED, true, s));
                                }
                                break;

                            case DFUCPR_InitDfuParamsPacket:
                                DFUCPR_InitDfuParamsPacket initDfuParamsPacket = (DFUCPR_InitDfuParamsPacket) packet;
                                if (initDfuParamsPacket.isSuccess()) {
                                    // FLASHING starts the 25 ms chunk loop. The
                                    // ReceiveFirmwareImage response is awaited only after every
                                    // chunk has been queued.
                                    sendReceiveFirmwareImage();
                                    setState(new FlashingState(s));
                                } else {
                                    LOG.error("initDfuParamsPacket failed");
                                    setState(new RecoveringState(UpgradeOutcome.CMD_INITDFU_FAILED, true, s));
                                }
                                break;

                            case DFUCPR_RecieveFirmwareImagePacket:
                                DFUCPR_ReceiveFirmwareImagePacket firmwareImagePacket = (DFUCPR_ReceiveFirmwareImagePacket) packet;
                                // Reached after flashing has queued all bytes; success moves on to
                                // validation.
                                if (firmwareImagePacket.isSuccess()) {
                                    LOG.info("receiveFirmwarePacket OK");
                                    sendValidateFirmware();
                                    setState(new WaitCommandResponseState(Packet.Type.DFUCPR_ValidateFirmwarePacket, s));
                                } else {
                                    LOG.error("receiveFirmwarePacket failed");
                                    setState(new RecoveringState(UpgradeOutcome.CMD_RECFWIMG_FAILED, true, s));
                                }
                                break;

                            case FCPR_GoToNordicDfuModePacket:

                                GoToNordicDfuModePacket gotoDfuPacket = (GoToNordicDfuModePacket) args[0];

                                // Success leads to RESTARTING, which sends a reboot. Failure goes
                                // straight to READY without any recovery command.
                                if (gotoDfuPacket.isSuccess()) {
                                    setState(new RestartingState(s));
                                } else {
                                    setState(new ReadyState(UpgradeOutcome.CMD_GOTODFU_FAILED, s));
                                }
                                break;
                        }
                    } else {
                        logUnexpectedPacket(packet);
                    }
                    return null;
            }
        }
    }

    /**
     * READY is the idle state and the end point of every run.
     */
    private class ReadyState extends UpgradeState {

        /**
         * Starts a fresh session for the next run while finishing the old one. It records the
         * result, clears the characteristics, cancels any download, logs the counters to
         * CalibrationStore, stops the timer and reports to the notifier.
         */
        ReadyState(UpgradeOutcome outcome, UpgradeSession s) {
            super(new UpgradeSession(), "READY");
            LOG.infoOrError(outcome.isSuccess(),"goto READY", outcome);
            synchronized (shared) {
                shared.result = outcome.getResult();
                shared.dfuControlPoint = null;
                shared.dfuPacketCharacteristic = null;
            }
            AsyncFileDownload dl = s.downloader;
            if (dl != null) {
                dl.cancel();
            }
            LOG.info("goto READY dfuMisses=", s.dfuMisses,"pollWaits=", s.pollWaits);
            CalibrationStore.logUpgradeResult(context, getHost().getProductType(),
                    outcome.name(), s.dfuMisses, s.pollWaits);
            // The base constructor restarted the timer, so it has to be stopped here; a timer_tick
            // arriving in READY is logged as unexpected.
            pollTimer.stop();
            // Reports only when the finished run created a notifier.
            if (s.progressReporter != null) {
                if (outcome.isSuccess()) {
                    s.progressReporter.notifyFlashProgress(100, true);
                } else {
                    s.progressReporter.notifyUpgradeFailed(outcome.getResult());
                }
            }
        }

        ReadyState(UpgradeSession s) {
            super(s, "READY");
            pollTimer.stop();
        }

        @Override
        public boolean isCancellable() {
            return false;
        }

        @Override
        FirmwareUpgradeResult handleEvent(UpgradeEvent event, @Nullable Object[] args) {
            switch (event) {
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
                case nordic_characteristic_received:
                    logUnexpectedEvent(event);
                    BTLECharacteristic control = (BTLECharacteristic) args[0];
                    sendExitDfu(control);
                    return null;
                case user_cancel:
                    logIgnoredEvent(event);
                    return null;

                case device_connected:
                case device_disconnected:
                    logIgnoredEvent(event);
                    return null;

                case download_failed:
                case download_progress:
                case download_complete:
                    logUnexpectedEvent(event);
                    return null;

                case timer_tick:
                    logUnexpectedEvent(event);
                    return null;

                case command_response_received:
                    logUnexpectedEvent(event);
                    return null;

                // args[0] is the FirmwareVersion. A BIN file already present is used directly;
                // otherwise it is downloaded to that path. The return is SUCCESS when go-to-DFU
                // was sent or the download started, and the failure result otherwise.
                case user_upgrade:
                    FirmwareVersion version = (FirmwareVersion)args[0];
                    FirmwareVersion.FirmwareFileType type = FirmwareVersion.FirmwareFileType.BIN;
                    File file = version.getFile(context, type);
                    // An existing file skips the download, so download progress is reported as
                    // complete at once.
                    if (file.isFile()) {
                        FirmwareImage firmware = readFirmwareFile(file);
                        if (firmware != null) {
                            s.progressReporter = new ProgressNotifier();
                            s.firmwareImage = firmware;
                            s.progressReporter.notifyDownloadProgress(100, true);
                            s.progressReporter.notifyFlashProgress(0, false);
                            sendGoToNordicDfuMode();
                            setState(new WaitCommandResponseState(Packet.Type.FCPR_GoToNordicDfuModePacket, s));
                            return FirmwareUpgradeResult.SUCCESS;
                        } else {
                            LOG.error("failed to read bytes from", file);
                            // This session has no notifier on this path, so the failure reaches
                            // the caller only through the return value.
                            setState(new ReadyState(UpgradeOutcome.FW_FILE_ERROR, s));
                            logIgnoredEvent(event);
                            return UpgradeOutcome.FW_FILE_ERROR.getResult();
                        }
                    } else {
                        String url = version.getUrl(type);
                        UpgradeOutcome outcome = startDownload(url, file, s);
                        if (outcome.isSuccess()) {
                            setState(new DownloadingState(s));
                        } else {
                            LOG.error("startDownload FAILED", outcome);
                            // The failed downloader stored in the session is cancelled by this
                            // READY.
                            setState(new ReadyState(outcome, s));
                        }
                        return outcome.getResult();
                    }
            }
        }
    }

    /**
     * FLASHING streams the image, sending at most one chunk per tick.
     */
    private class FlashingState extends UpgradeState {

        public FlashingState(UpgradeSession s) {
            super(s, "FLASHING");
            int pollTimeMs = 25;
            LOG.info("setPollTimeMs", pollTimeMs);
            // Runs after the base constructor has set 1000 ms. For example, a 1000-byte image
            // needs 50 chunks, so at least 50 ticks, or about 1.25 s if no tick is skipped.
            pollTimer.setIntervalMillis(pollTimeMs);
        }

        @Override
        FirmwareUpgradeResult handleEvent(UpgradeEvent event, @Nullable Object[] args) {
            switch (event) {
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
                case nordic_characteristic_received:
                case device_connected:
                    logUnexpectedEvent(event);
                    return null;
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                case user_cancel:
                    setState(new RecoveringState(UpgradeOutcome.CANCEL_FLASHING, true, s));
                    return null;

                case device_disconnected:
                    setState(new RecoveringState(UpgradeOutcome.DISCON_FLASHING, true, s));
                    return null;

                case download_failed:
                case download_progress:
                case download_complete:
                    logUnexpectedEvent(event);
                    return null;

                case timer_tick:
                    long seconds = pollTimer.getElapsedSeconds() % 5;
                    // Waits while an earlier chunk is still queued, counting each skipped tick in
                    // pollWaits.
                    if (getControlPointHost().getBtleConnection().hasQueuedPacket(Packet.Type.DFU_DataPacket) ) {
                        LOG.warn("DFU_DataPacket existsInQueue waiting");
                        s.pollWaits++;
                    }
                    else {
                        // Chunks are 20 bytes, with a shorter last chunk; for example, 45
                        // remaining bytes go out as 20, 20 and 5.
                        int kOneDfuPacketLength = 20;
                        int remaining = s.firmwareImage.remaining;
                        if (remaining > 0) {
                            int sending;
                            if (remaining > kOneDfuPacketLength) {
                                sending = kOneDfuPacketLength;
                            } else {
                                sending = remaining;
                            }
                            byte[] packet = Arrays.copyOfRange(s.firmwareImage.data,
                                    s.firmwareImage.offset,
                                    s.firmwareImage.offset + sending);
                            s.firmwareImage.offset += sending;
                            s.firmwareImage.remaining -= sending;
                            sendDataPacket(packet);

                            int offset = s.firmwareImage.offset;
                            int length = s.firmwareImage.data.length;
                            // Share of image bytes queued so far, using integer division; for
                            // example, offset 300 of 1000 gives 30.
                            int percent = offset * 100 / length;
                            s.progressReporter.notifyFlashProgress(percent, false);
                        }
                        // Once the last chunk is queued, the machine waits for
                        // ReceiveFirmwareImage, and that state resends the command every fifth
                        // second.
                        if (s.firmwareImage.remaining == 0) {
                            setState(new WaitCommandResponseState(Packet.Type.DFUCPR_RecieveFirmwareImagePacket, s));
                        }
                    }
                    return null;

                case command_response_received:
                    Packet packet = (Packet) args[0];
                    Packet.Type type = packet.getType();
                    // Only failure responses act here; successful StartDfu or ReceiveFirmwareImage
                    // packets during flashing are logged as unexpected.
                    switch (type) {
                        default:
                            logUnexpectedPacket(packet);
                            break;
                        case DFUCPR_StartDfuPacket:
                            DFUCPR_StartDfuPacket startDfuPacket = (DFUCPR_StartDfuPacket) packet;
                            if (!startDfuPacket.isSuccess()) {
                                LOG.error("startDfuPacket failed");
                                setState(new RecoveringState(UpgradeOutcome.CMD_STARTDFU_FAILED_FLASH, true, s));
                            } else {
                                logUnexpectedPacket(packet);
                            }
                            break;

                        case DFUCPR_RecieveFirmwareImagePacket:
                            DFUCPR_ReceiveFirmwareImagePacket firmwareImagePacket = (DFUCPR_ReceiveFirmwareImagePacket) packet;
                            if (!firmwareImagePacket.isSuccess()) {
                                LOG.error("recieveFirmwareImage failed");
                                setState(new RecoveringState(UpgradeOutcome.CMD_RECFWIMG_FAILED_FLASH, true, s));
                            } else {
                                logUnexpectedPacket(packet);
                            }
                            break;
                    }
                    return null;
            }
        }
    }


    /**
     * RESTARTING sends a reboot on entry and then waits for the device to drop.
     */
    private class RestartingState extends UpgradeState {

        public RestartingState(UpgradeSession s) {
            super(s, "RESTARTING");
            LOG.info("rebooting");
            sendRebootRequest();
        }

        @Override
        FirmwareUpgradeResult handleEvent(UpgradeEvent event, @Nullable Object[] args) {
            switch (event) {
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
                case nordic_characteristic_received:
                    logUnexpectedEvent(event);
                    return null;
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                case user_cancel:
                    // The reboot is sent again before the run ends with CANCEL_RESTARTING.
                    sendRebootRequest();
                    setState(new ReadyState(UpgradeOutcome.CANCEL_RESTARTING, s));
                    return null;

                case device_disconnected:
                    LOG.info("device_disconnected - toggling bluetooth");
                    // Interrupts the connection and toggles the adapter, then waits for a
                    // reconnection that brings the DFU characteristics.
                    getControlPointHost().getBtleConnection().interrupt(true);
                    toggler.toggle();
                    setState(new WaitNordicCharacteristicState(s));
                    return null;

                case device_connected:
                    logIgnoredEvent(event);
                    return null;

                case download_failed:
                case download_progress:
                case download_complete:
                    logUnexpectedEvent(event);
                    return null;

                case timer_tick:
                    long seconds = pollTimer.getElapsedSeconds();
                    // One second after entry the connection is interrupted, which produces the
                    // disconnect that moves the run on. This relies on a tick that reports exactly
                    // 1 elapsed second.
                    if (seconds == 1) {
                        LOG.info("interupting after", seconds);
                        getControlPointHost().getBtleConnection().interrupt(true);
                    }
                    return null;

                case command_response_received:
                    logUnexpectedEvent(event);
                    return null;
            }
        }
    }

    /**
     * Exits DFU mode (or activates and resets the device on success), toggles bluetooth
     * once the device disconnects, then returns to READY with the outcome.
     */
    private class RecoveringState extends UpgradeState {

        /**
         * Passed on to READY when recovery ends.
         */
        final UpgradeOutcome outcome;
        /**
         * Keeps the adapter toggle to one per recovering state, even if several disconnects
         * arrive.
         */
        boolean bluetoothToggled = false;

        public RecoveringState(UpgradeOutcome outcome, boolean toggle, UpgradeSession s) {
            super(s, "RECOVERING-" + outcome);
            this.outcome = outcome;
            // Runs before setState publishes this state. On SUCCESS, ActivateAndReset goes to the
            // Nordic control point. Otherwise ExitDfu goes to the stored control point, or a
            // reboot is sent when none is stored, as after a go-to-DFU timeout.
            if (outcome.isSuccess()) {
                LOG.info("resetting");
                sendActivateAndReset();
            } else {
                BTLECharacteristic control = getControlPoint();
                if (control != null) {
                    LOG.info("exiting");
                    sendExitDfu(control);
                } else {
                    LOG.info("rebooting");
                    sendRebootRequest();
                }
            }
        }

        @Override
        FirmwareUpgradeResult handleEvent(UpgradeEvent event, @Nullable Object[] args) {
            switch (event) {
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                case user_cancel:
                    logIgnoredEvent(event);
                    return null;

                case device_disconnected:
                    if (!bluetoothToggled) {
                        LOG.info("device_disconnected - toggling bluetooth");
                        getControlPointHost().getBtleConnection().interrupt(true);
                        toggler.toggle();
                        bluetoothToggled = true;
                    }
                    return null;

                case device_connected:
                    // A reconnection ends recovery, whether or not the adapter was toggled.
                    setState(new ReadyState(outcome, s));
                    return null;

                case download_failed:
                case download_progress:
                case download_complete:
                    logUnexpectedEvent(event);
                    return null;

                case timer_tick:
                    long seconds = pollTimer.getElapsedSeconds();
                    // Interrupts at one second to force the disconnect, and gives up at 30
                    // seconds, ending in READY with the same outcome.
                    if (seconds == 1) {
                        getControlPointHost().getBtleConnection().interrupt(true);
                    } else if (seconds == 30) {
                        LOG.error("TIMEOUT waiting for device_disconnected");
                        setState(new ReadyState(outcome, s));
                    }
                    return null;

                case command_response_received:
                    logUnexpectedEvent(event);
                    return null;

                case nordic_characteristic_received:
                    logUnexpectedEvent(event);
                    // As in READY and DOWNLOADING, a newly announced control point is not stored;
                    // ExitDfu is sent straight to it.
                    BTLECharacteristic control = (BTLECharacteristic) args[0];
                    sendExitDfu(control);
                    return null;
            }
        }
    }
}

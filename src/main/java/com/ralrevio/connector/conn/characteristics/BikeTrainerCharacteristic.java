/*
 * Tracks a bike trainer's control-point replies and relays them to registered listeners. onPacket
 * holds a lock on the shared state object while it switches on each packet's type, caches
 * successful read results and the current mode, commits pending setpoints, and calls a private
 * notify method. Most notify methods log, return early when no listener is registered, and
 * otherwise post a Runnable that loops over the copy-on-write listener set; a few only log. On
 * connect a calibration read is requested, and once both a calibration reply and a serial-number
 * packet have arrived, checkSubmitCalibrationData submits that calibration to a remote form at
 * most once per serial number, remembered in private preferences.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.content.SharedPreferences;

import app.wahoo.listeners.AccelerometerResult;
import app.wahoo.listeners.BikeTrainerListener;
import app.wahoo.listeners.CalibrationResult;
import app.wahoo.listeners.DeviceInfoResult;
import app.wahoo.listeners.TrainerData;
import com.ralrevio.connector.capabilities.BikeTrainer.BikeTrainerMode;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.response.AssignDeviceInfoResponse;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetResistanceModePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetRollingResistancePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetSimModePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetSlopePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetStandardModePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetTempSlopePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetWheelCircumferencePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetWindResistancePacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_SetWindSpeedPacket;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_TestOpPacket;
import com.ralrevio.connector.packets.cpmcpw.response.EnableAntRadioResponse;
import com.ralrevio.connector.packets.cpmcpw.response.FactoryCalibrateResponse;
import com.ralrevio.connector.packets.cpmcpw.response.InitSpindownResponse;
import com.ralrevio.connector.packets.cpmcpw.response.ReadAccelerometerResponse;
import com.ralrevio.connector.packets.cpmcpw.response.ReadCalibrationResponse;
import com.ralrevio.connector.packets.cpmcpw.response.ReadDeviceCapabilitiesResponse;
import com.ralrevio.connector.packets.cpmcpw.response.ReadDeviceInfoResponse;
import com.ralrevio.connector.packets.cpmcpw.response.ReadModeResponse;
import com.ralrevio.connector.packets.cpmcpw.response.ReadTemperatureResponse;
import com.ralrevio.connector.packets.cpmcpw.response.SetErgModeResponse;
import com.ralrevio.connector.packets.cpmcpw.response.SetGradeResponse;
import debug.CalibrationStore;
import forms.DeviceFormSubmitter;
import forms.KickrFormSubmitter;
import forms.GoogleDocsFormSubmitter;
import logging.Logger2;
import deviceinfo.SerialNumberPacket;
import trainer.SpindownResultPacket;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Registers and implements the BikeTrainer capability; packet handling and listener registration
 * share the listener set and the state object below.
 */
public class BikeTrainerCharacteristic extends ControlPointHelper implements com.ralrevio.connector.capabilities.BikeTrainer {

    private static final Logger2 LOG = new Logger2("CPMCPW_Helper");

    /**
     * The copy-on-write set lets posted Runnables iterate while addListener or removeListener
     * change it, since each loop walks a snapshot; adding a listener that is already present has
     * no effect.
     */
    private final CopyOnWriteArraySet<BikeTrainerListener> listeners = new CopyOnWriteArraySet<BikeTrainerListener>();

    /**
     * Besides holding cached replies, this object is the lock taken by onPacket, clearState and
     * the read step of checkSubmitCalibrationData.
     */
    private final BikeTrainerState state = new BikeTrainerState();

    private final Context context;

    private final SharedPreferences preferences;

    public BikeTrainerCharacteristic(ControlPointHost cph, BTLECharacteristic cpmcpwCh, Context context) {
        super(cph, cpmcpwCh);

        this.context = context;

        // Registered in the constructor, so the host can resolve this object as a BikeTrainer as
        // soon as it is built.
        registerCapability(Capability.CapabilityType.BikeTrainer);

        // Entries use a serial number as the key and "SUBMITTED" as the value; only the key's
        // presence is ever checked.
        preferences = context.getSharedPreferences("CPMCPW_Helper-KickrCalibration", Context.MODE_PRIVATE);
    }

    /**
     * Every reference field stays null until its first successful reply; failed replies never
     * clear a value that was cached earlier.
     */
    private static class BikeTrainerState {
        SpindownResultPacket spindownResult;
        boolean spindownRunning;

        FactoryCalibrateResponse factoryCalibration;
        ReadAccelerometerResponse accelerometer;
        ReadTemperatureResponse temperature;
        ReadCalibrationResponse calibration;
        ReadDeviceInfoResponse deviceInfo;
        ReadDeviceCapabilitiesResponse deviceCapabilities;
        SerialNumberPacket serialNumber;

        /**
         * Set from a ReadMode reply or from a successful ERG, resistance, SIM or standard mode
         * reply; a failed reply leaves it unchanged.
         */
        BikeTrainerMode mode;

        /**
         * Each pending value is promoted by commit when the reply to its command arrives.
         */
        final PendingValue<Integer> resistancePending = new PendingValue<Integer>();
        final PendingValue<Float> windSpeedPending = new PendingValue<Float>();
        final PendingValue<Float> gradePending = new PendingValue<Float>();
        final PendingValue<Float> rollingResistancePending = new PendingValue<Float>();
        final PendingValue<Float> simPending = new PendingValue<Float>();
        final PendingValue<Float> windResistancePending = new PendingValue<Float>();
        /**
         * SetWindSpeed replies commit this field, while windSpeedPending is committed by the
         * resistance-mode reply.
         */
        final PendingValue<Float> windSpeedValue = new PendingValue<Float>();
        final PendingValue<Float> slopePending = new PendingValue<Float>();
        final PendingValue<Integer> standardPending = new PendingValue<Integer>();
        final PendingValue<Float> tempSlopePending = new PendingValue<Float>();
        final PendingValue<Float> wheelCircumferencePending = new PendingValue<Float>();
    }

    @Override
    public void onConnected() {
        super.onConnected();
        // Runs after the base class has handled the connection; the reply arrives as
        // CPMCPWR_ReadCalibrationPacket and is one of the two inputs to
        // checkSubmitCalibrationData.
        sendGetCalibrationInfo();
    }

    /**
     * This method and the four after it only log; they reach no listener.
     */
    private void notifyAssignDeviceInfoResponse(boolean success) {
        LOG.info("notifyAssignDeviceInfoResponse", success);
    }

    private void notifyFactoryCalibrateResponse(boolean success, int strainTicks) {
        LOG.info("notifyFactoryCalibrateResponse", success, strainTicks);
    }

    private void notifyEnableAntRadioResponse(boolean success) {
        LOG.info("notifyEnableAntRadioResponse", success);
    }

    private void notifySetSlopeResponse(boolean success) {
        LOG.info("notifySetSlopeResponse", success);
    }

    private void notifySetTempSlopeResponse(boolean success) {
        LOG.info("notifySetTempSlopeResponse", success);
    }

    /**
     * The accelerometer response object itself is passed as the AccelerometerResult, and on
     * failure null is passed, so listeners must handle a null result.
     */
    private void notifyReadAccelerometerResponse(final boolean success, final AccelerometerResult result) {
        LOG.info("notifyReadAcceleromoterResponse", success, result);
        // A listener added after this check but before the event would be posted does not receive
        // this event.
        if (listeners.isEmpty()) return;

        // The listener loop runs inside the posted Runnable, not directly in onPacket.
        MainThread.post(new Runnable() {
            public void run() {
                for (BikeTrainerListener listener : listeners) {
                    listener.onResistanceChanged(success, result);
                }
            }
        });
    }

    /**
     * Receives the cached ReadCalibrationResponse as the CalibrationResult, or null when the read
     * failed.
     */
    private void notifyReadCalibrationResponse(final boolean success, final CalibrationResult result) {
        LOG.info("notifyReadCalibrationResponse", success, result);
        if (listeners.isEmpty()) return;

        MainThread.post(new Runnable() {
            public void run() {
                for (BikeTrainerListener listener : listeners) {
                    listener.onTargetPowerChanged(success, result);
                }
            }
        });
    }

    private void notifyReadDeviceInfoResponse(final boolean success, final DeviceInfoResult result) {
        LOG.info("notifyReadDeviceInfoResponse", success, result);
        if (listeners.isEmpty()) return;

        MainThread.post(new Runnable() {
            public void run() {
                for (BikeTrainerListener listener : listeners) {
                    listener.onTrainerModeData(success, result);
                }
            }
        });
    }

    /**
     * Carries the mode read from the trainer, or null on failure.
     */
    private void notifyReadModeResponse(final boolean success, final BikeTrainerMode mode) {
        LOG.info("notifyReadModeResponse", success, mode);
        if (listeners.isEmpty()) return;

        MainThread.post(new Runnable() {
            public void run() {
                for (BikeTrainerListener listener : listeners) {
                    listener.onTrainerModeSet(success, mode);
                }
            }
        });
    }

    /**
     * Called when a spindown result packet arrives. The store write, the form submission and the
     * listener calls all run in the posted Runnable, so none happens when the DeviceInfo
     * capability is missing or no listener is registered.
     */
    private void notifySpindownComplete(final TrainerData trainerData) {
        LOG.info("notifySpindownComplete", trainerData);
        final DeviceInfo deviceInfo = (DeviceInfo) getHost().resolveCapability(Capability.CapabilityType.DeviceInfo);

        if (deviceInfo == null) {
            LOG.error("notifySpindownComplete DeviceInfo capability not found. Cannot submit results");
            return;

        }

        if (listeners.isEmpty()) return;

        MainThread.post(new Runnable() {
            public void run() {
                // The (long) cast drops any fractional part of the speed before it is stored.
                CalibrationStore.putSpindownResult(context, getHost().getProductType(), (long) trainerData.getSpeed());

                String serialNumber = deviceInfo.getInfo(DeviceInfo.Type.SERIAL_NUMBER);
                // A missing serial number or firmware revision is submitted as "?" rather than
                // null.
                if (serialNumber == null) serialNumber = "?";

                String firmwareRevision = deviceInfo.getInfo(DeviceInfo.Type.FIRMWARE_REVISION);
                if (firmwareRevision == null) firmwareRevision = "?";

                DeviceFormSubmitter gdfs = new DeviceFormSubmitter();
                gdfs.submitDeviceRecord(getHost().getProductType().name(), serialNumber, trainerData.getSpeed(),
                        trainerData.getPower(), trainerData.getCadence(), firmwareRevision);

                for (BikeTrainerListener listener : listeners) {
                    listener.onTrainerData(trainerData);
                }
            }
        });
    }

    /**
     * Called only when the trainer rejects the spindown start; it then forwards to each listener's
     * onTrainerReset.
     */
    private void notifySpindownFailed() {
        LOG.info("notifySpindownFailed");
        if (listeners.isEmpty()) return;

        MainThread.post(new Runnable() {
            public void run() {
                for (BikeTrainerListener listener : listeners) {
                    listener.onTrainerReset();
                }
            }
        });
    }

    /**
     * Called when the trainer accepts the spindown start; it then forwards to each listener's
     * onTrainerStopped.
     */
    private void notifySpindownStarted() {
        LOG.info("notifySpindownStarted");
        if (listeners.isEmpty()) return;

        MainThread.post(new Runnable() {
            public void run() {
                for (BikeTrainerListener listener : listeners) {
                    listener.onTrainerStopped();
                }
            }
        });
    }

    /**
     * Capabilities arrive as one int, which is Integer.MIN_VALUE when the read failed.
     */
    private void notifyReadDeviceCapabilitiesResponse(final boolean success, final int capabilities) {
        LOG.info("notifyReadDeviceCapabilitiesResponse", success, capabilities);
        if (listeners.isEmpty()) return;

        MainThread.post(new Runnable() {
            public void run() {
                for (BikeTrainerListener listener : listeners) {
                    listener.onTrainerSpeedChanged(success, capabilities);
                }
            }
        });
    }

    /**
     * Shared by all four set-mode replies; the mode is the one just stored, or null on failure.
     */
    private void notifySetBikeTrainerModeResponse(final boolean success, final BikeTrainerMode mode) {
        LOG.info("notifySetBikeTrainerModeResponse", success, mode);
        if (listeners.isEmpty()) return;

        MainThread.post(new Runnable() {
            public void run() {
                for (BikeTrainerListener listener : listeners) {
                    listener.onTrainerModeReported(success, mode);
                }
            }
        });
    }

    /**
     * Reached from both grade reply types; the CPMCPW form always reports true.
     */
    private void notifySetGradeResponse(final boolean success) {
        LOG.info("notifySetGradeResponse", success);
        if (listeners.isEmpty()) return;

        MainThread.post(new Runnable() {
            public void run() {
                for (BikeTrainerListener listener : listeners) {
                    listener.onTrainerPaused(success);
                }
            }
        });
    }

    /**
     * The temperature is Integer.MIN_VALUE when the read failed.
     */
    private void notifyReadTemperatureResponse(final boolean success, final int temperature) {
        LOG.info("notifyReadTemperatureResponse", success, temperature);
        if (listeners.isEmpty()) return;

        MainThread.post(new Runnable() {
            public void run() {
                for (BikeTrainerListener listener : listeners) {
                    listener.onTrainerGradeChanged(success, temperature);
                }
            }
        });
    }

    @Override
    public void onPacket(Packet packet) {
        // The whole dispatch runs under the state lock. checkSubmitCalibrationData takes the same
        // lock again from inside, which works because Java monitors are reentrant.
        synchronized (state) {
            switch (packet.getType()) {
            case CPMCPWR_FactoryCalibratePacket: {
                FactoryCalibrateResponse fcr = (FactoryCalibrateResponse) packet;
                if (fcr.isSuccess()) {
                    state.factoryCalibration = fcr;
                    notifyFactoryCalibrateResponse(true, fcr.getStrainTicks());
                } else {
                    // Integer.MIN_VALUE stands for "no strain ticks" on failure; the earlier
                    // cached calibration is kept.
                    notifyFactoryCalibrateResponse(false, Integer.MIN_VALUE);
                }
                break;
            }
            case CPMCPWR_AssignDeviceInfoPacket: {
                AssignDeviceInfoResponse adir = (AssignDeviceInfoResponse) packet;
                if (adir.isSuccess()) {
                    notifyAssignDeviceInfoResponse(true);
                } else {
                    notifyAssignDeviceInfoResponse(false);
                }
                break;
            }
            case CPMCPWR_InitSpindownPacket: {
                InitSpindownResponse sr = (InitSpindownResponse) packet;
                if (sr.isSuccess()) {
                    // spindownRunning becomes true here and goes back to false on a failed start
                    // or when a spindown result packet arrives.
                    state.spindownRunning = true;
                    notifySpindownStarted();
                } else {
                    state.spindownRunning = false;
                    notifySpindownFailed();
                }
                break;
            }
            case CPMCPWR_ReadAccelerometerPacket: {
                ReadAccelerometerResponse rar = (ReadAccelerometerResponse) packet;
                if (rar.isSuccess()) {
                    state.accelerometer = rar;
                    notifyReadAccelerometerResponse(true, state.accelerometer);
                } else {
                    notifyReadAccelerometerResponse(false, null);
                }
                break;
            }
            case CPMCPWR_ReadModePacket: {
                ReadModeResponse mr = (ReadModeResponse) packet;
                if (mr.isSuccess()) {
                    // The read mode replaces any mode stored by an earlier set-mode reply.
                    state.mode = mr.getBikeTrainerMode();
                    notifyReadModeResponse(true, state.mode);
                } else {
                    notifyReadModeResponse(false, null);
                }
                break;
            }
            case CPMCPWR_ReadTemperaturePacket: {
                ReadTemperatureResponse tr = (ReadTemperatureResponse) packet;
                if (tr.isSuccess()) {
                    state.temperature = tr;
                    notifyReadTemperatureResponse(true, tr.getTemperature());
                } else {
                    notifyReadTemperatureResponse(false, Integer.MIN_VALUE);
                }
                break;
            }
            case CPMCPWR_EnableAntRadioPacket: {
                EnableAntRadioResponse earr = (EnableAntRadioResponse) packet;
                if (earr.isSuccess()) {
                    notifyEnableAntRadioResponse(true);
                } else {
                    notifyEnableAntRadioResponse(false);
                }
                break;
            }
            case CPMCPWR_SetErgModePacket: {
                SetErgModeResponse mr = (SetErgModeResponse) packet;
                if (mr.isSuccess()) {
                    // On failure neither the pending resistance nor the mode changes, so a later
                    // successful ERG reply commits whatever is pending at that time.
                    state.resistancePending.commit();
                    state.mode = BikeTrainerMode.ERG;
                    notifySetBikeTrainerModeResponse(true, state.mode);
                } else {
                    notifySetBikeTrainerModeResponse(false, null);
                }
                break;
            }
            case CPMCPWR_SetGradePacket: {
                SetGradeResponse srr = (SetGradeResponse) packet;
                if (srr.isSuccess()) {
                    state.gradePending.commit();
                    notifySetGradeResponse(true);
                } else {
                    notifySetGradeResponse(false);
                }
                break;
            }
            case CPMCPWR_SetResistanceModePacket: {
                CPMCPWR_SetResistanceModePacket rmr = (CPMCPWR_SetResistanceModePacket) packet;
                if (rmr.isSuccess()) {
                    // A successful resistance-mode reply promotes windSpeedPending, not
                    // resistancePending.
                    state.windSpeedPending.commit();
                    state.mode = BikeTrainerMode.RESISTANCE;
                    notifySetBikeTrainerModeResponse(true, state.mode);
                } else {
                    notifySetBikeTrainerModeResponse(false, null);
                }
                break;
            }
            case CPMCPWR_SetRollingResistancePacket: {
                CPMCPWR_SetRollingResistancePacket rrr = (CPMCPWR_SetRollingResistancePacket) packet;
                // The commit happens before success is checked, so the pending value is promoted
                // whether the reply reports success or failure; the slope, temp-slope,
                // wheel-circumference, wind-resistance and wind-speed cases below behave the same
                // way.
                state.rollingResistancePending.commit();
                notifySetRollingResistanceResponse(rrr.isSuccess());
                break;
            }
            // This packet type is not cast or inspected; it always reports success and commits
            // nothing.
            case CPMCPW_SetRollingResistancePacket: {
                notifySetRollingResistanceResponse(true);
                break;
            }
            case CPMCPWR_SetSimModePacket: {
                CPMCPWR_SetSimModePacket rmr = (CPMCPWR_SetSimModePacket) packet;
                if (rmr.isSuccess()) {
                    // A successful SIM reply promotes three pending values at once: sim, rolling
                    // resistance and wind resistance.
                    state.simPending.commit();
                    state.rollingResistancePending.commit();
                    state.windResistancePending.commit();
                    state.mode = BikeTrainerMode.SIM;
                    notifySetBikeTrainerModeResponse(true, state.mode);
                } else {
                    notifySetBikeTrainerModeResponse(false, null);
                }
                break;
            }
            case CPMCPWR_SetSlopePacket: {
                CPMCPWR_SetSlopePacket srr = (CPMCPWR_SetSlopePacket) packet;
                state.slopePending.commit();
                notifySetSlopeResponse(srr.isSuccess());
                break;
            }
            case CPMCPWR_SetStandardModePacket: {
                CPMCPWR_SetStandardModePacket rmr = (CPMCPWR_SetStandardModePacket) packet;
                if (rmr.isSuccess()) {
                    state.standardPending.commit();
                    state.mode = BikeTrainerMode.STANDARD;
                    notifySetBikeTrainerModeResponse(true, state.mode);
                } else {
                    notifySetBikeTrainerModeResponse(false, null);
                }
                break;
            }
            case CPMCPWR_SetTempSlopePacket: {
                CPMCPWR_SetTempSlopePacket trr = (CPMCPWR_SetTempSlopePacket) packet;
                state.tempSlopePending.commit();
                notifySetTempSlopeResponse(trr.isSuccess());
                break;
            }
            case CPMCPWR_SetWheelCircumferencePacket: {
                CPMCPWR_SetWheelCircumferencePacket wpr = (CPMCPWR_SetWheelCircumferencePacket) packet;
                state.wheelCircumferencePending.commit();
                notifySetWheelCircumferenceResponse(wpr.isSuccess());
                break;
            }
            case CPMCPWR_SetWindResistancePacket: {
                CPMCPWR_SetWindResistancePacket rmr = (CPMCPWR_SetWindResistancePacket) packet;
                state.windResistancePending.commit();
                notifySetWindResistanceResponse(rmr.isSuccess());
                break;
            }
            case CPMCPWR_SetWindSpeedPacket: {
                CPMCPWR_SetWindSpeedPacket swsr = (CPMCPWR_SetWindSpeedPacket) packet;
                state.windSpeedValue.commit();
                notifySetWindSpeedResponse(swsr.isSuccess());
                break;
            }
            case CPMCPWR_TestOpPacket: {
                CPMCPWR_TestOpPacket tpr = (CPMCPWR_TestOpPacket) packet;
                notifyTestOpticalResponse(tpr.isSuccess());
                break;
            }
            // Like the CPMCPW rolling-resistance case, this one skips any success check, but it
            // does commit the pending grade.
            case CPMCPW_SetGradePacket:
                state.gradePending.commit();
                notifySetGradeResponse(true);
                break;
            case CPMCPW_SpindownResultPacket:
                SpindownResultPacket srp = (SpindownResultPacket) packet;
                // The result is cached and the running flag cleared before listeners hear of it.
                state.spindownResult = srp;
                state.spindownRunning = false;

                notifySpindownComplete(srp);
                break;
            case CPMCPWR_ReadCalibrationPacket: {
                ReadCalibrationResponse rcr = (ReadCalibrationResponse) packet;
                if (rcr.isSuccess()) {
                    state.calibration = rcr;
                    notifyReadCalibrationResponse(true, state.calibration);
                    // A serial number and a calibration reply are both needed; whichever arrives
                    // second triggers the submission check.
                    checkSubmitCalibrationData();
                } else {
                    notifyReadCalibrationResponse(false, null);
                }
                break;
            }
            case CPMCPWR_ReadDeviceInfoPacket: {
                ReadDeviceInfoResponse dir = (ReadDeviceInfoResponse) packet;
                if (dir.isSuccess()) {
                    state.deviceInfo = dir;
                    notifyReadDeviceInfoResponse(true, state.deviceInfo);
                } else {
                    notifyReadDeviceInfoResponse(false, null);
                }
                break;
            }
            case CPMCPWR_ReadDeviceCapabilitiesPacket: {
                ReadDeviceCapabilitiesResponse rdcr = (ReadDeviceCapabilitiesResponse) packet;
                if (rdcr.isSuccess()) {
                    state.deviceCapabilities = rdcr;
                    // Listeners receive only the int from getDeviceCapabilities, while the whole
                    // response is cached.
                    notifyReadDeviceCapabilitiesResponse(true, state.deviceCapabilities.getDeviceCapabilities());
                } else {
                    notifyReadDeviceCapabilitiesResponse(false, Integer.MIN_VALUE);
                }
                break;
            }
            case SerialNumberPacket: {
                state.serialNumber = (SerialNumberPacket) packet;
                // The serial-number packet is cached without any success check.
                checkSubmitCalibrationData();
                break;
            }
            // Packet types not listed here are ignored.
            default:
                break;
            }
        }
    }

    @Override
    protected void clearState() {
        // Only listeners are dropped; the cached replies, the mode and the pending values stay in
        // place after clearing.
        synchronized (state) {
            listeners.clear();
        }
    }

    /**
     * Has no locking of its own; every commit call in this class happens inside onPacket while it
     * holds the state lock.
     */
    private static class PendingValue<T> {
        private T value;
        private T pending;

        // Promotes the pending value to the current one
        void commit() {
            value = pending;
            // Because pending is nulled, a second commit without a new pending value sets value
            // to null.
            pending = null;
        }
    }

    /**
     * Passes the expected reply type along with the encoded request; the reply is handled by the
     * CPMCPWR_ReadCalibrationPacket case in onPacket.
     */
    public void sendGetCalibrationInfo() {
        LOG.info("sendGetCalibrationInfo");
        writeBytesCommand(ReadCalibrationResponse.encodeRequest(64748),
                Packet.Type.CPMCPWR_ReadCalibrationPacket);
    }

    // Submits the calibration data once per serial number, when both are known
    private void checkSubmitCalibrationData() {

        // The four values are copied into finals under the lock so that the local check and the
        // asynchronous callbacks use one consistent snapshot, and the network work runs after the
        // lock is released.
        final String submitSerialNumber;
        final int submitDpot;
        final double submitStrainSlope;
        final double submitTemperatureSlope;
        synchronized (state) {
            if (state.calibration == null) { // not obtained yet
                return;
            }

            if (state.serialNumber == null) { // not obtained yet
                return;
            }

            submitSerialNumber = state.serialNumber.getSerialNumber();
            submitDpot = state.calibration.getDpot();
            submitStrainSlope = state.calibration.getStrainGaugeSlope();
            submitTemperatureSlope = state.calibration.getTemperatureSlope();
        }

        // Checking local preferences first avoids a remote query for a serial number that is
        // already recorded.
        if (preferences.contains(submitSerialNumber)) {
            LOG.info("checkSubmitCalibrationData KICKR", submitSerialNumber, "already submitted");
            return;
        }
        LOG.info("checkSubmitCalibrationData KICKR", submitSerialNumber, "not yet submitted");

        final KickrFormSubmitter submitter = new KickrFormSubmitter();
        // The answer arrives through the callback. Until a true result or a successful submit
        // writes the preference, every later trigger repeats this query.
        submitter.checkSerialNumber(submitSerialNumber, new GoogleDocsFormSubmitter.QueryCallback() {

            @Override
            public void onResult(Boolean alreadySubmitted) {
                LOG.info("checkSubmitCalibrationData onQueryComplete found=", alreadySubmitted);
                // A null result records nothing, so the query is tried again on the next trigger.
                if (alreadySubmitted == null) {
                    return;
                } else if (alreadySubmitted == true) {
                    // A serial number the remote side already has is recorded locally so later
                    // calls return early at the preferences check.
                    preferences.edit().putString(submitSerialNumber, "SUBMITTED").commit();
                    return;
                } else {
                    // The snapshot values are submitted here, never live state, so a calibration
                    // reply that arrives later does not change this submission.
                    submitter.submitKickrRecord(submitSerialNumber, 0L, submitStrainSlope, submitTemperatureSlope,
                            submitDpot, new GoogleDocsFormSubmitter.SubmitCallback() {

                                @Override
                                public void onSubmitted(boolean success) {
                                    LOG.info("checkSubmitCalibrationData onSubmitComplete success=", success);
                                    // A failed submit writes nothing, so the whole check runs
                                    // again on the next calibration or serial-number packet.
                                    if (success) {
                                        preferences.edit().putString(submitSerialNumber, "SUBMITTED").commit();
                                        return;
                                    }
                                }
                            });
                }

            }
        });

        return;
    }

    /**
     * Reported for CPMCPWR_TestOpPacket replies and forwarded to each listener's onTrainerReady.
     */
    private void notifyTestOpticalResponse(final boolean success) {
        LOG.info("notifyTestOpticalResponse", success);
        if (listeners.isEmpty()) return;

        MainThread.post(new Runnable() {
            public void run() {
                for (BikeTrainerListener listener : listeners) {
                    listener.onTrainerReady(success);
                }
            }
        });
    }

    /**
     * Fired after the wheel-circumference value has already been committed, whatever success says.
     */
    private void notifySetWheelCircumferenceResponse(final boolean success) {
        LOG.info("notifySetWheelCircumferenceResponse", success);
        if (listeners.isEmpty()) return;

        MainThread.post(new Runnable() {
            public void run() {
                for (BikeTrainerListener listener : listeners) {
                    listener.onTrainerCalibrated(success);
                }
            }
        });
    }

    /**
     * Reached from both rolling-resistance reply types and forwarded to onTrainerFault.
     */
    private void notifySetRollingResistanceResponse(final boolean success) {
        LOG.info("notifySetRollingResistanceResponse", success);
        if (listeners.isEmpty()) return;

        MainThread.post(new Runnable() {
            public void run() {
                for (BikeTrainerListener listener : listeners) {
                    listener.onTrainerFault(success);
                }
            }
        });
    }

    /**
     * Forwarded to onTrainerConnected after the pending wind resistance is committed.
     */
    private void notifySetWindResistanceResponse(final boolean success) {
        LOG.info("notifySetWindResistanceResponse", success);
        if (listeners.isEmpty()) return;

        MainThread.post(new Runnable() {
            public void run() {
                for (BikeTrainerListener listener : listeners) {
                    listener.onTrainerConnected(success);
                }
            }
        });
    }

    /**
     * Forwarded to onTrainerBrakeChanged after windSpeedValue is committed.
     */
    private void notifySetWindSpeedResponse(final boolean success) {
        LOG.info("notifySetWindSpeedResponse", success);
        if (listeners.isEmpty()) return;

        MainThread.post(new Runnable() {
            public void run() {
                for (BikeTrainerListener listener : listeners) {
                    listener.onTrainerBrakeChanged(success);
                }
            }
        });
    }

    @Override
    public void addListener(app.wahoo.listeners.BikeTrainerListener listener) {
        // A listener added here receives only events posted after this call.
        listeners.add(listener);
    }

    @Override
    public void removeListener(app.wahoo.listeners.BikeTrainerListener listener) {
        // Removing a listener that was never added does nothing; a Runnable already looping over
        // an older snapshot may still call it once.
        listeners.remove(listener);
    }
}

/*
 * Runs a running-speed calibration through a device control point, using a three-state machine
 * (READY, SENDING, CALIBRATING) driven by events from user actions, device packets, connection
 * changes and a one-second timer. On start it writes a default curve and the running activity
 * type, then waits in SENDING for the device's reply. After that it alternates: in CALIBRATING it
 * collects device-minus-reference speed differences bucketed by whole kph, and it sends a curve
 * whose constant is shifted by the mean bucket error. After two computed curves are confirmed it
 * returns to READY with SUCCESS. The reference speed comes from a supplied SpeedSource or from a
 * GpsConnector created and stopped here. MAC/MAM counter packets give a preview speed through the
 * current computed curve. All state lives in session and is changed under its lock, and listener
 * callbacks are handed to MainThread.post.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.Speed;
import app.wahoo.listeners.RunCalibrationData;
import app.wahoo.listeners.RunCalibrationListener;
import app.wahoo.listeners.SpeedSource;
import calibration.speed.GpsConnector;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.RunCalibration;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.RunningSpeedCadencePacket;
import com.ralrevio.connector.packets.txcp.GetActivityCalibrationResponsePacket;
import com.ralrevio.connector.packets.txcp.ResetActivityCalibrationResponsePacket;
import com.ralrevio.connector.packets.txcp.SetActivityCalibrationResponsePacket;
import com.ralrevio.connector.packets.txcp.SetActivityTypeResponsePacket;
import com.ralrevio.connector.util.CurveParams;
import com.ralrevio.connector.util.Features;
import com.ralrevio.connector.util.TrimmedMovingAverage;
import debug.CalibrationStore;
import logging.Logger2;
import packets.MacPacket;
import timer.PeriodicTimer;
import mam.MamData;
import mam.MamPacket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Run calibration over the TICKRx control point characteristic.
 */
public class RC_Helper extends ControlPointHelper implements com.ralrevio.connector.capabilities.RunCalibration {

    private final Logger2 log = new Logger2("RC_Helper");

    /**
     * CopyOnWriteArrayList keeps duplicates, so a listener added twice gets each callback twice
     * and remove drops only one copy; posted Runnables iterate a snapshot.
     */
    @NonNull
    private final CopyOnWriteArrayList<RunCalibrationListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * This object is both the state holder and the lock; handlers that already hold it call
     * setState and gotoReady, which lock it again, and that is allowed because Java monitors are
     * reentrant.
     */
    private final SessionState session = new SessionState();

    // ticks every second while not READY; SENDING times out after 10sec
    private final PeriodicTimer timer = new PeriodicTimer(1000) {
        @Override
        protected void onTick() {
            // Every tick enters the state machine as timer_tick: READY logs it as unexpected,
            // CALIBRATING only logs, and SENDING also checks the timeout.
            handleEvent(CalibrationEvent.timer_tick);
        }
    };

    @NonNull
    private final Context context;

    public RC_Helper(@NonNull Context context,
                     @NonNull ControlPointHost host,
                     @NonNull BTLECharacteristic controlPoint) {
        super(host, controlPoint);

        // The check runs after super(), so the superclass has already seen the characteristic when
        // the AssertionError is thrown.
        if (controlPoint.getType() != BTLECharacteristic.Type.TICKRX_CONTROL_POINT) {
            throw new AssertionError("Unexpected characteristic " + controlPoint.getType());
        }

        this.context = context;
    }

    // ####################
    // Calibration State Machine

    private enum CalibrationState {
        CALIBRATING,            // collecting speed samples for the next curve
        READY,                  // Ready to start or finished
        SENDING                 // currently sending calib constant
    }

    private enum CalibrationEvent {
        device_disconnected,    // lost device connection, reset state machine
        rscm_speed,             // rscm packet received with new speed
        send_calib_failed,      // onPacket() with failed response
        send_calib_success,     // onPacket() with success response
        timer_tick,             // timer has fired
        user_start,             // user has clicked "start" button
        user_stop,              // user has clicked "stop" button
        user_reset,             // user has clicked "reset" button
    }

    /**
     * curveBuilder is set on a successful user_start and cleared only in gotoReady, so it is
     * non-null in SENDING and CALIBRATING. lastResult is cleared only when a new start succeeds.
     */
    private static class SessionState {
        // guarded by 'session'
        @NonNull
        CalibrationState state = CalibrationState.READY;
        // guarded by 'session'
        @Nullable
        CurveBuilder curveBuilder; // non-null iff actively calibrating/sending curve

        // contains the result of the last calibration, valid even in READY state just after completion
        @Nullable
        RunCalibration.Result lastResult;

        // accumulators for the MAC/MAM packet counters
        @Nullable
        CodedValueAccumulator primaryAccumulator;
        @Nullable
        CodedValueAccumulator secondaryAccumulator;
    }

    @NonNull
    private CalibrationState getState() {
        // The lock gives a consistent read, but the state can change as soon as it returns.
        synchronized (session) {
            return session.state;
        }
    }

    @NonNull
    private CalibrationState setState(@NonNull CalibrationState newState) {
        synchronized (session) {
            CalibrationState oldState = session.state;
            // The timer is touched only on a real change, so setting the current state again
            // neither stops nor restarts it.
            if (oldState != newState) {
                session.state = newState;
                log.i("setState", oldState, ">>", newState);
                log.mark(newState.toString());

                if (newState == CalibrationState.READY) {
                    timer.stop(); // stop timer iff READY
                } else {
                    timer.restartDeferred(); // start or restart iff in any other state
                }
            }
            return oldState;
        }
    }

    /**
     * Ends the calibration with the given result and returns to READY.
     */
    private void gotoReady(@NonNull RunCalibration.Result reason) {
        log.v("goto_READY", reason.name());

        // Listener notification and CalibrationStore.storeResult run before the session lock is
        // taken in this method, though callers inside the handlers already hold it.
        notifyCalibrationStopped(reason);
        CalibrationStore.storeResult(context, reason);

        synchronized (session) {
            session.lastResult = reason;

            CurveBuilder curveBuilder = session.curveBuilder;
            // Only a GpsConnector created by this helper is stopped; a caller-supplied SpeedSource
            // is left running.
            if (curveBuilder != null && curveBuilder.ownsSpeedSource) {
                ((GpsConnector) curveBuilder.speedSource).stop();
            }

            session.curveBuilder = null; // no longer calibrating
            // Entering READY stops the timer, so no more timer_tick events arrive until the next
            // start.
            setState(CalibrationState.READY);
        }
    }

    @Nullable
    private RunCalibration.Result handleEvent(@NonNull CalibrationEvent event,
                                              @Nullable Object... args) {
        // STATE                EVENT                   ACTION
        // READY                user_start              send default curve and activity type => SENDING
        // READY                user_reset              send calibration reset
        // READY                send_calib_*, timer     unexpected
        // READY                others                  ignore
        //
        // SENDING              send_calib_success      => READY after two curves, else => CALIBRATING
        // SENDING              send_calib_failed       => READY (DEVICE_ERROR)
        // SENDING              timer_tick              => READY (TIMEOUT) after 10000ms
        // SENDING              rscm_speed              ignore
        //
        // CALIBRATING          rscm_speed              add sample; after 50 samples send curve => SENDING
        // CALIBRATING          send_calib_*            unexpected
        //
        // SENDING/CALIBRATING  user_start, user_reset  BUSY
        // SENDING/CALIBRATING  user_stop               => READY (USER_CANCELLED)
        // SENDING/CALIBRATING  device_disconnected     => READY (CONNECTION_ERROR)

        CalibrationState oldState = getState();

        // The state is read under its own short lock, and each handler then locks session
        // separately, so a handler can run after the state has already changed;
        // handleCalibratingEvent rechecks the state for rscm_speed for this reason.
        switch (oldState) {
            case CALIBRATING:
                return handleCalibratingEvent(event, args);
            case SENDING:
                return handleSendingEvent(event, args);
            case READY:
                return handleReadyEvent(event, args);
            default:
                throw new AssertionError("Unexpected enum constant " + oldState);
        }
    }

    @Nullable
    private static CurveParams buildCurve(@NonNull CurveParams curve,
                                          @NonNull Collection<SpeedBucket> buckets) {

        // Buckets whose trimmed average is not yet available are dropped, so a bucket holding only
        // a few samples adds nothing.
        List<SpeedBucket> validBuckets = filterValidBuckets(buckets);
        if (!validBuckets.isEmpty()) {
            // Calculate average diff between ref and device speeds across all buckets
            // (weights are uniform across buckets)
            double sum = 0;
            for (SpeedBucket bucket : validBuckets) {
                sum += bucket.average();
            }
            // Each bucket counts once, whatever its sample count. Example: bucket averages +0.2
            // and +0.4 give an avg of 0.3, so a constant of 33.3 becomes 33.0. The quadratic and
            // linear terms are copied unchanged and the fourth argument is set to 0.
            double avg = sum / validBuckets.size();

            // Shift curve down by the measured error
            return new CurveParams(curve.getQuadraticCoefficient(), curve.getLinearCoefficient(), curve.getConstant() - avg, 0);
        } else {
            // Null tells the caller there is no data yet; handleCalibratingEvent then keeps
            // collecting instead of sending.
            return null;
        }
    }

    @NonNull
    private static List<SpeedBucket> filterValidBuckets(@NonNull Collection<SpeedBucket> buckets) {
        List<SpeedBucket> valid = new ArrayList<>();
        for (SpeedBucket bucket : buckets) {
            // Bucket membership is decided by a non-null average; average() computes it each time
            // it is called.
            if (bucket.average() != null) {
                valid.add(bucket);
            }
        }
        return valid;
    }

    private void notifyCalibrationProgress(int progressPercent,
                                           @NonNull Speed refSpeed,
                                           @NonNull Speed deviceSpeed,
                                           @Nullable Speed calibratedSpeed) {
        log.v("notifyCalibrationProgress", progressPercent, refSpeed, deviceSpeed, calibratedSpeed);
        // A listener added after this check does not receive this progress update.
        if (listeners.isEmpty()) {
            return;
        }
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                for (RunCalibrationListener powerListener : listeners) {
                    powerListener.onCalibrationData(progressPercent, refSpeed, deviceSpeed, calibratedSpeed);
                }
            }
        });
    }

    private void notifyAutoCalibrationSent(@NonNull RunCalibrationData calibrationData) {
        log.v("notifyAutoCalibrationSent", calibrationData);
        if (listeners.isEmpty()) {
            return;
        }
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                for (RunCalibrationListener powerListener : listeners) {
                    powerListener.onCalibrationLoaded(calibrationData);
                }
            }
        });
    }

    private void processMamPacket(@NonNull Packet packet) {
        synchronized (session) {
            // Counter packets are used only during an active session; in READY they are dropped
            // without touching the accumulators.
            if (session.curveBuilder == null) {
                return;
            }

            int primaryCount;
            int secondaryCount;
            long timestamp;
            // TXMAC packets are always used; MAM packets are used only when they report the
            // RUNNING activity type.
            if (packet.getType().equals(Packet.Type.TXMAC_Packet)) {
                MacPacket macPacket = (MacPacket) packet;
                timestamp = macPacket.getTimestamp();
                primaryCount = macPacket.getPrimaryCount();
                secondaryCount = macPacket.getSecondaryCount();
            } else {
                MamPacket mamPacket = (MamPacket) packet;
                if (mamPacket.getActivityType() != ActivityType.RUNNING) {
                    log.i("process_MAM_Packet MAM not in running mode", mamPacket.getActivityType());
                    return;
                }
                MamData mamData = (MamData) mamPacket.getMamData();
                timestamp = mamPacket.getTimestamp();
                primaryCount = mamData.getPrimaryCount();
                secondaryCount = mamPacket.getSecondaryCount();
            }

            // The reference sample must pass the same 7 to 20 kph and 3000 ms checks as rscm_speed
            // before the counters are taken in.
            SpeedSource.SpeedSample refSpeedSample = session.curveBuilder.speedSource.getSample();
            if (refSpeedSample == null) {
                log.e("process_MAM_Packet refSpeedData is null");
                return;
            }

            double refSpeedKph = refSpeedSample.getSpeed().getKph();
            if (refSpeedKph < 7.0) {
                log.w("process_MAM_Packet refSpeedKph too slow", refSpeedKph);
                return;
            }
            if (refSpeedKph > 20.0) {
                log.w("process_MAM_Packet refSpeedKph too fast", refSpeedKph);
                return;
            }

            long refSpeedTs = refSpeedSample.getTime().getMillis();
            // Math.abs rejects reference timestamps more than 3000 ms away on either side of now,
            // including ones in the future.
            long elapsed = Math.abs(System.currentTimeMillis() - refSpeedTs);
            if (elapsed > 3000L) {
                log.w("process_MAM_Packet refSpeedData is stale ", elapsed, "ms");
                return;
            }

            // Both accumulators are created together and never cleared separately, so a null
            // primary also means a null secondary. The first accepted packet only seeds them and
            // computes no speed.
            if (session.primaryAccumulator == null) {
                // counters roll over at 16 and 8 bits respectively
                session.primaryAccumulator = new CodedValueAccumulator(primaryCount, timestamp, 65535L);
                session.secondaryAccumulator = new CodedValueAccumulator(secondaryCount, timestamp, 255L);
            } else {
                // Both counters are fed the same packet timestamp, so their totals cover the same
                // interval.
                session.primaryAccumulator.update(primaryCount, timestamp);
                session.secondaryAccumulator.update(secondaryCount, timestamp);
                double primary = session.primaryAccumulator.getTotal();
                double secondary = session.secondaryAccumulator.getTotal();
                // A zero secondary total would make the ratio below divide by zero, so no preview
                // is computed until it grows.
                if (secondary > 0.0) {
                    CurveParams computedCurve = session.curveBuilder.computedCurve;
                    if (computedCurve != null) {
                        // Example: a primary total of 30000 and a secondary total of 50 give 30000
                        // / 50 / 1000 = 0.6, which the computed curve turns into metres per
                        // second. The result is shown with the next rscm_speed progress update.
                        double speedMps = computedCurve.evaluate(primary / secondary / 1000.0);
                        session.curveBuilder.calibratedSpeed = Speed.fromMps(speedMps);
                    }
                }
            }
        }
    }

    /**
     * Sends the calibration curve to the device.
     */
    private boolean sendCalibration(@NonNull CurveParams curve) {
        log.i("sendCalibration", curve);
        RunCalibrationData calibrationData = RunCalibrationData.fromSensorData(curve);
        // Calibration data is always written under calibId 0, both as the payload key and in the
        // request.
        int calibId = 0;
        byte[] bytes = calibrationData.toBytes(calibId);

        // The boolean reports only the outcome of the write; the device's verdict comes back later
        // as a TXCPR_SetActivityCalibrationPacket, which onPacket turns into send_calib_success or
        // send_calib_failed.
        return writeBytesCommand(
                SetActivityCalibrationResponsePacket.encodeRequest(ActivityType.RUNNING, calibId, bytes),
                Packet.Type.TXCPR_SetActivityCalibrationPacket).success();
    }

    @Nullable
    private RunCalibration.Result handleCalibratingEvent(@NonNull CalibrationEvent event,
                                                         @Nullable Object[] args) {
        switch (event) {
            case device_disconnected: // lost device connection, reset state machine
                gotoReady(RunCalibration.Result.CONNECTION_ERROR);
                return null;

            case user_reset: // user has clicked "reset" button
                // user_reset is logged as unexpected while calibrating, but user_start just
                // returns BUSY without logging.
                logUnexpectedEvent(event);
                return RunCalibration.Result.BUSY;

            case send_calib_failed: // onPacket() with failed response
            case send_calib_success:// onPacket() with success response
                logUnexpectedEvent(event);
                return null;

            case user_start: // user has clicked "start" button
                return RunCalibration.Result.BUSY;

            case user_stop: // user has clicked "stop" button
                gotoReady(RunCalibration.Result.USER_CANCELLED);
                return null;

            case timer_tick:

                // The modulo test logs only when the elapsed value lands exactly on a multiple of
                // 5000; CALIBRATING has no timeout.
                long elapsedMillis = timer.getElapsedMillis();
                if (elapsedMillis % 5000 == 0) {
                    log.i("Still", getState()); // every 5 seconds
                }
                return null;

            case rscm_speed: // received speed data point from device
                synchronized (session) {
                // The state may have changed since handleEvent read it, so it is rechecked under
                // the lock before curveBuilder is used.
                if (session.state != CalibrationState.CALIBRATING) {
                    ignoreEvent(event);
                    return null;
                }
                // Add the sample to the bucket for the current reference speed
                CurveBuilder curveBuilder = session.curveBuilder;

                // curveBuilder is non-null here because CALIBRATING is only reached from SENDING,
                // which a successful user_start entered after creating it.
                SpeedSource.SpeedSample refSpeedSample = curveBuilder.speedSource.getSample();
                if (refSpeedSample == null) {
                    log.e("rscm_speed refSpeedData is null");
                    return null;
                }

                long refSpeedTs = refSpeedSample.getTime().getMillis();
                long now = System.currentTimeMillis();
                long elapsed = Math.abs(now - refSpeedTs);
                // Same staleness window as processMamPacket: a reference sample more than 3000 ms
                // from now on either side is skipped without counting toward the 50 samples.
                if (elapsed > 3000) {
                    log.w("rscm_speed refSpeedData is stale ", elapsed, "ms");
                    return null;
                }

                Speed refSpeed = refSpeedSample.getSpeed();

                double refSpeedKph = refSpeed.getKph();

                if (refSpeedKph < 7.0) {
                    log.w("rscm_speed refSpeedKph too slow", refSpeedKph);
                    return null;
                }

                if (refSpeedKph > 20.0) {
                    log.w("rscm_speed refSpeedKph too fast", refSpeedKph);
                    return null;
                }

                // args[0] is the Speed built from the packet's instantaneous speed in onPacket;
                // only positive speeds reach here.
                Speed deviceSpeed = (Speed) args[0];

                // Record the sample
                curveBuilder.addSample(refSpeed, deviceSpeed);

                // Progress is sent after the sample is added, so it includes this sample, and
                // calibratedSpeed is whatever processMamPacket last computed.
                notifyCalibrationProgress(curveBuilder.getProgress(), refSpeed, deviceSpeed, curveBuilder.calibratedSpeed);

                // The curve is rebuilt on every accepted sample so the MAC/MAM preview always uses
                // the latest data; it stays null until some bucket has an average.
                curveBuilder.computedCurve = buildCurve(curveBuilder.curve, curveBuilder.buckets.values());

                // Once 50 samples are collected send the calibCurve data
                if (curveBuilder.sampleCount >= 50) {

                    // Send calibration
                    if (curveBuilder.computedCurve != null) {
                        // send calib iff have data
                        if (sendCalibration(curveBuilder.computedCurve)) {
                            // startStep makes the sent curve the base for the next step, clears
                            // the buckets and counts this curve toward the two needed.
                            log.i("rscm_speed sendCalibration OK", curveBuilder.computedCurve);

                            // Reset for next calibration step
                            curveBuilder.startStep(curveBuilder.computedCurve);

                            // Store and notify
                            CalibrationStore.storeConstant(context, curveBuilder.computedCurve.getConstant());
                            // Listeners receive the curve that was just written, while the
                            // device's confirmation is still pending.
                            notifyAutoCalibrationSent(RunCalibrationData.fromSensorData(curveBuilder.computedCurve));

                            // Wait for the device to confirm the curve
                            setState(CalibrationState.SENDING);
                        } else {
                            log.w("rscm_speed sendCalibration FAILED");
                            // A failed write ends the session, which also stops any GPS source
                            // created here.
                            gotoReady(RunCalibration.Result.CONNECTION_ERROR);
                        }

                    } else {
                        // Insufficient data to create calibCurve
                        log.w("rscm_speed insufficient data to create curve");
                    }
                }

                // With 50 or more samples and no computed curve, the state stays CALIBRATING and
                // the send is retried on each later accepted sample.
                return null;
                }
            default:
                throw new AssertionError("Unexpected enum constant " + event);
        }
    }

    private void notifyCalibrationStarted() {
        log.v("notifyCalibrationStarted");
        if (listeners.isEmpty()) {
            return;
        }
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                for (RunCalibrationListener powerListener : listeners) {
                    powerListener.onCalibrationStarted();
                }
            }
        });
    }

    private void notifyCalibrationStopped(@NonNull RunCalibration.Result result) {
        log.v("notifyCalibrationStopped", result);
        if (listeners.isEmpty()) {
            return;
        }
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                for (RunCalibrationListener powerListener : listeners) {
                    powerListener.onCalibrationResult(result);
                }
            }
        });
    }

    @Nullable
    private RunCalibration.Result handleReadyEvent(@NonNull CalibrationEvent event,
                                                   @Nullable Object[] args) {

        // The whole READY handling runs under the session lock, so curveBuilder and lastResult are
        // set in one step with the move to SENDING.
        synchronized (session) {
            switch (event) {
                case user_reset: // user has clicked "reset" button
                    // send calibration reset
                    if (writeBytesCommand(
                            ResetActivityCalibrationResponsePacket.encodeRequest(ActivityType.RUNNING),
                            Packet.Type.TXCPR_ResetActivityCalibrationPacket).success()) {
                        // SUCCESS means only that the reset request was written; the device's
                        // answer arrives as a ResetActivityCalibrationResponsePacket and is passed
                        // to notifyResetCalibration. The state stays READY either way.
                        log.i("user_reset executeWriteCommand OK");
                        // will be notified via ResetActivityCalibrationResponsePacket
                        return RunCalibration.Result.SUCCESS;
                    } else {
                        log.w("user_reset executeWriteCommand FAILED");
                        return RunCalibration.Result.CONNECTION_ERROR;
                    }

                case device_disconnected: // lost device connection, reset state machine
                case user_stop: // user has clicked "stop" button
                    // There is no session to end in READY, so disconnects and stop requests change
                    // nothing.
                    ignoreEvent(event);
                    return null;

                case rscm_speed: // speed samples are not used while READY
                    return null;

                case send_calib_failed:
                case send_calib_success:
                case timer_tick:
                    logUnexpectedEvent(event);
                    return null;

                case user_start: {
                    // send the default curve

                    final CurveParams curve = DEFAULT_CURVE;

                    // The default curve is written first and the activity type second; if either
                    // write fails, CONNECTION_ERROR is returned before any builder or GPS source
                    // exists, and the state stays READY.
                    if (sendCalibration(curve)) {
                        if (sendSetActivityTypeRunning()) {
                            log.i("user_start sendCalibration(DEFAULT_CURVE) OK");
                        } else {
                            log.w("user_start sendSetActivityTypeRunning() FAILED");
                            return RunCalibration.Result.CONNECTION_ERROR;
                        }
                    } else {
                        log.w("user_start sendCalibration(DEFAULT_CURVE) FAILED");
                        return RunCalibration.Result.CONNECTION_ERROR;
                    }

                    // Callers must pass exactly one argument for user_start, which may be null; an
                    // empty or null args array would throw here, after both writes have already
                    // gone out.
                    SpeedSource speedSource = (SpeedSource) args[0];

                    if (speedSource == null) {
                        // Start using external GPS speed if no refSpeed sensor to use
                        GpsConnector gps = new GpsConnector(context);
                        gps.start();

                        // Marked as owned so gotoReady stops this GpsConnector when the session
                        // ends.
                        session.curveBuilder = new CurveBuilder(gps, /* owns= */ true);
                    } else {
                        // Use the given reference speed source to build curve
                        session.curveBuilder = new CurveBuilder(speedSource, /* owns= */ false);
                    }

                    notifyCalibrationStarted();

                    // new CurveBuilder() is now created and ready to begin
                    session.lastResult = null;
                    // The default curve is the base that the first computed curve shifts;
                    // calibrationCount stays 0 because the default curve is not counted.
                    session.curveBuilder.curve = curve;
                    // The session waits in SENDING for the device to confirm the default curve,
                    // and the state change starts the timer.
                    setState(CalibrationState.SENDING);

                    return RunCalibration.Result.SUCCESS;
                }

                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    private boolean sendSetActivityTypeRunning() {
        log.i("sendSetActivityTypeRunning");
        // As with sendCalibration, the boolean covers only the write, not a device reply.
        return writeBytesCommand(SetActivityTypeResponsePacket.encodeRequest(ActivityType.RUNNING),
                Packet.Type.TXCPR_SetActivityTypePacket).success();
    }

    @Nullable
    private RunCalibration.Result handleSendingEvent(@NonNull CalibrationEvent event,
                                                     @Nullable Object[] args) {

        synchronized (session) {
            switch (event) {
                // Trace: the default curve's success gives count 0 and CALIBRATING; the first
                // computed curve sets the count to 1 and its success gives CALIBRATING again; the
                // second sets the count to 2 and its success ends in READY with SUCCESS.
                case send_calib_success: // onPacket() with success response
                    // Only end once two calibration curves have been sent
                    if (session.curveBuilder.calibrationCount >= 2) {
                        // Done
                        gotoReady(RunCalibration.Result.SUCCESS);
                    } else {
                        // Keep going...
                        setState(CalibrationState.CALIBRATING);
                    }
                    return null;

                case device_disconnected: // lost device connection, reset state machine
                    gotoReady(RunCalibration.Result.CONNECTION_ERROR);
                    return null;

                case send_calib_failed: // onPacket() with failed response
                    // A device rejection of any curve, default or computed, ends the session with
                    // DEVICE_ERROR.
                    gotoReady(RunCalibration.Result.DEVICE_ERROR);
                    return null;

                case rscm_speed: // received speed data point from device
                    // speed samples are not collected while sending
                    ignoreEvent(event);
                    // Samples that arrive while a curve awaits confirmation are dropped and never
                    // reach a bucket.
                    return null;

                case user_reset: // user has clicked "reset" button
                    logUnexpectedEvent(event);
                    return RunCalibration.Result.BUSY;

                case user_start: // user has clicked "start" button
                    return RunCalibration.Result.BUSY;

                case user_stop: // user has clicked "stop" button
                    gotoReady(RunCalibration.Result.USER_CANCELLED);
                    return null;

                case timer_tick:

                    long elapsedMillis = timer.getElapsedMillis();
                    if (elapsedMillis % 5000 == 0) {
                        log.i("Still", getState()); // every 5 seconds
                    }

                    // Example: a tick reporting 11000 elapsed ms ends the session with TIMEOUT,
                    // while one at 10000 does not.
                    if (elapsedMillis > 10000) {
                        // 10s timeout has expired
                        gotoReady(RunCalibration.Result.TIMEOUT);
                    }
                    return null;

                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
        }
    }

    private void logUnexpectedEvent(@NonNull CalibrationEvent event) {
        log.w("Unexpected event", event, "in state", getState());
    }

    private void ignoreEvent(@NonNull CalibrationEvent event) {
        log.v("Ignoring event", event, "in state", getState());
    }


    // ################################################## Connector ##################################################

    @Override
    public void onConnected() {
        super.onConnected();

        if (Features.isEnabled(Features.Type.CAPABILITY_RUN_CALIBRATION)) {
            registerCapability(Capability.CapabilityType.RunCalibration);
        }
    }

    @Override
    protected void onStateChanged() {
        super.onStateChanged();
        // Every connection state change is sent as device_disconnected: READY ignores it, and
        // SENDING or CALIBRATING end with CONNECTION_ERROR.
        handleEvent(CalibrationEvent.device_disconnected);
    }

    @Override
    public void onPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
            case RSCM_Packet:
                RunningSpeedCadencePacket rsc = (RunningSpeedCadencePacket) packet;
                // Packets without an instantaneous speed are logged and produce no event.
                if (rsc.hasInstantaneousSpeed()) {
                    double instantaneousSpeed = rsc.getInstantaneousSpeed();
                    // Zero or negative speeds are dropped, so a stationary sensor adds no samples.
                    if (instantaneousSpeed > 0) {
                        Speed deviceSpeed = Speed.fromMps(instantaneousSpeed);
                        handleEvent(CalibrationEvent.rscm_speed, deviceSpeed);
                    }
                } else {
                    log.e("processPacket rscmPacket has no speed");
                }
                break;
            case TXMAC_Packet:
            case MAM_Packet:

                processMamPacket(packet);
                break;
            case TXCPR_GetActivityCalibrationPacket: {
                GetActivityCalibrationResponsePacket rsp = (GetActivityCalibrationResponsePacket) packet;
                // Only RUNNING replies are passed on, and listeners see them as onCalibrationSaved
                // with the success flag.
                if (rsp.getActivityType() == ActivityType.RUNNING) {
                    RunCalibrationData calibrationData = RunCalibrationData.fromBytes(rsp.getData());
                    notifyGetCalibration(rsp.isSuccess(), calibrationData);
                }
                break;
            }
            case TXCPR_SetActivityCalibrationPacket: {
                SetActivityCalibrationResponsePacket rsp = (SetActivityCalibrationResponsePacket) packet;
                // Every set-calibration reply becomes an event regardless of activity type, and
                // the current state decides whether it counts.
                if (rsp.isSuccess()) {
                    handleEvent(CalibrationEvent.send_calib_success);
                } else {
                    handleEvent(CalibrationEvent.send_calib_failed);
                }
                break;
            }

            case TXCPR_ResetActivityCalibrationPacket: {
                ResetActivityCalibrationResponsePacket rsp = (ResetActivityCalibrationResponsePacket) packet;
                // Reset replies for other activity types are dropped.
                if (rsp.getActivityType() == ActivityType.RUNNING) {
                    notifyResetCalibration(rsp.isSuccess());
                }
                break;
            }
            default:
                break;
        }
    }

    private void notifyResetCalibration(boolean success) {
        log.v("notifyResetCalibration", success);
        if (listeners.isEmpty()) {
            return;
        }
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                for (RunCalibrationListener listener : listeners) {
                    listener.onCalibrationReset(success);
                }
            }
        });
    }

    private void notifyGetCalibration(final boolean success, @NonNull final RunCalibrationData calibrationData) {
        log.v("notifyGetCalibration", success, calibrationData);
        if (listeners.isEmpty()) {
            return;
        }
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                for (RunCalibrationListener listener : listeners) {
                    listener.onCalibrationSaved(success, calibrationData);
                }
            }
        });
    }

    // ################################################## Misc ##################################################

    @Override
    protected void clearState() {
        // Only listeners are removed; the session, the timer and any running GPS source are left
        // as they are.
        listeners.clear();
    }

    /**
     * Only the constant term changes across calibration steps; buildCurve copies the quadratic and
     * linear coefficients of this curve unchanged.
     */
    private static final CurveParams DEFAULT_CURVE = new CurveParams(310.3, -196.1, 33.3, 0.0);

    private static class SpeedBucket {
        final int kph;
        final double mps;
        /**
         * Stores the device-minus-reference differences for one rounded reference speed.
         */
        final TrimmedMovingAverage samples = new TrimmedMovingAverage(50);

        SpeedBucket(int kph) {
            this.kph = kph;
            this.mps = Speed.mpsFromKph(kph);
        }

        @Nullable
        Double average() {
            // Returns null until the TrimmedMovingAverage can produce a value; filterValidBuckets
            // relies on this to skip buckets.
            return samples.trimmedAverage(20, 5, 5);
        }

        void add(double diffMps) {
            samples.add(diffMps);
        }
    }

    @SuppressWarnings("unused")
    private static class CurveBuilder {
        int calibrationCount = 0; // how many calibrations have completed successfully

        /**
         * Keyed by rounded reference kph, so every sample within one rounding step shares a
         * bucket.
         */
        final Map<Integer, SpeedBucket> buckets = new TreeMap<>();
        int sampleCount = 0;
        @NonNull
        final SpeedSource speedSource;
        /**
         * Read by gotoReady to decide whether the speed source must be stopped.
         */
        final boolean ownsSpeedSource; // true if the GPS source was created here

        CurveParams curve;
        CurveParams computedCurve;

        @SuppressWarnings("unused")
        Speed lastRefSpeed;
        @SuppressWarnings("unused")
        Speed lastSpeed;

        /**
         * Written by processMamPacket and read by the next rscm_speed progress notification; null
         * until the first MAC/MAM preview.
         */
        Speed calibratedSpeed;

        public CurveBuilder(@NonNull SpeedSource speedSource,
                            boolean ownsSpeedSource) {
            this.speedSource = speedSource;
            this.ownsSpeedSource = ownsSpeedSource;
        }

        /**
         * @return a percentage completion based on the sample count, in the range [0,100].
         */
        int getProgress() {
            final int expectedSamplesPerCurve = 50;     // calibration sends every 50 samples

            final int progressPerCurve = 100 / 2; // two calibration curves

            final int completedCurves = calibrationCount;             // curves completed
            // Capped at 100 so extra samples cannot push one curve past its share. Example:
            // calibrationCount 1 and sampleCount 20 give 40 percent of the next curve, so 50 + 40
            // * 50 / 100 = 70.
            final int partialCurvePercent = Math.min(100, sampleCount * 100 / expectedSamplesPerCurve); // percent towards next curve completion

            return completedCurves * progressPerCurve + (partialCurvePercent * progressPerCurve) / 100;
        }

        void startStep(@NonNull CurveParams curve) {
            // Resets only this step's samples; calibratedSpeed and computedCurve are kept.
            this.sampleCount = 0;
            this.buckets.clear();
            this.curve = curve;

            // Calibration completes after two curves have been sent
            this.calibrationCount++;
        }

        /**
         * @param refSpeed    the reference speed sample coming from refSpeed
         * @param deviceSpeed the device sensor sample we are comparing
         */
        void addSample(@NonNull Speed refSpeed, @NonNull Speed deviceSpeed) {

            // Bucket by reference speed in whole kph
            int roundedSpeedKph = (int) Math.round(refSpeed.getKph());

            // Update data for this step
            SpeedBucket bucket = buckets.get(roundedSpeedKph);
            if (bucket == null) {
                bucket = new SpeedBucket(roundedSpeedKph);
                buckets.put(roundedSpeedKph, bucket);
            }

            // A positive difference means the device reads faster than the reference, which
            // buildCurve turns into a lower curve constant. Example: a reference of 10.4 kph
            // rounds to bucket 10.
            bucket.add(deviceSpeed.getValue() - refSpeed.getValue());
            sampleCount++;
            lastRefSpeed = refSpeed;
            lastSpeed = deviceSpeed;
        }
    }

    @Override
    public void addListener(app.wahoo.listeners.RunCalibrationListener listener) {
        // Adding the same listener again registers it a second time, since the list keeps
        // duplicates.
        listeners.add(listener);
    }

    @Override
    public void removeListener(app.wahoo.listeners.RunCalibrationListener listener) {
        listeners.remove(listener);
    }
}

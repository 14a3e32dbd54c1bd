/*
 * Drives activity-history transfers over a control-point characteristic and relays the device's
 * other control-point responses to listeners. User requests, incoming packets, state-change
 * callbacks and one-second timer ticks all become TxcpEvent values passed to handleEvent, which
 * dispatches on the DownloadState kept in the shared context under that object's lock. A summary
 * download moves from READY to WAIT_SUMMARY_HEADER to WAIT_SUMMARY_BODY and back to READY. An
 * activity download cycles between WAIT_ACTIVITY_HEADER and WAIT_ACTIVITY_BODY once per requested
 * summary before returning to READY. Body chunks are checked against an 8-bit sequence counter and
 * gathered in byte buffers that are decoded only when the device signals completion. Results reach
 * listeners through Runnables posted to the handler, and a timeout, user abort, disconnect,
 * sequence gap or rejected header reports the error and returns the machine to READY.
 */
package com.ralrevio.connector.conn.characteristics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.Timestamp;
import app.wahoo.codec.ByteDecoder;
import app.wahoo.listeners.ActivityChangeListener;
import com.ralrevio.connector.packets.txcp.ActivityData;
import app.wahoo.listeners.ActivityDownloadListener;
import app.wahoo.listeners.ActivityTypeListener;
import app.wahoo.listeners.CalibrationData;
import app.wahoo.listeners.RunCalibrationData;
import app.wahoo.listeners.ValueSource;
import logging.Logger2;
import timer.PeriodicTimer;

import android.util.Pair;

import com.ralrevio.connector.capabilities.ActivityDownload.ActivityCloseReason;
import com.ralrevio.connector.capabilities.ActivityDownload.ActivityDownloadResult;
import com.ralrevio.connector.capabilities.ActivityDownload.ActivitySaveState;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.txcp.AbortOperationResponsePacket;
import com.ralrevio.connector.packets.txcp.ActivityEndedPacket;
import com.ralrevio.connector.packets.txcp.ActivityPartPacket;
import com.ralrevio.connector.packets.txcp.ActivityStartedPacket;
import com.ralrevio.connector.packets.txcp.EraseActivitiesResponsePacket;
import com.ralrevio.connector.packets.txcp.GetActivityCalibrationResponsePacket;
import com.ralrevio.connector.packets.txcp.GetActivityResponsePacket;
import com.ralrevio.connector.packets.txcp.GetActivityTypeResponsePacket;
import com.ralrevio.connector.packets.txcp.GetCurrentSummaryResponsePacket;
import com.ralrevio.connector.packets.txcp.GetSummariesResponsePacket;
import com.ralrevio.connector.packets.txcp.ResetActivityCalibrationResponsePacket;
import com.ralrevio.connector.packets.txcp.SetActivityCalibrationResponsePacket;
import com.ralrevio.connector.packets.txcp.SetActivityTypeResponsePacket;
import com.ralrevio.connector.packets.txcp.SetDeviceTimeResponsePacket;
import com.ralrevio.connector.packets.txcp.StopActivityResponsePacket;
import com.ralrevio.connector.packets.txcp.SummariesPartPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_Packet;
import com.ralrevio.connector.packets.txcp.TXCP_Summary;
import com.ralrevio.connector.util.Features;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Implements the activity download capability on top of ControlPointHelper. The write commands,
 * handler, getHost and registerCapability used below are not defined in this class and come from
 * that superclass.
 */
public class TXCP_Helper extends ControlPointHelper implements com.ralrevio.connector.capabilities.ActivityDownload {

    private static final Logger2 LOG = new Logger2("TXCP_Helper");


    /**
     * Receives the results of calibration reads, sets and resets through
     * notifyActivityCalibration, notifySetActivityCalibration and notifyResetActivityCalibration.
     */
    private final CopyOnWriteArraySet<ActivityTypeListener> calibrationListeners;
    /**
     * Receives activity-type reads and changes through notifyActivityType and
     * notifySetActivityType.
     */
    private final CopyOnWriteArraySet<ActivityChangeListener> activityTypeListeners;
    /**
     * Receives every download, summary, abort, erase and activity start/end notification, and is
     * the only set with add and remove methods here. Copy-on-write sets let posted Runnables
     * iterate while other threads add or remove listeners.
     */
    private final CopyOnWriteArraySet<ActivityDownloadListener> downloadListeners;

    /**
     * A header wait always comes before the body wait for the same request, and only READY accepts
     * a new user download request.
     */
    private enum DownloadState {
        /** Ready for a new operation */
        READY,
        /** Waiting for a get activity body */
        WAIT_ACTIVITY_BODY,
        /** Waiting for a get activity header */
        WAIT_ACTIVITY_HEADER,
        /** Waiting for a get summaries body */
        WAIT_SUMMARY_BODY,
        /** Waiting for a get summaries header */
        WAIT_SUMMARY_HEADER;

        boolean isActivityWait() {
            return this == WAIT_ACTIVITY_BODY || this == WAIT_ACTIVITY_HEADER;
        }

        boolean isSummaryWait() {
            return this == WAIT_SUMMARY_BODY || this == WAIT_SUMMARY_HEADER;
        }

        boolean isReady() {
            return this == READY;
        }
    }

    /**
     * Inputs to the state machine. Device body events carry a sequence number and a byte array in
     * args, and header events carry the response packet itself.
     */
    private enum TxcpEvent {
        /** Disconnected */
        device_disconnected,

        /** Called at a periodic interval */
        timer_tick,

        /** User requested the summaries */
        user_get_summaries,

        /** User requested activities */
        user_get_activity,

        /** User requested an abort */
        user_abort,

        /** Got a get summaries header response */
        req_rsp_summaries_header,

        /** Got a get summaries body response */
        req_rsp_summaries_body,

        /** Got a get summaries complete response */
        req_rsp_summaries_complete,

        /** Got a get activity header response */
        req_rsp_activity_header,

        /** Got a get activity body response */
        req_rsp_activity_body,

        /** Got a get activity complete response */
        req_rsp_activity_complete,
    }

    /**
     * Collects summary-list chunks in arrival order and decodes them in one pass when the device
     * signals completion. The count passed in is used only as the divisor for progress.
     */
    private static class SummaryAssembler {

        private final int totalParts;

        /**
         * Counts appended chunks, not bytes, so progress advances by one part per accepted chunk.
         */
        private int partsReceived;

        // wraps from 255 back to 0
        public int sequenceNumber;

        /**
         * Holds the concatenated chunk payloads until parseSummaries reads them.
         */
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        public SummaryAssembler(int totalParts) {
            this.totalParts = totalParts;
        }

        /**
         * Returns null instead of a partial list when the byte count does not split into 14-byte
         * records. For example, 42 bytes yield three summaries, while 43 bytes fail the first
         * check before anything is decoded.
         */
        private List<ValueSource> parseSummaries() {
            List<ValueSource> summaries = new ArrayList<>();
            ByteDecoder decoder = new ByteDecoder(buffer.toByteArray());

            if ((decoder.remaining() % 14) != 0) {
                LOG.error("build invalid number of bytes", decoder.remaining());
                return null;
            }

            while (decoder.remaining() > 0) {
                TXCP_Summary summary = TXCP_Summary.createSessionSummary(0, decoder);
                LOG.info("build", summary);
                summaries.add(summary);

                // Re-checked after each record, so a decode that leaves a remainder that is not a
                // multiple of 14 also makes the whole result null.
                if ((decoder.remaining() % 14) != 0) {
                    LOG.error("build invalid number of bytes", decoder.remaining());
                    return null;
                }
            }

            // Sort the summaries oldest first to newest last
            Collections.sort(summaries, new Comparator<ValueSource>() {
                @Override
                public int compare(ValueSource o1, ValueSource o2) {
                    // Orders by millisecond timestamp, ascending. Collections.sort is stable, so
                    // summaries with equal times keep their arrival order.
                    return Long.valueOf(o1.getTimestamp().getMillis()).compareTo(o2.getTimestamp().getMillis());
                }
            });

            return summaries;
        }

        /**
         * Appends one accepted chunk. The caller has already checked its sequence number and
         * advanced the counter.
         */
        public void appendPart(byte[] data) {
            try {
                buffer.write(data);
            } catch (IOException e) {
                // The in-memory stream performs no I/O, so this catch only satisfies the
                // checked-exception signature of OutputStream.write.
                throw new AssertionError(e.getMessage());
            }
            ++partsReceived;
        }

        /**
         * Integer percentage rounded down. For example, 3 of 8 parts gives 300 / 8 = 37.
         */
        public int getPercent() {
            return (partsReceived * 100) / totalParts;
        }
    }

    /**
     * Raw bytes of one activity, together with the size the device announced in its header and the
     * summary that identifies it.
     */
    private static class ActivityBuffer {

        /**
         * Next expected chunk number. It starts at 0 for every activity and wraps through 255 back
         * to 0 in onWaitActivityBody.
         */
        int sequence;

        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        /**
         * Set from the header's getSize once the header's start time matches. It stays 0 until
         * then.
         */
        long totalBytes;

        /**
         * Identifies the activity in the request, in the header check and in every listener
         * callback.
         */
        final ValueSource summary;

        ActivityBuffer(@NonNull ValueSource summary) {
            this.summary = summary;
        }

        void appendData(byte[] bytes) {
            try {
                data.write(bytes);
            } catch (IOException e) {
                throw new AssertionError(e.getMessage());
            }
        }

        /**
         * Reports 0 before the header sets the size, which also avoids dividing by zero.
         */
        int getPercent() {
            if (totalBytes == 0) {
                return 0;
            } else {
                // Received bytes as a percentage of the announced size, computed in long
                // arithmetic. For example, 500 of 2000 bytes gives 25.
                return (int) (data.size() * 100 / totalBytes);
            }
        }

        @Nullable
        ActivityData buildActivity() {
            // A null result from decode is reported as DECODING_ERROR for this activity only.
            return ActivityData.decode(summary, data.toByteArray());
        }
    }

    /**
     * Queue of activities to fetch, in the order the caller listed them. The head is the one being
     * transferred, and it is removed on completion. The class is an inner class so that
     * notifyFailed can call the outer notifyActivityFailed.
     */
    private class ActivityDownloader {

        final List<ActivityBuffer> buffers = new ArrayList<>();

        /**
         * Fixed at construction, so the number finished is always totalCount minus the entries
         * still queued.
         */
        final int totalCount;

        /**
         * Copies the summaries into its own list, so later changes to the caller's list do not
         * alter the queue.
         */
        ActivityDownloader(Collection<ValueSource> summaries) {
            for (ValueSource summary : summaries) {
                buffers.add(new ActivityBuffer(summary));
            }
            totalCount = buffers.size();
        }

        /**
         * First value is the head activity's percent and second is the overall percent. With 3
         * activities, 1 finished and the head at 50 percent, percentPerBuffer is 33 and the total
         * is 33 + 16 = 49. An empty queue reports (100, 100), which is what completing the last
         * activity produces.
         */
        public Pair<Integer, Integer> getProgress() {
            if (buffers.isEmpty())
                return new Pair<Integer, Integer>(100, 100);

            int downloaded = totalCount - buffers.size();
            int percentPerBuffer = 100 / totalCount;

            int currentPercent = buffers.get(0).getPercent();
            int totalPercent = (downloaded * percentPerBuffer) + ((currentPercent * percentPerBuffer) / 100);

            return new Pair<Integer, Integer>(currentPercent, totalPercent);
        }

        /**
         * Fails only the summaries still queued, head included. Activities already taken off have
         * had their own success or decode-failure notification.
         */
        void notifyFailed(ActivityDownloadResult result) {
            for (ActivityBuffer buffer : buffers) {
                notifyActivityFailed(buffer.summary, result);
            }
        }

        /**
         * Removes the head. ArrayList.get throws IndexOutOfBoundsException on an empty queue, so
         * this is called only on a complete event while an activity is in transfer.
         */
        ActivityBuffer takeNext() {
            ActivityBuffer buffer = buffers.get(0);
            buffers.remove(0);
            return buffer;
        }

        /**
         * Returns the head without removing it, for header checks and body chunks.
         */
        ActivityBuffer peekBuffer() {
            return buffers.get(0);
        }

        ValueSource currentSummary() {
            return buffers.get(0).summary;
        }

        /**
         * True once every activity has been taken off the queue.
         */
        boolean isDone() {
            return buffers.size() == 0;
        }
    }

    /**
     * Holds the state shared by the state machine and onPacket. The state machine reads and writes
     * it inside synchronized(context).
     */
    private static class DownloadContext {

        /**
         * Set by a successful current-summary response and cleared by a successful stop response.
         */
        @Nullable ValueSource currentSummary;
        /**
         * Last activity type the device reported, from either a get or a set response.
         */
        @Nullable ActivityType activityType;
        /** For tracking whats being downloaded */
        @Nullable SummaryAssembler summaryDownload;
        /** For tracking whats being downloaded */
        @Nullable ActivityDownloader activityDownload;
        /** The state of the state machine */
        @NonNull DownloadState state = DownloadState.READY;

    }

    /**
     * Stores the current state of the download. (Guarded by synchronization on context)
     */
    private final @NonNull DownloadContext context = new DownloadContext();

    /**
     * Constructed with a 1000 period, and each onTick feeds timer_tick into the state machine.
     * Only the wait-state handlers act on ticks, and setState stops the timer on entering READY.
     */
    private final @NonNull PeriodicTimer timer = new PeriodicTimer(1000) {
        @Override
        protected void onTick() {
            handleEvent(TxcpEvent.timer_tick);
        }
    };

    /**
     * All three listener sets start empty. Listeners can be registered only after construction.
     */
    public TXCP_Helper(@NonNull ControlPointHost controlPointHost, @NonNull BTLECharacteristic char_txcp) {
        super(controlPointHost, char_txcp);
        calibrationListeners = new CopyOnWriteArraySet<ActivityTypeListener>();
        activityTypeListeners = new CopyOnWriteArraySet<ActivityChangeListener>();
        downloadListeners = new CopyOnWriteArraySet<ActivityDownloadListener>();
    }

    private boolean canStartDownload(boolean restart) {
        return true;
    }

    //////////////////////////////////////////////////////////////////////////
    // COMMANDS
    //////////////////////////////////////////////////////////////////////////

    public boolean sendGetActivityType() {
        // Sends a single opcode byte and returns whether the write succeeded. The device's answer
        // arrives later in onPacket as TXCPR_GetActivityTypePacket.
        LOG.info("sendGetActivityType");
        return writeByteCommand(GetActivityTypeResponsePacket.getOpCode(), Packet.Type.TXCPR_GetActivityTypePacket).success();
    }

    /**
     * Sets the device clock
     */
    private boolean sendSetDeviceTime(Timestamp timestamp) {
        // The device's reply is only logged in onPacket and is not passed to any listener.
        LOG.info("sendSetDeviceTime", timestamp);
        return writeBytesCommand(SetDeviceTimeResponsePacket.encodeRequest(timestamp), Packet.Type.TXCPR_SetDeviceTimePacket).success();
    }

    private void sendGetSummariesPacket() {
        LOG.info("sendGetSummariesPacket");
        // The write result is not checked here. If no header arrives, the WAIT_SUMMARY_HEADER tick
        // handler ends the request after 20000 ms.
        writeByteCommand(GetSummariesResponsePacket.getOpCode(), Packet.Type.TXCPR_GetSummariesPacket);
    }

    private boolean sendGetActivityPacket(@NonNull ValueSource summary) {
        LOG.info("sendGetActivityPacket", summary);
        // onWaitActivityHeader later compares the header's start time with this summary's
        // timestamp.
        return writeBytesCommand(GetActivityResponsePacket.encodeRequest(summary), Packet.Type.TXCPR_GetActivityPacket).success();
    }

    private boolean sendAbortPacket() {
        LOG.info("sendAbortPacket");
        // Sent on user abort, timeout, unknown format, unexpected activity and sequence gap. The
        // device's reply reaches listeners through notifyAbort.
        return writeByteCommand(AbortOperationResponsePacket.getOpCode(), Packet.Type.TXCPR_AbortOperationPacket).success();
    }

    // ============================================================================================

    private boolean resetDisconnectTimer(boolean ntry) {
        return true;
    }

    /**
     * Each notify method follows this pattern: log, skip the post when no listener is registered,
     * then post a Runnable that calls every listener on the handler's thread. The parameters are
     * final so that the Runnable can capture them. Summary progress goes 0 at the request, 1 at
     * the header, a percentage per chunk, and 100 at completion.
     */
    private void notifySummariesProgress(final int progress) {
        LOG.debug("notifyGetSummariesProgress", progress);
        if (downloadListeners.isEmpty())
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityDownloadListener listener : downloadListeners) {
                    listener.onDownloadProgress(progress);
                }
            }
        });
    }

    /**
     * The list arrives sorted oldest first by parseSummaries.
     */
    private void notifySummariesReceived(final List<ValueSource> summaries) {
        LOG.info("notifyGetSummaries", summaries.size());
        if (downloadListeners.isEmpty())
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityDownloadListener listener : downloadListeners) {
                    listener.onActivitiesListed(summaries);
                }
            }
        });
    }

    /**
     * Failures of a summary transfer reach listeners through onDownloadFinished carrying the
     * result. The success path does not call this.
     */
    private void notifySummariesFailed(final ActivityDownloadResult result) {
        LOG.error("notifyGetSummariesFailed", result);
        if (downloadListeners.isEmpty())
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityDownloadListener listener : downloadListeners) {
                    listener.onDownloadFinished(result);
                }
            }
        });
    }

    /**
     * Triggered by the device's activity-started event, independent of the download state.
     */
    private void notifyActivityStarted(final ValueSource summary) {
        LOG.info("notifyActivityStarted", summary);
        if (downloadListeners.isEmpty())
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityDownloadListener listener : downloadListeners) {
                    listener.onActivityFound(summary);
                }
            }
        });
    }

    /**
     * Called once for each activity that decodes successfully, right after its final progress
     * update.
     */
    private void notifyActivityDownloaded(final ValueSource summary, final ActivityData activity) {
        LOG.info("notifyDownloadActivity", activity);
        if (downloadListeners.isEmpty())
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityDownloadListener listener : downloadListeners) {
                    listener.onActivityDataReceived(summary, activity);
                }
            }
        });
    }

    /**
     * Unpacks the pair into per-activity and overall percentages for the listener.
     */
    private void notifyActivityProgress(final ValueSource summary, final Pair<Integer, Integer> progress) {
        if (downloadListeners.isEmpty())
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityDownloadListener listener : downloadListeners) {
                    listener.onActivityProgress(summary, progress.first, progress.second);
                }
            }
        });
    }

    /**
     * Per-summary failure, used by ActivityDownloader.notifyFailed for each queued summary and
     * directly when one activity fails to decode.
     */
    private void notifyActivityFailed(final ValueSource summary, final ActivityDownloadResult result) {
        LOG.error("notifyGetActivityFailed", summary, result);
        if (downloadListeners.isEmpty())
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityDownloadListener listener : downloadListeners) {
                    listener.onActivityDownloaded(summary, result);
                }
            }
        });
    }

    /**
     * Triggered by the device's activity-ended event and carries the close reason and save state
     * from that packet.
     */
    private void notifyActivityEnded(final Timestamp startTime, final ActivityCloseReason reason, final ActivitySaveState state) {
        LOG.info("notifyActivityEnded", startTime, reason, state);
        if (downloadListeners.isEmpty())
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityDownloadListener listener : downloadListeners) {
                    listener.onActivityClosed(startTime, reason, state);
                }
            }
        });
    }

    /**
     * Reports the device's answer to an abort packet, not the local cancel, which listeners see as
     * USER_CANCELLED.
     */
    private void notifyAbort(final boolean success) {
        LOG.infoOrError(success, "notifyAbort", success);
        if (downloadListeners.isEmpty())
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityDownloadListener listener : downloadListeners) {
                    listener.onDownloadStateChanged(success);
                }
            }
        });
    }

    /**
     * currentSummary is null when the device reported an error.
     */
    private void notifyCurrentSummary(final boolean success, final ValueSource currentSummary) {
        LOG.infoOrError(success,"notifyGetCurrentSummary", success, currentSummary);
        if (downloadListeners.isEmpty())
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityDownloadListener listener : downloadListeners) {
                    listener.onActivitySelected(success, currentSummary);
                }
            }
        });
    }

    /**
     * activityType is null when the device reported an error.
     */
    private void notifyActivityType(final boolean success, final ActivityType activityType) {
        LOG.infoOrError(success,"notifyGetActivityType", success, activityType);
        if (activityTypeListeners.isEmpty())
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityChangeListener listener : activityTypeListeners) {
                    listener.onActivityStateChanged(success, activityType);
                }
            }
        });
    }

    /**
     * calibrationData is null on any failure, including an error response, an undecodable payload
     * or a type other than running.
     */
    private void notifyActivityCalibration(final boolean success, final ActivityType activityType, final CalibrationData calibrationData) {
        LOG.infoOrError(success,"notifyGetActivityCalibration", success, calibrationData);
        if (calibrationListeners.isEmpty())
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityTypeListener listener : calibrationListeners) {
                    listener.onActivityTypeDetected(success, activityType, calibrationData);
                }
            }
        });
    }

    /**
     * summary is null when the device reported an error.
     */
    private void notifyStopCurrentActivity(final boolean success, final ValueSource summary) {
        LOG.infoOrError(success, "notifyStopCurrentActivity", success, summary );
        if (downloadListeners.isEmpty())
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityDownloadListener listener : downloadListeners) {
                    listener.onActivityDeleted(success, summary);
                }
            }
        });
    }

    private void notifySetActivityCalibration(final boolean success, final ActivityType activityType) {
        LOG.info("notifySetActivityCalibration", success, activityType);
        if (calibrationListeners.isEmpty())
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityTypeListener listener : calibrationListeners) {
                    listener.onActivityTypeStopped(success, activityType);
                }
            }
        });
    }

    private void notifyResetActivityCalibration(final boolean success, final ActivityType activityType) {
        LOG.info("notifyResetActivityCalibration", success, activityType);
        if (calibrationListeners.isEmpty())
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityTypeListener listener : calibrationListeners) {
                    listener.onActivityTypeStarted(success, activityType);
                }
            }
        });
    }

    /**
     * current is the type the device reports as active and is passed on success and on failure
     * alike.
     */
    private void notifySetActivityType(final boolean success, final ActivityType requested, final ActivityType current) {
        LOG.infoOrError(success,"notifySetActivityType", success, requested, current);
        if (activityTypeListeners.isEmpty())
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityChangeListener listener : activityTypeListeners) {
                    listener.onActivityTypeChanged(success, requested, current);
                }
            }
        });
    }

    /**
     * Reports the device's answer to an erase request.
     */
    private void notifyEraseActivities(final boolean success) {
        LOG.infoOrError(success, "notifyEraseActivities", success);
        if (downloadListeners.isEmpty())
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityDownloadListener listener : downloadListeners) {
                    listener.onDownloadEnabled(success);
                }
            }
        });
    }

    // ============================================================================================

    private void logUnexpectedEvent(TxcpEvent event) {
        // Used for events that should not arrive in the current state. It only logs, and neither
        // state nor timer changes.
        LOG.error("Unexpected event", event, "in state", getState());
    }

    private void logIgnoredEvent(TxcpEvent event) {
        // Used for harmless events in READY, logged at debug level instead of as errors.
        LOG.debug("Ignoring event", event, "in state", getState());
    }

    /**
     * Java monitors are reentrant, so calling this inside handleEvent, which already holds the
     * lock, does not block.
     */
    private DownloadState getState() {
        synchronized (context) {
            return context.state;
        }
    }

    /**
     * Returns the previous state. Setting the same state again does nothing: no log, no prefix
     * change and no timer restart.
     */
    private DownloadState setState(DownloadState newState) {
        synchronized (context) {
            DownloadState oldState = context.state;
            if (oldState != newState) {
                context.state = newState;

                LOG.info("setState", oldState, ">>", newState);
                // Log lines after this carry the new state's name as their prefix.
                LOG.setPrefix(newState.toString());

                // Entering READY stops the ticks and drops both assemblers, so partial data from a
                // failed or finished transfer is discarded and the next request starts fresh.
                if (newState == DownloadState.READY) {
                    timer.stop();
                    context.activityDownload = null;
                    context.summaryDownload = null;
                } else {
                    // Any wait state, including the BODY to HEADER step between activities,
                    // restarts the timer whose getElapsedMillis the tick handlers compare with
                    // 20000.
                    timer.restartDeferred();
                }
            }
            return oldState;
        }
    }

    /**
     * The reason is used only for logging.
     */
    private void gotoReady(String reason) {
        LOG.debug("goto_READY", reason);
        setState(DownloadState.READY);
        // The return value is ignored.
        resetDisconnectTimer(true);
    }

    /**
     * A simple state machine - determines action based on state/event pair.
     *
     * @param event what just happened
     * @param args event arguments
     *
     * @return results of operation requested by user (or null for device and timer events)
     */
    @Nullable
    private ActivityDownloadResult handleEvent(TxcpEvent event, Object... args) {
        // One lock serializes timer ticks, packet callbacks and user calls, so no transition
        // interleaves with another. The nested synchronized blocks in the helpers re-enter the
        // same monitor.
        synchronized (context) {
            DownloadState state = getState();

            // Ticks arrive every second and would flood the verbose log.
            if (event != TxcpEvent.timer_tick) {
                LOG.verbose("handleEvent", event, "in", state);
            }

            switch (state) {
                case READY:
                    // If in this state, no transmission is in progress; listen for a new get
                    return onReadyState(event, args);
                case WAIT_SUMMARY_BODY:
                    // If in this state, we asked for a list of the summaries
                    return onWaitSummaryBody(event, args);
                case WAIT_SUMMARY_HEADER:
                    // If in this state, we asked for a list of the summaries
                    return onWaitSummaryHeader(event, args);
                case WAIT_ACTIVITY_HEADER:
                    // If in this state, we asked for the details of the summaries
                    return onWaitActivityHeader(event, args);
                case WAIT_ACTIVITY_BODY:
                    // If in this state, we asked for the details of the summaries
                    return onWaitActivityBody(event, args);
            }

            // Reached only if a new DownloadState constant has no case above.
            throw new AssertionError("Unexpected enum constant " + state);
        }
    }

    // ============================================================================================


    private ActivityDownloadResult onReadyState(TxcpEvent event, Object[] args) {
        // Idle state. Only the user events start anything, and device responses arriving here are
        // logged and ignored.
        synchronized (context) {
            switch (event) {
                // Returns SUCCESS as soon as the request is written, without waiting for the
                // device.
                case user_get_summaries: // Event from user that commands summary download
                    if (canStartDownload(false)) {
                        sendGetSummariesPacket();
                        notifySummariesProgress(0);
                        setState(DownloadState.WAIT_SUMMARY_HEADER);
                        return ActivityDownloadResult.SUCCESS;
                    } else {
                        return ActivityDownloadResult.BUSY;
                    }

                case user_get_activity: { // Event from user that commands activity download
                    // Callers must pass a List of ValueSource as the first argument. Its first
                    // element is requested first.
                    List<ValueSource> summaries = (List<ValueSource>) args[0];
                    // An empty list is treated as a programming error and throws, rather than
                    // returning a result code.
                    if (summaries.isEmpty()) {
                        throw new AssertionError("Empty summaries");
                    }

                    // The downloader is created only after the first request is written. A failed
                    // write leaves the machine in READY with nothing allocated and returns
                    // CONNECTION_ERROR.
                    if (sendGetActivityPacket(summaries.get(0))) {
                        context.activityDownload = new ActivityDownloader(summaries);
                        setState(DownloadState.WAIT_ACTIVITY_HEADER);
                        return ActivityDownloadResult.SUCCESS;
                    } else {
                        LOG.error("sendGetActivityPacket FAILED");
                        return ActivityDownloadResult.CONNECTION_ERROR;
                    }
                }

                // The abort is sent even when idle, and the state stays READY.
                case user_abort: // Event from user that commands activity download abort
                    sendAbortPacket();
                    return ActivityDownloadResult.SUCCESS;

                // Nothing is in progress, so a disconnect is only noted.
                case device_disconnected:
                    logIgnoredEvent(event);
                    return null;

                // A completion in READY is logged at debug level, while the response events below
                // are logged as errors.
                case req_rsp_summaries_complete:
                    logIgnoredEvent(event);
                    return null;

                case req_rsp_summaries_header:
                case req_rsp_summaries_body:
                case req_rsp_activity_header:
                case req_rsp_activity_body:
                case req_rsp_activity_complete:
                    logUnexpectedEvent(event);
                    return null;

                case timer_tick:
                    return null;
            }
        }

        // Reached only if a new TxcpEvent constant has no case above.
        throw new AssertionError("Unexpected enum constant " + event);
    }

    /**
     * Waiting for the device to accept the summaries request. The header carries success, format
     * and summary count.
     */
    private ActivityDownloadResult onWaitSummaryHeader(TxcpEvent event, Object[] args) {
        synchronized (context) {
            switch (event) {
                // onPacket passes the response packet itself as the only argument.
                case req_rsp_summaries_header: { // Event from device, with GetSummariesResponsePacket
                    GetSummariesResponsePacket rsp = (GetSummariesResponsePacket) args[0];

                    if (rsp.isSuccess()) {
                        int format = rsp.getFormat();
                        // Only formats 0 and 1 are accepted. Any other value aborts the transfer
                        // with UNRECOGNIZED_FORMAT.
                        if (format == 0 || format == 1) {
                            // The summary count becomes totalParts, the divisor of getPercent. The
                            // assembler must exist before the state changes, because the body
                            // handler reads it without a null check.
                            context.summaryDownload = new SummaryAssembler(rsp.getSummaryCount());
                            // Progress 1 marks that the header was received, distinct from the 0
                            // posted with the request.
                            notifySummariesProgress(1);
                            setState(DownloadState.WAIT_SUMMARY_BODY);

                        } else {
                            sendAbortPacket();
                            ActivityDownloadResult result = ActivityDownloadResult.UNRECOGNIZED_FORMAT;
                            notifySummariesFailed(result);
                            gotoReady(result.name() + " " + format);
                        }

                    } else {
                        // No abort packet is sent when the device itself reports an error.
                        ActivityDownloadResult result = ActivityDownloadResult.DEVICE_ERROR;
                        notifySummariesFailed(result);
                        gotoReady(result.name());
                    }

                    return null;
                }

                case timer_tick:

                    // Time since the timer was last restarted by a state change.
                    long elapsedMs = timer.getElapsedMillis();

                    // Logs only when the elapsed time is an exact multiple of 5000.
                    if ((elapsedMs % 5000) == 0) {
                        LOG.info("Still", getState() );
                    }

                    // After 20000 ms with no header, the request is aborted and reported as
                    // TIMEOUT.
                    if (elapsedMs >= 20000) {
                        sendAbortPacket();

                        ActivityDownloadResult result = ActivityDownloadResult.TIMEOUT;
                        notifySummariesFailed(result);
                        gotoReady(result.name());

                    }

                    return null;

                // Listeners see USER_CANCELLED, while the caller gets SUCCESS, meaning the cancel
                // was carried out.
                case user_abort:
                    sendAbortPacket();
                    ActivityDownloadResult result = ActivityDownloadResult.USER_CANCELLED;
                    notifySummariesFailed(result);
                    gotoReady(result.name());
                    return ActivityDownloadResult.SUCCESS;


                // A second request is refused rather than queued while summaries are transferring.
                case user_get_summaries:
                    // Already getting summaries
                    return ActivityDownloadResult.SUMMARY_DOWNLOAD_IN_PROGRESS;

                case user_get_activity:
                    // Already getting summaries
                    return ActivityDownloadResult.SUMMARY_DOWNLOAD_IN_PROGRESS;

                // A disconnect fails the transfer without sending an abort packet.
                case device_disconnected:
                    logUnexpectedEvent(event);
                    ActivityDownloadResult connectionError = ActivityDownloadResult.CONNECTION_ERROR;
                    notifySummariesFailed(connectionError);
                    gotoReady(connectionError.name());
                    return null;

                // A completion before any header is treated as a device error.
                case req_rsp_summaries_complete: {
                    logUnexpectedEvent(event);
                    ActivityDownloadResult failure = ActivityDownloadResult.DEVICE_ERROR;
                    notifySummariesFailed(failure);
                    gotoReady(failure.name());
                    return null;
                }

                // Stray responses are only logged. State and timer are unchanged.
                case req_rsp_summaries_body:
                case req_rsp_activity_header:
                case req_rsp_activity_body:
                case req_rsp_activity_complete:
                    logUnexpectedEvent(event);
                    return null;
            }
        }

        throw new AssertionError("Unexpected enum constant " + event);
    }

    /**
     * Receiving summary chunks until a part packet with no data marks the end.
     */
    private ActivityDownloadResult onWaitSummaryBody(TxcpEvent event, Object[] args) {
        synchronized (context) {
            switch (event) {
                case req_rsp_summaries_body: { // Event from device, with a chunk of status data
                    // onPacket passes the chunk's sequence number as a boxed Integer, then the
                    // payload bytes.
                    int sequenceNumber = (Integer) args[0];
                    byte[] data = (byte[]) args[1];

                    // The expected number starts at 0 in each new assembler. A gap or a repeated
                    // chunk both fail this check.
                    boolean sequenceOK = context.summaryDownload.sequenceNumber == sequenceNumber;
                    LOG.verboseOrError(sequenceOK, "sequence", sequenceNumber, context.summaryDownload.sequenceNumber);

                    if (sequenceOK) {

                        // The counter wraps like an 8-bit value: after chunk 255, 256 & 0xFF gives
                        // 0, so the next chunk expected is 0.
                        ++context.summaryDownload.sequenceNumber;
                        context.summaryDownload.sequenceNumber &= 0xFF;

                        context.summaryDownload.appendPart(data);

                        // Restarted after each accepted chunk so that the 20000 ms limit applies
                        // to the gap between chunks, not to the whole transfer.
                        timer.restartDeferred();

                        notifySummariesProgress(context.summaryDownload.getPercent());

                    } else {
                        // The partial buffer is discarded when gotoReady clears summaryDownload.
                        sendAbortPacket();
                        ActivityDownloadResult result = ActivityDownloadResult.OUT_OF_SEQUENCE_ERROR;
                        notifySummariesFailed(result);
                        gotoReady(result.name());
                    }

                    return null;
                }

                case req_rsp_summaries_complete: { // Event from device, end of the summaries data

                    // Null when the collected byte count does not divide into 14-byte records.
                    List<ValueSource> value = context.summaryDownload.parseSummaries();

                    if (value != null) {
                        // Both Runnables go through the same handler, so listeners see 100 percent
                        // before the list.
                        notifySummariesProgress(100);
                        notifySummariesReceived(value);
                        gotoReady(ActivityDownloadResult.SUCCESS.name());

                    } else {
                        ActivityDownloadResult result = ActivityDownloadResult.DECODING_ERROR;
                        notifySummariesFailed(result);
                        gotoReady(result.name());
                    }

                    return null;
                }

                // Same 20000 ms timeout as in the header state.
                case timer_tick:

                    long elapsedMs = timer.getElapsedMillis();

                    if ((elapsedMs % 5000) == 0) {
                        LOG.info("Still", getState() );
                    }

                    if (elapsedMs >= 20000) {
                        sendAbortPacket();
                        ActivityDownloadResult result = ActivityDownloadResult.TIMEOUT;
                        notifySummariesFailed(result);
                        gotoReady(result.name());
                    }

                    return null;

                // Listeners get USER_CANCELLED and the caller gets SUCCESS.
                case user_abort:
                    sendAbortPacket();
                    ActivityDownloadResult result = ActivityDownloadResult.USER_CANCELLED;
                    notifySummariesFailed(result);
                    gotoReady(result.name());
                    return ActivityDownloadResult.SUCCESS;

                // Both user requests are refused while summaries are transferring.
                case user_get_activity:
                    // Already getting summaries
                    return ActivityDownloadResult.SUMMARY_DOWNLOAD_IN_PROGRESS;

                case user_get_summaries:
                    // Already getting summaries
                    return ActivityDownloadResult.SUMMARY_DOWNLOAD_IN_PROGRESS;

                // A disconnect fails the summary transfer without sending an abort packet.
                case device_disconnected:
                    logUnexpectedEvent(event);
                    ActivityDownloadResult connectionError = ActivityDownloadResult.CONNECTION_ERROR;
                    notifySummariesFailed(connectionError);
                    gotoReady(connectionError.name());
                    return null;

                // Stray responses are only logged. State and timer are unchanged.
                case req_rsp_summaries_header:
                case req_rsp_activity_header:
                case req_rsp_activity_body:
                case req_rsp_activity_complete:
                    logUnexpectedEvent(event);
                    return null;
            }
        }

        throw new AssertionError("Unexpected enum constant " + event);
    }

    /**
     * Waiting for the header of the activity at the head of the queue. The header must match it
     * before any body chunk is accepted.
     */
    private ActivityDownloadResult onWaitActivityHeader(TxcpEvent event, Object[] args) {
        synchronized (context) {
            switch (event) {
                case req_rsp_activity_header: { // Event from device, with GetActivityResponsePacket
                    GetActivityResponsePacket rsp = (GetActivityResponsePacket) args[0];

                    if (rsp.isSuccess()) {
                        int format = rsp.getFormat();
                        if (format == 0 || format == 1) {
                            // The head is the activity whose request was just written, either at
                            // the start or after the previous activity completed.
                            ActivityBuffer next = context.activityDownload.peekBuffer();
                            Timestamp wanted = next.summary.getTimestamp();
                            Timestamp rxctd = rsp.getStartTime();
                            // Guards against the device sending a different activity than the one
                            // requested. Timestamp.equals decides the match.
                            if (rxctd.equals(wanted)) {
                                // The announced size becomes the divisor for this activity's
                                // percentage.
                                next.totalBytes = rsp.getSize();

                                setState(DownloadState.WAIT_ACTIVITY_BODY);

                            } else {
                                // A mismatch fails every summary still queued, not just the head.
                                sendAbortPacket();
                                ActivityDownloadResult result = ActivityDownloadResult.UNEXPECTED_ACTIVITY;
                                context.activityDownload.notifyFailed(result);
                                gotoReady(result.name() + " expected " + wanted + " actual " + rxctd);
                            }
                        } else {
                            // Only formats 0 and 1 are accepted, as for summaries.
                            sendAbortPacket();
                            ActivityDownloadResult result = ActivityDownloadResult.UNRECOGNIZED_FORMAT;
                            context.activityDownload.notifyFailed(result);
                            gotoReady(result.name() + " " + format);
                        }
                    } else {
                        // No abort packet is sent when the device itself reports an error.
                        ActivityDownloadResult result = ActivityDownloadResult.DEVICE_ERROR;
                        context.activityDownload.notifyFailed(result);
                        gotoReady(result.name());
                    }
                    return null;
                }

                case timer_tick:

                    long elapsedMs = timer.getElapsedMillis();

                    if ((elapsedMs % 5000) == 0) {
                        LOG.info("Still", getState());
                    }

                    // After 20000 ms with no header, all remaining activities fail with TIMEOUT.
                    if (elapsedMs >= 20000) {
                        sendAbortPacket();
                        ActivityDownloadResult result = ActivityDownloadResult.TIMEOUT;
                        context.activityDownload.notifyFailed(result);
                        gotoReady(result.name());
                    }

                    return null;

                // Every queued summary fails with USER_CANCELLED, and the caller gets SUCCESS.
                case user_abort:

                    sendAbortPacket();
                    ActivityDownloadResult result = ActivityDownloadResult.USER_CANCELLED;
                    context.activityDownload.notifyFailed(result);
                    gotoReady(result.name());
                    return ActivityDownloadResult.SUCCESS;

                // Both user requests are refused while activities are transferring.
                case user_get_activity:
                    // Already getting activities
                    return ActivityDownloadResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;

                case user_get_summaries:
                    // Already getting activities
                    return ActivityDownloadResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;

                // A disconnect fails every remaining activity without sending an abort packet.
                case device_disconnected:
                    logUnexpectedEvent(event);
                    ActivityDownloadResult connectionError = ActivityDownloadResult.CONNECTION_ERROR;
                    context.activityDownload.notifyFailed(connectionError);
                    gotoReady(connectionError.name());
                    return null;

                // Stray responses are only logged. State and timer are unchanged.
                case req_rsp_summaries_header:
                case req_rsp_summaries_body:
                case req_rsp_summaries_complete:
                case req_rsp_activity_body:
                case req_rsp_activity_complete:
                    logUnexpectedEvent(event);
                    return null;
            }
        }

        throw new AssertionError("Unexpected enum constant " + event);
    }

    /**
     * Receiving chunks of the head activity until a part packet with no data marks its end.
     */
    private ActivityDownloadResult onWaitActivityBody(TxcpEvent event, Object[] args) {
        synchronized (context) {
            switch (event) {
                case req_rsp_activity_body: { // Event from device, with a chunk of activity data
                    int sequenceNumber = (Integer) args[0];
                    byte[] data = (byte[]) args[1];

                    // Each activity keeps its own sequence counter, so numbering restarts at 0 for
                    // every activity.
                    ActivityBuffer buffer = context.activityDownload.peekBuffer();

                    boolean sequenceOK = buffer.sequence == sequenceNumber;

                    if (sequenceOK) {
                        LOG.verbose("sequenceNumber", sequenceNumber);
                        // Wraps after 255 to 0, like the summary counter.
                        ++buffer.sequence;
                        buffer.sequence &= 0xFF;

                        buffer.appendData(data);

                        // The timer is restarted per accepted chunk, and a progress update is
                        // posted for every chunk.
                        timer.restartDeferred();
                        notifyActivityProgress(buffer.summary, context.activityDownload.getProgress());

                    } else {
                        // Logs the expected and received numbers, then aborts and fails the whole
                        // remaining queue.
                        LOG.error("unexpected sequenceNumber exp=", buffer.sequence, "rcvd=", sequenceNumber);
                        sendAbortPacket();
                        ActivityDownloadResult result = ActivityDownloadResult.OUT_OF_SEQUENCE_ERROR;
                        context.activityDownload.notifyFailed(result);
                        gotoReady(result.name());
                    }

                    return null;
                }

                case req_rsp_activity_complete: { // Event from device, end of the activity data

                    // The activity is removed before decoding, so a decode failure does not block
                    // the ones after it and getProgress counts it as finished. With 2 activities,
                    // completing the first reports (0, 50): the first value is the next activity's
                    // percent.
                    ActivityBuffer next = context.activityDownload.takeNext();
                    ValueSource summary = next.summary;
                    // Decoding happens only here, once all chunks have arrived.
                    ActivityData activity = next.buildActivity();
                    if (activity != null) {
                        notifyActivityProgress(next.summary, context.activityDownload.getProgress());
                        notifyActivityDownloaded(summary, activity);
                    } else {
                        // A decode failure is reported for this summary only, and the queue
                        // carries on.
                        notifyActivityFailed(summary, ActivityDownloadResult.DECODING_ERROR);

                    }

                    // After the last activity, gotoReady also clears activityDownload.
                    if (context.activityDownload.isDone()) {
                        gotoReady(ActivityDownloadResult.SUCCESS.name());
                    } else if (sendGetActivityPacket(context.activityDownload.currentSummary())) {
                        // The next activity is already requested, and the change from BODY to
                        // HEADER restarts the timer.
                        setState(DownloadState.WAIT_ACTIVITY_HEADER);
                    } else {
                        // A failed request fails the activities still queued. Those already
                        // completed keep their earlier notifications.
                        LOG.error("sendGetActivityPacket FAILED");
                        ActivityDownloadResult result = ActivityDownloadResult.CONNECTION_ERROR;
                        context.activityDownload.notifyFailed(result);
                        gotoReady(result.name());
                    }

                    return null;
                }

                // Same 20000 ms timeout as the other wait states.
                case timer_tick:

                    long elapsedMs = timer.getElapsedMillis();

                    if ((elapsedMs % 5000) == 0) {
                        LOG.info("Still", getState());
                    }

                    if (elapsedMs >= 20000) {
                        sendAbortPacket();
                        ActivityDownloadResult result = ActivityDownloadResult.TIMEOUT;
                        context.activityDownload.notifyFailed(result);
                        gotoReady(result.name());
                    }

                    return null;

                // Every queued summary fails with USER_CANCELLED, and the caller gets SUCCESS.
                case user_abort:

                    sendAbortPacket();
                    ActivityDownloadResult result = ActivityDownloadResult.USER_CANCELLED;
                    context.activityDownload.notifyFailed(result);
                    gotoReady(result.name());
                    return ActivityDownloadResult.SUCCESS;

                // Both user requests are refused while activities are transferring.
                case user_get_activity:
                    // Already getting activities
                    return ActivityDownloadResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;

                case user_get_summaries:
                    // Already getting activities
                    return ActivityDownloadResult.ACTIVITY_DOWNLOAD_IN_PROGRESS;

                // A disconnect fails every remaining activity without sending an abort packet.
                case device_disconnected:
                    logUnexpectedEvent(event);
                    ActivityDownloadResult connectionError = ActivityDownloadResult.CONNECTION_ERROR;
                    context.activityDownload.notifyFailed(connectionError);
                    gotoReady(connectionError.name());
                    return null;

                // Stray responses are only logged. State and timer are unchanged.
                case req_rsp_summaries_header:
                case req_rsp_summaries_body:
                case req_rsp_summaries_complete:
                case req_rsp_activity_header:
                    logUnexpectedEvent(event);
                    return null;
            }
        }

        throw new AssertionError("Unexpected enum constant " + event);
    }

    //////////////////////////////////////////////////////////////////////////
    // ControlPointHelper
    //////////////////////////////////////////////////////////////////////////

    @Override
    public void onConnected() {
        // The superclass connect handling runs before any capability is registered or command is
        // sent.
        super.onConnected();

        ProductType productType = getHost().getProductType();


        // Activity download needs both its feature flag and one specific product type. Calibration
        // needs only its flag, and activity control needs only the product type.
        boolean fetchActivity = Features.isEnabled(Features.Type.CAPABILITY_ACTIVITY_DOWNLOAD) &&
                productType == ProductType.WAHOO_TICKR_X;
        if (fetchActivity) {
            registerCapability(Capability.CapabilityType.ActivityDownload);
        }

        boolean calibration = Features.isEnabled(Features.Type.CAPABILITY_ACTIVITY_CALIBRATION);
        if (calibration) {
            registerCapability(Capability.CapabilityType.ActivityCalibration);
        }
        if (productType == ProductType.WAHOO_TICKR_X) {
            registerCapability(Capability.CapabilityType.ActivityControl);
        }

        // Every connection sets the device clock to now and asks for the current activity type.
        // Both answers are handled in onPacket.
        sendSetDeviceTime(Timestamp.now());
        sendGetActivityType();
    }

    /**
     * Only the three listener sets are emptied. The context, download state and timer are left
     * untouched.
     */
    @Override
    protected void clearState() {
        downloadListeners.clear();
        activityTypeListeners.clear();
        calibrationListeners.clear();
    }

    @Override
    protected void onStateChanged() {
        super.onStateChanged();
        // Each state-change callback is fed to the machine as device_disconnected. READY ignores
        // it, and a wait state fails its transfer and returns to READY.
        handleEvent(TxcpEvent.device_disconnected);
    }

    /**
     * Download responses become state-machine events. The other responses are decoded here and
     * passed straight to listeners, without a state check.
     */
    @Override
    public void onPacket(@NonNull Packet packet) {
        Packet.Type type = packet.getType();

        switch (type) {

            // Header responses pass the packet object as the event argument.
            case TXCPR_GetSummariesPacket: {
                handleEvent(TxcpEvent.req_rsp_summaries_header, packet);
                return;
            }

            case TXCPR_GetActivityPacket: {
                handleEvent(TxcpEvent.req_rsp_activity_header, packet);
                return;
            }

            // A part packet with data is a numbered body chunk, and one without data marks the end
            // of the summary transfer.
            case TXCPE_SummariesPartPacket: {
                SummariesPartPacket downloadPacket = (SummariesPartPacket) packet;
                Integer sequenceNumber = downloadPacket.getSequenceNumber();
                byte[] data = downloadPacket.getData();
                if (data != null) {
                    handleEvent(TxcpEvent.req_rsp_summaries_body, sequenceNumber, data);
                } else {
                    handleEvent(TxcpEvent.req_rsp_summaries_complete);
                }
                return;
            }

            // Same convention as summary parts: null data ends the current activity's transfer.
            case TXCPE_ActivityPartPacket: {
                ActivityPartPacket downloadPacket = (ActivityPartPacket) packet;
                Integer sequenceNumber = downloadPacket.getSequenceNumber();
                byte[] data = downloadPacket.getData();
                if (data != null) {
                    handleEvent(TxcpEvent.req_rsp_activity_body, sequenceNumber, data);
                } else {
                    handleEvent(TxcpEvent.req_rsp_activity_complete);
                }
                return;
            }

            case TXCPR_StopActivityPacket: {
                StopActivityResponsePacket btlePacket = (StopActivityResponsePacket) packet;
                if (btlePacket.isSuccess()) {
                    // A successful stop clears the stored current summary.
                    context.currentSummary = null;
                    notifyStopCurrentActivity(true, btlePacket.getSummary());

                } else {
                    notifyStopCurrentActivity(false, null);
                }
                return;
            }

            case TXCPR_GetCurrentSummaryPacket: {
                GetCurrentSummaryResponsePacket btlePacket = (GetCurrentSummaryResponsePacket) packet;
                if (btlePacket.isSuccess()) {
                    // Stored before notifying, so context.currentSummary holds the device's latest
                    // answer.
                    context.currentSummary = btlePacket.getSummary();
                    notifyCurrentSummary(true, context.currentSummary);
                } else {
                    notifyCurrentSummary(false, null);
                }
                return;
            }

            case TXCPR_GetActivityCalibrationPacket: {
                GetActivityCalibrationResponsePacket packetRx = (GetActivityCalibrationResponsePacket) packet;
                ActivityType activityType = packetRx.getActivityType();
                if (packetRx.isSuccess()) {
                    // Only running calibration is decoded. RunCalibrationData.fromBytes returning
                    // null is reported as a failure.
                    switch (activityType) {
                        case RUNNING:
                            RunCalibrationData calibrationData = RunCalibrationData.fromBytes(packetRx.getData());
                            if (calibrationData != null) {
                                notifyActivityCalibration(true, activityType, calibrationData);
                            } else {
                                LOG.error("Failed to decode calibration data", packetRx);
                                notifyActivityCalibration(false, activityType, null);
                            }
                            break;
                        // Calibration responses for any other type are reported as failures.
                        default:
                            LOG.error("Unexpected calibration activity type", packetRx);
                            notifyActivityCalibration(false, activityType, null);
                            break;
                    }

                } else {
                    // activityType is still passed so listeners know which calibration failed.
                    LOG.error("Device responded error", packetRx);
                    notifyActivityCalibration(false, activityType, null);
                }
                return;
            }

            case TXCPR_SetActivityCalibrationPacket: {
                SetActivityCalibrationResponsePacket packetRx = (SetActivityCalibrationResponsePacket) packet;
                notifySetActivityCalibration(packetRx.isSuccess(), packetRx.getActivityType());
                return;
            }

            case TXCPR_ResetActivityCalibrationPacket: {
                ResetActivityCalibrationResponsePacket packetRx = (ResetActivityCalibrationResponsePacket) packet;
                notifyResetActivityCalibration(packetRx.isSuccess(), packetRx.getActivityType());
                return;
            }

            case TXCPR_AbortOperationPacket: {
                AbortOperationResponsePacket btlePacket = (AbortOperationResponsePacket) packet;
                notifyAbort(btlePacket.isSuccess());
                return;
            }

            case TXCPR_EraseActivitiesPacket: {
                EraseActivitiesResponsePacket btlePacket = (EraseActivitiesResponsePacket) packet;
                notifyEraseActivities(btlePacket.isSuccess());
                return;
            }

            // The set-time reply is only logged, as info on success and as an error otherwise.
            case TXCPR_SetDeviceTimePacket: {
                TXCPR_Packet btlePacket = (SetDeviceTimeResponsePacket) packet;
                LOG.infoOrError(btlePacket.isSuccess(), btlePacket);
                return;
            }

            case TXCPR_GetActivityTypePacket: {
                GetActivityTypeResponsePacket btlePacket = (GetActivityTypeResponsePacket) packet;
                if (btlePacket.isSuccess()) {
                    // Stored only on success. A failed read leaves the previous type in the
                    // context.
                    context.activityType = btlePacket.getActivityType();
                    notifyActivityType(true, context.activityType);
                } else {
                    notifyActivityType(false, null);
                }
                break;
            }

            case TXCPR_SetActivityTypePacket: {
                SetActivityTypeResponsePacket packetT = (SetActivityTypeResponsePacket) packet;
                ActivityType requestedType = packetT.getRequestedActivityType();
                // The device's actual type is stored whether or not the request succeeded, and
                // listeners get both requested and actual types.
                context.activityType = packetT.getActualActivityType();
                if (packetT.isSuccess()) {
                    notifySetActivityType(true, requestedType, context.activityType);
                } else {
                    notifySetActivityType(false, requestedType, context.activityType);
                }
                break;
            }

            // A device-initiated event, independent of the download state machine.
            case TXCPE_ActivityStartedPacket: {
                ActivityStartedPacket btlePacket = (ActivityStartedPacket) packet;
                notifyActivityStarted(btlePacket.getSummary());
                break;
            }

            // A device-initiated event carrying the start time, close reason and save state.
            case TXCPE_ActivityEndedPacket: {
                ActivityEndedPacket btlePacket = (ActivityEndedPacket) packet;
                notifyActivityEnded(btlePacket.getStartTime(), btlePacket.getActivityCloseReason(), btlePacket.getActivitySaveState());
                break;
            }

            default:
                // Only unhandled types whose names start with TXCP are logged. Any other packet
                // type passes silently.
                if (type.name().startsWith("TXCP")) {
                    LOG.error("unhandled packet", type);
                }
                break;
        }
    }

    /**
     * Set semantics: adding the same listener twice keeps a single entry.
     */
    @Override
    public void addListener(app.wahoo.listeners.ActivityDownloadListener listener) {
        downloadListeners.add(listener);
    }

    /**
     * Removing a listener that is not registered does nothing.
     */
    @Override
    public void removeListener(app.wahoo.listeners.ActivityDownloadListener listener) {
        downloadListeners.remove(listener);
    }
}

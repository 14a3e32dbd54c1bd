/*
 * Runs a connection confirmation handshake over the connection control point characteristic.
 * requestConfirmation takes exclusive mode on the BTLE connection, stores the role, device name,
 * app UUID and app name, and writes the init command. onPacket then chains the app UUID, device
 * name, app name and confirm commands. Each is sent only after the previous response arrives while
 * busy and, after init, only if the response's connection id matches the one saved from the init
 * response. A confirm packet from the device then decides ACCEPTED or REJECTED. All progress lives
 * in one ConfirmState guarded by its own monitor, and changeState is the only place that releases
 * exclusive mode or notifies listeners.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.ConfirmConnection;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionAppNamePacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionAppUuidPacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionConfirmPacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionDeviceNamePacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionInitPacket;
import com.ralrevio.connector.packets.wccp.WCCPR_Packet;
import com.ralrevio.connector.packets.wccp.WCCP_ConnectionConfirmPacket;
import com.ralrevio.connector.packets.wccp.WCCP_PingPacket;
import com.ralrevio.connector.packets.wccp.WCCP_ShutdownPacket;
import com.ralrevio.connector.util.Features;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import logging.Logger2;
import timer.PeriodicTimer;

/**
 * Also serves as the ConfirmConnection capability, registered once the link reports connected; a
 * poll timer bounds how long the setup phase may stall.
 */
public class ConnectionConfirmCharacteristic extends ControlPointHelper implements ConfirmConnection {

    private static final Logger2 LOG = new Logger2("WCCP_Helper");

    /**
     * Mutable record of one confirmation attempt; every read and write in this class happens
     * inside synchronized(state), including the poll timer's tick and onPacket.
     */
    private static class ConfirmState {

        /**
         * Stays -1 until a successful init response supplies the device's id; every later response
         * and the device's confirm packet are compared against it.
         */
        int connectionId = -1;

        State state = State.READY;

        /**
         * Arguments of the last accepted requestConfirmation, kept so requestReconfirmation can
         * replay them; nothing in this class clears them.
         */
        Role role;
        String deviceName;
        UUID appUuid;
        String appName;

        /**
         * Overwritten on every changeState; FAILED always comes with a reason here, while the
         * other states pass null.
         */
        Error error;

        /**
         * @return true while the confirmation procedure is running
         */
        boolean isBusy() {
            return state.isBusy();
        }
    }

    private final CopyOnWriteArraySet<ConfirmationListener> listeners = new CopyOnWriteArraySet<>();

    private final ConfirmState state = new ConfirmState();

    /**
     * Ticks once per 1000 ms while a setup phase runs; each accepted response calls
     * restartDeferred, and the final confirm response stops it, so waiting for the user has no
     * time limit here.
     */
    private final PeriodicTimer pollTimer = new PeriodicTimer(1000) {

        @Override
        protected void onTick() {
            synchronized (ConnectionConfirmCharacteristic.this.state) {
                if (ConnectionConfirmCharacteristic.this.state.isBusy()) {
                    // Example: a device that never answers the app name command leaves the timer
                    // running until getElapsedMillis exceeds 30000, and the attempt ends as FAILED
                    // with TIMEOUT.
                    if (pollTimer.getElapsedMillis() > 30_000) {
                        LOG.error("onPoll TIMEOUT");
                        changeState(State.FAILED, Error.TIMEOUT);
                    }
                } else {
                    // Ticks that find no busy attempt stop the timer rather than reporting a
                    // failure.
                    LOG.error("onPoll unexpected poll while not running");
                    pollTimer.stop();
                }
            }
        }
    };

    /**
     * Accepts only the connection control point characteristic type; any other type throws
     * AssertionError naming the type received.
     */
    public ConnectionConfirmCharacteristic(ControlPointHost characteristicControlPoint, BTLECharacteristic characteristic) {
        super(characteristicControlPoint, characteristic);
        if (!characteristic.isType(BTLECharacteristic.Type.WAHOO_CONNECTION_CONTROL_POINT)) {
            throw new AssertionError("Unexpected characteristic type " + characteristic.getType());
        }
    }

    // =============================================================================================
    //
    // Public API
    //
    // =============================================================================================

    @Override
    public boolean requestReconfirmation() {
        // Replays the stored arguments through requestConfirmation, so it returns false if any
        // stored value is null, as before any earlier call, and otherwise follows the same rules;
        // the lock on state is reentrant, so holding it here does not block the inner synchronized
        // block.
        LOG.trace("requestReconfirmation");
        synchronized (state) {
            final Role role = state.role;
            final String deviceName = state.deviceName;
            final UUID appUuid = state.appUuid;
            final String appName = state.appName;
            if (role == null || deviceName == null || appUuid == null || appName == null) {
                LOG.error("requestReconfirmation insufficient data",
                        role, state.deviceName, state.appUuid, state.appName);
                return false;
            } else {
                return requestConfirmation(role, deviceName, appUuid, appName);
            }
        }
    }

    @Override
    public State getState() {
        synchronized (state) {
            return state.state;
        }
    }

    /**
     * True only in ACCEPTED; a later onStateChanged or a new request moves the state back to READY
     * or WAITING_SETUP.
     */
    @Override
    public boolean isConfirmed() {
        return getState() == State.ACCEPTED;
    }

    /**
     * Order matters: the ADMIN feature check, then exclusive mode, then the busy check, then
     * storing the arguments and writing the init command. A true result only means the init
     * command was written; the outcome arrives later through listeners.
     */
    @Override
    public boolean requestConfirmation(Role role, String deviceName, UUID appUuid, String appName) {
        LOG.trace("requestConfirmation", role, deviceName, appUuid, appName);

        // For ADMIN, a disabled feature throws AssertionError instead of returning false.
        if (role == Role.ADMIN) {
            // Ensure the ADMIN_CONFIRMED_CONNECTION feature is enabled
            if (!Features.isEnabled(Features.Type.ADMIN_CONFIRMED_CONNECTION)) {
                throw new AssertionError("ADMIN connection require the ADMIN_CONFIRMED_CONNECTION feature to be enabled");
            }
        }
        LOG.debug("requestConfirmation requesting exclusive mode...");
        // Exclusive mode is requested before taking the lock; if the connection refuses it,
        // nothing in state changes and no listener is told.
        if (!getControlPointHost().getBtleConnection().requestExclusiveMode("WCCP_Helper", BTLECharacteristic.Type.WAHOO_CONNECTION_CONTROL_POINT)) {
            LOG.error("requestConfirmation failed to obtain exclusive mode");
            return false;
        }

        synchronized (state) {
            // Only one attempt runs at a time; a second call while busy returns false and leaves
            // the running attempt's data untouched.
            if (state.isBusy()) {
                LOG.error("requestConfirmation procedure already running");
                return false;
            }

            state.role = role;
            state.deviceName = deviceName;
            state.appUuid = appUuid;
            state.appName = appName;
            state.error = null;
        }

        // Called outside the lock; changeState takes the lock itself and then posts WAITING_SETUP
        // to the listeners.
        changeState(State.WAITING_SETUP, null);

        pollTimer.startDeferred();

        // First command of the chain; its response, handled in onPacket, supplies the connection
        // id that all later commands carry.
        writeBytesCommand(WCCPR_ConnectionInitPacket.buildConnectionInit(role), Packet.Type.WCCPR_ConnectionInitPacket);

        return true;
    }

    @Override
    public void addListener(ConfirmationListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(ConfirmationListener listener) {
        listeners.remove(listener);
    }

    // =============================================================================================
    //
    // Override Abstract ControlPointHelper
    //
    // =============================================================================================

    @Override
    public void onConnected() {
        super.onConnected();
        // The ConfirmConnection capability is advertised only after the link reports connected.
        registerCapability(Capability.CapabilityType.ConfirmConnection);
    }

    @Override
    protected void onStateChanged() {
        // Writes READY directly instead of going through changeState, so listeners are not
        // notified and the poll timer and exclusive mode are not touched here.
        super.onStateChanged();
        synchronized (state) {
            LOG.debug("onDeviceNotConnected resetting confirmed state due to connection loss");
            state.state = State.READY;
        }
    }

    @Override
    public void onPacket(Packet packet) {
        // The whole dispatch runs under the state lock, so a packet and a timer tick cannot
        // interleave their state changes; changeState re-enters the same lock.
        synchronized (state) {
            final Packet.Type type = packet.getType();

            switch (type) {
                // Init response: on success the id is saved and the app UUID command follows; a
                // failure code ends the attempt as FAILED with DEVICE_ERROR. Responses that arrive
                // while idle are only logged.
                case WCCPR_ConnectionInitPacket: {
                    if (state.isBusy()) {
                        final WCCPR_Packet response = (WCCPR_ConnectionInitPacket) packet;
                        if (response.getRspCode().success()) {
                            state.connectionId = response.getConnectionId();
                            LOG.debug("processPacket saving connectionId", state.connectionId);

                            sendSetConnectionAppUuid(state.connectionId, state.appUuid);
                            pollTimer.restartDeferred();
                        } else {
                            LOG.error("processPacket", type, "FAILED", response.getRspCode());
                            changeState(State.FAILED, Error.DEVICE_ERROR);
                        }
                    } else {
                        LOG.error("processPacket", type, "UNEXPECTED");
                    }
                }
                break;

                // App UUID response: the device name is sent only when the code is success and the
                // saved id matches.
                case WCCPR_ConnectionAppUuidPacket: {
                    if (state.isBusy()) {
                        final WCCPR_Packet response = (WCCPR_ConnectionAppUuidPacket) packet;
                        if (response.getRspCode().success()) {
                            final int receivedConnId = response.getConnectionId();
                            final int expectedConnId = state.connectionId;
                            if (receivedConnId == expectedConnId) {
                                sendSetConnectionDeviceName(expectedConnId, state.deviceName);
                                pollTimer.restartDeferred();
                            } else {
                                LOG.error("processPacket", type, "MISMATCH", expectedConnId, response.getConnectionId());
                                changeState(State.FAILED, Error.CONNECTION_ID_MISMATCH);
                            }
                        } else {
                            LOG.error("processPacket", type, "FAILED", response.getRspCode());
                            changeState(State.FAILED, Error.DEVICE_ERROR);
                        }
                    } else {
                        LOG.error("processPacket", type, "UNEXPECTED");
                    }
                }
                break;

                // Device name response: advances on a matching connection id alone, sending the
                // app name next.
                case WCCPR_ConnectionDeviceNamePacket: {
                    if (state.isBusy()) {
                        final WCCPR_Packet response = (WCCPR_ConnectionDeviceNamePacket) packet;
                        final int receivedConnId = response.getConnectionId();
                        final int expectedConnId = state.connectionId;
                        if (receivedConnId == expectedConnId) {
                            sendSetConnectionAppName(expectedConnId, state.appName);
                            pollTimer.restartDeferred();
                        } else {
                            LOG.error("processPacket", type, "MISMATCH", expectedConnId, response.getConnectionId());
                            changeState(State.FAILED, Error.CONNECTION_ID_MISMATCH);
                        }
                    } else {
                        LOG.error("processPacket", type, "UNEXPECTED");
                    }
                }
                break;

                // App name response: a matching id sends the final confirm command.
                case WCCPR_ConnectionAppNamePacket: {
                    if (state.isBusy()) {
                        final WCCPR_Packet response = (WCCPR_ConnectionAppNamePacket) packet;
                        final int receivedConnId = response.getConnectionId();
                        final int expectedConnId = state.connectionId;
                        if (receivedConnId == expectedConnId) {
                            sendConnectionConfirm(expectedConnId);
                            pollTimer.restartDeferred();
                        } else {
                            LOG.error("processPacket", type, "MISMATCH", expectedConnId, response.getConnectionId());
                            changeState(State.FAILED, Error.CONNECTION_ID_MISMATCH);
                        }
                    } else {
                        LOG.error("processPacket", type, "UNEXPECTED");
                    }
                }
                break;

                // Confirm response: success with a matching id moves to WAITING_USER_CONFIRMATION
                // and stops the timer, leaving the decision to the device's own confirm packet.
                case WCCPR_ConnectionConfirmPacket: {
                    if (state.isBusy()) {
                        final WCCPR_Packet response = (WCCPR_ConnectionConfirmPacket) packet;
                        if (response.getRspCode().success()) {
                            final int receivedConnId = response.getConnectionId();
                            final int expectedConnId = state.connectionId;
                            if (receivedConnId == expectedConnId) {
                                LOG.debug("processPacket", type, "waiting for user confirmation");
                                pollTimer.stop();
                                changeState(State.WAITING_USER_CONFIRMATION, null);
                            } else {
                                LOG.error("processPacket", type, "MISMATCH", expectedConnId, response.getConnectionId());
                                changeState(State.FAILED, Error.CONNECTION_ID_MISMATCH);
                            }
                        } else {
                            changeState(State.FAILED, Error.DEVICE_ERROR);
                        }
                    } else {
                        LOG.error("processPacket", type, "UNEXPECTED");
                    }
                }
                break;

                // Device-sent result, handled without the busy check. Example: with id 7 saved, a
                // packet for id 7 with SUCCESS gives ACCEPTED, APP_CONNECTED keeps the current
                // state, and any other result gives REJECTED; a packet for id 8 gives FAILED with
                // CONNECTION_ID_MISMATCH.
                case WCCP_ConnectionConfirmPacket:

                    final WCCP_ConnectionConfirmPacket confirmPacket = (WCCP_ConnectionConfirmPacket) packet;
                    final int receivedConnId = confirmPacket.getConnectionId();
                    final int expectedConnId = state.connectionId;
                    if (receivedConnId == expectedConnId) {
                        final WCCP_ConnectionConfirmPacket.Result result = confirmPacket.getResult();
                        LOG.debug("processPacket", type, result);
                        if (result == WCCP_ConnectionConfirmPacket.Result.SUCCESS) {
                            changeState(State.ACCEPTED, null);
                        } else if (result == WCCP_ConnectionConfirmPacket.Result.APP_CONNECTED) {
                            // No state change
                        } else {
                            changeState(State.REJECTED, null);
                        }
                    } else {
                        LOG.error("processPacket", type, "MISMATCH", expectedConnId, confirmPacket.getConnectionId());
                        changeState(State.FAILED, Error.CONNECTION_ID_MISMATCH);
                    }

                    break;

                // Reply to a ping from the device
                case WCCP_PingPacket:
                    writeBytesCommand(WCCP_PingPacket.getPingBytes(), Packet.Type.WCCP_PingPacket);
                    break;

                // Shutdown packets are not acted on
                case WCCP_ShutdownPacket:
                    WCCP_ShutdownPacket shutdown = (WCCP_ShutdownPacket) packet;
                    break;

                default:
                    break;
            }
        }
    }

    // =============================================================================================
    //
    // Private Methods
    //
    // =============================================================================================

    private void changeState(State newState, Error newError) {
        // Sets the error and the state together under the lock. ACCEPTED, FAILED and REJECTED end
        // the attempt: they stop the timer and release the exclusive mode taken in
        // requestConfirmation. Listener callbacks run later on the handler, outside the lock.
        LOG.debug("doStateChange", newState, newError);

        synchronized (state) {
            state.error = newError;
            state.state = newState;

            switch (newState) {
                case ACCEPTED:
                case FAILED:
                case REJECTED:
                    pollTimer.stop();
                    LOG.debug("doStateChange releasing exclusive mode...");
                    getControlPointHost().getBtleConnection().releaseExclusiveMode("WCCP_Helper");
                    break;

                case READY:
                case WAITING_SETUP:
                case WAITING_USER_CONFIRMATION:
                    break;

                default:
                    // Any State constant not listed above throws AssertionError.
                    throw new AssertionError("Unexpected enum constant " + newState);
            }
        }

        // Posting is skipped when nobody listens. The set is iterated when the runnable runs, so a
        // listener added after the post still gets this result. Each listener receives
        // onConfirmationResult and, for ACCEPTED, onSetupRequired right after it.
        if (!listeners.isEmpty()) {
            final State fState = newState;
            final Error fError = newError;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (ConfirmationListener listener : listeners) {
                        listener.onConfirmationResult(fState, fError);
                        if (fState == State.ACCEPTED) {
                            listener.onSetupRequired();
                        }
                    }
                }
            });
        }
    }

    /**
     * Each send helper writes one encoded command tagged with its packet type and always returns
     * true; onPacket ignores the result.
     */
    private boolean sendConnectionConfirm(int connectionId) {
        LOG.trace("sendConnectionConfirm");
        writeBytesCommand(WCCPR_ConnectionConfirmPacket.buildConnectionConfirm(connectionId), Packet.Type.WCCPR_ConnectionConfirmPacket);

        return true;
    }

    private boolean sendSetConnectionAppName(int connectionId, String appName) {
        LOG.trace("sendSetConnectionAppName", appName);
        writeBytesCommand(WCCPR_ConnectionAppNamePacket.buildConnectionAppName(connectionId, appName), Packet.Type.WCCPR_ConnectionAppNamePacket);

        return true;
    }

    private boolean sendSetConnectionAppUuid(int connectionId, UUID uuid) {
        LOG.trace("sendSetConnectionAppUuid", uuid);
        writeBytesCommand(WCCPR_ConnectionAppUuidPacket.buildConnectionAppUuid(connectionId, uuid), Packet.Type.WCCPR_ConnectionAppUuidPacket);

        return true;
    }

    private boolean sendSetConnectionDeviceName(int connectionId, String sensorSerialName) {
        LOG.trace("sendSetConnectionDeviceName", sensorSerialName);
        writeBytesCommand(WCCPR_ConnectionDeviceNamePacket.buildConnectionDeviceName(connectionId, sensorSerialName), Packet.Type.WCCPR_ConnectionDeviceNamePacket);

        return true;
    }

    /**
     * Only the listeners are dropped; the stored request arguments and the confirmation state stay
     * as they are.
     */
    @Override
    protected void clearState() {
        listeners.clear();
    }
}

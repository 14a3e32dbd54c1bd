/*
 * Runs GATT operations one at a time against the BluetoothGatt supplied by a Host, driven by a
 * periodic timer. queueCommand appends to a pending list under the shared QueueState lock but
 * starts nothing; executeNextCommand (also called from enable and from both markCompleted methods)
 * restarts the timer. Each tick in onPoll sends the next pending command, re-sends a stalled one,
 * or drops it once its retries are used up. Completion callbacks must call markCompleted or
 * markCompletedDescriptor to clear the working command. Errors from starting an operation go to
 * Host.onError, and disable clears all state and stops the timer.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.ByteUtils;

import java.util.LinkedList;
import java.util.Queue;

import logging.Logger2;
import timer.PeriodicTimer;

// Queue BTLECommand instances for execution.
// Only one command will be executed at a time.
// The next command in the queue will be executed only after the previous command has completed or its retries are exhausted.
class BTLEGattCommandQueue {

    private static final Logger2 log = new Logger2("BTLEGattCommandQueue");

    /**
     *  Execute a BTLECommand on the host BluetoothGATT.
     */
    private static SensorConnectionError executeCommand(BluetoothGatt gatt, BTLECommand command) {

        // Dispatches on the command's own type, and each case casts to the subclass that reports
        // that type. Every helper returns null when the Android call was accepted, or a
        // SensorConnectionError otherwise.
        switch (command.getCommandType()) {

        case SET_INDIC:
            return executeSetIndic(gatt, (BTLESetIndicCommand)command);

        case SET_NOTIF:
            return executeSetNotif(gatt, (BTLESetNotifCommand)command);

        case READ:
            return executeRead(gatt, (BTLEReadCommand)command);

        case WRITE:
            return executeWrite(gatt, (BTLEWriteCommand)command);
        }

        throw new AssertionError("Unexpected enum constant " + command.getCommandType());
    }

    private static SensorConnectionError executeRead(BluetoothGatt gatt, BTLEReadCommand command) {

        // A true return only means the read was started; the command stays the working command
        // until markCompleted clears it.
        if (gatt.readCharacteristic(command.getBluetoothCharacteristic())) {
            log.i(">> GATT readCharacteristic OK", command.getCharacteristic());
            return null;
        }

        log.d(">> GATT readCharacteristic FAILED", command.getCharacteristic());
        return SensorConnectionError.BTLE_READ_CHARACTERISTICS_ERROR;
    }

    private static SensorConnectionError executeSetIndic(BluetoothGatt gatt, BTLESetIndicCommand command) {

        BluetoothGattDescriptor desc = command.getGattDescriptor();

        // Any existing descriptor value is combined with the command's value through
        // ByteUtils.bitwiseOr, so bits already set on the descriptor are combined in rather than
        // simply overwritten.
        byte[] currentValue = desc.getValue();
        byte[] newValue = command.getValue();

        if (currentValue != null)
            newValue = ByteUtils.bitwiseOr(currentValue, newValue);

        // The local value must be set before it is written to the remote device; if setting it
        // fails, nothing is sent.
        if (!desc.setValue(newValue)) {
            log.d("sendIndic descriptor.setValue() FAILED");
            return SensorConnectionError.BTLE_DESCRIPTOR_SET_VALUE_ERROR;
        }

        // Unlike the notification path, setCharacteristicNotification is not called here; only the
        // descriptor is written.
        if (gatt.writeDescriptor(desc)) {
            log.i(">> GATT writeDescriptor OK", command.getCharacteristic(), ByteUtils.toHexString(newValue));
            return null;
        }

        log.d(">> GATT writeDescriptor FAILED", command.getCharacteristic(), ByteUtils.toHexString(newValue));
        return SensorConnectionError.BTLE_WRITE_DESCRIPTOR_ERROR;
    }

    private static SensorConnectionError executeSetNotif(BluetoothGatt gatt, BTLESetNotifCommand command) {


        BluetoothGattDescriptor desc = command.getGattDescriptor();

        byte[] value = command.getValue();

        // The bytes are signed, so this tests for a positive byte; the all-zero disable value
        // gives false.
        boolean enable = value[0] > 0 || value[1] > 0; // Enabled if either value byte is set.

        byte[] currentValue = desc.getValue();
        byte[] newValue = command.getValue();

        // The current value is merged in only when enabling; when disabling, the command's value
        // replaces the descriptor's value as it is.
        if (currentValue != null && enable)
            newValue = ByteUtils.bitwiseOr(currentValue, newValue);

        if (!desc.setValue(newValue)) {
            log.d("sendNotif descriptor.setValue() FAILED");
            return SensorConnectionError.BTLE_DESCRIPTOR_SET_VALUE_ERROR;
        }

        if (gatt.writeDescriptor(desc)) {
            log.i(">> GATT writeDescriptor OK", command.getCharacteristic(), ByteUtils.toHexString(newValue));
        } else {
            log.d(">> GATT writeDescriptor FAILED", command.getCharacteristic(), ByteUtils.toHexString(newValue));
            return SensorConnectionError.BTLE_WRITE_DESCRIPTOR_ERROR;
        }

        // This runs only after the descriptor write was accepted, and each step returns its own
        // error, so the caller can tell which step failed.
        if (gatt.setCharacteristicNotification(command.getBluetoothCharacteristic(), enable)) {
            log.i(">> GATT setCharacteristicNotification OK", enable, command.getCharacteristic());
            return null;
        } else {
            log.d(">> GATT setCharacteristicNotification FAILED", enable, command.getCharacteristic());
            return SensorConnectionError.BTLE_SET_CHARACTERISTIC_NOTIFICATION_ERROR;
        }
    }

    private static SensorConnectionError executeWrite(BluetoothGatt gatt, BTLEWriteCommand command) {

        BluetoothGattCharacteristic bletc = command.getBluetoothCharacteristic();

        String wt;
        // An acknowledged write is preferred when the characteristic allows it, with
        // write-without-response as the fallback; for example, a property mask with only the
        // no-response bit set selects WRITE_TYPE_NO_RESPONSE.
        int properties = bletc.getProperties();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
            bletc.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            wt = "ack";
        } else  if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
            bletc.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            wt = "noack";
        } else {
            log.d("sendWrite unable to set write type for property mask", properties);
            // When neither property bit is set, the write type is left as it was and the write is
            // still attempted; wt only labels the log line.
            wt = "err";
        }

        if (!bletc.setValue(command.getValue())) {
            log.d("sendWrite characteristic.setValue() FAILED");
            return SensorConnectionError.BTLE_CHARACTERISTIC_SET_VALUE_ERROR;
        }

        if (gatt.writeCharacteristic(bletc)) {
            log.i(">> GATT writeCharacteristic OK", wt, command, ByteUtils.toHexString(command.getValue()));
            return null;
        }

        log.d(">> GATT writeCharacteristic FAILED", command, ByteUtils.toHexString(command.getValue()));
        return SensorConnectionError.BTLE_CONFIGURE_CHARACTERISTICS_ERROR;
    }

    /**
     * Supplies the current connection, which may be null, and receives errors raised while
     * starting a command.
     */
    interface Host {
        BluetoothGatt getGatt();
        void onError(SensorConnectionError error);
    }

    /**
     * Each tick calls onPoll. The timer is stopped when the queue is idle or disabled and is
     * restarted by executeNextCommand.
     */
    private final PeriodicTimer pollTimer = new PeriodicTimer(1000) {
        @Override
        protected void onTick() {
            onPoll();
        }
    };
    private final Host host;

    BTLEGattCommandQueue(Host host) {
        this.host = host;
    }

    /**
     * All mutable queue state; it is also the lock taken by every method that reads or changes it.
     */
    private static class QueueState {
        boolean enabled = false;
        /**
         * The command that was sent and is awaiting completion, or null when none is in flight.
         */
        BTLECommand workingCommand;
        final Queue<BTLECommand> pending = new LinkedList<>();
    }

    /**
     * With no connection, nothing happens and the timer keeps ticking. A working command less than
     * 5000 ms past its last attempt is left alone; an older one is re-sent while getAttemptCount()
     * is at most 3, and dropped otherwise. With no working command, the head of pending is sent,
     * or the timer stops when pending is empty.
     */
    private void onPoll() {

        SensorConnectionError error = null;

        synchronized (queueState) {
            BluetoothGatt gatt = getGatt();
            if (gatt == null) {
                log.d("onPoll bluetoothGatt is null");
            } else if (queueState.workingCommand != null) {
                // Example: a last attempt 6000 ms ago with an attempt count of 2 triggers a
                // resend; with a count of 4 the command is dropped, and the next tick takes the
                // next pending command.
                long timeSinceLastAttemptMs = queueState.workingCommand.getTimeSinceLastAttempt();
                if (timeSinceLastAttemptMs < 5000) {
                    log.i("onPoll working on cmd", queueState.workingCommand);
                } else {
                    int attemptCount = queueState.workingCommand.getAttemptCount();
                    if (attemptCount <= 3) {
                        log.d("onPoll retrying attempt", attemptCount, queueState.workingCommand);
                        error = executeCommand(gatt, queueState.workingCommand);
                        // The attempt is recorded even when executeCommand returned an error, so a
                        // failed start is retried after the same 5000 ms wait.
                        queueState.workingCommand.recordAttempt();
                    } else {
                        log.d("onPoll retries exceeded, goodbye", queueState.workingCommand);
                        // Dropping a command does not call host.onError.
                        queueState.workingCommand = null;
                    }
                }
            } else {
                queueState.workingCommand = queueState.pending.poll();
                if (queueState.workingCommand != null){
                    log.i("onPoll sending next command");
                    error = executeCommand(gatt, queueState.workingCommand);
                    queueState.workingCommand.recordAttempt();
                } else {
                    log.i("onPoll no more commands, stop poll");
                    pollTimer.stop();
                }
            }

            // onError is called while the queue lock is still held.
            if (error != null) {
                log.d("onPoll", error);
                host.onError(error);
            }
        }
    }

    private final QueueState queueState = new QueueState();

    private BluetoothGatt getGatt() {
        return host.getGatt();
    }

    // Attempt to mark the workingCommand completed using the supplied characteristic.
    // If a workingCommand is found it is returned and the next command execution attempt is started.
    //
    //  <p> Returns null if characteristic+type does not match workingCommand's.
    BTLECommand markCompleted(BTLECharacteristic btc, BTLECommand.CommandType type) {
        BTLECommand workingCommand = null;
        synchronized (queueState) {
            if (queueState.workingCommand != null) {
                // Both the command type and the characteristic must match, and the characteristic
                // check uses BTLECharacteristic.equals.
                if (queueState.workingCommand.getCommandType() == type && queueState.workingCommand.getCharacteristic().equals(btc)) {
                    workingCommand = queueState.workingCommand;
                    queueState.workingCommand = null;
                    log.i("markCompleted", workingCommand.getTimeSinceLastAttempt(), workingCommand);
                } else {
                    log.d("markCompleted exected", queueState.workingCommand, "received", btc, type);
                }
            } else {
                log.d("markCompleted workingCommand is null", btc, type);
            }
            executeNextCommand(); // Regardless of whether workingCommand found kick off execute of next command.
        }
        return workingCommand;
    }

    // Attempt to mark the workingCommand completed using the supplied descriptor
    // If a workingCommand is found it is returned and the next command execution attempt is started.
    // <p> Returns null if the descriptor does not match workingCommand's.
    BTLECommand markCompletedDescriptor(BTLEDescriptor btd) {
        BTLECommand workingCommand = null;
        synchronized (queueState) {
            if (queueState.workingCommand != null) {
                // Only descriptor commands can match. A descriptor command whose descriptor
                // differs stays in place without a log line, and null is returned.
                if (queueState.workingCommand instanceof BTLEDescriptorCommand) {
                    BTLEDescriptorCommand workingDescriptorCommand = (BTLEDescriptorCommand)queueState.workingCommand;
                    if (workingDescriptorCommand.getDescriptor().equals(btd)) {
                        workingCommand = queueState.workingCommand;
                        queueState.workingCommand = null;
                        log.i("markCompleted", workingCommand.getTimeSinceLastAttempt(), workingCommand);
                    }
                } else {
                    log.d("markCompleted expected", queueState.workingCommand, "received", btd);
                }
            } else {
                log.d("markCompleted workingCommand is null", btd);
            }
            executeNextCommand(); // Regardless of whether workingCommand found kick off execute of next command.
        }
        return workingCommand;
    }

    /**
     * Queue a command.
     * <p>
     * If the command is already in the queue, it will be removed then the new command added.
     *
     * @param command the command to enqueue
     * @return QUEUE_DISABLED if the queue is disabled, QUEUE_COMMAND_REPLACED if an identical command was replaced,
     *         otherwise QUEUE_COMMAND_OK
     * @throws AssertionError if command is null
     */
    BTLEQueueResult queueCommand(BTLECommand command) {
        if (command == null)
            throw new AssertionError();

        synchronized (queueState) {
            if (!queueState.enabled) {
                log.d("queueCommand queue is disabled", command);
                return BTLEQueueResult.QUEUE_DISABLED;
            } else {
                // remove relies on the commands' equals, so an equal pending command is taken out
                // and the new one goes to the tail. For example, with pending [A, W1] and a write
                // W2 equal to W1, pending becomes [A, W2] and QUEUE_COMMAND_REPLACED is returned.
                // The timer is not started here.
                boolean previousCommandReplaced = queueState.pending.remove(command);
                queueState.pending.add(command);
                if (previousCommandReplaced) {
                    log.warn("queueCommand identical command replaced", command);
                    return BTLEQueueResult.QUEUE_COMMAND_REPLACED;
                } else {
                    return BTLEQueueResult.QUEUE_COMMAND_OK;
                }
            }
        }
    }

    /**
     * Looks only at pending commands, not at the working one, and matches writes by their packet
     * type.
     */
    public boolean hasQueuedWrite(Packet.Type type) {
        synchronized (queueState) {
            for (BTLECommand command : queueState.pending) {
                if (command instanceof BTLEWriteCommand && ((BTLEWriteCommand)command).getType() == type) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Disable command queue.
     * <p>
     * queueCommand will reject commands while the queue is disabled.
     */
    void disable() {
        synchronized (queueState) {
            if (queueState.enabled)
                log.i("disable");

            // The in-flight command is forgotten, so a completion that arrives later finds no
            // working command and only logs.
            queueState.enabled = false;
            queueState.workingCommand = null;
            queueState.pending.clear();
            pollTimer.stop();
        }
    }

    void enable() {
        synchronized (queueState) {
            if (!queueState.enabled)
                log.i("enable");

            queueState.enabled = true;
            // executeNextCommand starts the timer only if something is pending or in flight.
            executeNextCommand();
        }
    }

    // Start the next command execution attempt.
    void executeNextCommand() {
        synchronized (queueState) {
            // The timer keeps running while commands are pending or one is still in flight.
            if (!queueState.pending.isEmpty() || queueState.workingCommand != null) {
                log.i("executeCurrentCommandAndCheckNext", queueState.pending.size());
                pollTimer.restart(true);
            } else {
                log.i("executeCurrentCommandAndCheckNext empty");
                pollTimer.stop();
            }
        }
    }
}

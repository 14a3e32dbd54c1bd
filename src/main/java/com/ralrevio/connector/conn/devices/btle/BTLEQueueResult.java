package com.ralrevio.connector.conn.devices.btle;

/**
 * Outcome of queueing a GATT command on the command queue.
 */
public enum BTLEQueueResult {
    /** Queued. */
    QUEUE_COMMAND_OK,
    /** Queued in place of an identical pending command. */
    QUEUE_COMMAND_REPLACED,
    /** Not queued: the queue is disabled (not connected). */
    QUEUE_DISABLED;

    /** True when the command is now in the queue. */
    public boolean success() {
        return this != QUEUE_DISABLED;
    }

    /** True when the command was queued without replacing a pending one. */
    public boolean successNoReplace() {
        return this == QUEUE_COMMAND_OK;
    }
}

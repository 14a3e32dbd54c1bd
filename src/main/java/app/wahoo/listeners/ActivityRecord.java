package app.wahoo.listeners;

/**
 * A stored workout downloaded from a sensor (packets.txcp.ActivityData).
 */
public interface ActivityRecord {
}

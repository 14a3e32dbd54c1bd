/*
 * Callback for receiving status events; AbstractStatusPrinter implements it to print them.
 */
package app.status;

public interface StatusListener {
    void onStatusEvent(Status status);
}

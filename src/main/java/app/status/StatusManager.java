package app.status;

import java.util.List;

public interface StatusManager {
    void add(Status s);

    /**
     * StatusUtil and the printers read this list and filter it by timestamp themselves.
     */
    List<Status> getStatuses();

    void addListener(StatusListener listener);

    /**
     * Tries to register the listener; returns true if it was added.
     */
    boolean tryAddListener(StatusListener listener, Object initiator);

    /**
     * Remove a listener previously added.
     */
    public void removeListener(StatusListener listener);

    /**
     * Retrieve the list of all registered listeners.
     */
    List<StatusListener> getListeners();
}

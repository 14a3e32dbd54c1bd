package app.core;

import app.status.StatusManager;

/**
 * What the status printers and StatusUtil are attached to: the holder of one status manager.
 */
public interface StatusContext {
    StatusManager getStatusManager();
}

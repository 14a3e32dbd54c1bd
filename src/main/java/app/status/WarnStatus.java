/*
 * Level-1 status, labelled WARN by BaseStatus, optionally carrying a throwable.
 */
package app.status;

/**
 * A warning message.
 */
public class WarnStatus extends BaseStatus {


    public WarnStatus(String message, Object origin) {
        super(1, message, origin);
    }

    public WarnStatus(String message, Object origin, Throwable t) {
        super(1, message, origin, t);
    }
}

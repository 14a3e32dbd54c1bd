/*
 * Status with level 2, which BaseStatus labels ERROR, optionally carrying a throwable.
 */
package app.status;

public class ErrorStatus extends BaseStatus {

    public ErrorStatus(String message, Object origin) {
        super(2, message, origin);
    }

    public ErrorStatus(String message, Object origin, Throwable t) {
        super(2, message, origin, t);
    }
}

/*
 * Status with level 0, labelled INFO by BaseStatus, without a throwable.
 */
package app.status;

public class InfoStatus extends BaseStatus {

    public InfoStatus(String message, Object origin) {
        super(0, message, origin);
    }
}

/*
 * Read-only contract for a status entry with level, message, cause, timestamp and children.
 */
package app.status;

import java.util.Iterator;

public interface Status {
    String getMessage();

    int getLevel();

    Throwable getThrowable();

    int getEffectiveLevel();

    Long getTimestamp();

    boolean hasChildren();

    Iterator<Status> iterator();
}

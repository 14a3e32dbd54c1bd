/*
 * Anything that reports a Timestamp; ActivityDownloadListener passes activities as this type.
 */
package app.wahoo.listeners;

import app.units.Timestamp;

public interface ValueSource {
    Timestamp getTimestamp();
}

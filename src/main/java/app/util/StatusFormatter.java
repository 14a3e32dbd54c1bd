package app.util;

import java.util.Iterator;

import app.status.Status;

/**
 * Writes a status as text: one line per status, its children below it, each level indented two
 * more spaces.
 */
public class StatusFormatter {
    public static void appendStatus(StringBuilder sb, String indentation, Status status) {
        sb.append(indentation).append(status).append(System.lineSeparator());
        for (Iterator<Status> it = status.iterator(); it.hasNext(); ) {
            appendStatus(sb, indentation + "  ", it.next());
        }
    }
}

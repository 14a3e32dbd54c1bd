/*
 * Queries the statuses held by a context's status manager: it filters them by timestamp, finds the
 * highest level since a given time, and checks for a status of a given level whose message begins
 * with a pattern. The XML parsing checks are level-2 searches for messages starting with
 * XML_PARSING.
 */
package app.status;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.StatusContext;

public class StatusUtil {

    StatusManager statusManager;

    public StatusUtil(StatusContext context) {
        this.statusManager = context.getStatusManager();
    }

    public static boolean hasStatusListeners(StatusContext context) {
        StatusManager sm = context.getStatusManager();
        // A context without a manager counts as having no listeners instead of throwing.
        if (sm == null) {
            return false;
        } else {
            List<StatusListener> listeners = sm.getListeners();
            return (listeners != null) && (listeners.size() != 0);
        }
    }

    public static List<Status> filterSince(List<Status> statusList,
                                            long since) {
        List<Status> filtered = new ArrayList<Status>();
        for (Status status : statusList) {
            // The bound is inclusive: a status stamped exactly at since is kept.
            if (status.getTimestamp() >= since) {
                filtered.add(status);
            }
        }
        return filtered;
    }

    public boolean hasMatchingStatus(long since, int statusLevel, String pattern) {
        List<Status> filtered = filterSince(statusManager.getStatuses(), since);
        Pattern p = Pattern.compile(pattern);
        Matcher m;
        for (Status status : filtered) {
            if (statusLevel == status.getLevel()) {
                m = p.matcher(status.getMessage());
                // lookingAt anchors the match at the message start but not at its end, so
                // XML_PARSING matches "XML_PARSING failed" but not a message with text before it.
                if (m.lookingAt()) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getMaxLevelSince(long since) {
        // Starts at 0, so when no status is newer than since the result is 0, the INFO level.
        int maxLevel = 0;
        for (Status status : filterSince(statusManager.getStatuses(), since)) {
            if (status.getLevel() > maxLevel) {
                maxLevel = status.getLevel();
            }
        }
        return maxLevel;
    }

    public boolean hasXmlParsingErrorSince(long since) {
        return hasMatchingStatus(since, 2, "XML_PARSING");
    }

    public boolean hasNoXmlParsingErrorSince(long since) {
        return !hasXmlParsingErrorSince(since);
    }
}

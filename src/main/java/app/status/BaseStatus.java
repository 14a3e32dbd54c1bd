/*
 * Common base for status entries holding a numeric level, a message, an optional origin and
 * throwable, a creation timestamp and an optional list of child statuses. Children form a tree
 * whose effective level is the highest level found anywhere below it, and toString uses that level
 * as its label. Access to the child list is synchronized on the instance. Equality and hashing
 * look only at level and message, so statuses from different origins or times compare equal.
 */
package app.status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class BaseStatus implements Status {

    /**
     * Shared empty list used only to hand out an iterator when no child was added, so iterator
     * never returns null.
     */
    private static final List<Status> EMPTY_CHILDREN = new ArrayList<>(0);

    int level;
    final Object origin;
    final String message;
    List<Status> children;
    Throwable throwable;
    long timestamp;

    BaseStatus(int level, String message, Object origin) {
        this(level, message, origin, null);
    }

    BaseStatus(int level, String message, Object origin, Throwable throwable) {
        this.level = level;
        this.message = message;
        this.origin = origin;
        this.throwable = throwable;
        // Set at construction, so it records when the status object was created.
        timestamp = System.currentTimeMillis();
    }

    public String getMessage() {
        return message;
    }

    public int getLevel() {
        return level;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public synchronized int getEffectiveLevel() {
        int result = level;

        // Recurses through each child's own getEffectiveLevel; for example, a level-0 status with
        // a level-2 grandchild yields 2.
        for (final Iterator<Status> it = iterator(); it.hasNext(); ) {
            final Status s = it.next();
            final int r = s.getEffectiveLevel();
            if (r > result) {
                result = r;
            }
        }
        return result;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BaseStatus other = (BaseStatus) obj;
        if (level != other.level)
            return false;
        if (message == null) {
            if (other.message != null)
                return false;
        } else if (!message.equals(other.message))
            return false;
        return true;
    }

    public synchronized boolean hasChildren() {
        return children != null && children.size() > 0;
    }

    public synchronized void addChild(final Status s) {
        if (s == null) {
            throw new NullPointerException("Null values are not valid Status.");
        }
        // The list is created on first add; hasChildren and iterator treat a null list as empty.
        if (children == null)
            children = new ArrayList<>();
        children.add(s);
    }

    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + level;
        result = PRIME * result + ((message == null) ? 0 : message.hashCode());
        return result;
    }

    public synchronized Iterator<Status> iterator() {
        if (children != null) {
            return children.iterator();
        } else {
            return EMPTY_CHILDREN.iterator();
        }
    }

    public String toString() {
        final StringBuffer sbuf = new StringBuffer();
        // Levels outside 0 to 2 get no label, so the string then starts with the origin part or a
        // space.
        switch (getEffectiveLevel()) {
            case 0:
                sbuf.append("INFO");
                break;
            case 1:
                sbuf.append("WARN");
                break;
            case 2:
                sbuf.append("ERROR");
                break;
        }
        if (origin != null) {
            sbuf.append(" in ");

            sbuf.append(origin);

            sbuf.append(" -");
        }

        sbuf.append(" ");
        sbuf.append(message);

        if (throwable != null) {
            sbuf.append(" ");
            sbuf.append(throwable);
        }

        return sbuf.toString();

    }


}

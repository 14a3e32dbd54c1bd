/*
 * Holds a name and an int value on an RWAsyncJob. Both are set once by the constructor and are
 * only readable through the getters.
 */
package app.jobs2;

import com.evdetor.mobile.core.async.jobs.RWAsyncJob;

public class NameValueJob extends RWAsyncJob {
    public NameValueJob(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    private String name;
    private int value;
}

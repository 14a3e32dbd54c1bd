/*
 * Holds an index and an offset on an RWAsyncJob as public fields, which the constructor sets.
 */
package app.jobs2;

import com.evdetor.mobile.core.async.jobs.RWAsyncJob;

public class IndexedJob extends RWAsyncJob {
    public IndexedJob(int index, int offset) {
        this.index = index;
        this.offset = offset;
    }

    public int index;
    public int offset;
}

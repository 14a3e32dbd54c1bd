/*
 * Holds a label and a route id on an RWAsyncJob. The constructor turns the raw route id string
 * into a TrouteRemoteId with the companion's make factory.
 */
package app.jobs2;

import com.evdetor.mobile.core.async.jobs.RWAsyncJob;
import com.evdetor.mobile.lib.model.troutes.TrouteRemoteId;

public class TrouteRemoteJob extends RWAsyncJob {
    public TrouteRemoteJob(String routeId, String label) {
        this.routeId = TrouteRemoteId.Companion.make(routeId);
        this.label = label;
    }

    public TrouteRemoteId routeId;
    public String label;
}

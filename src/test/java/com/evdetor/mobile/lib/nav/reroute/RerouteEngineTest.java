package com.evdetor.mobile.lib.nav.reroute;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.api.ServerRule;
import com.evdetor.mobile.core.model.LatLng;
import com.evdetor.mobile.core.model.TrackPoint;
import com.evdetor.mobile.lib.jobs.NavJob;
import com.evdetor.mobile.lib.model.tracks.Track;
import com.evdetor.mobile.lib.model.troutes.Troute;
import com.evdetor.mobile.lib.model.troutes.TrouteFull;
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId;
import com.evdetor.mobile.lib.nav.NavData;
import com.evdetor.mobile.lib.nav.NavigationManager;
import java.util.Collections;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J39: off the route, a reroute (as the Record menu asks for it) routes back through /mrp_route and navigation follows the new route. */
@RunWith(RobolectricTestRunner.class)
public class RerouteEngineTest {
    @Rule public final ServerRule rule = new ServerRule();

    @Test
    public void offCourseRerouteAddsTheRouteBack() throws Exception {
        // A straight route north, about 2.2 km.
        Track track = new Track(101);
        double dist = 0;
        LatLng prevPt = null;
        for (int i = 0; i <= 100; i++) {
            LatLng p = new LatLng(45.0 + i * 0.0002, -122.0);
            if (prevPt != null) dist += prevPt.distanceTo(p);
            prevPt = p;
            TrackPoint tp = new TrackPoint(p, 5f);
            tp.distance = dist;
            track.addPoint(tp);
        }
        track.build();
        TrouteFull full = new TrouteFull(track, Collections.emptyList());
        NavigationManager nav = new NavigationManager(false, new Troute(null, Troute.Type.Route, "Test route"), full, TrouteLocalId.Companion.make("9"));

        // Ride 20 points along it, then 20 points off to the east.
        NavJob last = null;
        long time = 1_700_000_000_000L;
        double ridden = 0;
        LatLng prev = null;
        NavData data = null;
        for (int i = 0; i < 40; i++) {
            LatLng p = i < 20 ? new LatLng(45.0 + i * 0.0002, -122.0) : new LatLng(45.0 + 19 * 0.0002, -122.0 + (i - 19) * 0.00028);
            if (prev != null) ridden += prev.distanceTo(p);
            prev = p;
            NavJob job = new NavJob(nav, last, p, time, 5.0, ridden, false);
            job.doWork();
            if (job.getNavData() != null) data = job.getNavData();
            last = job;
            time += 5_000;
        }
        assertNotNull(data);
        assertTrue("the rider is off course", data.getOffCourse());
        assertFalse(nav.getHasFallbackEngine());

        nav.startReroute();
        for (int i = 0; i < 100 && !nav.getHasFallbackEngine(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("navigation follows the reroute", nav.getHasFallbackEngine());
        assertNotNull(nav.getRerouteRoute());
        nav.stopEngines();
    }
}

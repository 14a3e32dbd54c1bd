package com.evdetor.mobile.lib.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.main.RWAppHelper;
import com.evdetor.mobile.core.model.LatLng;
import com.evdetor.mobile.core.model.TrackPoint;
import com.evdetor.mobile.lib.jobs.NavJob;
import com.evdetor.mobile.lib.model.tracks.Cue;
import com.evdetor.mobile.lib.model.tracks.Track;
import com.evdetor.mobile.lib.model.troutes.Troute;
import com.evdetor.mobile.lib.model.troutes.TrouteFull;
import com.evdetor.mobile.lib.model.troutes.TrouteLocalId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J38: turn-by-turn navigation of a route, fed position by position as the logger thread does (NavJob). */
@RunWith(RobolectricTestRunner.class)
@Config(application = RWAppHelper.class)
public class NavigationManagerTest {
    private static final int LEG = 30;

    /** 30 points north, then 30 west, about 22 m apart, with a left turn cue at the corner. */
    private static List<LatLng> route() {
        List<LatLng> pts = new ArrayList<>();
        for (int i = 0; i <= LEG; i++) pts.add(new LatLng(45.0 + i * 0.0002, -122.0));
        for (int i = 1; i <= LEG; i++) pts.add(new LatLng(45.0 + LEG * 0.0002, -122.0 - i * 0.00028));
        return pts;
    }

    @Test
    public void ridingTheRouteReachesTheTurnCueOnCourse() {
        List<LatLng> pts = route();
        Track track = new Track(2 * LEG + 1);
        double dist = 0;
        for (int i = 0; i < pts.size(); i++) {
            if (i > 0) dist += pts.get(i - 1).distanceTo(pts.get(i));
            TrackPoint tp = new TrackPoint(pts.get(i), 5f);
            tp.distance = dist;
            track.addPoint(tp);
        }
        track.build();
        LatLng corner = pts.get(LEG);
        Cue left = new Cue(Cue.CueAction.LEFT, "Left onto Main St", track.points.get(LEG).distance, LEG, corner.getLongitude(), corner.getLatitude());
        TrouteFull full = new TrouteFull(track, Collections.singletonList(left), Collections.emptyList(), null, new com.evdetor.mobile.lib.model.tracks.Metrics(), "-1");
        Troute troute = new Troute(null, Troute.Type.Route, "Test route");

        NavigationManager nav = new NavigationManager(false, troute, full, TrouteLocalId.Companion.make("7"));
        NavJob last = null;
        boolean sawLeftAt = false;
        boolean sawLeftAhead = false;
        long time = 1_700_000_000_000L;
        double ridden = 0;
        LatLng prev = null;
        for (LatLng p : pts) {
            if (prev != null) ridden += prev.distanceTo(p);
            prev = p;
            // As the logger thread does: the fix, its time and accuracy, and the ride's distance so far.
            NavJob job = new NavJob(nav, last, p, time, 5.0, ridden, false);
            job.doWork();
            NavData data = job.getNavData();
            if (data != null) {
                assertFalse("off course at " + p, data.getOffCourse());
                Cue cue = data.getCue();
                if (cue != null && cue.getAction() == Cue.CueAction.LEFT) {
                    if (data.getCueState() == NavData.CueState.At) sawLeftAt = true;
                    if (data.getCueState() == NavData.CueState.Nearing || data.getCueState() == NavData.CueState.Advance) sawLeftAhead = true;
                }
            }
            last = job;
            time += 5_000;
        }
        nav.stopEngines();
        assertTrue("the left turn was announced ahead", sawLeftAhead);
        assertTrue("the left turn fired at the corner", sawLeftAt);
        assertEquals(1, nav.getCues().size());
    }
}

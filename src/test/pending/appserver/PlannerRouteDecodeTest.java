package appserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evdetor.mobile.lib.model.planner.EditSegment;
import com.evdetor.mobile.lib.model.planner.NavigationRequestHelper;
import com.evdetor.mobile.lib.model.planner.RoutingType;

import org.junit.Test;

/** J31: the planner reads the server's /mrp_route answer (the points string NavigationRouteRequest sends) into segments. */
public class PlannerRouteDecodeTest {
    @Test
    public void routedLegsDecodeIntoSegments() {
        String answer = Tracks.straightRoute("45.0,-122.0;45.001,-122.0;45.001,-121.999").toString();
        NavigationRequestHelper.NewNavigationResponse response = NavigationRequestHelper.Companion.parseResponse(answer);
        assertNull(response.getError());
        assertEquals(2, response.getSegments().size());

        EditSegment first = response.getSegments().get(0).toEditSegment(RoutingType.CYCLING, 0xff0000);
        assertEquals(45.0, first.getFirstPoint().getLatitude(), 1e-5);
        assertEquals(45.001, first.getLastPoint().getLatitude(), 1e-5);
        assertEquals(-122.0, first.getLastPoint().getLongitude(), 1e-5);
        // about 111 m north; the server sends distance in centimetres
        assertEquals(111.2, first.getLength(), 1.0);

        EditSegment second = response.getSegments().get(1).toEditSegment(RoutingType.CYCLING, 0xff0000);
        assertEquals(-121.999, second.getLastPoint().getLongitude(), 1e-5);
    }
}

package app.routes.remote;

import com.evdetor.mobile.lib.database.TrouteFilterSpec;

/**
 * The club's routes, fetched with an invite code: the server adds the user to the club first.
 */
public class JoinClubRouteListRequest extends ClubRouteListRequest {

	public JoinClubRouteListRequest(String firstValue, TrouteFilterSpec filterSpec, String clubId, String inviteCode) {
		super(firstValue, filterSpec, clubId);
		addHeader("invite_code", inviteCode);
	}
}
